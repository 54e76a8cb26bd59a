/*
 * Handles forgot-PIN results for a PIN verification sheet. On success it reports the sheet as
 * cancelled to its listener and hands the server message to a new PIN settings flow in code-entry
 * mode. An error only shows a toast.
 */
package app.dialog;

import android.widget.Toast;

import app.ui2.Toaster;

class PinVerifyCallback implements ForgotPinDialog.ForgotPinListener {
    final PinVerifyDialog pinVerifyDialog;

    PinVerifyCallback(PinVerifyDialog pinVerifyDialog) {
        this.pinVerifyDialog = pinVerifyDialog;
    }

    @Override
    public void onSuccess(String message) {
        pinVerifyDialog.listener.onCancelled(pinVerifyDialog);
        new PinSettingsDialog(pinVerifyDialog.activity).showPinDialogWithMessage(message);
    }

    @Override
    public void onError(String message) {
        Toaster.make(pinVerifyDialog.activity, message, Toast.LENGTH_SHORT, Toaster.ERROR).show();
    }
}
