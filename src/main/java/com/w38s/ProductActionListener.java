/*
 * Connects an OrderFlow dialog back to OrderActivity through ProductListener's activity reference.
 * Icon clicks in the dialog mirror the main screen's customer-id behavior (scanner, date picker or
 * contact picker) but write into the dialog's own field. A submit stores the session and
 * parameters on the activity and starts the location gate, which later calls placeOrder. Success
 * opens TransactionDetailsActivity with the transaction id and any data, then closes the order
 * screen; errors show a dialog.
 */
package com.w38s;

import android.content.Intent;

import com.google.android.material.textfield.TextInputEditText;

import java.util.Map;

import app.dialog.LoginErrorDialogs;
import app.dialog.OrderFlow;

class ProductActionListener implements OrderFlow.OrderCallbacks {
    final ProductListener listener;

    ProductActionListener(ProductListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPhoneIconClick(TextInputEditText editText) {
        this.listener.activity.openPickerForField(editText, (phone, name, photo) -> this.listener.activity.setFieldText(editText, phone));
    }

    @Override
    public void onCustomerIdIconClick(TextInputEditText editText) {
        if (this.listener.activity.scanMode) {
            // Pointing targetField at the dialog's field makes handleResult write the scan there.
            this.listener.activity.targetField = editText;
            this.listener.activity.startBarcodeScan();
        } else if (this.listener.activity.dateMode) {
            this.listener.activity.showDatePicker(editText);
        } else {
            this.listener.activity.openPickerForField(editText, (phone, name, photo) -> this.listener.activity.setFieldText(editText, phone));
        }
    }

    @Override
    public void onSubmit(OrderFlow session, Map params) {
        // Both must be set before ensureLocationPermission, whose dialogs and callbacks read them.
        this.listener.activity.pendingParams = params;
        this.listener.activity.pendingSession = session;
        this.listener.activity.ensureLocationPermission();
    }

    @Override
    public void onOrderSuccess(int transactionId, String data) {
        Intent intent = new Intent(this.listener.activity.context, TransactionDetailsActivity.class);
        intent.putExtra("id", transactionId);
        if (data != null) {
            intent.putExtra("data", data);
        }
        this.listener.activity.startActivity(intent);
        this.listener.activity.finish();
    }

    @Override
    public void onOrderError(String message) {
        LoginErrorDialogs.showErrorDialog(this.listener.activity.context, message, false);
    }
}
