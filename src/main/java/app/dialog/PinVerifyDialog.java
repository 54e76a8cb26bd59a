/*
 * Asks for a PIN in a bottom sheet and passes the entered value to a PinListener, which decides
 * what happens next. The sheet never checks the PIN and closes itself only through dismiss or a
 * back or outside-tap cancel. setListener must be called before build or the first show, because
 * build wires the input, close, forgot and cancel handlers only when a listener is present. show
 * builds lazily once and afterwards redisplays the same sheet.
 */
package app.dialog;

import agenpulsa.expay.R;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.account.AppConfig;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.mukesh.OtpView;

public class PinVerifyDialog {

    /**
     * Package-visible so PinVerifyCallback can report cancellation. The handlers read this field
     * when they fire, so a later replacement is used, but a listener set after a build with null
     * wires nothing.
     */
    PinListener listener;

    final Activity activity;
    private BottomSheetDialog dialog;
    private final AppConfig session;

    public PinVerifyDialog(Activity activity) {
        this.activity = activity;
        this.session = AppConfig.getInstance(activity);
    }

    public PinVerifyDialog build() {
        dialog = new BottomSheetDialog(activity);
        View root = View.inflate(activity, R.layout.pin_view, null);
        root.findViewById(R.id.icon).setVisibility(View.GONE);
        root.findViewById(R.id.pinLayout).setVisibility(View.VISIBLE);
        ((TextView) root.findViewById(R.id.title)).setText(R.string.pin);
        TextView helper = root.findViewById(R.id.message);
        // The helper text comes from the config key pin_helper and falls back to the default
        // verification prompt.
        helper.setText(session.getCustomMessage("pin_helper", activity.getString(R.string.please_verify_pin)));
        helper.setVisibility(View.VISIBLE);
        OtpView otpView = root.findViewById(R.id.otp_view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Unlike the settings sheet, autofill is off here.
            otpView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }
        otpView.setItemCount(session.getMaxPinLength());
        otpView.requestFocus();
        MaterialButton maskButton = root.findViewById(R.id.maskButton);
        maskButton.setOnClickListener(view -> {
            if (maskButton.getText().toString().equalsIgnoreCase(activity.getString(R.string.show))) {
                otpView.setMaskingChar(null);
                maskButton.setText(R.string.hide);
            } else {
                otpView.setMaskingChar("\u25CF");
                maskButton.setText(R.string.show);
            }
        });
        MaterialButton close = root.findViewById(R.id.close);
        close.setText(R.string.cancel);
        MaterialButton forgot = root.findViewById(R.id.forgot_pin);

        if (listener != null) {
            // A full entry, or Done with 4 or more digits, delivers the PIN after 300 ms. The
            // sheet stays open, so the listener must dismiss it or leave it for a retry.
            otpView.setOtpCompletionListener(otp -> new Handler().postDelayed(() -> listener.onPinEntered(PinVerifyDialog.this, otp), 300));
            otpView.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE && otpView.getText() != null && otpView.getText().length() >= 4) {
                    new Handler().postDelayed(() -> listener.onPinEntered(PinVerifyDialog.this, otpView.getText().toString()), 300);
                    return true;
                }
                return false;
            });
            // Close only notifies the listener and does not dismiss the sheet, so onCancelled has
            // to do that.
            close.setOnClickListener(v -> listener.onCancelled(PinVerifyDialog.this));
            forgot.setOnClickListener(view -> new ForgotPinDialog(activity).setListener(new PinVerifyCallback(this)).show());
            // Back or an outside tap cancels the sheet and reports through the same onCancelled as
            // Close.
            dialog.setOnCancelListener(dialog -> listener.onCancelled(PinVerifyDialog.this));
        }

        dialog.setCancelable(true);
        dialog.setContentView(root);

        dialog.setOnShowListener(dialogInterface -> {
            BottomSheetDialog bottomSheetDialog = ((BottomSheetDialog) dialogInterface);
            if (bottomSheetDialog.getWindow() != null) {
                bottomSheetDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                bottomSheetDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
            FrameLayout frameLayout = bottomSheetDialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (frameLayout != null) {
                BottomSheetBehavior.from(frameLayout).setPeekHeight(root.getHeight());
            }
        });
        return this;
    }

    /**
     * Does nothing before build or when the sheet is not showing.
     */
    public void dismiss() {
        Dialog dialog = this.dialog;
        if (dialog != null && dialog.isShowing()) {
            this.dialog.dismiss();
        }
    }

    public PinVerifyDialog setListener(PinListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Builds only on first use; later calls show the same sheet again.
     */
    public void show() {
        if (this.dialog == null) {
            build();
        }
        this.dialog.show();
    }

    /**
     * onPinEntered receives the raw digits. onCancelled is also how a forgot-PIN success reports
     * back.
     */
    public interface PinListener {
        void onCancelled(PinVerifyDialog pinVerifyDialog);

        void onPinEntered(PinVerifyDialog pinVerifyDialog, String str);
    }
}
