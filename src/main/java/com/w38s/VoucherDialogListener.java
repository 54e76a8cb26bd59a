/*
 * Receives the OrderFlow callbacks for one voucher bought from the favorites list and acts on the
 * activity reached through the item listener. Icon taps fill a field from the contact picker, and
 * submission places the order with the given parameters. Success opens the transaction details and
 * closes the favorites screen, and errors show a dialog.
 */
package com.w38s;

import android.content.Intent;

import app.account.Product;
import app.account.VoucherModel;

import com.google.android.material.textfield.TextInputEditText;

import java.util.Map;

import app.dialog.LoginErrorDialogs;
import app.dialog.OrderFlow;

class VoucherDialogListener implements OrderFlow.OrderCallbacks {
    final FavoritesItemListener itemListener;
    final VoucherModel voucher;

    VoucherDialogListener(FavoritesItemListener itemListener, VoucherModel voucher) {
        this.itemListener = itemListener;
        this.voucher = voucher;
    }

    @Override
    public void onPhoneIconClick(TextInputEditText field) {
        // Phone number formatting follows the product's setting when its code is found in
        // settings; otherwise the activity's current setting stays.
        Product product = itemListener.activity.settings.getProduct(voucher.getProductCode());
        if (product != null) {
            itemListener.activity.setFormatPhoneNumbers(product.isPhoneNormalized());
        }
        // The picked phone number goes into the field that was tapped; name and photo are not
        // used.
        itemListener.activity.openPickerForField(field, (phone, name, photo) -> {
            itemListener.activity.setFieldText(field, phone);
        });
    }

    @Override
    public void onOrderSuccess(int orderId, String orderDetails) {
        Intent intent = new Intent(itemListener.activity.context, TransactionDetailsActivity.class);
        intent.putExtra("id", orderId);
        // The details extra is added only when the order returned it; the transaction screen opens
        // either way.
        if (orderDetails != null) {
            intent.putExtra("data", orderDetails);
        }
        itemListener.activity.startActivity(intent);
        itemListener.activity.finish();
    }

    @Override
    public void onSubmit(OrderFlow orderFlow, Map postParams) {
        orderFlow.placeOrder(postParams);
    }

    @Override
    public void onCustomerIdIconClick(TextInputEditText field) {
        Product product = itemListener.activity.settings.getProduct(voucher.getProductCode());
        if (product != null) {
            itemListener.activity.setFormatPhoneNumbers(product.isPhoneNormalized());
        }
        // Works the same as the phone icon: the customer id field is also filled with the picked
        // phone number.
        itemListener.activity.openPickerForField(field, (phone, name, photo) -> {
            itemListener.activity.setFieldText(field, phone);
        });
    }

    @Override
    public void onOrderError(String error) {
        LoginErrorDialogs.showErrorDialog(itemListener.activity.context, error, false);
    }
}
