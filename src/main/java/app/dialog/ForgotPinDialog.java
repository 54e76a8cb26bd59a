/*
 * Shows a confirmation dialog, and only its Send button calls requestReset. requestReset shows a
 * non-cancelable loading dialog and posts a settings request to the "get" endpoint. It then sends
 * the result on to the optional listener. The loading dialog is dismissed on every reply path
 * before the listener is called.
 */
package app.dialog;

import agenpulsa.expay.R;

import android.app.Activity;

import app.account.AppConfig;
import app.ui2.ApiClient;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Confirms a PIN reset, then asks the server (settings key forgot_pin) to send a verification
 * code. The listener gets the server's message; the PIN change sheet then takes that code in
 * place of the current PIN.
 */
public class ForgotPinDialog {
    final Activity activity;
    private final AppConfig session;
    private ForgotPinListener listener;

    public ForgotPinDialog(Activity activity) {
        this.activity = activity;
        this.session = AppConfig.getInstance(activity);
    }

    public ForgotPinDialog setListener(ForgotPinListener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        // Send sits on the negative button and Cancel on the positive one; only Send starts the
        // request, and Cancel just closes the dialog.
        new ThemedDialogBuilder(activity)
                .setTitle(R.string.forgot_pin)
                .setMessage(activity.getString(R.string.forgot_pin_message))
                .setNegativeButton(R.string.send, (dialog, which) -> requestReset())
                .setPositiveButton(R.string.cancel, (dialog, which) -> { })
                .show();
    }

    private void requestReset() {
        // Not cancelable, so the user cannot leave while the reply is pending.
        LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(activity)
                .setMessage(activity.getString(R.string.please_wait_))
                .setCancelable(false)
                .build();
        loadingDialog.show();
        // Starts from the session's common request fields, then adds the settings sub-request.
        Map<String, String> params = session.buildRequestParams();
        params.put("requests[settings][action]", "set");
        params.put("requests[settings][key]", "forgot_pin");
        // The value and pin are sent empty, since the user is resetting a PIN they do not know.
        params.put("requests[settings][value]", "");
        params.put("requests[settings][pin]", "");
        params.put("requests[settings][refresh]", "0");
        new ApiClient(activity).post(session.buildApiUrl("get"), params, new ApiClient.ResultListener() {
            @Override
            public void onError(String error) {
                loadingDialog.dismiss();
                if (listener != null) listener.onError(error);
            }

            @Override
            public void onSuccess(String data) {
                loadingDialog.dismiss();
                // With no listener the reply is dropped once the loading dialog is gone.
                if (listener == null) return;
                try {
                    JSONObject response = new JSONObject(data);
                    // Success is checked at two levels. If the outer "success" is false, the outer
                    // message is reported. Otherwise the "settings" object's own success picks
                    // onSuccess or onError, each with its message.
                    if (!response.getBoolean("success")) {
                        listener.onError(response.getString("message"));
                    } else if (response.getJSONObject("settings").getBoolean("success")) {
                        listener.onSuccess(response.getJSONObject("settings").getString("message"));
                    } else {
                        listener.onError(response.getJSONObject("settings").getString("message"));
                    }
                } catch (JSONException e) {
                    // A malformed body or a missing key lands here and reaches the listener as
                    // onError.
                    listener.onError(e.getMessage());
                }
            }
        });
    }

    public interface ForgotPinListener {
        void onSuccess(String message);

        void onError(String message);
    }
}
