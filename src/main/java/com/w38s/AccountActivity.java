/*
 * Shows the signed-in user's account screen. It has a collapsing toolbar, an optional remote
 * background image, a config-driven bottom navigation bar and a two-tab pager holding a menu page
 * and a profile page. onCreate builds the views and then posts one batched request, and
 * AccountResponseHandler writes the reply into the account, header and pendingMenuData fields.
 * onMenuDataLoaded and onProfileLoaded record each fragment. The apply methods fill a fragment
 * only once both it and its data exist, so the fragments and the reply may arrive in either order.
 */
package com.w38s;

import account.AccountMenuFragment;
import account.AccountProfileFragment;

import agenpulsa.expay.R;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import app.account.UserProfile;
import app.dialog.LogoutHelper;
import app.ui2.ApiClient;
import app.ui2.BottomMenuBuilder;
import app.ui2.Navigator;

import adapters.FragmentTabAdapter;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountActivity extends BaseActivity {
    /**
     * Retitled with the user's name by the response handler once account details arrive.
     */
    CollapsingToolbarLayout toolbarLayout;
    /**
     * Null until the handler parses account_details; the options menu actions and applyProfile
     * check for null before using it.
     */
    UserProfile account;
    ApiClient apiClient;
    /**
     * Filled with the user's name and phone by the response handler, not by this class.
     */
    TextView headerText;
    TextView headerSubtext;
    /**
     * Kept as a field so the response handler can rebuild it when the server sends a changed
     * bottom menu.
     */
    BottomNavigationView bottomNav;
    /**
     * Set by AccountResponseHandler. applyMenuData needs both this and menuFragment, since the
     * fragment and the response can arrive in either order.
     */
    AccountMenuFragment.AccountMenuState pendingMenuData;
    /**
     * Set only through onMenuDataLoaded; onCreate builds the pager with a local variable of the
     * same name, which leaves this field untouched.
     */
    AccountMenuFragment menuFragment;
    AccountProfileFragment profileFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_activity);
        // Back closes the screen with no exit animation; the toolbar up arrow, when the handler
        // shows one, goes through this same dispatcher.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
                overridePendingTransition(0, 0);
            }
        });

        toolbarLayout = findViewById(R.id.toolbar_layout);
        toolbarLayout.setTitle(getString(R.string.dot3));
        toolbarLayout.setCollapsedTitleTypeface(getBoldTypeface());
        toolbarLayout.setExpandedTitleTypeface(getBoldTypeface());
        // Colour 0 is fully transparent, so the title is seen only once the toolbar collapses; the
        // placeholder string set above is later replaced by the user's name.
        toolbarLayout.setExpandedTitleColor(0);
        // Turns off the enter animation, matching the exit that the back callback turns off.
        overridePendingTransition(0, 0);
        apiClient = new ApiClient(this);
        // An empty value means nothing is fetched and the layout keeps its own background.
        String bgProfile = (String) settings.getConfigValue("profile_bg_image", "");
        if (!bgProfile.isEmpty()) {
            RelativeLayout backgroundLayout = findViewById(R.id.layout);
            Picasso
                    .get().load(bgProfile).into(new Target() {
                        @Override
                        public void onPrepareLoad(Drawable errorDrawable) {

                        }

                        @Override
                        public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                        }

                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            // Only a successful load changes the background; the prepare and
                            // failure callbacks leave it as it is.
                            backgroundLayout.setBackground(new BitmapDrawable(getResources(), bitmap));
                        }
                    });
        }

        bottomNav = findViewById(R.id.navigation_bottom);
        if (!((boolean) settings.getConfigValue("hide_bottom_menu", false))) {
            Menu menu = bottomNav.getMenu();
            bottomNav.getMenu().findItem(R.id.navb_akun).setChecked(true);
            // A custom menu stored from an earlier server reply is built first. If none is stored,
            // or it fails to parse, the default menu stays and only its balance item gets the
            // configurable balance label.
            String bottomMenuStr = settings.getPrefs().getString("custom_bottom_menu", null);
            if (bottomMenuStr != null) {
                try {
                    JSONObject bottomMenu = new JSONObject(settings.getPrefs().getString("custom_bottom_menu", "{}"));
                    BottomMenuBuilder.setupBottomNav(context, bottomNav, bottomMenu);
                } catch (JSONException ex) {
                    menu.findItem(R.id.navb_saldo).setTitle(settings.getCustomMessageRes("balance", R.string.balance));
                }
            } else {
                menu.findItem(R.id.navb_saldo).setTitle(settings.getCustomMessageRes("balance", R.string.balance));
            }

            // Runs after any rebuild, so custom items also get bold titles.
            for (int i = 0; i < menu.size(); i++) {
                applyBoldTitle(menu.getItem(i));
            }
            bottomNav.setVisibility(View.VISIBLE);
        } else {
            // With the bar gone, the scroll view's padding is set to zero on all sides.
            View fill = findViewById(R.id.nestedScrollView);
            fill.setPadding(0, 0, 0, 0);
            bottomNav.setVisibility(View.GONE);
        }

        ViewPager2 mViewPager = findViewById(R.id.pager);
        TabLayout tabLayout = findViewById(R.id.tabs);

        AccountMenuFragment menuFragment = newMenuFragment();

        headerText = findViewById(R.id.header);
        headerSubtext = findViewById(R.id.header2);
        FragmentTabAdapter tabsAdapter = new FragmentTabAdapter(this);
        // The menu tab is added first, so with both tabs present position 0 is the menu and
        // position 1 the profile.
        if (menuFragment != null) {
            tabsAdapter.addFragmentWithTitle(menuFragment, null, getResources().getString(R.string.menu));
        }
        tabsAdapter.addFragmentWithTitle(AccountProfileFragment.newInstance(), null, getResources().getString(R.string.profile));
        // With two pages, a limit of 1 keeps the neighbouring page created, so the profile
        // fragment exists without the user swiping to it.
        mViewPager.setOffscreenPageLimit(1);
        mViewPager.setAdapter(tabsAdapter);

        new TabLayoutMediator(tabLayout, mViewPager, (tab, position) -> {
            tab.setText(tabsAdapter.getSubtitle(position));
            tab.setCustomView(R.layout.tab_textview2_all_caps);
        }).attach();

        // Without a menu tab only the profile page is shown
        if (menuFragment == null) {
            tabLayout.setVisibility(View.GONE);
        }
        // Sent last, after every view the handler writes into has been looked up.
        requestAccountData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Each action passes the account only if it has loaded, so a tap before the reply arrives
        // opens the next screen without the extra.
        menu.add(getString(R.string.edit_profile))
                .setIcon(R.drawable.ic_edit_white_24dp)
                .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
                .setOnMenuItemClickListener(item -> {
                    Intent intent = new Intent(context, EditProfileActivity.class);
                    if (account != null) {
                        intent.putExtra("account", account);
                    }
                    startActivity(intent);
                    return true;
                });
        menu.add(getString(R.string.settings))
                .setIcon(R.drawable.baseline_settings_24)
                .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
                .setOnMenuItemClickListener(item -> {
                    Intent intent = new Intent(context, SettingsActivity.class);
                    if (account != null) {
                        intent.putExtra("account", account);
                    }
                    startActivity(intent);
                    return true;
                });
        menu.add(getString(R.string.exit))
                .setIcon(R.drawable.baseline_exit_to_app_24)
                .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
                .setOnMenuItemClickListener(item -> {
                    LogoutHelper.showLogoutConfirm(context);
                    return true;
                });

        return super.onCreateOptionsMenu(menu);
    }


    private void requestAccountData() {
        // Each requests[n] entry names one sub-request in a single call; the handler reads each
        // answer from the top-level key of the same name.
        Map requestData = settings.buildRequestParams();
        requestData.put("requests[0]", "account_details");
        requestData.put("requests[1]", "account_menu");
        requestData.put("requests[2]", "unread_notification_count");

        requestData.put("requests[3]", "bottom_menu");
        requestData.put("requests[4]", "settings");
        apiClient.post(settings.buildApiUrl("get"), requestData, new AccountResponseHandler(this));
    }


    private AccountMenuFragment newMenuFragment() {
        return AccountMenuFragment.newInstance();
    }

    /**
     * Whichever of fragment and data arrives second triggers the fill, because applyMenuData does
     * nothing while either is missing.
     */
    public void onMenuDataLoaded(AccountMenuFragment menuFragment) {
        this.menuFragment = menuFragment;
        applyMenuData();
    }

    public void onProfileLoaded(AccountProfileFragment profileFragment) {
        this.profileFragment = profileFragment;
        applyProfile();
    }

    // Pushes the loaded account data into the menu fragment once both are available
    public void applyMenuData() {
        if (menuFragment != null && pendingMenuData != null) {
            // The account comes from the field, which the handler sets before it fills
            // pendingMenuData.
            menuFragment.setAccount(account);
            menuFragment.setPendingSettings(pendingMenuData.settings);
            menuFragment.setTransactionCount(pendingMenuData.transactionCount);
            menuFragment.setBalance(pendingMenuData.balance);
            menuFragment.setNotificationCount(pendingMenuData.notificationCount);
            menuFragment.addMenuItems(pendingMenuData.items);
        }
    }

    /**
     * Called by onProfileLoaded and at the end of a successful reply, so the profile binds
     * whichever of the two comes last.
     */
    public void applyProfile() {
        if (profileFragment != null && account != null) {
            profileFragment.bindProfile(account);
        }
    }

    /**
     * Passes bottom-bar selections to the shared navigator.
     */
    public void menuClickListener(MenuItem item) {
        Navigator.onBottomMenuSelected(this, item);
    }
}
