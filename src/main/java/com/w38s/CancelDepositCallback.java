/*
 * Handles the server's reply to a deposit cancellation sent from DepositDetailsActivity. The
 * loading dialog is dismissed first. On a success flag it shows the server message, sends the user
 * on to make a deposit and closes the owning screen; otherwise it shows an error dialog.
 */
package com.w38s;

import android.widget.Toast;

import app.ui2.ApiClient;
import app.ui2.Toaster;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import app.dialog.LoadingDialog;

import app.dialog.LoginErrorDialogs;

class CancelDepositCallback implements ApiClient.ResultListener {
    final LoadingDialog loading;
    final DepositDetailsActivity owner;

    CancelDepositCallback(DepositDetailsActivity owner, LoadingDialog loading) {
        this.loading = loading;
        this.owner = owner;
    }

    @Override
    public void onSuccess(String output) {
        loading.dismiss();
        try {
            JSONObject responseObj = new JSONObject(output);
            if (responseObj.getBoolean("success")) {
                Toaster.make(owner.context, responseObj.getString("message"), Toast.LENGTH_LONG, Toaster.STYLE_DEFAULT).show();
                // An empty "deposit_url" config value opens the app's own deposit screen, and any
                // other value is opened as a link.
                if (owner.settings.getConfigValue("deposit_url", "").toString().isEmpty()) {
                    owner.startActivity(owner.settings.getDepositIntent());
                } else {
                    owner.settings.openLink(owner.settings.getConfigValue("deposit_url", "").toString());
                }
                // Both branches end here, so the details screen of the cancelled deposit is
                // closed.
                owner.finish();
            } else {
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
