/*
 * Supplies OrderFlow callbacks for an order form opened from a shown transaction. The phone and
 * customer-id icons fill their field straight from the current transaction instead of opening a
 * picker. Submission, success and error handling match FormValidationCallback.
 */
package com.w38s;

import android.content.Intent;

import com.google.android.material.textfield.TextInputEditText;

import java.util.Map;

import app.dialog.LoginErrorDialogs;
import app.dialog.OrderFlow;

class ItemFormCallback implements OrderFlow.OrderCallbacks {
    final TransactionDetailsActivity activity;

    ItemFormCallback(TransactionDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPhoneIconClick(TextInputEditText input) {
        // Overwrites whatever was typed with the current transaction's phone.
        input.setText(activity.transaction.getPhone());
    }

    @Override
    public void onOrderSuccess(int orderId, String orderDetails) {
        // Success replaces this screen with a details screen for the new order id, adding the data
        // extra only when details are non-null.
        Intent getTransactionDetails = new Intent(activity.context, TransactionDetailsActivity.class);
        getTransactionDetails.putExtra("id", orderId);

        if(orderDetails != null) {
            getTransactionDetails.putExtra("data", orderDetails);
        }

        activity.startActivity(getTransactionDetails);
        activity.finish();
    }

    @Override
    public void onSubmit(OrderFlow flow, Map data) {
        flow.placeOrder(data);
    }

    @Override
    public void onCustomerIdIconClick(TextInputEditText input) {
        // Overwrites the field with the current transaction's customer id.
        input.setText(activity.transaction.getCustomerId());
    }

    @Override
    public void onOrderError(String errorMessage) {
        LoginErrorDialogs.showErrorDialog(activity.context, errorMessage, false);
    }
}
