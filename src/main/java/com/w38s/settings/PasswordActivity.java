/*
 * Changes the account password through the "change-password" endpoint after checking three fields
 * locally: new, confirm and current. Each failed check sets an error on that field's
 * TextInputLayout. A request is sent only when no check failed, behind a non-cancelable loading
 * dialog. The forgot-password link opens the intent supplied by settings with a "referrer" extra.
 */
package com.w38s.settings;

import agenpulsa.expay.R;

import android.content.Intent;
import android.os.Bundle;

import android.widget.Toast;
import androidx.appcompat.widget.Toolbar;

import app.dialog.LoginErrorDialogs;
import app.ui2.ApiClient;
import app.ui2.Toaster;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.w38s.BaseActivity;

import app.dialog.LoadingDialog;

import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordActivity extends BaseActivity {
    /**
     * These are assigned in onCreate, which must run before submitPasswordChange reads them.
     */
    TextInputEditText
            newPasswordInput,
            confirmPasswordInput,
            currentPasswordInput;

    /**
     * Runs the checks in a fixed order. Demo account, new-password length and confirmation are
     * exclusive, so only the first failure among them shows. The current-password length and the
     * same-password checks run regardless, so several field errors can appear at once.
     */
    private void submitPasswordChange() {
        String newPassword = Objects.requireNonNull(newPasswordInput.getText()).toString();
        // The cast depends on each edit text sitting two levels below its TextInputLayout in the
        // layout; any other nesting would throw ClassCastException.
        TextInputLayout inputLayout1 = ((TextInputLayout) newPasswordInput.getParent().getParent());

        String confirmPass = Objects.requireNonNull(confirmPasswordInput.getText()).toString();
        TextInputLayout inputLayout2 = ((TextInputLayout) confirmPasswordInput.getParent().getParent());

        String curPass = Objects.requireNonNull(currentPasswordInput.getText()).toString();
        TextInputLayout inputLayout3 = ((TextInputLayout) currentPasswordInput.getParent().getParent());

        boolean hasError = false;

        if (settings.getUsername().equals("demo")) {
            hasError = true;
            Toaster.make(context, getString(R.string.demo_account_forbidden), Toast.LENGTH_SHORT, Toaster.ERROR).show();
        }
        else if (newPassword.length() < 6) {
            hasError = true;
            inputLayout1.setError(getResources().getString(R.string.password_length_helper));
            inputLayout1.setErrorEnabled(true);
        }
        else if (!confirmPass.equals(newPassword)) {
            hasError = true;
            inputLayout2.setError(getString(R.string.error_confirm_password));
            inputLayout2.setErrorEnabled(true);
        }

        // The current password is held to the same 6-character minimum before it is sent.
        if (curPass.length() < 6) {
            hasError = true;
            inputLayout3.setError(getString(R.string.password_length_helper));
            inputLayout3.setErrorEnabled(true);
        }

        // This check also runs after a length error on the new password, and it overwrites that
        // error on the same field. For example, new "abc" with current "abc" ends up showing the
        // "same password" message there.
        if (curPass.equals(newPassword)) {
            inputLayout1.setError(getString(R.string.error_password_same));
            inputLayout1.setErrorEnabled(true);
            hasError = true;
        }

        if (!hasError) {
            final LoadingDialog dialog = new LoadingDialog.LoadingDialogBuilder(context)
                    .setMessage(getString(R.string.loading))
                    .setCancelable(false)
                    .build();
            // The dialog blocks further taps until one of the callbacks dismisses it.
            dialog.show();

            Map<String, String> params = settings.buildRequestParams();
            params.put("new_password", newPassword);
            params.put("current_password", curPass);

            new ApiClient(this).post(settings.buildApiUrl("change-password"), params, new ApiClient.ResultListener() {
                @Override
                public void onSuccess(String result) {
                    dialog.dismiss();
                    try {
                        JSONObject object = new JSONObject(result);
                        // A missing "success" key throws inside the try and is reported through
                        // the catch.
                        if (object.getBoolean("success")) {
                            Toaster.make(
                                    context,
                                    getString(R.string.password_change_ok),
                                    0,
                                    Toaster.SUCCESS
                            ).show();
                            onBackPressed();
                        } else {
                            LoginErrorDialogs.showErrorDialog(
                                    context,
                                    object.getString("message"),
                                    false
                            );
                        }
                    } catch (JSONException e) {
                        LoginErrorDialogs.showErrorDialog(
                                context,
                                Objects.requireNonNull(e.getMessage()),
                                false
                        );
                    }
                }

                @Override
                public void onError(String error) {
                    dialog.dismiss();
                    // A null error just closes the loading dialog.
                    if (error != null) {
                        LoginErrorDialogs.showErrorDialog(
                                context,
                                error,
                                false
                        );
                    }
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The exit animation is applied after super.onBackPressed finishes the activity.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_password_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        newPasswordInput = findViewById(R.id.password1);
        confirmPasswordInput = findViewById(R.id.password2);
        currentPasswordInput = findViewById(R.id.password3);

        findViewById(R.id.button).setOnClickListener(view -> submitPasswordChange());

        findViewById(R.id.forgotPassword).setOnClickListener(view -> {
            // The intent comes from settings; only the "referrer" extra set to "change_password"
            // is added here.
            Intent intent = settings.getForgotPassIntent();
            intent.putExtra("referrer", "change_password");
            startActivity(intent);
        });
    }
}
