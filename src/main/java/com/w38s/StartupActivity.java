/*
 * Decides what happens when the app starts. Without a stored username and token it goes to the
 * intro and makes no request. Otherwise one get request fetches twelve parts, and storeStartupData
 * writes them into the preferences. Then either the device OTP step is shown or continueStartup
 * runs at once. The splash field carries the splash part from the response to continueStartup.
 * continueStartup routes a push action or passes the splash image to a SplashListener. Network and
 * parse failures offer a retry that repeats the whole request.
 */
package com.w38s;

import agenpulsa.expay.R;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.dialog.LoadingDialog;
import app.dialog.LoginErrorDialogs;
import app.dialog.ThemedDialogBuilder;
import app.ui2.ApiClient;
import app.ui2.BitmapUtil;

import com.mukesh.OtpView;

import com.w38s.services.W38sService;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher. Without a session it opens the intro. With one it loads the start-up data in one
 * get request and stores it, asks for the start-up OTP when the server wants one, then opens the
 * screen a push tap names, or shows the splash image and opens Home.
 */
public class StartupActivity extends BaseActivity {

    /**
     * The two outcomes of the splash decision in continueStartup. SplashNavigationCallback
     * implements them: either no usable image, or a decoded image with its display time in seconds
     * and its created_on value.
     */
    interface SplashListener {
        void onSkip();

        void onImageLoaded(Bitmap bitmap, int delayInSeconds, long interstitialCreatedOn);
    }

