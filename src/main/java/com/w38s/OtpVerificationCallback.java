/*
 * Handles the server's answer to a verification code submitted from PhoneVerificationActivity,
 * reading and updating that activity's progress dialog, code input and error label directly. On
 * success it shows the server message and leaves through the back dispatcher. A rejected code
 * flashes the input red, clears it, and briefly shows the message with a shake.
 */
package com.w38s;

import agenpulsa.expay.R;

import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.dialog.LoginErrorDialogs;

import app.ui2.ApiClient;
import app.ui2.Toaster;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

class OtpVerificationCallback implements ApiClient.ResultListener {
    private final PhoneVerificationActivity owner;


    OtpVerificationCallback(PhoneVerificationActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onError(String error) {
        // The progress dialog is dismissed first in both callbacks, so it does not stay up after
        // the request ends.
        owner.progressDialog.dismiss();
        LoginErrorDialogs.showErrorDialog(owner.context, error, false);
    }

    @Override
    public void onSuccess(String result) {
        owner.progressDialog.dismiss();
        try {
            JSONObject jsonObject = new JSONObject(result);
            boolean success = jsonObject.getBoolean("success");
            if (success) {
                Toaster.makeText(owner.context, jsonObject.getString("message"), Toast.LENGTH_LONG, Toaster.SUCCESS).show();
                // Leaves through the back dispatcher rather than by calling finish, so any
                // registered back callbacks receive the press.
                owner.getOnBackPressedDispatcher().onBackPressed();
            } else {
                owner.otpView.setTextColor(owner.getResources().getColor(android.R.color.holo_red_dark));
                owner.otpView.setItemBackground(ContextCompat.getDrawable(owner.context, R.drawable.otp_view_error));
                // After 500 ms the typed code is cleared and the normal colour and box background
                // return, ready for a new attempt.
                new Handler().postDelayed(() -> {
                    owner.otpView.setText("");
                    owner.otpView.setTextColor(owner.getResources().getColor(R.color.colorPrimary));
                    owner.otpView.setItemBackground(ContextCompat.getDrawable(owner.context, R.drawable.otp_view));
                }, 500);
                owner.errorText.setText(jsonObject.getString("message"));
                owner.errorText.setVisibility(View.VISIBLE);

                Animation errorAnim = AnimationUtils.loadAnimation(owner.context, R.anim.shake);

                owner.errorText.startAnimation(errorAnim);
                // The message stays visible for 1500 ms, three times as long as the red input
                // flash; then its animation is cleared and it is removed from the layout.
                new Handler().postDelayed(() -> {
                    owner.errorText.clearAnimation();
                    owner.errorText.setVisibility(View.GONE);
                }, 1500);

            }

        } catch (JSONException e) {
            LoginErrorDialogs.showErrorDialog(owner.context, Objects.requireNonNull(e.getMessage()), false);
        }
    }
}
