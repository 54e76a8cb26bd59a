/*
 * Handles taps on favorites rows by reading the voucher at the tapped position from the activity's
 * adapter. A row tap opens ProductDetailsActivity with that voucher. A buy tap starts an OrderFlow
 * with no preset phone number or customer id, whose callbacks go to a VoucherDialogListener.
 */
package com.w38s;

import android.content.Intent;

import app.account.VoucherModel;

import adapters.ProductListAdapter2;

import app.dialog.OrderFlow;

class FavoritesItemListener implements ProductListAdapter2.ProductClickListener {
    final FavoritesActivity activity;

    FavoritesItemListener(FavoritesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(int position) {
        final Intent intent = new Intent(activity.context, ProductDetailsActivity.class);
        intent.putExtra("productModel", activity.adapter.getProduct(position));
        activity.startActivity(intent);
    }

    @Override
    public void onBuyClick(int position) {
        final VoucherModel voucherModel = activity.adapter.getProduct(position);

        final OrderFlow orderFlow = new OrderFlow(activity);
        orderFlow.setVoucher(voucherModel);
        orderFlow.setPhoneNumber(null);
        orderFlow.setCustomerId(null);
        orderFlow.setListener(new VoucherDialogListener(this, voucherModel));
        orderFlow.showNextStep();
    }
}
