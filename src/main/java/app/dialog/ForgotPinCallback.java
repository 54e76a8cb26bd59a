/*
 * Handles the result of a forgot-PIN request started from a PIN settings sheet. On success it
 * closes that sheet, shows the server message as a success toast, and restarts the settings flow
 * in code-entry mode with that message. An error only shows a toast.
 */
package app.dialog;

import android.widget.Toast;

import app.ui2.Toaster;

import com.google.android.material.bottomsheet.BottomSheetDialog;

class ForgotPinCallback implements ForgotPinDialog.ForgotPinListener {
    final BottomSheetDialog sheet;
    final PinSettingsDialog pinSettingsDialog;

    ForgotPinCallback(PinSettingsDialog pinSettingsDialog, BottomSheetDialog sheet) {
        this.pinSettingsDialog = pinSettingsDialog;
        this.sheet = sheet;
    }

    @Override
    public void onSuccess(String message) {
        this.sheet.dismiss();
        Toaster.make(pinSettingsDialog.activity, message, Toast.LENGTH_SHORT, Toaster.SUCCESS).show();
        // Empty PINs together with a non-empty message make showPinSheet reopen at its first step
        // using the verification-code layout.
        pinSettingsDialog.showPinSheet("", "", message);
    }

    @Override
    public void onError(String message) {
        Toaster.make(pinSettingsDialog.activity, message, Toast.LENGTH_SHORT, Toaster.ERROR).show();
    }
}
