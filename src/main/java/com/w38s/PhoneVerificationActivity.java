/*
 * Lets the user ask for a verification code and then type it in. The send button posts send-otp
 * with the verification type. When the answer succeeds, the five-box code field is enabled.
 * Filling the field posts verify-otp with the type and the code, and the answer goes to the
 * listener that createVerifyCallback returns. A subclass reuses the whole flow by overriding
 * getVerificationType and createVerifyCallback, and progressDialog holds the dialog of the latest
 * verify request so that such an override can pick it up.
 */
package com.w38s;

import agenpulsa.expay.R;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import app.dialog.LoadingDialog;
import app.dialog.LoginErrorDialogs;
import app.ui2.ApiClient;
import app.ui2.Toaster;

import com.google.android.material.button.MaterialButton;
import com.mukesh.OtpView;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Verifies the account's phone number: the server sends a code to the number shown in
 * verification_data, and the typed code is checked by OtpVerificationCallback.
 */
public class PhoneVerificationActivity extends BaseActivity {

    OtpView otpView;
    TextView errorText;
    LoadingDialog progressDialog;
    ApiClient apiClient;

    /** The verification the server checks: phone here, email in EmailVerificationActivity. */
    String getVerificationType() {
        return "phone";
    }

    /**
     * Called once for each completed code, always after progressDialog has been given its new
     * dialog, so an override can read that field; EmailVerificationActivity copies it at this
     * point.
     */
    ApiClient.ResultListener createVerifyCallback() {
        return new OtpVerificationCallback(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.otp_verification_activity);
        apiClient = new ApiClient(this);
        String type = getVerificationType();
        // verification_data is the my_verification answer that VerificationsActivity hands on.
        String destination = "";
        // When the extra is missing, or any of its nested keys is missing, the JSON error is
        // swallowed and destination stays empty, so the message still shows with {SOURCE} replaced
        // by nothing.
        String data = getIntent().getStringExtra("verification_data");
        if (data != null) {
            try {
                destination = new JSONObject(data).getJSONObject("verifications").getJSONObject(type).getString("data");
            } catch (JSONException ignored) {
            }
        }
        ((TextView) findViewById(R.id.title)).setText(type.equals("phone") ? R.string.start_verify_phone : R.string.start_verify_email);
        TextView message = findViewById(R.id.message);
        message.setText(getString(R.string.start_otp_destination).replace("{SOURCE}", destination));
        errorText = findViewById(R.id.error);
        otpView = findViewById(R.id.otp_view);
        otpView.setItemCount(5);
        // The field stays disabled until send-otp answers with success, so no code can be
        // submitted before one was requested.
        otpView.setEnabled(false);
        otpView.setOtpCompletionListener(code -> {
            // A new dialog is built for every completed code and replaces the field's earlier
            // value.
            progressDialog = new LoadingDialog.LoadingDialogBuilder(context)
                    .setMessage(getString(R.string.processing))
                    .setCancelable(false)
                    .build();
            progressDialog.show();
            Map<String, String> params = settings.buildRequestParams();
            // type was read once in onCreate, so the verify request always uses the same type as
            // the text shown on screen.
            params.put("type", type);
            params.put("otp_code", code);
            apiClient.post(settings.buildApiUrl("verify-otp"), params, createVerifyCallback());
        });
        MaterialButton sendButton = findViewById(R.id.button);
        sendButton.setOnClickListener(v -> sendCode(sendButton));
    }

    /**
     * Asks the server to send a code; the code field opens once it is on its way.
     */
    private void sendCode(MaterialButton sendButton) {
        LoadingDialog sending = new LoadingDialog.LoadingDialogBuilder(context)
                .setMessage(getString(R.string.processing))
                .setCancelable(false)
                .build();
        sending.show();
        Map<String, String> params = settings.buildRequestParams();
        params.put("type", getVerificationType());
        apiClient.post(settings.buildApiUrl("send-otp"), params, new ApiClient.ResultListener() {
            @Override
            public void onError(String message) {
                sending.dismiss();
                LoginErrorDialogs.showErrorDialog(context, message, false);
            }

            @Override
            public void onSuccess(String body) {
                sending.dismiss();
                try {
                    JSONObject json = new JSONObject(body);
                    // A missing success or message key throws JSONException, which ends in the
                    // error dialog showing the exception text.
                    if (json.getBoolean("success")) {
                        Toaster.makeText(context, json.getString("message"), Toast.LENGTH_LONG, Toaster.SUCCESS).show();
                        // The button stays active, so tapping it again posts send-otp again and
                        // the code field stays enabled.
                        sendButton.setText(R.string.start_resend_code);
                        otpView.setEnabled(true);
                        otpView.requestFocus();
                    } else {
                        LoginErrorDialogs.showErrorDialog(context, json.getString("message"), false);
                    }
                } catch (JSONException e) {
                    LoginErrorDialogs.showErrorDialog(context, e.getMessage(), false);
                }
            }
        });
    }
}
