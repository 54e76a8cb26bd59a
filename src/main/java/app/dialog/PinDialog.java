/*
 * Asks for a new transaction PIN in two bottom sheets and submits it. Each step builds a fresh
 * sheet: the first entry dismisses its sheet and reopens one that holds that entry as newPin, and
 * a matching second entry dismisses it and submits. While the request runs, a loading dialog that
 * cannot be cancelled is shown. The response's success flag chooses between a success toast and an
 * error dialog.
 */
package app.dialog;

import agenpulsa.expay.R;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.account.AppConfig;
import app.ui2.ApiClient;
import app.ui2.Toaster;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.mukesh.OtpView;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks a user, when the config sets create_pin_dialog, to create the transaction PIN: the PIN,
 * then its confirmation, sent to "change-pin" as pin_sms like PinTrxActivity does.
 */
public class PinDialog {
    final Activity activity;
    /**
     * Supplies the number of PIN cells, the base request parameters and the API URL for the
     * request.
     */
    private final AppConfig session;

    public PinDialog(Activity activity) {
        this.activity = activity;
        this.session = AppConfig.getInstance(activity);
    }

    public void show() {
        showPinSheet("");
    }

    /**
     * An empty newPin asks for the PIN; otherwise the entry must repeat it.
     */
    private void showPinSheet(String newPin) {
        BottomSheetDialog sheet = new BottomSheetDialog(activity);
        View root = View.inflate(activity, R.layout.pin_view, null);
        root.findViewById(R.id.pinLayout).setVisibility(View.VISIBLE);
        root.findViewById(R.id.icon).setVisibility(View.GONE);
        root.findViewById(R.id.forgot_pin).setVisibility(View.GONE);
        ((TextView) root.findViewById(R.id.title)).setText(newPin.isEmpty() ? R.string.create_pin : R.string.new_pin_confirm);
        TextView message = root.findViewById(R.id.message);
        message.setText(R.string.pin_trx_helper);
        message.setVisibility(View.VISIBLE);

        OtpView otp = root.findViewById(R.id.otp_view);
        // The cell count comes from the config, so a PIN of any other length cannot complete the
        // entry.
        otp.setItemCount(session.getMaxPinLength());
        otp.requestFocus();
        // Example: entering 1234 on the first sheet reopens the sheet with newPin "1234". Entering
        // 1235 then shows the error and clears the cells, and entering 1234 submits.
        otp.setOtpCompletionListener(pin -> {
            if (newPin.isEmpty()) {
                sheet.dismiss();
                showPinSheet(pin);
            } else if (newPin.equals(pin)) {
                sheet.dismiss();
                submitPin(pin);
            } else {
                TextView error = root.findViewById(R.id.error);
                error.setText(R.string.incorrect_confirm_pin);
                error.setVisibility(View.VISIBLE);
                // The sheet stays open with the same newPin, so a retry is still checked against
                // the first entry. Only Cancel leaves this step.
                otp.setText("");
            }
        });

        MaterialButton maskButton = root.findViewById(R.id.maskButton);
        maskButton.setOnClickListener(view -> {
            // The button's label tracks the mask state: while it reads "show", the digits are
            // masked. The comparison ignores case.
            if (maskButton.getText().toString().equalsIgnoreCase(activity.getString(R.string.show))) {
                otp.setMaskingChar(null);
                maskButton.setText(R.string.hide);
            } else {
                otp.setMaskingChar("\u25CF");
                maskButton.setText(R.string.show);
            }
        });

        root.findViewById(R.id.footer).setVisibility(View.VISIBLE);
        MaterialButton close = root.findViewById(R.id.close);
        close.setText(R.string.cancel);
        // Cancelling only dismisses the sheet, so nothing is sent and no step reopens.
        close.setOnClickListener(view -> sheet.dismiss());

        sheet.setContentView(root);
        sheet.show();
    }

    private void submitPin(String pin) {
        // Both callbacks dismiss the dialog, and it cannot be cancelled, so it stays up until the
        // request ends.
        LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(activity)
                .setMessage(activity.getString(R.string.processing))
                .setCancelable(false)
                .build();
        loadingDialog.show();
        Map<String, String> params = session.buildRequestParams();
        params.put("pin_sms", pin);
        new ApiClient(activity).post(session.buildApiUrl("change-pin"), params, new ApiClient.ResultListener() {
            @Override
            public void onError(String error) {
                loadingDialog.dismiss();
                // A null error closes the loading dialog and shows nothing else.
                if (error != null) LoginErrorDialogs.showErrorDialog(activity, error, false);
            }

            @Override
            public void onSuccess(String result) {
                loadingDialog.dismiss();
                try {
                    JSONObject obj = new JSONObject(result);
                    // A missing success or message key throws JSONException, which the catch below
                    // shows as an error dialog.
                    if (obj.getBoolean("success")) {
                        Toaster.make(activity, activity.getString(R.string.change_pin_success), Toast.LENGTH_SHORT, Toaster.SUCCESS).show();
                    } else {
                        LoginErrorDialogs.showErrorDialog(activity, obj.getString("message"), false);
                    }
                } catch (JSONException e) {
                    LoginErrorDialogs.showErrorDialog(activity, e.getMessage(), false);
                }
            }
        });
    }
}
