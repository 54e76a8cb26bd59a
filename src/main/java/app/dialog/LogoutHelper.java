package app.dialog;

import agenpulsa.expay.R;

import android.content.Context;
import android.content.Intent;

import app.account.AppConfig;

import com.w38s.LoginActivity;

/**
 * Logs out after a confirmation: drops the session token and the per-user preferences that
 * LoginActivity drops at login, then opens the login screen as a new task. The username stays,
 * so the login form is prefilled.
 */
public class LogoutHelper {

    public static void showLogoutConfirm(Context context) {
        new ThemedDialogBuilder(context)
                .setTitle(R.string.exit)
                .setMessage(context.getString(R.string.logout_confirm))
                .setNegativeButton(R.string.yes, (dialog, which) -> logout(context))
                .setPositiveButton(R.string.no, (dialog, which) -> { })
                .show();
    }

    static void logout(Context context) {
        AppConfig settings = AppConfig.getInstance(context);
        settings.setToken("");
        settings.getPrefs().edit()
                .remove("pref_use_pin_app")
                .remove("pref_fingerprint")
                .remove("show_privacy_policy")
                .remove("web_last_reg")
                .remove("qrcode_url")
                .remove("balance_str")
                .remove("user_name")
                .remove("user_email")
                .remove("last_numbers")
                .apply();
        context.startActivity(new Intent(context, LoginActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }
}
