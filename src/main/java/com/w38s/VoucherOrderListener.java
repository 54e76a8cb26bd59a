package com.w38s;

import android.content.Intent;

import app.dialog.LoginErrorDialogs;
import app.dialog.OrderFlow;

import com.google.android.material.textfield.TextInputEditText;

import java.util.Map;

/**
 * Order flow callbacks for a voucher bought from ProductChoicesActivity, reached through the click
 * handler.
 */
class VoucherOrderListener implements OrderFlow.OrderCallbacks {
    private final ProductClickHandler parent;

    VoucherOrderListener(ProductClickHandler parent) {
        this.parent = parent;
    }

    @Override
    public void onPhoneIconClick(TextInputEditText inputEditText) {
        // Either picker puts only the picked phone number into the field; the name and photo are
        // ignored.
        parent.activity.openPickerForField(inputEditText, (phone, name, photo) -> {
            parent.activity.setFieldText(inputEditText, phone);
        });
    }

    @Override
    public void onOrderSuccess(int orderId, String data) {
        Intent intent = new Intent(parent.activity.context, TransactionDetailsActivity.class);
        intent.putExtra("id", orderId);
        // The data is passed only when present, so the details screen must handle a missing "data"
        // extra.
        if (data != null)
            intent.putExtra("data", data);
        parent.activity.startActivity(intent);
        // Finishing the list here means back from the transaction details skips the product list.
        parent.activity.finish();
    }

    @Override
    public void onSubmit(OrderFlow orderFlow, Map orderMap) {
        // Submitting places the order right away with the collected fields.
        orderFlow.placeOrder(orderMap);
    }

    @Override
    public void onCustomerIdIconClick(TextInputEditText inputEditText) {
        parent.activity.openPickerForField(inputEditText, (phone, name, photo) -> {
            parent.activity.setFieldText(inputEditText, phone);
        });
    }

    @Override
    public void onOrderError(String error) {
        LoginErrorDialogs.showErrorDialog(parent.activity.context, error, false);
    }
}
