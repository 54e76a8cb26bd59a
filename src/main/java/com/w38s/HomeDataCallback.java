/*
 * Handles the fetchAccountData response for HomeActivity. On success it saves config and shows the
 * account in the drawer header. It stores toolbar, notification, menu, payment and account values
 * in preferences and rebuilds the bottom and drawer menus as needed. It may also show a popup, the
 * privacy sheet or a store review prompt, and it finishes with refreshTopMenu(true) so the top
 * header is rebuilt from the newly stored menu keys. A JSON error stops processing at that point,
 * keeping the steps already done, and request errors are ignored.
 */
package com.w38s;

import app.account.ToolbarConfig;

import app.ui2.ApiClient;
import app.ui2.BottomMenuBuilder;

import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

class HomeDataCallback implements ApiClient.ResultListener {
    final HomeActivity activity;
    /**
     * True for the onResume refresh. When true, the review prompt is never started.
     */
    final boolean resumed;

    HomeDataCallback(HomeActivity activity, boolean resumed) {
        this.activity = activity;
        this.resumed = resumed;
    }

    @Override
    public void onSuccess(String result) {
        try {
            JSONObject json = new JSONObject(result);

            if (json.getBoolean("success")) {
                activity.settings.saveConfig(json);
                JSONObject accountResults = json.getJSONObject("account").getJSONObject("results");
                activity.navHeaderName.setText(accountResults.getString("name"));
                activity.navHeaderEmail.setText(accountResults.getString("phone"));

                // Default values passed to ToolbarConfig.save. The title greets the account name:
                // a name X gives "Hai, X".
                JSONObject defaults = new JSONObject()
                    .put("title", "Hai, " + accountResults.getString("name"));

                JSONObject results;
                if (json.has("toolbar_button")) {
                    results = json.getJSONObject("toolbar_button").getJSONObject("results");
                } else {
                    results = new JSONObject();
                }

                // Saved before updateToolbarButton, which reads the config back from storage.
                // Without toolbar_button results, an empty object is stored together with the
                // defaults.
                ToolbarConfig.save(activity.context, defaults, results);

                activity.updateToolbarButton();

                if (json.has("unread_notification_count")) {
                    activity.settings.getPrefs().edit().putInt("notification_count", json.getJSONObject("unread_notification_count").getInt("result")).apply();
                }

                if (json.has("bottom_menu") && json.getJSONObject("bottom_menu").getBoolean("success")) {
                    JSONObject tm = json.getJSONObject("bottom_menu").getJSONObject("results");

                    if (!activity.settings.getPrefs().getString("custom_bottom_menu", "").equals(tm.toString())) {
                        activity.settings.getPrefs().edit().putString("custom_bottom_menu", tm.toString()).apply();
                        BottomMenuBuilder.setupBottomNav(activity.context, activity.bottomNav, tm);
                    }
                } else {
                    activity.settings.getPrefs().edit().remove("custom_bottom_menu").apply();
                }

                // popup must be an object whose success is true. Its results go to
                // showPopupDialog, which shows nothing when there is no message.
                if (json.has("popup") && json.get("popup") instanceof JSONObject) {
                    if (json.getJSONObject("popup").getBoolean("success")) {
                        activity.showPopupDialog(json.getJSONObject("popup").getJSONObject("results"));
                    }
                }

                // bindBalanceMenu reads balance_str back, and onCreate fills the drawer header
                // from user_name and user_email on the next start.
                activity.settings.getPrefs().edit()
                        .putString("balance_str", accountResults.getString("balance_str"))
                        .putString("user_name", accountResults.getString("name"))
                        .putString("user_email", accountResults.getString("email"))
                        .putString("user_phone", accountResults.getString("phone"))
                        .apply();

                activity.settings.getPrefs().edit().remove("custom_top_menu_v5").apply();
                activity.settings.getPrefs().edit().remove("custom_top_menu_v4").apply();
                activity.settings.getPrefs().edit().remove("custom_top_menu_v3").apply();

                // Same cache rules as fetchHomeData: a missing or failed menu removes its key, so
                // refreshTopMenu falls back to the next variant.
                if (json.has("top_menu_v2") && json.getJSONObject("top_menu_v2").getBoolean("success")) {
                    activity.settings.getPrefs().edit().putString("custom_top_menu_v2", json.getJSONObject("top_menu_v2").getJSONObject("results").toString()).apply();
                } else {
                    activity.settings.getPrefs().edit().remove("custom_top_menu_v2").apply();
                }

                if (json.has("top_menu") && json.getJSONObject("top_menu").getBoolean("success")) {
                    JSONObject tm = json.getJSONObject("top_menu").getJSONObject("results");
                    activity.settings.getPrefs().edit().putString("custom_top_menu", tm.toString()).apply();
                } else {
                    activity.settings.getPrefs().edit().remove("custom_top_menu").apply();
                }

                if (json.has("navigation_menu") && json.getJSONObject("navigation_menu").getBoolean("success")) {
                    if (json.getJSONObject("navigation_menu").has("override")) {
                        json.getJSONObject("navigation_menu").getBoolean("override");
                    }
                    activity.buildNavigationMenu(json.getJSONObject("navigation_menu").getJSONArray("results"));
                }

                if (json.has("payments")) {
                    activity.settings.savePayments(json.getJSONObject("payments").getJSONArray("results"));
                }

                if (json.has("payment_group")) {
                    activity.settings.savePaymentGroup(json.getJSONObject("payment_group").getJSONObject("results"));
                }

                // fetchAccountData requests the policy only when not resuming and while
                // show_privacy_policy is unset or true. When the sheet is shown, the review prompt
                // is skipped.
                if (json.has("privacy_policy")) {
                    activity.showTermsSheet(json.getJSONObject("privacy_policy").getString("content"), true);
                } else {
                    // The review prompt needs a non-resume load and a balance above zero. The
                    // completion result is ignored.
                    if (!resumed && accountResults.getLong("balance") > 0) {
                        ReviewManager prompt = ReviewManagerFactory.create(activity);
                        prompt.requestReviewFlow()
                            .addOnSuccessListener(info -> prompt.launchReviewFlow(activity, info).addOnCompleteListener(unused -> {})
                        );
                    }
                }

                // replace is true even on the first load. loadPages added the header as view 0, so
                // it is swapped in place rather than added again.
                activity.refreshTopMenu(true);
            }
        } catch (JSONException ignored) {

        }
    }

    /**
     * Errors are not shown. The screen keeps its cached data.
     */
    @Override
    public void onError(String message) {
    }
}
