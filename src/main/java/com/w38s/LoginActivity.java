/*
 * Runs the login screen: username and password sign-in with an optional location-permission gate,
 * a one-time-code bottom sheet, a verification-center dialog, and Google sign-in. The login button
 * validates the inputs. requestLocationPermission then walks through the permission and GPS
 * dialogs before submitLogin, which hands the credentials to loginWithPassword for the "login"
 * endpoint. The server reply picks the next step: store the token and open StartupActivity, open
 * the OTP sheet, show a VerificationDialog, or show an error. The OTP sheet, TokenReceiver and the
 * response handler share the fields pendingOtp, otpView and errorChip, and submitLogin consumes
 * pendingOtp once. Google sign-in goes through CredentialManager, and its callback posts to
 * "sign-with-google" on the UI thread.
 */
package com.w38s;

import agenpulsa.expay.R;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;

import app.account.Permissions;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.mukesh.OtpView;

import app.ui2.ApiClient;
import app.ui2.WebAppInterface;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import app.dialog.LoginErrorDialogs;
import app.dialog.PrivacyPolicyDialog;
import app.dialog.TermsBottomSheet;
import app.dialog.ThemedDialogBuilder;
import app.dialog.VerificationDialog;
import app.dialog.WebSheetDialog;

import app.dialog.LoadingDialog;

