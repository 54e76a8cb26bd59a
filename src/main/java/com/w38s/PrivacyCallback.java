/*
 * Handles the answer from the privacy policy dialog on the web view screen: agreeing does nothing,
 * and disagreeing triggers a back press there.
 */
package com.w38s;

import app.dialog.PrivacyPolicyDialog;

class PrivacyCallback implements PrivacyPolicyDialog.PrivacyPolicyListener {

    final WebViewActivity activity;

    PrivacyCallback(WebViewActivity activity){
        this.activity = activity;
    }

    @Override
    public void onAgree() {

    }

    @Override
    public void onDisagree() {
        activity.getOnBackPressedDispatcher().onBackPressed();
    }
}
