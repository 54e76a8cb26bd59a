/*
 * Inflates the qris_main_activity layout after the base activity's own creation steps and holds no
 * other logic.
 */
package com.w38s.qris;

import agenpulsa.expay.R;

import android.os.Bundle;

import com.w38s.BaseActivity;

public class MainActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qris_main_activity);
    }
}
