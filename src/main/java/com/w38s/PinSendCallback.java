/*
 * Handles the PIN dialog result for a balance transfer. When a PIN is entered it closes the dialog
 * and sends the transfer using the values then in the receiver, amount and note fields; cancelling
 * only closes the dialog.
 */
package com.w38s;

import android.widget.EditText;

import com.google.android.material.textfield.TextInputEditText;

import app.dialog.PinVerifyDialog;

class PinSendCallback implements PinVerifyDialog.PinListener {
    final BalanceActivity activity;
    final TextInputEditText usernameInput;
    final EditText amountInput;
    final TextInputEditText noteInput;

    PinSendCallback(BalanceActivity activity, TextInputEditText usernameInput,
                           EditText amountInput, TextInputEditText noteInput) {
        this.activity = activity;
        this.usernameInput = usernameInput;
        this.amountInput = amountInput;
        this.noteInput = noteInput;
    }

    @Override
    public void onPinEntered(PinVerifyDialog dialog, String enteredPin) {
        dialog.dismiss();
        // Fields are read at PIN time, not when the dialog opened. The amount is stripped to
        // digits and the password is sent empty.
        activity.sendBalance(
                usernameInput.getText().toString(),
                amountInput.getText().toString().replaceAll("\\D", ""),
                noteInput.getText() != null ? noteInput.getText().toString() : "",
                "", enteredPin);
    }

    @Override
    public void onCancelled(PinVerifyDialog dialog) {
        dialog.dismiss();
    }
}
