/*
 * Handles a server reply for an action that, on success, leaves the details screen for the
 * transactions list. The loading dialog is dismissed first on every path. A success flag toasts
 * the server's message, starts TransactionsActivity and finishes this activity. A false flag, a
 * transport error or bad JSON shows an error dialog and keeps the user on this screen.
 */
package com.w38s;

import android.content.Intent;
import android.widget.Toast;

import app.ui2.ApiClient;
import app.ui2.Toaster;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import app.dialog.LoadingDialog;

import app.dialog.LoginErrorDialogs;

class ReturnToTransactionsCallback implements ApiClient.ResultListener {
    final LoadingDialog loadingDialog;
    final TransactionDetailsActivity activity;

    ReturnToTransactionsCallback(TransactionDetailsActivity activity, LoadingDialog loadingDialog) {
        this.activity = activity;
        this.loadingDialog = loadingDialog;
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
            // A missing or unreadable success field throws JSONException and is reported through
            // the catch block.
            if(jsonResponse.getBoolean("success")) {
                Toaster.makeToast(activity.context, jsonResponse.getString("message"), Toast.LENGTH_LONG, Toaster.STYLE_SUCCESS).show();
                activity.startActivity(new Intent(activity.context, TransactionsActivity.class));
                // Finishing after startActivity removes the details screen, so back from the list
                // does not return to it.
                activity.finish();
            } else {
                LoginErrorDialogs.showErrorDialog(activity.context, jsonResponse.getString("message"), false);
            }
        } catch(JSONException error) {
            // If the JSON error has no message, requireNonNull throws instead of showing the
            // dialog.
            LoginErrorDialogs.showErrorDialog(activity.context, Objects.requireNonNull(error.getMessage()), false);
        }
    }
}
