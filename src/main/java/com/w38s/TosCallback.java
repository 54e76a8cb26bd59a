/*
 * Handles the answer from the terms dialog on the web view screen: agreeing does nothing, and
 * disagreeing triggers a back press there.
 */
package com.w38s;

import app.dialog.TermsBottomSheet;

class TosCallback implements TermsBottomSheet.TermsListener {

    final WebViewActivity activity;

    TosCallback(WebViewActivity activity){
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
