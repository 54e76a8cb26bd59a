/*
 * Handles the server's reply to a deposit complaint, dismissing the loading dialog first. On
 * success it closes the complaint sheet, records the send time and shows the server message. A
 * failure keeps the sheet open and shows an error dialog.
 */
package com.w38s;

import android.content.DialogInterface;
import android.widget.Toast;

import app.ui2.ApiClient;
import app.ui2.Toaster;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import app.dialog.LoadingDialog;

import app.dialog.LoginErrorDialogs;

class SendFeedbackCallback implements ApiClient.ResultListener {
    final LoadingDialog loading;
    final DialogInterface dialog;
    final DepositDetailsActivity owner;

    SendFeedbackCallback(DepositDetailsActivity owner, LoadingDialog loading, DialogInterface dialog) {
        this.loading = loading;
        this.dialog = dialog;
        this.owner = owner;
    }

    @Override
    public void onSuccess(String output) {
        loading.dismiss();
        try {
            JSONObject responseObj = new JSONObject(output);
            if (responseObj.getBoolean("success")) {
                dialog.dismiss();
                // Stored in seconds; showComplaintDialog compares this value against the clock to
                // block a new complaint for 120 seconds.
                owner.settings.saveLastSendFeedback(System.currentTimeMillis() / 1000);
                Toaster.make(owner.context, responseObj.getString("message"), Toast.LENGTH_LONG, Toaster.STYLE_DEFAULT).show();
            } else {
                // The sheet stays open here, so the entered form values remain for another try.
                LoginErrorDialogs.showErrorDialog(owner.context, responseObj.getString("message"), false);
            }
        } catch (JSONException e) {
            LoginErrorDialogs.showErrorDialog(owner.context, Objects.requireNonNull(e.getMessage()), false);
        }
    }

    @Override
    public void onError(String errorMsg) {
        loading.dismiss();
        LoginErrorDialogs.showErrorDialog(owner.context, errorMsg, false);
    }
}
