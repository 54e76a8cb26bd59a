/*
 * Handles taps on voucher rows. A row tap opens ProductDetailsActivity with the current phone and
 * customer-id text and that row's voucher. A buy tap builds an OrderFlow prefilled with the
 * voucher, phone and customer id, gives it an end icon matching the activity's scan or date mode,
 * attaches a ProductActionListener and shows the first step.
 */
package com.w38s;

import agenpulsa.expay.R;

import android.content.Intent;

import androidx.core.content.ContextCompat;

import adapters.ProductListAdapter2;

import app.dialog.OrderFlow;

class ProductListener implements ProductListAdapter2.ProductClickListener {
    final OrderActivity activity;

    ProductListener(OrderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(int position) {
        Intent intent = new Intent(activity.context, ProductDetailsActivity.class);
        if (activity.phoneEditText.getText() != null) {
            intent.putExtra("phoneNumber", activity.phoneEditText.getText().toString());
        }
        if (activity.customerIdInput.getText() != null) {
            intent.putExtra("customerId", activity.customerIdInput.getText().toString());
        }
        intent.putExtra("productModel", activity.productAdapter.getProduct(position));
        activity.startActivity(intent);
    }

    @Override
    public void onBuyClick(int position) {
        OrderFlow orderFlow = new OrderFlow(activity);
        orderFlow.setVoucher(activity.productAdapter.getProduct(position));
        if (activity.phoneEditText.getText() != null) {
            orderFlow.setPhoneNumber(activity.phoneEditText.getText().toString());
        }
        if (activity.customerIdInput.getText() != null) {
            orderFlow.setCustomerId(activity.customerIdInput.getText().toString());
            // The end icon is set only when the customer-id text is non-null, and only in scan or
            // date mode.
            if (activity.scanMode) {
                orderFlow.setEndIcon(ContextCompat.getDrawable(activity.context, R.drawable.ic_crop_free_primary_24dp));
            } else if (activity.dateMode) {
                orderFlow.setEndIcon(ContextCompat.getDrawable(activity.context, R.drawable.ic_date_range_primary_24dp));
            }
        }
        orderFlow.setListener(new ProductActionListener(this));
        orderFlow.showNextStep();
    }
}
