package com.w38s;

import agenpulsa.expay.R;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import app.account.UserProfile;
import app.dialog.LoadingDialog;
import app.dialog.LoginErrorDialogs;
import app.fragment.SettingsFragment;
import app.ui2.ApiClient;

import com.w38s.settings.PinAppActivity;
import com.w38s.settings.PinTrxActivity;

import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts SettingsFragment. The fragment needs the account and the server's settings array; when
 * the launching intent lacks either (links, the account toolbar), both are loaded first. The
 * "action" extra opens a PIN screen over the settings: pin-app and pin-trx start their screens,
 * edit-pin is opened by the fragment's PIN section.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(view -> getOnBackPressedDispatcher().onBackPressed());

        if (savedInstanceState == null) {
            String action = getIntent().getStringExtra("action");
            if ("pin-app".equals(action)) {
                startActivity(new Intent(context, PinAppActivity.class));
            } else if ("pin-trx".equals(action)) {
                startActivity(new Intent(context, PinTrxActivity.class));
            }
        }

        // After a theme switch the activity is recreated and the fragment comes back by itself.
        if (getSupportFragmentManager().findFragmentById(R.id.settings) != null) return;

        UserProfile account = (UserProfile) getIntent().getSerializableExtra("account");
        String settingsJson = getIntent().getStringExtra("settings");
        if (account != null && settingsJson != null) {
            showSettings(account, settingsJson);
        } else {
            loadSettings();
        }
    }

    private void showSettings(UserProfile account, String settingsJson) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.settings, SettingsFragment.newInstance(account, settingsJson))
                .commitAllowingStateLoss();
    }

    /**
     * Same parts and fallback as the account screen: account_details, and the settings array or
     * the four built-in sections.
     */
    private void loadSettings() {
        LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(context)
                .setMessage(getString(R.string.please_wait_))
                .setCancelable(false)
                .build();
        loadingDialog.show();
        Map requestData = settings.buildRequestParams();
        requestData.put("requests[0]", "account_details");
        requestData.put("requests[1]", "settings");
        new ApiClient(this).post(settings.buildApiUrl("get"), requestData, new ApiClient.ResultListener() {
            @Override
            public void onError(String error) {
                loadingDialog.dismiss();
                if (error != null) LoginErrorDialogs.showErrorDialog(context, error, false);
            }

            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();
                try {
                    JSONObject res = new JSONObject(response);
                    if (!res.getBoolean("success")) {
                        LoginErrorDialogs.showErrorDialog(context, res.getString("message"), true);
                        return;
                    }
                    UserProfile account = UserProfile.fromJson(res.getJSONObject("account_details").getJSONObject("results"));
                    String settingsJson = new JSONArray().put("display").put("pin").put("print").put("security").toString();
                    if (res.has("settings") && res.getJSONObject("settings").getBoolean("success")) {
                        settingsJson = res.getJSONObject("settings").getJSONArray("results").toString();
                    }
                    showSettings(account, settingsJson);
                } catch (JSONException ex) {
                    LoginErrorDialogs.showErrorDialog(context, Objects.requireNonNull(ex.getMessage()), false);
                }
            }
        });
    }

    /**
     * Stores the choice read by BaseActivity (0 system, 1 light, 2 dark) and applies it at once;
     * AppCompat recreates the open screens.
     */
    public void applyTheme(int themeId) {
        settings.getPrefs().edit().putInt("app_theme_id", themeId).apply();
        AppCompatDelegate.setDefaultNightMode(themeId == 1 ? AppCompatDelegate.MODE_NIGHT_NO
                : themeId == 2 ? AppCompatDelegate.MODE_NIGHT_YES
                : AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }
}
