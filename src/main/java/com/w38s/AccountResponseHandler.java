/*
 * Turns the reply to AccountActivity's batched account request into screen state. A successful
 * reply sets the activity's account, toolbar titles and header texts. It also builds the menu
 * state the menu tab needs, stores or clears the custom bottom menu, and asks the activity to fill
 * whichever fragments are ready. A request error with a non-null message, a reply flagged
 * unsuccessful, or malformed JSON each end in an error dialog.
 */
package com.w38s;

import account.AccountMenuFragment;

import agenpulsa.expay.R;

import androidx.appcompat.widget.Toolbar;

import app.account.UserProfile;
import app.dialog.LoginErrorDialogs;
import app.ui2.ApiClient;
import app.ui2.BottomMenuBuilder;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AccountResponseHandler implements ApiClient.ResultListener {
    final AccountActivity activity;

    AccountResponseHandler(AccountActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onError(String error) {
        // A null error produces no dialog.
        if (error != null) LoginErrorDialogs.showErrorDialog(activity.context, error, false);
    }

    @Override
    public void onSuccess(String response) {
        try {
            JSONObject res = new JSONObject(response);
            // The top-level flag gates the whole update; the settings and bottom_menu sub-replies
            // carry their own success flags, checked below.
            if (res.getBoolean("success")) {
                activity.account = UserProfile.fromJson(res.getJSONObject("account_details").getJSONObject("results"));
                Toolbar toolbar = activity.findViewById(R.id.toolbar);
                toolbar.setTitle(activity.account.getName());
                activity.setSupportActionBar(toolbar);

                // With the bottom bar hidden, an up arrow is shown; tapping it goes through the
                // back dispatcher and so reuses the activity's finish-without-animation callback.
                if (((boolean) activity.settings.getConfigValue("hide_bottom_menu", false))) {
                    toolbar.setNavigationOnClickListener(v -> activity.getOnBackPressedDispatcher().onBackPressed());
                    if (activity.getSupportActionBar() != null) activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                }
                activity.toolbarLayout.setTitle(activity.account.getName());

                // A fresh state object replaces any earlier one on each reply.
                activity.pendingMenuData = new AccountMenuFragment.AccountMenuState();
                activity.pendingMenuData.account = activity.account;
                // Without a valid settings result the default sections are used
                if (res.has("settings")) {
                    if (res.getJSONObject("settings").getBoolean("success")) {
                        activity.pendingMenuData.settings = res.getJSONObject("settings").getJSONArray("results").toString();
                    } else {
                        activity.pendingMenuData.settings = new JSONArray().put("display").put("pin").put("print").put("security").toString();
                    }
                } else {
                    activity.pendingMenuData.settings = new JSONArray().put("display").put("pin").put("print").put("security").toString();
                }
                activity.pendingMenuData.balance = activity.account.getBalanceStr();
                activity.pendingMenuData.transactionCount = activity.account.getTotalTrx();
                // Unlike settings, account_menu must be present; if it is missing, getJSONObject
                // throws and the reply ends in the error dialog after the toolbar has already been
                // retitled.
                activity.pendingMenuData.items = res.getJSONObject("account_menu").getJSONArray("results");
                // If the key is absent, notificationCount keeps whatever value a new
                // AccountMenuState starts with.
                if (res.has("unread_notification_count")) {
                    activity.pendingMenuData.notificationCount = res.getJSONObject("unread_notification_count").getInt("result");
                }
                // Fills the menu tab now if it has already registered; otherwise onMenuDataLoaded
                // does it later.
                activity.applyMenuData();

                activity.headerText.setText(activity.account.getName());
                activity.headerSubtext.setText(activity.account.getPhone());

                // Rebuild the bottom menu only when the stored one has changed
                if (res.has("bottom_menu") && res.getJSONObject("bottom_menu").getBoolean("success")) {
                    JSONObject bottomMenu = res.getJSONObject("bottom_menu").getJSONObject("results");
                    String lastBottomMenu = activity.settings.getPrefs().getString("custom_bottom_menu", "");
                    // Comparing the serialized text skips rewriting prefs and rebuilding the bar
                    // when the reply matches what onCreate already built.
                    if (!lastBottomMenu.equals(bottomMenu.toString())) {
                        activity.settings.getPrefs().edit().putString("custom_bottom_menu", bottomMenu.toString()).apply();
                        BottomMenuBuilder.setupBottomNav(activity.context, activity.bottomNav, bottomMenu);
                    }
                } else {
                    // A missing or failed bottom_menu drops the stored copy, so the next onCreate
                    // falls back to the default bar; the bar shown now is left as it is.
                    activity.settings.getPrefs().edit().remove("custom_bottom_menu").apply();
                }
                activity.applyProfile();
            } else {
                LoginErrorDialogs.showErrorDialog(activity.context, res.getString("message"), true);
            }
        } catch (JSONException ex) {
            LoginErrorDialogs.showErrorDialog(activity.context, Objects.requireNonNull(ex.getMessage()), false);
        }
    }
}
