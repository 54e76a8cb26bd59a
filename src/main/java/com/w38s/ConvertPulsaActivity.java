/*
 * Closes itself as soon as it is created, with no layout set; its back callback finishes the
 * activity without a transition animation.
 */
package com.w38s;

import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;

public class ConvertPulsaActivity extends BaseActivity {

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed () {
                // Zero for both animations suppresses the close transition.
                overridePendingTransition(0, 0);
                finish();
            }
        });
        // Closes itself right after being opened
        getOnBackPressedDispatcher().onBackPressed();
        finish();
    }

}
