/*
 * Order callbacks for the home page sections, created in HomeActivity.loadPages. The phone and
 * customer ID icons open the contact picker and write the picked phone number into the field. A
 * successful order opens its transaction details and finishes the home screen, errors show a
 * dialog, and a submit places the order with the given parameters unchanged.
 */
package com.w38s;

import android.content.Intent;

import com.google.android.material.textfield.TextInputEditText;

import java.util.Map;

import app.dialog.LoginErrorDialogs;
import app.dialog.OrderFlow;

class HomeTransactionListener implements OrderFlow.OrderCallbacks {
    final HomeActivity activity;
    HomeTransactionListener(HomeActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onPhoneIconClick(TextInputEditText editText) {
        // Both icons use the same picker and fill only the phone; the name and photo are ignored.
        activity.openPickerForField(editText, (phone, name, photo) ->
                activity.setFieldText(editText, phone)
        );
    }
    @Override
    public void onCustomerIdIconClick(TextInputEditText editText) {
        activity.openPickerForField(editText, (phone, name, photo) ->
                activity.setFieldText(editText, phone)
        );
    }
    @Override
    public void onOrderSuccess(int orderId, String data) {
        Intent i = new Intent(activity.context, TransactionDetailsActivity.class);
        i.putExtra("id", orderId);
        if (data != null) {
            i.putExtra("data", data);
        }
        activity.startActivity(i);
        // Finishing removes the home screen from the back stack, so going back from the details
        // screen does not return here.
        activity.finish();
    }
    @Override
    public void onOrderError(String errorMessage) {
        LoginErrorDialogs.showErrorDialog(activity.context, errorMessage, false);
    }
    @Override
    public void onSubmit(OrderFlow flow, Map params) {
        flow.placeOrder(params);
    }
}
