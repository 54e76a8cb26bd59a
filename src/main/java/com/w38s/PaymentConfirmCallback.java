/*
 * Handles the server reply to a payment confirmation request. The loading dialog is dismissed
 * first on every path. A JSON reply with success true closes the confirmation dialog, records the
 * time and toasts the server's message. A false flag, a transport error or unparsable JSON shows
 * an error dialog and leaves the confirmation dialog open.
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

class PaymentConfirmCallback implements ApiClient.ResultListener {
    final DialogInterface dialog;
    final LoadingDialog loadingDialog;
    final TransactionDetailsActivity activity;

    PaymentConfirmCallback(TransactionDetailsActivity activity, LoadingDialog loadingDialog, DialogInterface dialog) {
        this.activity = activity;
        this.loadingDialog = loadingDialog;
        this.dialog = dialog;
    }

    @Override
    public void onError(String error) {
        loadingDialog.dismiss();
        LoginErrorDialogs.showErrorDialog(activity.context, error, false);
    }

    @Override
    public void onSuccess(String response) {
        loadingDialog.dismiss();
        try {
            JSONObject jsonResponse = new JSONObject(response);
            // getBoolean throws JSONException when success is missing or cannot be read as a
            // boolean, which ends up in the catch below.
            if(jsonResponse.getBoolean("success")) {
                dialog.dismiss();
                // Records the confirmation time in whole Unix seconds, e.g. 1700000000500 ms
                // becomes 1700000000.
                activity.settings.saveLastConfirmPayment(System.currentTimeMillis() / 1000L);
                Toaster.makeToast(activity.context, jsonResponse.getString("message"), Toast.LENGTH_LONG, Toaster.STYLE_SUCCESS).show();
            } else {
                LoginErrorDialogs.showErrorDialog(activity.context, jsonResponse.getString("message"), false);
            }
        } catch(JSONException error) {
            // requireNonNull throws NullPointerException if the parse error has no message,
            // instead of showing a dialog.
            LoginErrorDialogs.showErrorDialog(activity.context, Objects.requireNonNull(error.getMessage()), false);
        }
    }
}
