/*
 * Sets or removes a PIN kept on the device through settings.setPinApp, with no network call. The
 * save button enables only for 4 to 6 characters, and savePin checks the same range again before
 * storing. If a PIN is already stored when the screen opens, a forgot-PIN button is shown that
 * clears the stored PIN and the field.
 */
package com.w38s.settings;

import agenpulsa.expay.R;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import android.widget.Toast;
import androidx.appcompat.widget.Toolbar;

import app.ui2.Toaster;

import com.google.android.material.button.MaterialButton;
import com.mukesh.OtpView;
import com.w38s.BaseActivity;

public class PinAppActivity extends BaseActivity {
    /**
     * Repeats the 4 to 6 check from the text watcher. "12345" is stored, and the screen then
     * closes with a success toast.
     */
    private void savePin(String pin) {
        if (pin.length() < 4 || pin.length() > 6) {
            Toaster.make(context, getString(R.string.err_pin), Toast.LENGTH_SHORT, Toaster.ERROR).show();
        } else {
            settings.setPinApp(pin);
            Toaster.make(context, getString(R.string.change_pin_success), Toast.LENGTH_SHORT, Toaster.SUCCESS).show();
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_pin_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        // A non-empty "pin_app_helper" config value replaces the built-in helper string.
        String helper = (String) settings.getConfigValue("pin_app_helper", "");
        if (!helper.isEmpty()) {
            ((TextView) findViewById(R.id.helper)).setText(helper);
        } else {
            ((TextView) findViewById(R.id.helper)).setText(R.string.pin_app_helper);
        }

        MaterialButton button = findViewById(R.id.button);
        button.setEnabled(false);

        MaterialButton forgotPin = findViewById(R.id.forgot_pin);
        OtpView otpView = findViewById(R.id.otp_view);
        // Six boxes match the upper bound that savePin accepts.
        otpView.setItemCount(6);
        otpView.requestFocus();

        // DONE saves only while the button is enabled; returning false keeps the keyboard's
        // default handling.
        otpView.setOnEditorActionListener((v, actionId, event) -> {
            // submit when the user presses the "DONE" button in the keyboard
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (button.isEnabled()) {
                    savePin(otpView.getText() != null ? otpView.getText().toString() : "");
                }
            }

            return false;
        });

        // enable/disable the button based on the length of entered PIN
        otpView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Enables the button for 4, 5 or 6 characters only.
                button.setEnabled(s.toString().length() >= 4 && s.toString().length() <= 6);
            }
        });

        // toggle show/hide pin
        MaterialButton maskButton = findViewById(R.id.maskButton);
        maskButton.setOnClickListener(view -> {
            if (maskButton.getText().toString().equalsIgnoreCase(getString(R.string.show))) {
                otpView.setMaskingChar(null);
                maskButton.setText(R.string.hide);
            } else {
                otpView.setMaskingChar("\u25CF");
                maskButton.setText(R.string.show);
            }
        });

        button.setOnClickListener(view -> {
            savePin(otpView.getText() != null ? otpView.getText().toString() : "");
        });

        // The forgot button is shown only when a non-empty PIN is already stored as the screen
        // opens.
        if (!settings.getPinApp().isEmpty()) {
            forgotPin.setVisibility(View.VISIBLE);
        }
        forgotPin.setOnClickListener(view -> {
            // Storing an empty string is what the isEmpty check above treats as having no PIN.
            settings.setPinApp("");
            otpView.setText("");
            forgotPin.setVisibility(View.GONE);
            Toaster.make(context, getString(R.string.pin_deleted), Toast.LENGTH_SHORT, Toaster.SUCCESS).show();
        });
    }
}
