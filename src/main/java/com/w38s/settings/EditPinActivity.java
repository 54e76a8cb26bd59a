/*
 * Changes the account's transaction PIN on the server in two steps. The user types a new PIN on
 * the main screen, and the button enables at four or more characters. A bottom sheet then asks for
 * an OTP, and changePin posts old_pin, new_pin and otp_code to the "change-pin" endpoint. Both
 * callers in this activity pass an empty old_pin. The demo account is refused before any request,
 * and server or parse errors appear in an error dialog.
 */
package com.w38s.settings;

import agenpulsa.expay.R;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.TextView;

import android.widget.Toast;
import androidx.appcompat.widget.Toolbar;

import app.dialog.LoginErrorDialogs;
import app.ui2.ApiClient;
import app.ui2.Toaster;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.mukesh.OtpView;
import com.w38s.BaseActivity;

import app.dialog.LoadingDialog;

import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class EditPinActivity extends BaseActivity {
    /**
     * The demo check runs before the length check, so the demo user sees only the forbidden toast.
     */
    private void changePin(String current, String newPin, String otp) {
        if (settings.getUsername().equals("demo")) {
            Toaster.make(
                    context,
                    getString(R.string.demo_account_forbidden),
                    0,
                    Toaster.ERROR
            ).show();
            return;
        }

        // Only 4 to 6 characters pass. For example, "12345" is sent, while "1234567" typed into a
        // longer PIN field is refused here with a toast and no request.
        if (newPin == null || newPin.length() < 4 || newPin.length() > 6) {
            Toaster.make(context, getString(R.string.err_pin), Toast.LENGTH_SHORT, Toaster.ERROR).show();
        }
        else {
            final LoadingDialog dialog = new LoadingDialog.LoadingDialogBuilder(context)
                    .setMessage(getString(R.string.processing))
                    .setCancelable(false)
                    .build();
            // The non-cancelable dialog blocks input until a response arrives; both callbacks
            // dismiss it first.
            dialog.show();

            // The base request parameters from settings are extended with the three PIN fields.
            Map<String, String> params = settings.buildRequestParams();
            params.put("old_pin", current);
            params.put("new_pin", newPin);
            params.put("otp_code", otp);

            new ApiClient(this).post(settings.buildApiUrl("change-pin"), params, new ApiClient.ResultListener() {
                @Override
                public void onSuccess(String result) {
                    dialog.dismiss();
                    try {
                        JSONObject object = new JSONObject(result);
                        // A response without a boolean "success" makes getBoolean throw, and the
                        // catch below shows the parse message instead.
                        if (object.getBoolean("success")) {
                            Toaster.make(context, getString(R.string.change_pin_success), Toast.LENGTH_SHORT, Toaster.SUCCESS).show();
                            // Leaving through onBackPressed closes the screen with the slide-out
                            // animation after a successful change.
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
                    // A null error only closes the loading dialog and shows nothing.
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

    /**
     * Reuses the pin_view layout for the OTP: it shows the PIN area and message and hides the
     * footer. The new PIN is captured here and passed on to changePin when the code is submitted.
     */
    private void showOtpDialog(String newPin) {
        BottomSheetDialog dialog = new BottomSheetDialog(context);
        View view = View.inflate(context, R.layout.pin_view, null);
        OtpView otpView = view.findViewById(R.id.otp_view);
        view.findViewById(R.id.pinLayout).setVisibility(View.VISIBLE);
        ((TextView) view.findViewById(R.id.title)).setText(R.string.otp_code);

        view.findViewById(R.id.footer).setVisibility(View.GONE);
        view.findViewById(R.id.message).setVisibility(View.VISIBLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            otpView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
        }
        // The OTP box count is 6 for this host; otherwise it comes from the "max_pin_length"
        // config value, with a default of 4.
        if (settings.getHost().equals("reseller.example")) {
            otpView.setItemCount(6);
        } else {
            otpView.setItemCount((Integer) settings.getConfigValue("max_pin_length", 4));
        }

        otpView.requestFocus();
        // The completion listener fires once every box is filled; the dismissal and submit run 200
        // ms later through a Handler on the current thread's looper.
        otpView.setOtpCompletionListener(otp -> {
            new Handler().postDelayed(() -> {
                dialog.dismiss();
                changePin("", newPin, otp);
            }, 200);
        });
        // DONE submits a code of at least 4 characters before all boxes are filled; returning true
        // consumes the action.
        otpView.setOnEditorActionListener((v, actionId, event) -> {
            // submit when the user presses the "DONE" button in the keyboard
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (otpView.getText() != null && otpView.getText().length() >= 4) {
                    dialog.dismiss();
                    changePin("", newPin, otpView.getText().toString());
                    return true;
                }
            }

            return false;
        });

        // toggle show/hide otp
        MaterialButton maskButton = view.findViewById(R.id.maskButton);
        // The masked or visible state lives only in the button's label: a label equal to "show"
        // means the code is masked now.
        maskButton.setOnClickListener(view1 -> {
            if (maskButton.getText().toString().equalsIgnoreCase(getString(R.string.show))) {
                otpView.setMaskingChar(null);
                maskButton.setText(R.string.hide);
            }
            else {
                otpView.setMaskingChar("\u25CF");
                maskButton.setText(R.string.show);
            }
        });

        TextView cancel = view.findViewById(R.id.cancel);
        cancel.setVisibility(View.VISIBLE);
        cancel.setOnClickListener(v -> dialog.dismiss());

        // Being non-cancelable, the sheet closes only through the cancel button, OTP completion or
        // DONE, not by back or an outside tap.
        dialog.setCancelable(false);
        dialog.setContentView(view);
        // Once shown, the sheet's peek height is set to the content height so it opens fully.
        // Dimming is removed, and the keyboard is forced open with the window resizing around it.
        dialog.setOnShowListener(shownDialog -> {
            BottomSheetDialog sheetDialog = (BottomSheetDialog) shownDialog;

            FrameLayout bottomSheet = sheetDialog.findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setPeekHeight(view.getHeight());
            }

            if (sheetDialog.getWindow() != null) {
                sheetDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                sheetDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        });
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The exit animation is set after super.onBackPressed so it applies to this activity's
        // finish.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_pin_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Sets the slide-in animation for this screen's entrance.
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        ((TextView) findViewById(R.id.helper)).setText((String) settings.getConfigValue("edit_pin_helper", getString(R.string.edit_pin_helper)));

        MaterialButton button = findViewById(R.id.button);
        button.setEnabled(false);

        OtpView otpView = findViewById(R.id.otp_view);
        // The number of PIN boxes comes from settings rather than a fixed count.
        otpView.setItemCount(settings.getMaxPinLength());
        otpView.requestFocus();

        // DONE opens the OTP sheet only when the button is enabled, meaning 4 or more characters;
        // returning false leaves the keyboard's default handling in place.
        otpView.setOnEditorActionListener((v, actionId, event) -> {
            // submit when the user presses the "DONE" button in the keyboard
            if (actionId == EditorInfo.IME_ACTION_DONE){
                if (button.isEnabled()) {
                    showOtpDialog(otpView.getText() != null ? otpView.getText().toString() : "");
                }
            }

            return false;
        });

        // enable/disable the button based on the length of entered PIN
        otpView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // Only a lower bound is enforced here; changePin rejects anything over 6
                // characters.
                button.setEnabled(editable.toString().length() >= 4);
            }
        });

        // toggle show/hide pin
        MaterialButton maskButton = findViewById(R.id.maskButton);
        maskButton.setOnClickListener(view -> {
            if (maskButton.getText().toString().equalsIgnoreCase(getString(R.string.show))) {
                otpView.setMaskingChar(null);
                maskButton.setText(R.string.hide);
            }
            else {
                otpView.setMaskingChar("\u25CF");
                maskButton.setText(R.string.show);
            }
        });

        // Tapping the button takes the same path as DONE, with a null text becoming an empty PIN.
        button.setOnClickListener(view -> {
            showOtpDialog(otpView.getText() != null ? otpView.getText().toString() : "");
        });
    }
}
