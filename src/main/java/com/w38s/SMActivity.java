/*
 * Sets up a screen whose Back press closes it with a right-slide transition, and adds one options
 * menu item that is always shown in the app bar.
 */
package com.w38s;

import agenpulsa.expay.R;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.activity.OnBackPressedCallback;

public class SMActivity extends ContactPickerActivity {
    MenuItem optionsMenuItem;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sm_activity);

        // The callback is enabled from the start, so it handles every Back press in place of the
        // default behaviour.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        optionsMenuItem = menu.add(R.string.dot3);
        optionsMenuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        optionsMenuItem.setCheckable(false);

        return super.onCreateOptionsMenu(menu);
    }
}
