/*
 * Handles the server's reply to a one-time-code check on the startup screen. A request error
 * clears the typed code and shows an error toast. A reply is parsed as JSON: when "success" is
 * true, the loading layout replaces the splash and OTP layouts and startup continues. When
 * "success" is false, the code boxes flash red for half a second and the server's message shakes
 * for 1.5 seconds before it is hidden. The loading dialog is dismissed first in both callbacks.
 */
package com.w38s;

import androidx.core.content.ContextCompat;

import agenpulsa.expay.R;

import android.os.Handler;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.mukesh.OtpView;

import app.ui2.ApiClient;
import app.ui2.Toaster;

import org.json.JSONException;
import org.json.JSONObject;

import app.dialog.LoadingDialog;

class OtpVerifyCallback implements ApiClient.ResultListener {

    /**
     * The startup screen whose layouts this callback switches and whose continueStartup it calls;
     * it also supplies the context and resources.
     */
    final StartupActivity startup;
    final LoadingDialog loadingDialog;
    final OtpView otpView;

    OtpVerifyCallback(final StartupActivity activity, final LoadingDialog loading, final OtpView otp) {
        startup = activity;
        loadingDialog = loading;
        otpView = otp;
    }

    @Override
    public void onError(String error) {
        loadingDialog.dismiss();
        // Clearing the entry lets the user type a fresh code after a failed request.
        otpView.setText("");
        Toaster.make(
                startup.context,
                error,
                Toast.LENGTH_SHORT,
                Toaster.ERROR
        ).show();
    }

    @Override
    public void onSuccess(String result) {
        loadingDialog.dismiss();
        try {
            JSONObject jsonObject = new JSONObject(result);
            // getBoolean throws JSONException when "success" is missing or not a boolean, so that
            // case falls to the catch below and toasts the parser's message.
            if (jsonObject.getBoolean("success")) {
                // Shows the loading layout and hides splash and OTP before continuing, so the next
                // startup step runs behind the progress view.
                startup.loadingLayout.setVisibility(View.VISIBLE);
                startup.splashLayout.setVisibility(View.GONE);
                startup.otpLayout.setVisibility(View.GONE);
                startup.continueStartup();
            } else {
                TextView errorText = startup.findViewById(R.id.error);
                otpView.setTextColor(startup.getResources().getColor(android.R.color.holo_red_dark));
                otpView.setItemBackground(ContextCompat.getDrawable(startup, R.drawable.otp_view_error));

                // After 500 ms the entry is cleared and the normal text colour and box background
                // come back, so the red state is only a brief flash.
                new Handler().postDelayed(
                        () -> {
                            otpView.setText("");
                            otpView.setTextColor(startup.getResources().getColor(R.color.colorPrimary));
                            otpView.setItemBackground(ContextCompat.getDrawable(startup, R.drawable.otp_view));
                        },
                        500
                );

                // A missing "message" throws here, after the red styling and its reset have
                // already been set up.
                errorText.setText(jsonObject.getString("message"));
                errorText.setVisibility(View.VISIBLE);
                errorText.startAnimation(AnimationUtils.loadAnimation(startup, R.anim.shake));

                // The 1500 ms delay outlasts the 500 ms reset, so the message stays visible for a
                // while after the boxes are cleared.
                new Handler().postDelayed(
                        () -> {
                            errorText.clearAnimation();
                            errorText.setVisibility(View.GONE);
                        },
                        1500
                );
            }
        } catch (JSONException e) {
            otpView.setText("");
            Toaster.make(
                    startup.context,
                    e.getMessage(),
                    Toast.LENGTH_SHORT,
                    Toaster.ERROR
            ).show();
        }
    }

}
