/*
 * Routes taps on the product list of ProductChoicesActivity. A row tap opens the details screen
 * with that product, and a buy tap starts an order flow for it whose callbacks go to
 * VoucherOrderListener.
 */
package com.w38s;

import android.content.Intent;

import adapters.ProductListAdapter2;

import app.dialog.OrderFlow;

class ProductClickHandler implements ProductListAdapter2.ProductClickListener {
    final ProductChoicesActivity activity;


    ProductClickHandler(ProductChoicesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(int position) {
        Intent intent = new Intent(activity.context, ProductDetailsActivity.class);
        intent.putExtra("productModel", activity.adapter.getProduct(position));
        activity.startActivity(intent);
    }

    @Override
    public void onBuyClick(int position) {
        OrderFlow orderFlow = new OrderFlow(activity);
        orderFlow.setVoucher(activity.adapter.getProduct(position));
        // The order starts with no phone number and no customer id filled in.
        orderFlow.setPhoneNumber(null);
        orderFlow.setCustomerId(null);
        orderFlow.setListener(new VoucherOrderListener(this));
        orderFlow.showNextStep();
    }

}
