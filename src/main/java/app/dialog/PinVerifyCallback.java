package app.dialog;

import app.ui2.Toaster;

/**
 * On a successful reset the prompt reports onCancelled without dismissing. The PIN change flow
 * then opens with the message and a code entry.
 */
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
        Toaster.make(pinVerifyDialog.activity, message, 0, Toaster.ERROR).show();
    }
}
