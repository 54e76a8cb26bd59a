/*
 * Lets the user set a transaction PIN: an OTP-style field enables the submit button once at least
 * 4 characters are typed. Both the button and the keyboard's Done action call submitPin. submitPin
 * rejects the demo account and any PIN outside 4 to 6 characters, then posts to the change-pin
 * endpoint behind a loading dialog. On success the screen closes with a slide-out animation, and
 * server or JSON errors are shown in an error dialog.
 */
package com.w38s.settings;

import agenpulsa.expay.R;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.button.MaterialButton;
import com.mukesh.OtpView;
import com.w38s.BaseActivity;

import app.dialog.LoginErrorDialogs;
import app.dialog.LoadingDialog;
import app.ui2.ApiClient;
import app.ui2.Toaster;

import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class PinTrxActivity extends BaseActivity {
    private void submitPin(String pinTrx) {
        // The demo check runs before length validation, so a demo user never sees the PIN error
        // and never sends a request.
        if (settings.getUsername().equals("demo")) {
            Toaster.make(context, getString(R.string.demo_account_forbidden), Toast.LENGTH_SHORT, Toaster.ERROR).show();
        }
        else if (pinTrx == null || pinTrx.length() < 4 || pinTrx.length() > 6) {
            // Accepts 4 to 6 characters: "123" and "1234567" are rejected here, while "1234" and
            // "123456" go on to the request.
            Toaster.make(context, getString(R.string.err_pin), Toast.LENGTH_SHORT, Toaster.ERROR).show();
        } else {
            // The dialog is non-cancelable, so the user cannot dismiss it while the request runs;
            // each callback below dismisses it first.
            LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(context)
                    .setMessage(getString(R.string.processing))
                    .setCancelable(false)
                    .build();
            loadingDialog.show();

            Map<String, String> params = settings.buildRequestParams();
            // The PIN travels as the pin_sms parameter on top of the shared base request
            // parameters.
            params.put("pin_sms", pinTrx);
            new ApiClient(PinTrxActivity.this).post(settings.buildApiUrl("change-pin"), params, new ApiClient.ResultListener() {
                @Override
                public void onSuccess(String result) {
                    loadingDialog.dismiss();
                    try {
                        JSONObject obj = new JSONObject(result);
                        // getBoolean throws JSONException when "success" is missing or not a
                        // boolean, which lands in the catch below.
                        if (obj.getBoolean("success")) {
                            Toaster.make(context, getString(R.string.change_pin_success), Toast.LENGTH_SHORT, Toaster.SUCCESS).show();
                            // Closes the screen through the overridden onBackPressed, so the
                            // right-slide exit animation is applied.
                            onBackPressed();
                        } else {
                            LoginErrorDialogs.showErrorDialog(context, obj.getString("message"), false);
                        }
                    } catch (JSONException e) {
                        LoginErrorDialogs.showErrorDialog(context, Objects.requireNonNull(e.getMessage()), false);
                    }
                }

                @Override
                public void onError(String error) {
                    loadingDialog.dismiss();
                    // A null error only dismisses the dialog, with no message shown.
                    if (error != null)
                        LoginErrorDialogs.showErrorDialog(context, error, false);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super.onBackPressed so the closing transition uses the right-slide
        // animations instead of the default ones.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_pin_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        // Non-empty server-configured helper text replaces the built-in helper string.
        String trxPinHelper = (String) settings.getConfigValue("pin_trx_helper", "");
        if (!trxPinHelper.isEmpty()) {
            ((TextView) findViewById(R.id.helper)).setText(trxPinHelper);
        } else {
            ((TextView) findViewById(R.id.helper)).setText(R.string.pin_trx_helper);
        }

        MaterialButton button = findViewById(R.id.button);
        button.setEnabled(false);

        OtpView pinView = findViewById(R.id.otp_view);
        // One specific host gets 6 PIN cells and every other host gets 4; either way submitPin
        // accepts 4 to 6 characters.
        if (settings.getHost().equals("partner-shop.example")) {
            pinView.setItemCount(6);
        } else {
            pinView.setItemCount(4);
        }
        pinView.requestFocus();

        pinView.setOnEditorActionListener((v, actionId, event) -> {
            // Done submits only while the button is enabled, that is, with at least 4 characters.
            // Returning false lets the editor's default Done handling still run.
            if (actionId == EditorInfo.IME_ACTION_DONE && button.isEnabled()) {
                submitPin(pinView.getText() != null ? pinView.getText().toString() : "");
            }
            return false;
        });

        pinView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The threshold of 4 matches the minimum length that submitPin enforces.
                button.setEnabled(s.toString().length() >= 4);
            }
        });

        MaterialButton maskButton = findViewById(R.id.maskButton);
        maskButton.setOnClickListener(view -> {
            // The button's own label holds the toggle state: a "show" label means digits are
            // masked now, so clearing the masking character reveals them.
            if (maskButton.getText().toString().equalsIgnoreCase(getString(R.string.show))) {
                pinView.setMaskingChar(null);
                maskButton.setText(R.string.hide);
            } else {
                pinView.setMaskingChar("●");
                maskButton.setText(R.string.show);
            }
        });

        button.setOnClickListener(view -> submitPin(pinView.getText() != null ? pinView.getText().toString() : ""));
    }
}
