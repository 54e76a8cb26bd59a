/*
 * Closes itself as soon as it is created; if its menu is built, it adds a single placeholder item
 * shown in the action bar.
 */
package com.w38s;

import agenpulsa.expay.R;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

public class DepositActivityV2 extends BaseActivity {
    MenuItem balanceItem;
    int page = 1, totalPages = 0;
    boolean loading = true;
    int prefetchThreshold = 1, firstVisibleItem = 0, lastVisibleItem = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        balanceItem = menu.add(R.string.dot3);
        balanceItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        balanceItem.setCheckable(false);
        return super.onCreateOptionsMenu(menu);
    }
}
