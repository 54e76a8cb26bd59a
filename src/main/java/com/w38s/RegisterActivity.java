/*
 * Drives the account registration screen. It validates the form, runs an optional location
 * permission and location service check, then posts the form to the register endpoint and hands
 * the new credentials to LoginActivity. A submit moves through requestLocationPermission,
 * checkLocationService, continueFlow, submitRegistration and sendRegistration; the two activity
 * result launchers re-enter checkLocationService when the system permission prompt or the location
 * settings screen returns. Phone or email verification tokens come from the launching intent or
 * from TokenReceiver calling preRegister, and both are held in fields until registration sends
 * them.
 */
package com.w38s;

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
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;

import app.account.Permissions;

import app.dialog.LoginErrorDialogs;
import app.dialog.PrivacyPolicyDialog;
import app.dialog.TermsBottomSheet;
import app.dialog.ThemedDialogBuilder;
import app.dialog.VerificationDialog;
import app.dialog.WebSheetDialog;

import app.ui2.ApiClient;
import app.ui2.Toaster;
import app.ui2.WebAppInterface;

import app.dialog.LoadingDialog;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.chip.Chip;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.mukesh.OtpView;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Views are looked up once in onCreate. showRegistrationForm, sendRegistration, preRegister and
 * TokenReceiver read them afterwards and rely on them being non-null.
 */
public class RegisterActivity extends BaseActivity {
    TextInputEditText usernameField, addressField, pinField;
    TextInputEditText emailField, phoneField, passwordField;
    TextInputEditText refField;
    TextInputLayout usernameLayout, addressLayout, pinLayout;
    TextInputLayout emailLayout, waLayout;
    TextInputLayout passwordLayout;
    TextInputLayout refLayout;
    RelativeLayout tosLayout;
    MaterialCheckBox tosCheckBox;
    MaterialButton submitButton;
    LoadingDialog loadingDialog;
    /**
     * Verification tokens sent with the registration. waToken is set only by a successful
     * preRegister, and emailToken also from the launching intent's token extra; a null token is
     * sent as an empty string.
     */
    String waToken, emailToken;
    BroadcastReceiver tokenReceiver;
    /**
     * TokenReceiver acts on a broadcast token only while this dialog exists and is showing.
     */
    VerificationDialog tokenDialog;
    /**
     * When otpView is null, OTP failures fall back to an error toast instead of the inline error
     * drawn by showOtpError.
     */
    OtpView otpView;
    Chip otpErrorView;
    BottomSheetDialog otpSheet;

    // ─── Step location/permission flow ───────────────────────────────────────
    androidx.activity.result.ActivityResultLauncher<String[]> permissionLauncher;
    androidx.activity.result.ActivityResultLauncher<Intent> locationSettingsLauncher;
    /**
     * pendingStep records which external screen was opened, with 0 meaning none. Only
     * STEP_LOCATION is tested, by the settings result handler; STEP_PERMISSION is recorded before
     * the permission prompt but never read.
     */
    final int STEP_LOCATION = 1;
    final int STEP_PERMISSION = 2;
    int pendingStep = 0;
    /**
     * Server-provided texts and rules for the location check. isEnabled gates the whole check, and
     * isRequired decides whether declining closes the screen or lets registration go on.
     */
    Permissions.PermissionMessages locationMessages;
    /**
     * Email passed in by the launching intent; when non-empty it is filled in and the email field
     * is locked.
     */
    String prefillEmail;

    /**
     * Set to an empty string once the register-terms call returns JSON. continueFlow submits only
     * while this is null or empty.
     */
    String termsState;
    ApiClient api;

    /**
     * Entry point after a valid submit. With the location rule off it goes straight to
     * continueFlow, and with the permission already granted it moves on to the service check.
     * Otherwise it explains the request in a non-cancelable dialog before showing the system
     * prompt.
     */
    private void requestLocationPermission() {
        if (locationMessages.getLocationRules().isEnabled()) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                checkLocationService();
            } else {
                String mOnDenied = locationMessages.getRequestMessage();

                View titleView = View.inflate(context, agenpulsa.expay.R.layout.custom_alert_dialog_message, null);
                TextView message = titleView.findViewById(agenpulsa.expay.R.id.message);
                // Html.fromHtml with a mode flag exists from API 24; older devices use the
                // one-argument form. Either way the result is Spanned, which
                // createLinkTouchListener needs to find tapped links.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    message.setText(Html.fromHtml(mOnDenied, Html.FROM_HTML_MODE_LEGACY));
                } else {
                    message.setText(Html.fromHtml(mOnDenied));
                }
                message.setOnTouchListener(createLinkTouchListener(message));

