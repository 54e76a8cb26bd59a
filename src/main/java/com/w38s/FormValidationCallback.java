/*
 * Supplies OrderFlow callbacks for an order placed from the transaction details screen. The phone
 * and customer-id icons open a picker that writes the picked phone into the tapped field.
 * Submission goes straight to placeOrder, success reopens the details screen for the new order,
 * and errors show a dialog.
 */
package com.w38s;

import android.content.Intent;

import com.google.android.material.textfield.TextInputEditText;

import java.util.Map;

import app.dialog.LoginErrorDialogs;
import app.dialog.OrderFlow;

class FormValidationCallback implements OrderFlow.OrderCallbacks {
    final TransactionDetailsActivity activity;

    FormValidationCallback(TransactionDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPhoneIconClick(TextInputEditText input) {
        // The picked phone number is written into the same input whose icon was tapped.
        activity.openPickerForField(input,(phone, name, photo) -> activity.setFieldText(input, phone));
    }

    @Override
    public void onOrderSuccess(int orderId, String orderDetails) {
        // Builds a details screen for the new order id and adds the data extra only when details
        // came back.
        Intent getTransactionDetails = new Intent(activity.context, TransactionDetailsActivity.class);
        getTransactionDetails.putExtra("id", orderId);

        if(orderDetails != null) {
            getTransactionDetails.putExtra("data", orderDetails);
        }

        activity.startActivity(getTransactionDetails);
        // Finishing after the start removes the current details screen, so back does not return to
        // the old transaction.
        activity.finish();
    }

    @Override
    public void onSubmit(OrderFlow flow, Map data) {
        // The form map is passed to placeOrder unchanged; no checks happen here.
        flow.placeOrder(data);
    }

    @Override
    public void onCustomerIdIconClick(TextInputEditText input) {
        // As with the phone icon, only the picked phone is written, even into the customer-id
        // field; name and photo are ignored.
        activity.openPickerForField(input,(phone, name, photo) -> activity.setFieldText(input, phone));
    }

    @Override
    public void onOrderError(String errorMessage) {
        LoginErrorDialogs.showErrorDialog(activity.context, errorMessage, false);
    }
}