public class LoginActivity extends BaseActivity {
    /**
     * Tags for pendingAction naming which launcher was started last; only ACTION_GPS is read back,
     * in the location-settings result callback.
     */
    final int ACTION_GPS = 1;
    final int ACTION_PERMISSION = 2;
    /**
     * Zero means nothing is pending; the dialog buttons set it just before launching the settings
     * screen or the permission request.
     */
    int pendingAction = 0;
    /**
     * Both launchers are registered in onCreate, before the activity starts, as the Activity
     * Result API requires; their callbacks re-enter checkLocationService.
     */
    ActivityResultLauncher<Intent> locationSettingsLauncher;
    ActivityResultLauncher<String[]> permissionLauncher;
    private TextInputLayout usernameLayout, passwordLayout;
    private TextInputEditText usernameInput, passwordInput;
    /**
     * errorChip and otpView are bound by showOtpDialog and nulled by the sheet's cancel link;
     * loginWithPassword treats a non-null otpView as "OTP sheet already open" and shows an inline
     * error instead of a new sheet.
     */
    Chip errorChip;
    OtpView otpView;
    /**
     * Holds the location messages and policy from settings: isEnabled decides whether the gate
     * runs at all, and isMandatory makes any refusal exit the app.
     */
    Permissions.PermissionMessages locationMessages;
    BottomSheetDialog otpSheet;
    /**
     * Created lazily and reused by loginWithPassword; loginWithGoogle replaces it with a fresh
     * dialog on every call.
     */
    LoadingDialog progressDialog;
    /**
     * Registered in onCreate; unregistered and nulled only after a successful password login.
     */
    BroadcastReceiver tokenReceiver;
    // An entered OTP code or a received token, sent in place of the password on the next login
    String pendingOtp;
    /**
     * The dialog opened by showCenterDialog; TokenReceiver acts only while it is showing.
     */
    VerificationDialog centerDialog;
    /**
     * Entry point after the inputs pass validation. If the location policy is not enabled, it
     * logs in at once. Otherwise it checks the permission, then GPS, and only then calls
     * submitLogin.
     */
    private void requestLocationPermission() {
        if (locationMessages.getPolicy().isEnabled()) {
            // With the permission already granted, the explanation dialog is skipped and the GPS
            // check runs straight away.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                checkLocationService();
            } else {
                String msg = locationMessages.getRequestMessage();
                View view = View.inflate(context, R.layout.custom_alert_dialog_message, null);
                TextView titleView = view.findViewById(R.id.message);
                // Uses the flagged fromHtml overload on API 24+ and the older single-argument
                // overload below it, so the message's HTML and links render on every version.
                titleView.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(msg, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(msg));
                // Taps on links inside the message go through createLinkTouchListener, so "tos"
                // and "privacy-policy" links open in-app dialogs.
                titleView.setOnTouchListener(createLinkTouchListener(titleView));
                new ThemedDialogBuilder(context)
                        .setCancelable(false)
                        .setTitleRes(R.string.permission_request)
                        .setCustomTitleView(view)
                        .setPositiveButtonRes(R.string.cancel, (dialog, which) ->{
                            if (locationMessages.getPolicy().isMandatory()) {
                                ExitActivity.exitApp(context);
                            }
                        })
                        .setNegativeButtonRes(R.string.next, (dialog, which) ->{
                            // The grant or denial arrives in rememberCallback registered in
                            // onCreate, which continues with checkLocationService or the
                            // denied-message dialog.
                            pendingAction = ACTION_PERMISSION;
                            permissionLauncher.launch(new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
                        })
                        .show();
            }
        } else {
            submitLogin();
        }
    }
    /**
     * Continues the gate once the permission is held. Without a LocationManager it logs in
     * directly. With GPS off it asks the user to cancel or open settings. With GPS on it shows a
     * loading dialog and logs in when that dialog closes.
     */
    private void checkLocationService() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            submitLogin();
            return;
        }
        // Only the GPS provider is checked, so a device with only network location enabled still
        // gets the location-service dialog.
        boolean isGpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (!isGpsEnabled) {
            String msg = locationMessages.getRequestMessage();
            View view = View.inflate(context, R.layout.custom_alert_dialog_message, null);
            TextView titleView = view.findViewById(R.id.message);
            titleView.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(msg, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(msg));
            titleView.setOnTouchListener(createLinkTouchListener(titleView));
            new ThemedDialogBuilder(context)
                    .setCancelable(false)
                    .setTitleRes(R.string.location_service)
                    .setCustomTitleView(view)
                    .setPositiveButtonRes(R.string.cancel, (dialog, which) ->{
                        // Unlike the permission dialog, cancelling here goes on to log in when the
                        // policy is not mandatory.
                        if (locationMessages.getPolicy().isMandatory()) {
                            ExitActivity.exitApp(context);
                        } else {
                            submitLogin();
                        }
                    })
                    .setNegativeButtonRes(R.string.open_settings, (dialog, which) ->{
                        // On return from the settings screen, locationSettingsLauncher's callback
                        // sees ACTION_GPS and reruns this method, so the dialog comes back until
                        // GPS is on or the user cancels.
                        pendingAction = ACTION_GPS;
                        locationSettingsLauncher.launch(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    })
                    .show();
        } else {
            LoadingDialog dialog = new LoadingDialog.LoadingDialogBuilder(context)
                    .setActivity(this, true)
                    .build();
            // submitLogin is hooked to the dismiss listener, so the request is sent only once this
            // loading dialog closes.
            dialog.setOnDismissListener(dialogInterface -> submitLogin());
            dialog.show();
        }
    }
    /**
     * Runs from onCreate and onResume. When a username, a token and "web_last_reg" are all stored,
     * it wipes the cached per-user preferences, including "web_last_reg", and hands over to
     * StartupActivity. Because "web_last_reg" is removed, a later call returns early until it is
     * set again.
     */
    private void redirectIfLoggedIn() {
        // Any one of the three being empty keeps the user on the login screen.
        if (settings.getUsername().isEmpty()
                || settings.getToken().isEmpty()
                || settings.getPrefs().getString("web_last_reg", "").isEmpty()) return;
        settings.getPrefs().edit()
                .remove("pref_use_pin_app")
                .remove("pref_fingerprint")
                .remove("show_privacy_policy")
                .remove("web_last_reg")
                .remove("qrcode_url")
                .remove("pref_fingerprint")
                .remove("balance_str")
                .remove("user_name")
                .remove("user_email")
                .remove("last_numbers")
                .apply();
        finish();
        startActivity(new Intent(context, StartupActivity.class));
    }
    /**
     * Clears both field errors, then sends either the pending one-time code or the typed password.
     * pendingOtp is nulled as it is read, so the next press falls back to the password field.
     */
    private void submitLogin() {
        usernameLayout.setErrorEnabled(false);
        passwordLayout.setErrorEnabled(false);
        String password;
        if (pendingOtp != null) {
            password = pendingOtp;
            pendingOtp = null;
        } else {
            password = Objects.requireNonNull(passwordInput.getText()).toString();
        }
        loginWithPassword(Objects.requireNonNull(usernameInput.getText()).toString(), password);
    }
    /**
     * Hides the keyboard, then checks the username is 4 to 16 characters and, unless a one-time
     * code is pending, the password is 5 to 32. Example: a 3-character username fails while 4
     * passes, and both field errors can show together because result only accumulates false.
     */
    private boolean validateInputs() {
        View currentFocus = getCurrentFocus();
        if (currentFocus != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        }

        CharSequence username = usernameInput.getText();
        CharSequence password = passwordInput.getText();
        boolean result = true;

        if (username == null || username.length() < 4 || username.length() > 16) {
            usernameLayout.setErrorEnabled(true);
            usernameLayout.setError(getString(R.string.error_username_length));
            result = false;
        }
        // With a code pending the password field is not checked, because submitLogin will send the
        // code in its place.
        if (pendingOtp != null) {
            return result;
        }
        if (password == null || password.length() < 5 || password.length() > 32) {
            passwordLayout.setErrorEnabled(true);
            passwordLayout.setError(getString(R.string.password_length_helper));
            result = false;
        }

        return result;
    }
    private void loginWithPassword(String username, String password) {

        // Shown only if not already visible, since repeated OTP submissions call this method again
        // while the same dialog object is reused.
        if (progressDialog == null) progressDialog = new LoadingDialog.LoadingDialogBuilder(context)
                .setMessage(getString(R.string.processing))
                .setCancelable(false)
                .build();
        if (!progressDialog.isShowing()) progressDialog.show();
        // Starts from the shared request parameters but drops auth_username and auth_token, so
        // this request carries only the username and password as credentials.
        Map<String, String> apiParams = settings.buildRequestParams();
        apiParams.remove("auth_username");
        apiParams.remove("auth_token");
        apiParams.put("username", username);
        apiParams.put("password", password);

        new ApiClient(this).post(settings.buildApiUrl("login"), apiParams, new ApiClient.ResultListener() {
            @Override
            public void onError(String errorMessage) {
                progressDialog.dismiss();
                showErrorDialog(errorMessage);
            }

            @Override
            public void onSuccess(String body) {
                progressDialog.dismiss();
                try {
                    JSONObject response = new JSONObject(body);
                    if (response.getBoolean("success")) {
                        // The username is stored before any branch, so the verification-center and
                        // OTP paths also keep it for pre-filling the field.
                        settings.setUsername(username);

                        // A "center_number" in the reply starts the verification-center flow
                        // instead of finishing login. The channel defaults to "whatsapp", and the
                        // login is completed later when TokenReceiver supplies a token.
                        if (response.has("center_number")) {
                            VerificationDialog.VerificationInfo info = new VerificationDialog.VerificationInfo();
                            info.type = 0;
                            info.phone = response.getString("center_number");
                            info.channel = response.has("center_type") ? response.getString("center_type") : "whatsapp";
                            info.message = response.getString("message");
                            info.firstHelp = response.getJSONObject("help_messages").getString("top");
                            info.secondHelp = response.getJSONObject("help_messages").getString("bottom");
                            // The "timeout" value is passed on as expiryMinutes.
                            info.expiryMinutes = response.getInt("timeout");
                            showCenterDialog(info);
                            return;
                        }

                        JSONObject results = response.getJSONObject("results");

                        // An empty "otp" means no second step is needed; any other value names the
                        // code source shown in the OTP sheet's message.
                        String otp = results.getString("otp");
                        // The optional "otp_value" becomes the phone_number argument, which
                        // switches showOtpDialog to its second message template.
                        String phone_number = results.has("otp_value") ? results.getString("otp_value") : null;
                        if (otp.isEmpty()) {
                            // Cached per-user values are cleared before the new token is stored
                            // and the app PIN is reset to an empty string, so nothing from a
                            // previous account carries over.
                            settings.getPrefs().edit()
                                    .remove("pref_use_pin_app")
                                    .remove("pref_fingerprint")
                                    .remove("show_privacy_policy")
                                    .remove("qrcode_url")
                                    .remove("balance_str")
                                    .remove("user_name")
                                    .remove("user_email")
                                    .remove("last_numbers")
                                    .apply();
                            settings.setToken(results.getString("token"));
                            settings.setPinApp("");
                            if (otpSheet != null && otpSheet.isShowing()) {
                                otpSheet.dismiss();
                            }
                            // The receiver is only needed for the verification-center flow, so it
                            // is released once a token has been stored.
                            if (tokenReceiver != null) {
                                unregisterReceiver(tokenReceiver);
                                tokenReceiver = null;
                            }
                            startActivity(new Intent(context, StartupActivity.class));
                            finish();
                        } else {
                            // A first OTP request opens the sheet. If the sheet is already open,
                            // the server asking again means the entered code was wrong.
                            if (otpView == null) {
                                showOtpDialog(otp, phone_number);
                            } else {
                                showOtpError(getString(R.string.wrong_otp_code));
                            }
                        }
                    } else {
                        String msg = response.getString("message");
                        // The match is case-sensitive: a failure message containing "OTP" is
                        // treated as a code being required or rejected.
                        if (msg.contains("OTP")) {
                            if (otpView == null) {
                                showOtpDialog(null, null);
                            } else {
                                showOtpError(getString(R.string.wrong_otp_code));
                            }
                        } else {
                            // Other failures are shown inline while the OTP sheet is open, and as
                            // an error dialog otherwise.
                            if (otpView != null) showOtpError(getString(R.string.wrong_otp_code));
                            else showErrorDialog(msg);
                        }
                    }
                } catch (JSONException e) {
                    // A malformed body or a missing key lands here, and the parser's message is
                    // shown as the error.
                    showErrorDialog(e.getMessage());
                }
            }
        });
    }
    /**
     * Turns the digits red and, after 500 ms, clears them, refocuses and restores the normal
     * colours. Meanwhile it shows the message in the chip with a shake and hides it after 1500 ms.
     * It does nothing when the sheet is not open.
     */
    private void showOtpError(String message) {
        if (errorChip == null || otpView == null) return;

        otpView.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
        otpView.setItemBackground(ContextCompat.getDrawable(context, R.drawable.otp_view_error));
        new Handler().postDelayed(() -> {
            otpView.setText("");
            otpView.requestFocus();
            otpView.setTextColor(getResources().getColor(R.color.colorPrimary));
            otpView.setItemBackground(ContextCompat.getDrawable(context, R.drawable.otp_view));
        }, 500);
        errorChip.setText(message);
        errorChip.setVisibility(View.VISIBLE);
        Animation shakeAnimation = AnimationUtils.loadAnimation(context, R.anim.shake);
        errorChip.startAnimation(shakeAnimation);
        new Handler().postDelayed(() -> {
            errorChip.clearAnimation();
            errorChip.setVisibility(View.GONE);
        }, 1500);
    }
    private void showErrorDialog(String message) {
        LoginErrorDialogs.showErrorDialog(context, message, false);
    }
    private void showOtpDialog(String otp_text, String phone_number) {
        // Example: a null otp_text gives otp_message_1. An otp_text of "x" with no phone number
        // gives otp_message_3 with {SOURCE} set to "x". With both present, otp_message_2 is used
        // with {SOURCE} set to the phone number.
        String otp_message = otp_text == null ? getString(R.string.otp_message_1) :
                (phone_number != null ?
                        getString(R.string.otp_message_2).replace("{SOURCE}", phone_number) :
                        getString(R.string.otp_message_3).replace("{SOURCE}", otp_text));
        // When both are present, a custom "otp" message keyed by otp_text overrides the template,
        // with {EMAIL} and {PHONE_NUMBER} both replaced by phone_number.
        if (otp_text != null && phone_number != null) {
            JSONObject custom_messages = (JSONObject) settings.getCustomMessageValue("otp", new JSONObject());
            if (custom_messages.has(otp_text)) {
                try {
                    otp_message = custom_messages.getString(otp_text).replace("{EMAIL}", phone_number).replace("{PHONE_NUMBER}", phone_number);
                } catch (JSONException e) {
                    // On a JSONException the template message chosen above stays in place.
                    e.getStackTrace();
                }
            }
        }
        // Each call builds a new sheet and rebinds errorChip and otpView to its views.
        otpSheet = new BottomSheetDialog(context);
        View pinView = View.inflate(context, R.layout.pin_view, null);
        pinView.findViewById(R.id.pinLayout).setVisibility(View.VISIBLE);
        pinView.findViewById(R.id.footer).setVisibility(View.GONE);
        ((TextView) pinView.findViewById(R.id.title)).setText(R.string.otp_code);
        TextView message = pinView.findViewById(R.id.message);
        message.setText(otp_message);
        message.setVisibility(View.VISIBLE);
        errorChip = pinView.findViewById(R.id.error);
        otpView = pinView.findViewById(R.id.otp_view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) otpView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
        // The sheet takes five-digit codes; the completion listener fires when all five are
        // filled.
        otpView.setItemCount(5);
        otpView.requestFocus();
        // The finished code goes into pendingOtp and, after 200 ms, the activity's own login
        // button is clicked. validateInputs then skips the password check, and submitLogin sends
        // the code as the password.
        otpView.setOtpCompletionListener(code -> {
            pendingOtp = code;
            new Handler().postDelayed(() -> findViewById(R.id.button).performClick(), 200);
        });
        MaterialButton maskButton = pinView.findViewById(R.id.maskButton);
        maskButton.setOnClickListener(view -> {
            // The current mode is read from the button label: showing the "show" string means the
            // digits are masked, and a null masking char reveals them.
            if (maskButton.getText().toString().equalsIgnoreCase(getString(R.string.show))) {
                otpView.setMaskingChar(null);
                maskButton.setText(R.string.hide);
            } else {
                otpView.setMaskingChar("●");
                maskButton.setText(R.string.show);
            }
        });
        TextView cancel = pinView.findViewById(R.id.cancel);
        cancel.setVisibility(View.VISIBLE);
        // Nulling otpView and errorChip means the next server OTP request opens a fresh sheet
        // rather than an inline error.
        cancel.setOnClickListener(view -> {
            otpView = null;
            errorChip = null;
            otpSheet.dismiss();
        });
        // The sheet cannot be dismissed by back or an outside tap, so the cancel link is the way
        // out.
        otpSheet.setCancelable(false);
        otpSheet.setContentView(pinView);
        // Once shown, the peek height is set to the content height so the sheet opens fully. The
        // background dim is removed, and the keyboard is forced visible with resize so it does not
        // cover the digits.
        otpSheet.setOnShowListener(dialog -> {
            BottomSheetDialog bottomSheet = ((BottomSheetDialog) dialog);
            FrameLayout bottomSheetView = bottomSheet.findViewById(R.id.design_bottom_sheet);
            if (bottomSheetView != null) BottomSheetBehavior.from(bottomSheetView).setPeekHeight(pinView.getHeight());
            if (bottomSheet.getWindow() != null) {
                bottomSheet.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                bottomSheet.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        });
        otpSheet.show();
    }
    private void showCenterDialog(VerificationDialog.VerificationInfo info) {
        centerDialog = new VerificationDialog(this, info);
        centerDialog.show();
    }
    /**
     * Maps the touch point to a character offset and looks for a URLSpan there. "tos" and
     * "privacy-policy" open in-app dialogs whose disagree exits the app when the location policy
     * is mandatory; any other URL goes to settings.openLink. It returns false over a link and true
     * elsewhere, consuming touches on plain text.
     */
    private View.OnTouchListener createLinkTouchListener(TextView view) {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Spanned buffer = (Spanned) view.getText();
                int off = settings.charOffsetForPoint(view, event.getX(), event.getY());
                URLSpan[] spans = buffer.getSpans(off, off, URLSpan.class);
                if (spans.length > 0) {
                    if (spans[0].getURL().equals("tos")) {
                        new TermsBottomSheet(LoginActivity.this, true)
                                .setListener(new TermsBottomSheet.TermsListener() {
                                    @Override
                                    public void onAgree() {

                                    }

                                    @Override
                                    public void onDisagree() {
                                        if (locationMessages.getPolicy().isMandatory()) {
                                            ExitActivity.exitApp(context);
                                        }
                                    }
                                })
                                .show();
                    } else if (spans[0].getURL().equals("privacy-policy")) {
                        new PrivacyPolicyDialog(LoginActivity.this, true)
                                .setListener(new PrivacyPolicyDialog.PrivacyPolicyListener() {
                                    @Override
                                    public void onAgree() {

                                    }

                                    @Override
                                    public void onDisagree() {
                                        if (locationMessages.getPolicy().isMandatory()) {
                                            ExitActivity.exitApp(context);
                                        }
                                    }
                                })
                                .show();
                    } else {
                        settings.openLink(spans[0].getURL());
                    }
                    return false;
                }
                return true;
            }
        };
    }
    /**
     * Sends the Google account email and ID token to "sign-with-google". An empty username in the
     * reply means no account exists yet, so it opens RegisterActivity with the returned email and
     * token. Otherwise it stores the session and clears cached user values as the password login
     * does.
     */
    public void loginWithGoogle(String email, String token) {
        progressDialog = new LoadingDialog.LoadingDialogBuilder(context)
                .setMessage(getString(R.string.processing))
                .setCancelable(false)
                .build();
        progressDialog.show();
        Map<String, String> apiParams = settings.buildRequestParams();
        apiParams.put("token", token);
        apiParams.put("email", email);

        new ApiClient(this).post(settings.buildApiUrl("sign-with-google"), apiParams, new ApiClient.ResultListener() {
            @Override
            public void onError(String errorMessage) {
                progressDialog.dismiss();
                showErrorDialog(errorMessage);
            }

            @Override
            public void onSuccess(String body) {
                progressDialog.dismiss();
                try {
                    JSONObject response = new JSONObject(body);
                    if (response.getBoolean("success")) {
                        JSONObject results = response.getJSONObject("results");
                        if (results.getString("username").isEmpty()) {
                            Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                            intent.putExtra("email", results.getString("email"));
                            intent.putExtra("token", results.getString("token"));
                            startActivity(intent);
                        } else {
                            settings.setUsername(results.getString("username"));
                            settings.setToken(results.getString("token"));
                            settings.setPinApp("");
                            settings.getPrefs().edit()
                                    .remove("qrcode_url")
                                    .remove("pref_use_pin_app")
                                    .remove("pref_fingerprint")
                                    .remove("show_privacy_policy")
                                    .remove("balance_str")
                                    .remove("user_name")
                                    .remove("user_email")
                                    .remove("last_numbers")
                                    .apply();
                            finish();
                            startActivity(new Intent(context, StartupActivity.class));
                        }
                    } else {
                        String msg = response.getString("message");
                        showErrorDialog(msg);
                    }
                } catch (JSONException e) {
                    showErrorDialog(e.getMessage());
                }
            }
        });
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back simply finishes this screen with a fade transition.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });
        // Checked before the layout is set, so an already stored session is sent to
        // StartupActivity.
        redirectIfLoggedIn();
        setContentView(R.layout.login_activity_v2);
        locationMessages = settings.getPermissions().getLocation();
        // This WebAppInterface is later passed to WebSheetDialog for the help page.
        loader = new WebAppInterface(this);
        if (getSupportActionBar() != null) getSupportActionBar().hide();
        locationSettingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (pendingAction == ACTION_GPS) {
                checkLocationService();
            }
        });
        // Acts only on the fine-location entry. A grant continues with the GPS check. On a denial
        // with a non-empty denied message, a dialog offers cancel (exit if mandatory, otherwise
        // log in) or opening the app's settings page. On a denial with an empty message, it exits
        // or logs in directly.
        ActivityResultCallback<Map<String, Boolean>> rememberCallback = result -> {
            for (Map.Entry<String, Boolean> entry : result.entrySet()) {
                if (entry.getKey().equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    if (entry.getValue()) {
                        checkLocationService();
                    } else {
                        String msg = locationMessages.getDeniedMessage();
                        if (!msg.isEmpty()) {
                            View view = View.inflate(context, R.layout.custom_alert_dialog_message, null);
                            TextView titleView = view.findViewById(R.id.message);
                            titleView.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(msg, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(msg));
                            titleView.setOnTouchListener(createLinkTouchListener(titleView));
                            new ThemedDialogBuilder(context)
                                    .setCancelable(false)
                                    .setTitleRes(R.string.permission_request)
                                    .setCustomTitleView(view)
                                    .setPositiveButtonRes(R.string.cancel, (dialog, which) ->{
                                        if (locationMessages.getPolicy().isMandatory()) {
                                            ExitActivity.exitApp(context);
                                        } else {
                                            submitLogin();
                                        }
                                    })
                                    .setNegativeButtonRes(R.string.open_permissions, (dialog, which) ->{
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                                        // The "package:" URI points the details-settings screen at
                                        // this app's own page.
                                        intent.setData(Uri.parse("package:" + context.getPackageName()));
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                        context.startActivity(intent);
                                        // With a mandatory policy the app exits right after
                                        // opening settings, so the user must grant the permission
                                        // there and start again.
                                        if (locationMessages.getPolicy().isMandatory()) {
                                            ExitActivity.exitApp(context);
                                        }
                                    })
                                    .show();
                        } else {
                            if (locationMessages.getPolicy().isMandatory()) {
                                ExitActivity.exitApp(context);
                            } else {
                                submitLogin();
                            }
                        }
                    }
                }
            }
        };
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), rememberCallback);
        tokenReceiver = new TokenReceiver(this);
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching TokenReceiver.
        ContextCompat.registerReceiver(context, tokenReceiver, new IntentFilter("com.w38s.TOKEN_RECEIVER"), ContextCompat.RECEIVER_NOT_EXPORTED);
        // setFilterByAuthorizedAccounts(false) offers every Google account on the device, not only
        // ones used with this app before. The server client id makes the returned ID token
        // intended for the backend.
        GetCredentialRequest options = new GetCredentialRequest.Builder()
                .addCredentialOption(new GetGoogleIdOption.Builder()
                        .setFilterByAuthorizedAccounts(false)
                        .setServerClientId(getString(R.string.default_web_client_id))
                        .build()
                )
                .build();
        ImageButton signIn = findViewById(R.id.googleSignInButton);
        CredentialManager credentialManager = CredentialManager.create(this);
        signIn.setVisibility(View.VISIBLE);
        // The credential request runs on a new single-thread executor, and the callback moves back
        // to the UI thread before calling loginWithGoogle.
        signIn.setOnClickListener(v -> credentialManager.getCredentialAsync(
                context,
                options,
                new CancellationSignal(),
                Executors.newSingleThreadExecutor(),
                new GoogleSignInCallback(LoginActivity.this)
        ));
        //noinspection deprecation
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        usernameInput = findViewById(R.id.username);
        // The Material text field nests the edit text inside an inner frame, so the
        // TextInputLayout is its grandparent.
        usernameLayout = (TextInputLayout) usernameInput.getParent().getParent();
        passwordInput = findViewById(R.id.password);
        passwordLayout = (TextInputLayout) passwordInput.getParent().getParent();
        if (!settings.getUsername().isEmpty()) usernameInput.setText(settings.getUsername());
        // Focusing either field clears its error shown by validateInputs.
        usernameInput.setOnFocusChangeListener((detachedView, b) -> usernameLayout.setErrorEnabled(false));
        passwordInput.setOnFocusChangeListener((detachedView, b) -> passwordLayout.setErrorEnabled(false));
        MaterialButton button = findViewById(R.id.button);
        button.setOnClickListener(v -> {
            // The location gate runs only after the inputs pass validation.
            if (validateInputs()) requestLocationPermission();
        });
        findViewById(R.id.pwdButton).setOnClickListener(v -> {
            startActivity(settings.getForgotPassIntent());
            finish();
        });
        MaterialButton registerButton = findViewById(R.id.btn_register);
        registerButton.setOnClickListener(v -> {
            startActivity(new Intent(context, RegisterActivity.class));
            finish();
        });
        // On this host the register button is hidden and a second button forwards its click to it.
        if (settings.getHost().equals("marketplace.example")) {
            ((TextView) findViewById(R.id.help)).setText("Belum jadi Mitra Toko Contoh?");
            findViewById(R.id.btn_register).setVisibility(View.GONE);
            MaterialButton daftarButton = findViewById(R.id.button2);
            daftarButton.setVisibility(View.VISIBLE);
            daftarButton.setOnClickListener(v -> registerButton.performClick());
        }
        // Quick login when both extras are present: the fields are filled and a wait dialog is
        // shown for 2 seconds. Its dismissal clicks the login button, so the normal validation and
        // location gate still run.
        if (getIntent().getStringExtra("username") != null && getIntent().getStringExtra("password") != null) {
            String username = getIntent().getStringExtra("username");
            String password = getIntent().getStringExtra("password");

            usernameInput.setText(username);
            passwordInput.setText(password);

            LoadingDialog quickLoginWaitDialog = new LoadingDialog.LoadingDialogBuilder(this)
                    .setMessage(getString(R.string.please_wait_))
                    .setCancelable(false)
                    .build();
            quickLoginWaitDialog.setOnDismissListener(dialog -> button.performClick());
            quickLoginWaitDialog.show();
            new Handler().postDelayed(quickLoginWaitDialog::dismiss, 2000);
        }
        String helpWhatsApp = (String) settings.getAppConfigValue("login_help_wa", "");
        MaterialButton helpButton = findViewById(R.id.helpBtn);
        helpButton.setVisibility(View.VISIBLE);
        // The help page path depends on the host: "/customer-service" on one host and
        // "/help/login" everywhere else.
        helpButton.setOnClickListener(v -> new WebSheetDialog(this, loader).showTerms(getString(R.string.help), settings.toAbsoluteUrl(settings.getHost().equals("storefront.example") ? "/customer-service" : "/help/login")));
        PrivacyPolicyDialog privacyPolicyDialog = new PrivacyPolicyDialog(this, true);
        privacyPolicyDialog.setListener(new PrivacyPolicyDialog.PrivacyPolicyListener() {
            @Override
            public void onAgree() {

            }

            @Override
            public void onDisagree() {
                // Disagreeing triggers the back callback, which finishes the screen.
                getOnBackPressedDispatcher().onBackPressed();
                finish();
            }
        });
        TermsBottomSheet termsSheetDialog = new TermsBottomSheet(this, true);
        termsSheetDialog.setListener(new TermsBottomSheet.TermsListener() {
            @Override
            public void onAgree() {

            }

            @Override
            public void onDisagree() {
                getOnBackPressedDispatcher().onBackPressed();
                finish();
            }
        });
        TextView tosContent = findViewById(R.id.tosContent);
        String tos = settings.getCustomMessage("login_bottom_message", "");
        // An empty bottom message hides its view, and the early return only skips the link setup
        // below.
        if (tos.isEmpty()) {
            tosContent.setVisibility(View.GONE);
            return;
        }
        // {APP_NAME} is replaced before the HTML is parsed, so the placeholder may sit inside link
        // text.
        tos = tos.replace("{APP_NAME}", getString(R.string.app_name));
        tosContent.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(tos, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(tos));
        tosContent.setVisibility(View.VISIBLE);
        // Same routing as createLinkTouchListener, but it reuses the two dialogs built above,
        // whose disagree leaves the screen instead of exiting the app.
        tosContent.setOnTouchListener((view, event) -> {
            Spanned buffer = (Spanned) tosContent.getText();
            int off = settings.charOffsetForPoint(tosContent, event.getX(), event.getY());
            URLSpan[] spans = buffer.getSpans(off, off, URLSpan.class);
            if (spans.length > 0) {
                if (spans[0].getURL().equals("tos")) {
                    termsSheetDialog.show();
                } else if (spans[0].getURL().equals("privacy-policy")) {
                    privacyPolicyDialog.show();
                } else {
                    settings.openLink(spans[0].getURL());
                }
                return false;
            }
            return true;
        });
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Rechecks on every return to the screen, so a session stored while the activity was in
        // the background triggers the redirect.
        redirectIfLoggedIn();
    }

    /**
     * Handles the verification-center flow. A broadcast with a "token" extra while centerDialog is
     * showing closes the dialog, decodes the token from Base64 into pendingOtp and clicks login
     * after 200 ms, so submitLogin sends it as the password. All other broadcasts are ignored.
     */
    static class TokenReceiver extends BroadcastReceiver {
        final LoginActivity activity;

        TokenReceiver(LoginActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String token = intent.getStringExtra("token");

            if (token != null && activity.centerDialog != null && activity.centerDialog.isShowing()) {
                activity.centerDialog.dismiss();
                activity.runOnUiThread(() -> {
                    // The decoded bytes become a String in the platform default charset.
                    activity.pendingOtp = new String(Base64.decode(token.getBytes(), Base64.DEFAULT));
                    new Handler().postDelayed(() -> activity.findViewById(R.id.button).performClick(), 200);
                });
            }
        }
    }

    /**
     * Bridges CredentialManager results to the activity. onResult casts the response and passes it
     * to handleCredential, and onError casts the failure to GetCredentialException for
     * handleResult.
     */
    static class GoogleSignInCallback implements CredentialManagerCallback {
        final LoginActivity activity;
        GoogleSignInCallback(LoginActivity activity) {
            this.activity = activity;
        }
        @Override
        public void onError(Object error) {
            handleResult((GetCredentialException) error);
        }
        public void handleResult(GetCredentialException result) {

        }
        public void handleCredential(GetCredentialResponse result) {
            // The credential's id is the account email and its ID token is what the backend
            // verifies. The call is moved to the UI thread because this runs on the executor
            // thread.
            GoogleIdTokenCredential credential = GoogleIdTokenCredential.createFrom(result.getCredential().getData());
            activity.runOnUiThread(() -> activity.loginWithGoogle(credential.getId(), credential.getIdToken()));

        }
        @Override
        public void onResult(Object result) {
            handleCredential((GetCredentialResponse) result);
        }
    }
}
