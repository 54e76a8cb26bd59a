/*
 * Locks the app behind a PIN passed in the "pin" extra: the screen finishes only when the typed
 * code matches it, and Back just brings the keyboard up again. The OTP view's box count is set
 * from the PIN length, so its completion listener fires once every digit has been entered. A
 * mismatch flashes the input and an error chip for a short time. Other buttons toggle masking,
 * exit the app, or offer a re-login for a forgotten PIN.
 */
package com.w38s;

import agenpulsa.expay.R;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import app.dialog.ThemedDialogBuilder;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.mukesh.OtpView;

public class PinActivity extends BaseActivity {
    OtpView otpView;

    // Back is blocked on the PIN screen; it only brings the keyboard back up.
    @Override
    public void onBackPressed() {
        // Still null if onCreate finished early because the PIN was missing, since the view is
        // never set up in that case.
        if (otpView != null) {
            otpView.requestFocus();
            InputMethodManager inputMethodManager;
            inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                // SHOW_FORCED brings the keyboard up even though the user did not tap the field.
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String pin = getIntent().getStringExtra("pin");

        // Without a PIN there is nothing to compare against, so the screen closes before any
        // layout is set.
        if (pin == null || pin.isEmpty()) {
            finish();
            return;
        }

        setContentView(R.layout.pin_view);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        findViewById(R.id.pinLayout).setVisibility(View.VISIBLE);

        final Chip error = (Chip) findViewById(R.id.error);

        otpView = findViewById(R.id.otp_view);
        // One box per PIN character: for example, a PIN of "1234" gives four boxes, so completion
        // fires exactly when the input is as long as the PIN.
        otpView.setItemCount(pin.length());
        otpView.requestFocus();
        otpView.setOtpCompletionListener(otp -> {
            if (otp.equals(pin)) {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputManager != null) {
                    inputManager.hideSoftInputFromWindow(otpView.getWindowToken(), 0);
                }

                // The short 200 ms delay lets the keyboard finish hiding before the screen closes.
                new Handler().postDelayed(this::finish, 200);
            } else {
                otpView.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                otpView.setItemBackground(ContextCompat.getDrawable(context, R.drawable.otp_view_error));
                // After 500 ms the wrong code is wiped and the normal colour and box background
                // are restored; the chip below stays up for 1500 ms.
                new Handler().postDelayed(() -> {
                    otpView.setText("");
                    otpView.setTextColor(getResources().getColor(R.color.colorPrimary));
                    otpView.setItemBackground(ContextCompat.getDrawable(context, R.drawable.otp_view));
                }, 500);

                error.setVisibility(View.VISIBLE);
                Animation errorAnim = AnimationUtils.loadAnimation(context, R.anim.shake);
                error.startAnimation(errorAnim);
                new Handler().postDelayed(() -> {
                    error.clearAnimation();
                    error.setVisibility(View.GONE);
                }, 1500);
            }
        });

        final MaterialButton maskButton = findViewById(R.id.maskButton);

        maskButton.setOnClickListener(v -> {
            // The button's own label records the state: while it reads the "show" string the code
            // is masked, so a press removes the mask and relabels the button to "hide", and the
            // next press reverses both.
            if (maskButton.getText().toString().equalsIgnoreCase(getString(R.string.show))) {
                otpView.setMaskingChar(null);
                maskButton.setText(R.string.hide);
            } else {
                otpView.setMaskingChar("\u25cf");
                maskButton.setText(R.string.show);
            }
        });

        // Exits the whole app through ExitActivity instead of finishing only this screen.
        findViewById(R.id.close).setOnClickListener(v -> ExitActivity.exitApp(context));

        // Re-login opens LoginActivity on top of this screen, and cancel only dismisses the
        // dialog.
        findViewById(R.id.forgot_pin).setOnClickListener(v -> new ThemedDialogBuilder(context)
                .setTitleRes(R.string.forgot_pin)
                .setMessage(getString(R.string.reset_pin_message))
                .setNegativeButtonRes(R.string.re_login, (dialog, which) -> startActivity(new Intent(context, LoginActivity.class)))
                .setPositiveButtonRes(R.string.cancel, (dialog, which) -> {
                })
                .show());
    }
}
