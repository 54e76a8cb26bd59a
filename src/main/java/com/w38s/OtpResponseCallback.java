/*
 * Handles a server reply for EmailVerificationActivity, driving that activity's loading dialog,
 * OTP view and error text. Every outcome first dismisses the loading dialog. On success it toasts
 * the server message and goes back. On refusal it marks the OTP boxes red, resets them after 500
 * ms, and shows the server message with a shake for 1500 ms. Transport and parse errors open an
 * error dialog instead.
 */
package com.w38s;

import android.view.View;
import android.widget.Toast;
import androidx.core.content.ContextCompat;

import agenpulsa.expay.R;

import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import app.dialog.LoginErrorDialogs;
import app.ui2.ApiClient;
import app.ui2.Toaster;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

class OtpResponseCallback implements ApiClient.ResultListener {
    final EmailVerificationActivity activity;

    OtpResponseCallback(EmailVerificationActivity emailVerificationActivity) {
        this.activity = emailVerificationActivity;
    }

    @Override
    public void onError(String message) {
        this.activity.loadingDialog.dismiss();
        LoginErrorDialogs.showErrorDialog(this.activity.context, message, false);
    }

    @Override
    public void onSuccess(String response) {
        this.activity.loadingDialog.dismiss();
        try {
            JSONObject json = new JSONObject(response);
            if (json.getBoolean("success")) {
                Toaster.makeText(this.activity.context, json.getString("message"), Toast.LENGTH_LONG, Toaster.SUCCESS).show();
                this.activity.getOnBackPressedDispatcher().onBackPressed();
                return;
            }
            // Red text and the error background mark the entered code as rejected until the
            // delayed reset below.
            this.activity.otpView.setTextColor(this.activity.getResources().getColor(android.R.color.holo_red_dark));
            this.activity.otpView.setItemBackground(ContextCompat.getDrawable(this.activity.context, R.drawable.otp_view_error));
            // Reset the OTP field to its normal look after a short delay
            new Handler().postDelayed(() -> {
                // Clearing the text lets the user type a new code into empty boxes.
                activity.otpView.setText("");
                activity.otpView.setTextColor(activity.getResources().getColor(R.color.colorPrimary));
                activity.otpView.setItemBackground(ContextCompat.getDrawable(activity.context, R.drawable.otp_view));
            }, 500);
            this.activity.errorText.setText(json.getString("message"));
            // The message shakes and then hides after 1500 ms.
            this.activity.errorText.setVisibility(View.VISIBLE);
            Animation loadAnimation = AnimationUtils.loadAnimation(this.activity.context, R.anim.shake);
            this.activity.errorText.startAnimation(loadAnimation);
            // Each no-argument Handler binds to the Looper of the thread running onSuccess, so
            // both delayed steps run on that same thread.
            new Handler().postDelayed(() -> {
                activity.errorText.clearAnimation();
                activity.errorText.setVisibility(View.GONE);
            }, 1500);
        } catch (JSONException e) {
            LoginErrorDialogs.showErrorDialog(this.activity.context, Objects.requireNonNull(e.getMessage()), false);
        }
    }
}
