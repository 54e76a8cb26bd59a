package com.w38s;

import app.dialog.LoadingDialog;
import app.ui2.ApiClient;

/**
 * Verifies the account's e-mail address the way PhoneVerificationActivity verifies the phone; the
 * typed code is checked by OtpResponseCallback.
 */
public class EmailVerificationActivity extends PhoneVerificationActivity {

    LoadingDialog loadingDialog;

    @Override
    String getVerificationType() {
        return "email";
    }

    @Override
    ApiClient.ResultListener createVerifyCallback() {
        loadingDialog = progressDialog;
        return new OtpResponseCallback(this);
    }
}