                RegisterActivity _context = this;

                ThemedDialogBuilder builder = new ThemedDialogBuilder(context);
                // The positive slot carries the cancel label and the negative slot the continue
                // label. When location is required, cancel dispatches back to the callback from
                // onCreate and finishes. Otherwise cancel only closes the dialog, and this path
                // sends nothing.
                builder.setCancelable(false)
                        .setTitleRes(agenpulsa.expay.R.string.permission_request)
                        .setCustomTitleView(titleView)
                        .setPositiveButtonRes(agenpulsa.expay.R.string.cancel,
                                (dialog, which) -> {
                                    if (_context.locationMessages.getLocationRules().isRequired()) {
                                        _context.getOnBackPressedDispatcher().onBackPressed();
                                        _context.finish();
                                    }
                                })
                        .setNegativeButtonRes(agenpulsa.expay.R.string.next, (dialog, which) -> {
                            // The step is recorded before launching. The permission result handler
                            // then calls checkLocationService on grant or shows the denied
                            // message.
                            _context.pendingStep = STEP_PERMISSION;
                            String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION};
                            _context.permissionLauncher.launch(perms);
                        }).show();
            }
        } else {
            // With the location rule disabled, no permission or GPS check happens at all.
            continueFlow();
        }
    }

    /**
     * Submits with an empty terms token when termsState is null or empty. A non-empty termsState
     * leads to no request from here.
     */
    private void continueFlow() {
        if (termsState != null && !termsState.isEmpty()) {
        } else {
            submitRegistration("");
        }
    }

    /**
     * Configures the form for registration and installs the submit handler. It runs from onCreate
     * and again after a successful preRegister; each call adds another set of error-clearing
     * watchers and replaces the click listener.
     */
    private void showRegistrationForm() {
        TextView title = findViewById(agenpulsa.expay.R.id.title);
        title.setText(agenpulsa.expay.R.string.registration);
        usernameLayout.setVisibility(View.VISIBLE);
        waLayout.setHint(agenpulsa.expay.R.string.wa_number);
        waLayout.setStartIconDrawable(agenpulsa.expay.R.drawable.ic_whatsapp);
        TextView message = findViewById(agenpulsa.expay.R.id.message);
        // settings supplies the text for the register key, with the bundled help string passed as
        // the fallback.
        String messageText = settings.getCustomMessage("register", getString(agenpulsa.expay.R.string.register_help));
        message.setText(messageText);
        submitButton.setText(agenpulsa.expay.R.string.register);
        waLayout.setVisibility(View.VISIBLE);
        emailLayout.setVisibility(View.VISIBLE);
        passwordLayout.setVisibility(View.VISIBLE);
        addressLayout.setVisibility(View.GONE);
        refLayout.setVisibility(View.GONE);

        // Locking the field keeps the submitted email equal to the one that arrived with the
        // intent's token extra.
        if (prefillEmail != null && !prefillEmail.isEmpty()) {
            emailField.setText(prefillEmail);
            emailField.setEnabled(false);
        }

        refLayout.setVisibility(View.VISIBLE);
        usernameField.addTextChangedListener(createErrorClearWatcher(usernameLayout));
        emailField.addTextChangedListener(createErrorClearWatcher(emailLayout));
        phoneField.addTextChangedListener(createErrorClearWatcher(waLayout));
        passwordField.addTextChangedListener(createErrorClearWatcher(passwordLayout));
        addressField.addTextChangedListener(createErrorClearWatcher(addressLayout));
        pinField.addTextChangedListener(createErrorClearWatcher(pinLayout));
        refField.addTextChangedListener(createErrorClearWatcher(refLayout));

        RegisterActivity _context = this;
        submitButton.setOnClickListener((v) -> {
            // Every check runs even after one fails, so all invalid fields show their errors at
            // once. The location flow starts only when none of them fail.
            boolean error = false;

            // The username must be 4 to 32 characters, counted after the trim done by the watcher
            // in onCreate. For example, "abc" fails and "abcd" passes.
            if (usernameField.getText() == null || usernameField.getText().length() < 4 || usernameField.getText().length() > 32) {
                usernameLayout.setErrorEnabled(true);
                usernameLayout.setError(getString(agenpulsa.expay.R.string.error_username_length));
                error = true;
            }

            // Email and phone need only four characters here; their format is not checked before
            // sending.
            if (emailField.getText() == null || emailField.getText().length() < 4) {
                emailLayout.setErrorEnabled(true);
                emailLayout.setError(getString(agenpulsa.expay.R.string.error_email));
                error = true;
            }

            if (phoneField.getText() == null || phoneField.getText().length() < 4) {
                waLayout.setErrorEnabled(true);
                waLayout.setError(getString(agenpulsa.expay.R.string.error_wa));
                error = true;
            }

            // The password must be 6 to 32 characters, so a 5-character password fails and a
            // 32-character one passes.
            if (passwordField.getText() == null || passwordField.getText().length() < 6 || passwordField.getText().length() > 32) {
                passwordLayout.setErrorEnabled(true);
                passwordLayout.setError(getString(agenpulsa.expay.R.string.password_length_helper));
                error = true;
            }

            // The referral code is optional, so empty passes. More than 20 characters fails, the
            // same limit as the LengthFilter applied below.
            if (refField.getText() != null && !refField.getText().toString().isEmpty() && refField.getText().length() > 20) {
                refLayout.setErrorEnabled(true);
                refLayout.setError(getString(agenpulsa.expay.R.string.error_ref_error));
                error = true;
            }

            // An unchecked terms box shakes its row instead of showing a field error. The
            // animation is cleared after 500 ms.
            if (!tosCheckBox.isChecked()) {
                Animation shake = AnimationUtils.loadAnimation(context, agenpulsa.expay.R.anim.shake);
                tosLayout.startAnimation(shake);
                // A Handler built without a looper binds to the current thread's looper, here the
                // main thread running the click.
                new Handler().postDelayed(() -> tosLayout.clearAnimation(), 500);
                error = true;
            }

            if (!error) {
                _context.requestLocationPermission();
            }
        });
        // Referral input is turned to upper case and capped at 20 characters as it is typed.
        refField.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(20)});
    }

    /**
     * Moves on only once GPS is on. A missing LocationManager skips the check. A disabled GPS
     * provider shows a dialog offering the location settings. An enabled one shows a loading
     * dialog and continues when that dialog is dismissed.
     */
    private void checkLocationService() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                String onDenied = locationMessages.getLocationServiceMessage();

                View titleView = View.inflate(context, agenpulsa.expay.R.layout.custom_alert_dialog_message, null);
                TextView message = titleView.findViewById(agenpulsa.expay.R.id.message);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    message.setText(Html.fromHtml(onDenied, Html.FROM_HTML_MODE_LEGACY));
                } else {
                    message.setText(Html.fromHtml(onDenied));
                }
                message.setOnTouchListener(createLinkTouchListener(message));

                RegisterActivity _context = this;
                ThemedDialogBuilder builder = new ThemedDialogBuilder(context);
                builder.setCancelable(false)
                        .setTitleRes(agenpulsa.expay.R.string.location_service)
                        .setCustomTitleView(titleView)
                        .setPositiveButtonRes(agenpulsa.expay.R.string.cancel,
                                (dialog, which) -> {
                                    // Here, cancelling when location is not required continues
                                    // registration without location.
                                    if (_context.locationMessages.getLocationRules().isRequired()) {
                                        _context.getOnBackPressedDispatcher().onBackPressed();
                                        _context.finish();
                                    } else {
                                        _context.continueFlow();
                                    }
                                })
                        .setNegativeButtonRes(agenpulsa.expay.R.string.open_settings, (dialog, which) -> {
                            // The settings result handler sees STEP_LOCATION and runs this method
                            // again, so the dialog comes back if GPS is still off.
                            _context.pendingStep = STEP_LOCATION;
                            Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            _context.locationSettingsLauncher.launch(i);
                        }).show();
            } else {
                // continueFlow is tied to the dismiss listener, so registration is sent only after
                // this dialog goes away.
                LoadingDialog loading = new LoadingDialog.LoadingDialogBuilder(context)
                        .attach(this, true)
                        .build();
                RegisterActivity _context = this;
                loading.setOnDismissListener(d -> _context.continueFlow());
                loading.show();
            }
        } else {
            // Without a LocationManager the GPS check is skipped and registration goes on.
            continueFlow();
        }
    }

    /**
     * Posts the form to the register endpoint. The submit button stays disabled until a response
     * arrives, so the form cannot be sent twice; each failure path turns it back on and shows the
     * error in a dialog.
     */
    private void sendRegistration(String termsState) {
        RegisterActivity _context = this;
        submitButton.setEnabled(false);
        // The loading dialog is built once and reused, including one left behind by preRegister.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog.LoadingDialogBuilder(context)
                    .setMessage(getString(agenpulsa.expay.R.string.processing))
                    .setCancelable(false)
                    .build();
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }

        // Each field is read with a null check, so an absent Editable is sent as an empty string.
        Map<String, String> params = settings.buildRequestParams();
        params.put("username", usernameField.getText() != null ? usernameField.getText().toString() : "");
        params.put("email", emailField.getText() != null ? emailField.getText().toString() : "");
        // Only the phone is rewritten before sending, by normalizePhone; the other fields go as
        // typed.
        params.put("phone", normalizePhone(phoneField.getText() != null ? phoneField.getText().toString() : ""));
        params.put("password", passwordField.getText() != null ? passwordField.getText().toString() : "");
        params.put("address", addressField.getText() != null ? addressField.getText().toString() : "");
        params.put("pin", pinField.getText() != null ? pinField.getText().toString() : "");
        params.put("ref", refField.getText() != null ? refField.getText().toString() : "");
        // Each token is sent under two keys with the same value.
        params.put("etoken", emailToken != null ? emailToken : "");
        params.put("email_token", emailToken != null ? emailToken : "");
        params.put("ptoken", waToken != null ? waToken : "");
        params.put("phone_token", waToken != null ? waToken : "");
        // On the continueFlow path, termsState is an empty string.
        params.put("token", termsState);

        api.post(settings.buildApiUrl("register"), params, new ApiClient.ResultListener() {
            @Override
            public void onSuccess(String result) {
                loadingDialog.dismiss();
                try {
                    JSONObject object = new JSONObject(result);
                    // A missing or non-boolean success key throws JSONException, which the catch
                    // below reports.
                    if (object.getBoolean("success")) {
                        settings.getPrefs().edit().remove("show_privacy_policy").apply();
                        Toaster.make(_context.context, getString(agenpulsa.expay.R.string.registration_successfull), Toast.LENGTH_SHORT, Toaster.SUCCESS).show();

                        // LoginActivity receives the submitted username and password as extras,
                        // and this screen finishes, so back does not return to the filled form.
                        Intent intent = new Intent(_context.context, LoginActivity.class);
                        intent.putExtra("username", params.get("username"));
                        intent.putExtra("password", params.get("password"));
                        startActivity(intent);
                        finish();
                    } else {
                        submitButton.setEnabled(true);
                        LoginErrorDialogs.showErrorDialog(_context.context, object.getString("message"), false);
                    }
                } catch (JSONException e) {
                    submitButton.setEnabled(true);
                    // The exception text is shown when present, and a generic cannot-verify
                    // message otherwise.
                    LoginErrorDialogs.showErrorDialog(_context.context, e.getMessage() != null ? e.getMessage() : getString(agenpulsa.expay.R.string.cannot_verify_request), false);
                }
            }

            @Override
            public void onError(String mt) {
                loadingDialog.dismiss();
                submitButton.setEnabled(true);
                LoginErrorDialogs.showErrorDialog(_context.context, mt, false);
            }
        });
    }

    /**
     * Returns a watcher that clears a layout's error on any edit. Disabling the error also removes
     * the space the layout reserved for the message.
     */
    private TextWatcher createErrorClearWatcher(TextInputLayout textInputLayout) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                textInputLayout.setError("");
                textInputLayout.setErrorEnabled(false);
            }
        };
    }

    /**
     * Pass-through whose argument becomes the token parameter of the register request.
     */
    private void submitRegistration(String termsState) {
        sendRegistration(termsState);
    }

    /**
     * Verifies a phone or email code with the pre-register endpoint. Type whatsapp sends value as
     * phone, and any other type sends it as email. On success it keeps the returned token, sets
     * and locks the field, closes the OTP sheet and sets up the form again. Every failure,
     * including bad JSON and network errors, shows the same wrong-code message.
     */
    final void preRegister(String type, String value, String token, String code) {
        RegisterActivity _context = this;
        // A new loading dialog replaces the field on each call, and sendRegistration later reuses
        // it.
        loadingDialog = new LoadingDialog.LoadingDialogBuilder(context)
                .setMessage(getString(agenpulsa.expay.R.string.processing))
                .setCancelable(false)
                .build();
        loadingDialog.show();

        Map<String, String> params = settings.buildRequestParams();
        // The pre-register request goes without the auth_username and auth_token entries that
        // buildRequestParams may include.
        params.remove("auth_username");
        params.remove("auth_token");
        if (type.equals("whatsapp")) {
            params.put("phone", value);
        } else {
            params.put("email", value);
        }
        params.put("token", token);
        params.put("code", code);

        api.post(settings.buildApiUrl("pre-register"), params, new ApiClient.ResultListener() {
            @Override
            public void onSuccess(String result) {
                loadingDialog.dismiss();
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.getBoolean("success")) {
                        if (type.equals("whatsapp")) {
                            waToken = json.getJSONObject("results").getString("token");
                            // The field is overwritten with the number the server returns, then
                            // made non-focusable and disabled, so the verified value is what gets
                            // registered.
                            phoneField.setText(json.getJSONObject("results").getString("phone"));
                            phoneField.clearFocus();
                            phoneField.setClickable(false);
                            phoneField.setFocusable(false);
                            phoneField.setFocusableInTouchMode(false);
                            phoneField.setEnabled(false);
                        } else {
                            emailToken = json.getJSONObject("results").getString("token");
                            emailField.setText(json.getJSONObject("results").getString("email"));
                            emailField.clearFocus();
                            emailField.setClickable(false);
                            emailField.setFocusable(false);
                            emailField.setFocusableInTouchMode(false);
                            emailField.setEnabled(false);
                        }
                        if (otpSheet != null)
                            otpSheet.dismiss();
                        // The form is set up again, so it picks up the locked field.
                        _context.showRegistrationForm();
                    } else {
                        // Feedback goes to the inline OTP view when one exists, and to an error
                        // toast otherwise.
                        if (otpView != null) {
                            showOtpError(getString(agenpulsa.expay.R.string.wrong_otp_code));
                        } else {
                            Toaster.make(_context.context, getString(agenpulsa.expay.R.string.wrong_otp_code), Toast.LENGTH_SHORT, Toaster.ERROR).show();
                        }
                    }
                } catch (JSONException ignored) {
                    if (otpView != null) {
                        showOtpError(getString(agenpulsa.expay.R.string.wrong_otp_code));
                    } else {
                        Toaster.make(_context.context, getString(agenpulsa.expay.R.string.wrong_otp_code), Toast.LENGTH_SHORT, Toaster.ERROR).show();
                    }
                }
            }

            @Override
            public void onError(String mt) {
                loadingDialog.dismiss();
                if (otpView != null) {
                    showOtpError(getString(agenpulsa.expay.R.string.wrong_otp_code));
                } else {
                    Toaster.make(_context.context, getString(agenpulsa.expay.R.string.wrong_otp_code), Toast.LENGTH_SHORT, Toaster.ERROR).show();
                }
            }
        });
    }

    /**
     * Shows nothing unless both views exist. The OTP boxes turn red and, after 500 ms, are
     * cleared, refocused and restored. The error chip shakes and hides after 1500 ms, so it stays
     * visible past that reset.
     */
    private void showOtpError(String error) {
        if (otpErrorView != null && otpView != null) {
            otpView.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
            otpView.setItemBackground(ContextCompat.getDrawable(context, agenpulsa.expay.R.drawable.otp_view_error));
            RegisterActivity _context = this;
            new Handler().postDelayed(() -> {
                _context.otpView.setText("");
                _context.otpView.requestFocus();
                _context.otpView.setTextColor(_context.getResources().getColor(agenpulsa.expay.R.color.colorPrimary));
                _context.otpView.setItemBackground(ContextCompat.getDrawable(_context.context, agenpulsa.expay.R.drawable.otp_view));
            }, 500);
            otpErrorView.setText(error);
            otpErrorView.setVisibility(View.VISIBLE);
            Animation shake = AnimationUtils.loadAnimation(context, agenpulsa.expay.R.anim.shake);
            otpErrorView.startAnimation(shake);
            new Handler().postDelayed(() -> {
                _context.otpErrorView.clearAnimation();
                _context.otpErrorView.setVisibility(View.GONE);
            }, 1500);
        }
    }

    /**
     * Builds a touch listener that finds the character under the touch and opens the link there.
     * tos opens the terms sheet, privacy-policy opens the privacy dialog, and any other URL goes
     * to settings.openLink. The text must be Spanned, as Html.fromHtml returns, or the cast
     * throws.
     */
    private View.OnTouchListener createLinkTouchListener(TextView tv) {
        RegisterActivity _context = this;
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View textView, MotionEvent e) {
                CharSequence text = tv.getText();
                int offset = _context.settings.charOffsetForPoint(tv, e.getX(), e.getY());

                URLSpan[] links = ((Spanned) text).getSpans(offset, offset, URLSpan.class);

                // getSpans with equal start and end returns the spans covering that offset; when
                // links overlap, the first one is used.
                if (links.length > 0) {
                    if (links[0].getURL().equals("tos")) {
                        TermsBottomSheet bottomSheet = new TermsBottomSheet(_context, true);
                        bottomSheet.setListener(new TermsBottomSheet.TermsListener() {
                            @Override
                            public void onAgree() {
                            }

                            @Override
                            public void onDisagree() {
                                // Disagreeing exits the app only when the location rule is
                                // required; otherwise the sheet just closes.
                                if (_context.locationMessages.getLocationRules().isRequired()) {
                                    ExitActivity.exit(_context.context);
                                }
                            }
                        });
                        bottomSheet.show();
                    } else if (links[0].getURL().equals("privacy-policy")) {
                        PrivacyPolicyDialog dialog = new PrivacyPolicyDialog(_context, true);
                        dialog.setListener(new PrivacyPolicyDialog.PrivacyPolicyListener() {
                            @Override
                            public void onAgree() {
                            }

                            @Override
                            public void onDisagree() {
                                if (_context.locationMessages.getLocationRules().isRequired()) {
                                    ExitActivity.exit(_context.context);
                                }
                            }
                        });
                        dialog.show();
                    } else {
                        _context.settings.openLink(links[0].getURL());
                    }
                    // A touch on a link returns false and leaves the event unconsumed; a touch
                    // anywhere else returns true and is consumed.
                    return false;
                }
                return true;
            }
        };
    }

    /**
     * Registers the back callback and the two result launchers, reads the intent extras and
     * registers TokenReceiver. It then binds the views, starts the register-terms request and
     * shows the form. The launchers must be registered here because AndroidX allows
     * registerForActivityResult only before the activity is started.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Back finishes with a fade. The cancel buttons reach this same callback through the
        // dispatcher.
        getOnBackPressedDispatcher().addCallback(
                new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        finish();
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    }
                });

        locationMessages = settings.getPermissions().getLocation();
        RegisterActivity _context = this;
        locationSettingsLauncher =
                registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), result -> {
                    if (_context.pendingStep == STEP_LOCATION) {
                        _context.checkLocationService();
                    }
                });
        permissionLauncher =
                registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions(), result -> {
                    for (Map.Entry<String, Boolean> entry : result.entrySet()) {
                        if (entry.getKey().equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                            if (entry.getValue()) {
                                _context.checkLocationService();
                            } else {
                                String message = _context.locationMessages.getDeniedMessage();
                                if (!message.isEmpty()) {
                                    View titleView = View.inflate(_context.context, agenpulsa.expay.R.layout.custom_alert_dialog_message, null);
                                    TextView tv = titleView.findViewById(agenpulsa.expay.R.id.message);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        tv.setText(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
                                    } else {
                                        tv.setText(Html.fromHtml(message));
                                    }
                                    tv.setOnTouchListener(_context.createLinkTouchListener(tv));

                                    ThemedDialogBuilder builder = new ThemedDialogBuilder(_context.context);
                                    builder.setCancelable(false)
                                            .setTitleRes(agenpulsa.expay.R.string.permission_request)
                                            .setCustomTitleView(titleView)
                                            .setPositiveButtonRes(agenpulsa.expay.R.string.cancel,
                                                    (dialog, which) -> {
                                                        if (_context.locationMessages.getLocationRules().isRequired()) {
                                                            _context.getOnBackPressedDispatcher().onBackPressed();
                                                            _context.finish();
                                                        } else {
                                                            _context.continueFlow();
                                                        }
                                                    }
                                            )
                                            .setNegativeButtonRes(agenpulsa.expay.R.string.open_permissions, (dialog, which) -> {
                                                // Opens this app's details page in system settings
                                                // as a new task without history. When location is
                                                // required, this screen also closes.
                                                Intent intent = new Intent();
                                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                                intent.setData(Uri.parse("package:" + _context.context.getPackageName()));
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                                _context.context.startActivity(intent);
                                                if (_context.locationMessages.getLocationRules().isRequired()) {
                                                    _context.getOnBackPressedDispatcher().onBackPressed();
                                                    _context.finish();
                                                }
                                            }).show();
                                } else {
                                    if (_context.locationMessages.getLocationRules().isRequired()) {
                                        _context.getOnBackPressedDispatcher().onBackPressed();
                                        _context.finish();
                                    } else {
                                        _context.continueFlow();
                                    }
                                }
                            }
                        }
                    }
                });

        loader = new WebAppInterface(this);
        api = new ApiClient(this);
        // Launcher extras: an email to prefill and its token, which becomes emailToken.
        prefillEmail = getIntent().getStringExtra("email");
        emailToken = getIntent().getStringExtra("token");
        tokenReceiver = new TokenReceiver(this);
        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from this app, on the action
        // that TokenReceiver handles.
        ContextCompat.registerReceiver(context, tokenReceiver, new IntentFilter("com.w38s.TOKEN_RECEIVER"), ContextCompat.RECEIVER_NOT_EXPORTED);

        setContentView(agenpulsa.expay.R.layout.register_activity_v2);
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        // These two instances serve the links in the checkbox text. Disagreeing in either returns
        // to LoginActivity instead of exiting the app.
        PrivacyPolicyDialog privacyPolicyDialog = new PrivacyPolicyDialog(this, true);
        privacyPolicyDialog.setListener(new PrivacyPolicyDialog.PrivacyPolicyListener() {
            @Override
            public void onAgree() {
            }

            @Override
            public void onDisagree() {
                startActivity(new Intent(context, LoginActivity.class).putExtra("animation", "right"));
                finish();
            }
        });
        TermsBottomSheet termsBottomSheet = new TermsBottomSheet(this, true);
        termsBottomSheet.setListener(new TermsBottomSheet.TermsListener() {
            @Override
            public void onAgree() {
            }

            @Override
            public void onDisagree() {
                startActivity(new Intent(context, LoginActivity.class).putExtra("animation", "right"));
                finish();
            }
        });

        TextView tosContent = findViewById(agenpulsa.expay.R.id.tosContent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tosContent.setText(Html.fromHtml(getString(agenpulsa.expay.R.string.reg_tos_help), Html.FROM_HTML_MODE_LEGACY));
        } else {
            tosContent.setText(Html.fromHtml(getString(agenpulsa.expay.R.string.reg_tos_help)));
        }
        tosLayout = findViewById(agenpulsa.expay.R.id.tosLayout);
        tosCheckBox = findViewById(agenpulsa.expay.R.id.tosCheckBox);
        // Uses the same link lookup as createLinkTouchListener, but only the tos and
        // privacy-policy links respond here.
        tosContent.setOnTouchListener((view, event) -> {
            CharSequence text = tosContent.getText();
            int offset = _context.settings.charOffsetForPoint(tosContent, event.getX(), event.getY());

            URLSpan[] links = ((Spanned) text).getSpans(offset, offset, URLSpan.class);

            if (links.length > 0) {
                if (links[0].getURL().equals("tos")) {
                    termsBottomSheet.show();
                } else if (links[0].getURL().equals("privacy-policy")) {
                    privacyPolicyDialog.show();
                }
                return false;
            }
            return true;
        });

        usernameField = findViewById(agenpulsa.expay.R.id.username);
        usernameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The watcher removes itself before setText, because setText would call
                // afterTextChanged again and loop. The cursor then goes to the end; for example, "
                // bob " becomes "bob" with the cursor at 3. Inner spaces are kept.
                usernameField.removeTextChangedListener(this);
                usernameField.setText(editable.toString().trim());
                if (_context.usernameField.getText() != null) {
                    _context.usernameField.setSelection(_context.usernameField.getText().length());
                }
                usernameField.addTextChangedListener(this);
            }
        });
        // Each TextInputEditText sits inside an inner frame of its TextInputLayout, so the layout
        // is two parents up. The cast throws if the XML nesting changes.
        usernameLayout = (TextInputLayout) usernameField.getParent().getParent();
        addressField = findViewById(agenpulsa.expay.R.id.address);
        addressLayout = (TextInputLayout) addressField.getParent().getParent();
        pinField = findViewById(agenpulsa.expay.R.id.pin);
        pinLayout = (TextInputLayout) pinField.getParent().getParent();
        phoneField = findViewById(agenpulsa.expay.R.id.phoneNumber);
        waLayout = (TextInputLayout) phoneField.getParent().getParent();
        emailField = findViewById(agenpulsa.expay.R.id.email);
        emailLayout = (TextInputLayout) emailField.getParent().getParent();
        passwordField = findViewById(agenpulsa.expay.R.id.password);
        passwordLayout = (TextInputLayout) passwordField.getParent().getParent();
        refField = findViewById(agenpulsa.expay.R.id.ref);
        refLayout = (TextInputLayout) refField.getParent().getParent();
        submitButton = findViewById(agenpulsa.expay.R.id.button);

        // Particular hosts get their own hint text for these two fields.
        if (settings.getHost().equals("shop-alpha.example"))
            usernameLayout.setHint("Nama (Tanpa Spasi & Simbol)");
        if (settings.getHost().equals("shop-beta.example"))
            refLayout.setHint("Referral (Opsional)");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            phoneField.setDefaultFocusHighlightEnabled(false);
            passwordField.setDefaultFocusHighlightEnabled(false);
        }

        // When the terms request answers, the progress view in the terms sheet is hidden. A JSON
        // reply sets termsState to an empty string; errors and non-JSON replies leave it as it
        // was.
        api.post(settings.buildApiUrl("register-terms"), settings.buildRequestParams(), new ApiClient.ResultListener() {
            @Override
            public void onSuccess(String result) {
                termsBottomSheet.getContentView().findViewById(agenpulsa.expay.R.id.progressLayout).setVisibility(View.GONE);
                try {
                    new JSONObject(result);
                    _context.termsState = "";
                } catch (JSONException ignored) {
                }
            }

            @Override
            public void onError(String mt) {
            }
        });

        String waHelp = (String) settings.getAppConfigValue("login_help_wa", "");

        MaterialButton helpButton = findViewById(agenpulsa.expay.R.id.helpBtn);
        helpButton.setVisibility(View.VISIBLE);
        helpButton.setOnClickListener((v) -> {
            WebSheetDialog sheet = new WebSheetDialog(this, loader);
            // One host links to a customer service page, and the others use the register help
            // path, which settings makes absolute.
            sheet.showTerms(getString(agenpulsa.expay.R.string.help),
                    settings.toAbsoluteUrl(settings.getHost().equals("shop-gamma.example") ? "/customer-service" : "/help/register"));
        });

        findViewById(agenpulsa.expay.R.id.btn_login).setOnClickListener((v) -> {
            startActivity(new Intent(context, LoginActivity.class).putExtra("animation", "right"));
            finish();
        });

        // The regStepWaEmail view is hidden and the full form is shown straight away.
        findViewById(agenpulsa.expay.R.id.form).setVisibility(View.VISIBLE);
        findViewById(agenpulsa.expay.R.id.regStepWaEmail).setVisibility(View.GONE);
        showRegistrationForm();
    }

    /**
     * Keeps only digits and dots, then swaps a leading 628 for 08. For example, "+62 812-3456"
     * becomes "628123456" and then "08123456". Empty input is returned unchanged, and a number not
     * starting with 628 keeps its remaining digits and dots.
     */
    public String normalizePhone(String number) {
        String p = number;
        if (!p.isEmpty()) {
            p = p.replaceAll("[^\\d.]", "");
            if (p.length() >= 3) {
                if (p.startsWith("628")) {
                    p = "08" + p.substring(3);
                }
            }
        }
        return p;
    }
}
