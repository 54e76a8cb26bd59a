/*
 * Runs a three-step PIN change in bottom sheets and sends the result to the server. showPinSheet
 * is re-entered with growing state: both PINs empty asks for the current PIN, a current PIN alone
 * asks for the new one, and both set asks for confirmation. Each step dismisses its own sheet and
 * opens the next through reopenPinDialog. A matching confirmation calls submitPinChange, which
 * posts the pair and reports the reply as toasts. A non-empty message turns the first step into
 * five-digit code entry, and the entered code then takes the place of the current PIN.
 */
package app.dialog;

import agenpulsa.expay.R;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.TextView;

import android.widget.Toast;
import androidx.core.content.ContextCompat;

import app.account.AppConfig;
import app.dialog.LoadingDialog;
import app.ui2.ApiClient;
import app.ui2.Toaster;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.mukesh.OtpView;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PinSettingsDialog {

    final Activity activity;
    private final AppConfig session;
    /**
     * When non-null, this replaces the built-in response handling in submitPinChange.
     */
    private ApiClient.ResultListener responseListener;

    public PinSettingsDialog(Activity activity) {
        this.activity = activity;
        this.session = AppConfig.getInstance(activity);
    }

    /**
     * Shows a non-cancelable loading dialog, which each callback dismisses before reporting. The
     * request sets the settings key change_pin; its value is the current and new PIN joined by a
     * colon and Base64-encoded. For example, 1234 and 5678 send the encoding of "1234:5678".
     */
    private void submitPinChange(String currentPin, String newPin) {
        LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(activity).setMessage(activity.getString(R.string.please_wait_)).setCancelable(false).build();
        loadingDialog.show();
        Map<String, String> params = session.buildRequestParams();
        params.put("requests[settings][action]", "set");
        params.put("requests[settings][key]", "change_pin");
        params.put("requests[settings][value]", Base64.encodeToString((currentPin + ":" + newPin).getBytes(), Base64.DEFAULT));
        params.put("requests[settings][pin]", "");
        params.put("requests[settings][refresh]", "0");
        new ApiClient(activity).post(session.buildApiUrl("get"), params, responseListener == null ? new ApiClient.ResultListener() {
            @Override
            public void onError(String error) {
                loadingDialog.dismiss();
                Toaster.make(activity, error, Toast.LENGTH_SHORT, Toaster.ERROR).show();
            }

            @Override
            public void onSuccess(String data) {
                loadingDialog.dismiss();
                try {
                    JSONObject response = new JSONObject(data);
                    // Top-level success with a settings block: a settings success with a non-empty
                    // message shows a success toast, and any other non-empty message shows an
                    // error toast. A missing or empty message shows nothing. A top-level failure
                    // shows the top-level message as an error toast.
                    if (response.getBoolean("success")) {
                        if (response.has("settings")) {
                            if (response.getJSONObject("settings").getBoolean("success") && response.getJSONObject("settings").has("message") && !response.getJSONObject("settings").getString("message").isEmpty()) {
                                Toaster.make(activity, response.getJSONObject("settings").getString("message"), Toast.LENGTH_SHORT, Toaster.SUCCESS).show();
                            } else if (response.getJSONObject("settings").has("message") && !response.getJSONObject("settings").getString("message").isEmpty()) {
                                Toaster.make(activity, response.getJSONObject("settings").getString("message"), Toast.LENGTH_SHORT, Toaster.ERROR).show();
                            }
                        }
                    } else {
                        Toaster.make(activity, response.getString("message"), Toast.LENGTH_SHORT, Toaster.ERROR).show();
                    }
                } catch (JSONException e) {
                    // Malformed JSON or a missing field, such as no success key, ends here, and
                    // the parser's message is shown as an error toast.
                    Toaster.make(activity, e.getMessage(), Toast.LENGTH_SHORT, Toaster.ERROR).show();
                }
            }
        } : responseListener);
    }

    /**
     * Opens a fresh sheet for the next or previous step. The message is empty so that code-entry
     * mode is not repeated.
     */
    private void reopenPinDialog(String currentPin, String newPin) {
        showPinSheet(currentPin, newPin, "");
    }

    // Steps: current PIN, then new PIN, then confirmation of the new PIN.
    final void showPinSheet(String currentPin, String newPin, String smsMessage) {
        // Each call builds a new sheet. Callers in this flow dismiss the previous sheet first, so
        // only one step shows at a time.
        BottomSheetDialog sheet = new BottomSheetDialog(activity);
        sheet.setCancelable(true);
        View root = View.inflate(activity, R.layout.pin_view, null);
        root.findViewById(R.id.pinLayout).setVisibility(View.VISIBLE);
        root.findViewById(R.id.icon).setVisibility(View.GONE);
        root.findViewById(R.id.footer).setVisibility(View.GONE);
        OtpView otp = root.findViewById(R.id.otp_view);
        // setImportantForAutofill exists from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            otp.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
        }
        // The box count follows the configured maximum PIN length; code-entry mode overrides it to
        // 5 further down.
        otp.setItemCount(session.getMaxPinLength());
        otp.requestFocus();

        // Completion fires once every box is filled, and the step change runs 300 ms later.
        otp.setOtpCompletionListener(otp_string -> {
            new Handler().postDelayed(() -> {
                // Which PINs are already set decides the step. Confirmation compares against
                // newPin, new-PIN entry carries currentPin forward, and first entry becomes
                // currentPin.
                if (!newPin.isEmpty()) {
                    // On a mismatch the sheet stays open for a retry. The boxes turn red and are
                    // cleared after 500 ms, and the error text shakes and hides after 1500 ms.
                    if (!newPin.equals(otp_string)) {
                        TextView error = root.findViewById(R.id.error);
                        otp.setTextColor(activity.getResources().getColor(android.R.color.holo_red_dark));
                        otp.setItemBackground(ContextCompat.getDrawable(activity, R.drawable.otp_view_error));
                        new Handler().postDelayed(() -> {
                            otp.setText("");
                            otp.setTextColor(activity.getResources().getColor(R.color.colorPrimary));
                            otp.setItemBackground(ContextCompat.getDrawable(activity, R.drawable.otp_view));
                        }, 500);
                        error.setText(R.string.incorrect_confirm_pin);
                        error.setVisibility(View.VISIBLE);
                        error.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.shake));
                        new Handler().postDelayed(() -> {
                            error.clearAnimation();
                            error.setVisibility(View.GONE);
                        }, 1500);
                    } else {
                        sheet.dismiss();
                        // Only a matching confirmation reaches the server, carrying the confirmed
                        // value as the new PIN.
                        submitPinChange(currentPin, otp_string);
                    }
                } else if (!currentPin.isEmpty()) {
                    sheet.dismiss();
                    reopenPinDialog(currentPin, otp_string);
                } else {
                    sheet.dismiss();
                    // From the first step, the entry, whether a PIN or a verification code,
                    // becomes currentPin.
                    reopenPinDialog(otp_string, "");
                }
            }, 300);
        });
        // Done on the keyboard submits early once at least 4 digits are typed. For example, with a
        // maximum length of 6, four digits plus Done advance the step. The branches repeat the
        // completion handler but without its delay.
        otp.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE && otp.getText() != null && otp.getText().length() >= 4) {
                String otp_string = otp.getText().toString();
                if (!newPin.isEmpty()) {
                    if (!newPin.equals(otp_string)) {
                        TextView error = root.findViewById(R.id.error);
                        otp.setTextColor(activity.getResources().getColor(android.R.color.holo_red_dark));
                        otp.setItemBackground(ContextCompat.getDrawable(activity, R.drawable.otp_view_error));
                        new Handler().postDelayed(() -> {
                            otp.setText("");
                            otp.setTextColor(activity.getResources().getColor(R.color.colorPrimary));
                            otp.setItemBackground(ContextCompat.getDrawable(activity, R.drawable.otp_view));
                        }, 500);
                        error.setText(R.string.incorrect_confirm_pin);
                        error.setVisibility(View.VISIBLE);
                        error.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.shake));
                        new Handler().postDelayed(() -> {
                            error.clearAnimation();
                            error.setVisibility(View.GONE);
                        }, 1500);
                    } else {
                        sheet.dismiss();
                        submitPinChange(currentPin, otp_string);
                    }
                } else if (!currentPin.isEmpty()) {
                    sheet.dismiss();
                    reopenPinDialog(currentPin, otp_string);
                } else {
                    sheet.dismiss();
                    reopenPinDialog(otp_string, "");
                }
                return true;
            }
            return false;
        });

        MaterialButton maskButton = root.findViewById(R.id.maskButton);
        maskButton.setOnClickListener(view1 -> {
            // The button label carries the mask state: Show means the digits are masked. Pressing
            // it clears the masking character; otherwise the filled circle is set again.
            if (maskButton.getText().toString().equalsIgnoreCase(activity.getString(R.string.show))) {
                otp.setMaskingChar(null);
                maskButton.setText(R.string.hide);
            } else {
                otp.setMaskingChar("\u25CF");
                maskButton.setText(R.string.show);
            }
        });
        TextView cancel = root.findViewById(R.id.cancel);
        cancel.setAllCaps(false);
        cancel.setVisibility(View.VISIBLE);
        cancel.setCompoundDrawables(null, null, null, null);

        // Later steps toggle the mask through performClick and offer Back, which returns one step
        // and drops the later PIN.
        if (!newPin.isEmpty()) {
            ((TextView) root.findViewById(R.id.title)).setText(R.string.new_pin_confirm);
            maskButton.performClick();
            cancel.setText(R.string.back);
            cancel.setOnClickListener(view1 -> {
                sheet.dismiss();
                reopenPinDialog(currentPin, "");
            });
        } else if (!currentPin.isEmpty()) {
            ((TextView) root.findViewById(R.id.title)).setText(R.string.new_pin);
            maskButton.performClick();
            cancel.setText(R.string.back);
            cancel.setOnClickListener(view1 -> {
                sheet.dismiss();
                reopenPinDialog("", "");
            });
        } else {
            ((TextView) root.findViewById(R.id.title)).setText(R.string.current_pin);
            // Only the first step shows the footer with cancel and the forgot-PIN link. A
            // forgot-PIN success closes this sheet through ForgotPinCallback.
            cancel.setVisibility(View.GONE);

            root.findViewById(R.id.footer).setVisibility(View.VISIBLE);
            MaterialButton close = root.findViewById(R.id.close);
            close.setText(R.string.cancel);
            close.setOnClickListener(v -> sheet.dismiss());

            View forgot = root.findViewById(R.id.forgot_pin);
            forgot.setOnClickListener(view1 -> new ForgotPinDialog(activity)
                    .setListener(new ForgotPinCallback(this, sheet))
                    .show());
        }

        // The message turns the sheet into code entry: back and outside taps no longer close it,
        // the box count becomes 5, the footer is hidden and Cancel is the only way out.
        if (!smsMessage.isEmpty()) {
            TextView message = root.findViewById(R.id.message);
            message.setText(smsMessage);
            message.setVisibility(View.VISIBLE);

            sheet.setCancelable(false);
            otp.setItemCount(5);

            ((TextView) root.findViewById(R.id.title)).setText(R.string.verification_code);

            root.findViewById(R.id.footer).setVisibility(View.GONE);
            cancel.setVisibility(View.VISIBLE);
            cancel.setText(R.string.cancel);
            cancel.setOnClickListener(v -> sheet.dismiss());

            // Unmasks only when currently masked, because a click would otherwise toggle the mask
            // back on.
            if (maskButton.getText().toString().equalsIgnoreCase(activity.getString(R.string.show))) {
                maskButton.performClick();
            }
        }

        sheet.setContentView(root);
        // Once the sheet is shown, its peek height is set to the content height. Dimming is
        // cleared, and the keyboard is kept visible with the window resizing around it.
        sheet.setOnShowListener(dialog -> {
            BottomSheetDialog bottomSheet = ((BottomSheetDialog) dialog);
            FrameLayout frameLayout = bottomSheet.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (frameLayout != null) {
                BottomSheetBehavior.from(frameLayout).setPeekHeight(root.getHeight());
            }
            if (bottomSheet.getWindow() != null) {
                bottomSheet.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                bottomSheet.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });
        sheet.show();
    }

    /**
     * Starts the flow at the current-PIN step.
     */
    public void showPinDialog() {
        showPinDialogWithMessage("");
    }

    /**
     * A non-empty message starts the flow in verification-code mode instead.
     */
    public void showPinDialogWithMessage(String message) {
        showPinSheet("", "", message);
    }
}
