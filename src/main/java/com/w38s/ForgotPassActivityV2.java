/*
 * Closes itself as soon as it is created: onCreate registers a back callback that finishes with a
 * fade, then dispatches back at once.
 */
package com.w38s;

import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;

public class ForgotPassActivityV2 extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                ForgotPassActivityV2.this.finish();
                ForgotPassActivityV2.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        getOnBackPressedDispatcher().onBackPressed();
    }
}