    ImageView splashImage;
    View splashLayout, loadingLayout, otpLayout;
    ApiClient apiClient;
    /**
     * Set from the latest successful response before continueStartup reads it. It is null when the
     * response has no splash object.
     */
    JSONObject splash;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both values must be non-empty. finish removes this screen, so going back from the intro
        // does not return to it.
        if (settings.getUsername().isEmpty() || settings.getToken().isEmpty()) {
            startActivity(new Intent(context, IntroActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.startup_activity);
        if (getSupportActionBar() != null) getSupportActionBar().hide();
        splashImage = findViewById(R.id.splashImage);
        splashLayout = findViewById(R.id.splashLayout);
        loadingLayout = findViewById(R.id.loadingLayout);
        otpLayout = findViewById(R.id.otpLayout);
        apiClient = new ApiClient(this);
        // The contact cache for the number pickers needs the contacts permission.
        if (settings.hasPermissions(Manifest.permission.READ_CONTACTS)) {
            // The service starts only when the contacts permission is already granted; nothing
            // here asks for it.
            startService(new Intent(context, W38sService.class));
        }
        loadStartupData();
    }

    /**
     * Parts that the other screens read from the stored preferences and that nothing else writes,
     * with the start-up OTP check and the splash image.
     */
    void loadStartupData() {
        Map<String, String> params = settings.buildRequestParams();
        String[] parts = {"config", "products", "main_page", "payments", "validators", "regional", "app_config",
                "toolbar_button", "home_bg_image", "print_logo", "device_verification", "splash"};
        // Each part is sent as an indexed key, for example requests[0]=config up to
        // requests[11]=splash, so the response carries one object per part under the same names.
        for (int i = 0; i < parts.length; i++) params.put("requests[" + i + "]", parts[i]);
        apiClient.post(settings.buildApiUrl("get"), params, new ApiClient.ResultListener() {
            @Override
            public void onError(String message) {
                showRetry(message);
            }

            @Override
            public void onSuccess(String body) {
                try {
                    JSONObject json = new JSONObject(body);
                    // A refusal by the server shows the error dialog with true and offers no
                    // retry. Network failures and unreadable responses go to showRetry instead.
                    if (!json.getBoolean("success")) {
                        LoginErrorDialogs.showErrorDialog(context, json.getString("message"), true);
                        return;
                    }
                    // The data is stored before the OTP check, so it is saved even while the
                    // device is still waiting for verification.
                    storeStartupData(json);
                    splash = json.optJSONObject("splash");
                    JSONObject verification = json.optJSONObject("device_verification");
                    // optBoolean gives false when required is absent, so a verification object
                    // without that key skips the OTP step.
                    if (verification != null && verification.optBoolean("required")) {
                        showOtpStep(verification.optString("message"));
                    } else {
                        continueStartup();
                    }
                } catch (JSONException e) {
                    // This also catches failures inside storeStartupData, for example a products
                    // object without a results array; the retry then reloads every part.
                    showRetry(e.getMessage());
                }
            }
        });
    }

    /**
     * Parts that are absent from the response leave their earlier stored value untouched, except
     * app_config, home_bg_image and the three toolbar colours, which are reset to "{}" or an empty
     * string, and print_logo, which is removed.
     */
    private void storeStartupData(JSONObject json) throws JSONException {
        settings.saveConfig(json);
        if (json.has("products")) settings.saveProducts(json.getJSONObject("products").getJSONArray("results"));
        if (json.has("main_page")) settings.saveMainPage(json.getJSONObject("main_page").getJSONArray("results"));
        if (json.has("payments")) settings.savePayments(json.getJSONObject("payments").getJSONArray("results"));
        if (json.has("validators")) settings.setValidators(json.getJSONObject("validators").getJSONArray("results"));
        if (json.has("regional")) settings.saveRegional(json.getJSONObject("regional").getJSONArray("results"));
        // colors is null when toolbar_button is absent or its results have no colors object. The
        // three colour keys are then stored empty.
        JSONObject colors = json.has("toolbar_button")
                ? json.getJSONObject("toolbar_button").getJSONObject("results").optJSONObject("colors") : null;
        // web_last_reg records the time of this load in whole seconds since the epoch, for example
        // 1700000000123 ms gives "1700000000".
        SharedPreferences.Editor editor = settings.getPrefs().edit()
                .putString("app_config", json.has("app_config")
                        ? json.getJSONObject("app_config").getJSONObject("results").toString() : "{}")
                .putString("home_bg_image", json.has("home_bg_image") ? json.getJSONObject("home_bg_image").getString("results") : "")
                .putString("tb_bg_c", colors != null ? colors.optString("background") : "")
                .putString("tb_stroke_c", colors != null ? colors.optString("stroke") : "")
                .putString("tb_text_c", colors != null ? colors.optString("text") : "")
                .putString("web_last_reg", String.valueOf(System.currentTimeMillis() / 1000));
        // AppConfig.getLogo decodes any stored print_logo, so an absent one is removed.
        if (json.has("print_logo")) {
            editor.putString("print_logo", json.getJSONObject("print_logo").getString("results"));
        } else {
            editor.remove("print_logo");
        }
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply();
    }

    /**
     * The server has sent a code for this start; the session goes on once it is verified.
     */
    private void showOtpStep(String message) {
        loadingLayout.setVisibility(View.GONE);
        otpLayout.setVisibility(View.VISIBLE);
        // An empty server message keeps the text that the layout already has.
        if (!message.isEmpty()) ((TextView) findViewById(R.id.message)).setText(message);
        OtpView otpView = findViewById(R.id.otp_view);
        otpView.setItemCount(5);
        otpView.requestFocus();
        // Inside this lambda, this is still the activity, so OtpVerifyCallback gets the activity
        // together with this request's dialog and field.
        otpView.setOtpCompletionListener(code -> {
            LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(context)
                    .setMessage(getString(R.string.processing))
                    .setCancelable(false)
                    .build();
            loadingDialog.show();
            Map<String, String> params = settings.buildRequestParams();
            params.put("otp_code", code);
            apiClient.post(settings.buildApiUrl("verify-device"), params, new OtpVerifyCallback(this, loadingDialog, otpView));
        });
    }

    /**
     * A push tap opens its screen over Home; otherwise the splash image, when there is one, shows
     * before Home.
     */
    void continueStartup() {
        // Every path below opens Home with the startup extra.
        Intent home = new Intent(context, HomeActivity.class).putExtra("startup", true);
        String action = getIntent().getStringExtra("action");
        String data = getIntent().getStringExtra("data");
        // For example, action transaction_details with data "42" opens Home and then the details
        // for id 42 on top, so back returns to Home. A null or non-numeric data throws
        // NumberFormatException from parseInt, and then only Home opens.
        if ("transaction_details".equals(action) || "deposit_details".equals(action)) {
            Intent details = new Intent(context, action.equals("transaction_details")
                    ? TransactionDetailsActivity.class : DepositDetailsActivity.class);
            try {
                details.putExtra("id", Integer.parseInt(data));
                startActivities(new Intent[]{home, details});
            } catch (NumberFormatException e) {
                startActivity(home);
            }
            finish();
            return;
        }
        // Any other action is passed on as an extra named after the action itself, with data as
        // its value.
        if (action != null) {
            // webview, popup_webview and popup are read by Home under the same names.
            startActivity(home.putExtra(action, data));
            finish();
            return;
        }
        SplashListener listener = new SplashNavigationCallback(this);
        JSONObject results = splash != null ? splash.optJSONObject("results") : null;
        // An image that is missing, empty or that decodes to null leads to onSkip.
        Bitmap image = results != null && !results.optString("image").isEmpty()
                ? BitmapUtil.decodeBase64Image(results.optString("image")) : null;
        if (image == null) {
            listener.onSkip();
        } else {
            // duration defaults to 3 seconds and created_on to 0 when the keys are absent.
            listener.onImageLoaded(image, results.optInt("duration", 3), results.optLong("created_on"));
        }
    }

    /**
     * Retry repeats the full twelve-part request; Close finishes the activity without opening
     * another screen.
     */
    private void showRetry(String message) {
        new ThemedDialogBuilder(context)
                .setTitle(R.string.error)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.start_retry, (dialog, which) -> loadStartupData())
                .setNegativeButton(R.string.close, (dialog, which) -> finish())
                .show();
    }
}
