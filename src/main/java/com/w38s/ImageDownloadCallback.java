/*
 * Completes a Picasso load of a receipt image into a thumbnail ImageView. The loading dialog is
 * dismissed on both outcomes. On success the loaded bitmap is shown in a zoomable
 * SubsamplingScaleImageView inside a dialog that offers to download the receipt through the
 * activity.
 */
package com.w38s;

import agenpulsa.expay.R;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import app.account.Transaction;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import com.squareup.picasso.Callback;

import app.dialog.LoadingDialog;

import app.dialog.ThemedDialogBuilder;

class ImageDownloadCallback implements Callback {
    final SubsamplingScaleImageView imageView;
    final ImageView thumbnail;
    final Transaction.ActionLink receipt;
    final LoadingDialog loadingDialog;
    final TransactionDetailsActivity activity;

    ImageDownloadCallback(TransactionDetailsActivity activity, LoadingDialog loadingDialog, SubsamplingScaleImageView imageView, ImageView thumbnail, Transaction.ActionLink receipt) {
        this.activity = activity;
        this.loadingDialog = loadingDialog;
        this.imageView = imageView;
        this.thumbnail = thumbnail;
        this.receipt = receipt;
    }

    @Override
    public void onError(Exception ex) {
        // On failure only the loading dialog closes; no preview or message appears.
        loadingDialog.dismiss();
    }

    @Override
    public void onSuccess() {
        loadingDialog.dismiss();

        // Reuses the bitmap already loaded into the thumbnail; the cast requires its drawable to
        // be a BitmapDrawable and throws ClassCastException otherwise.
        imageView.setImage(ImageSource.bitmap(((BitmapDrawable) thumbnail.getDrawable()).getBitmap()));

        new ThemedDialogBuilder(activity.context).setCustomView(imageView).setCancelable(true).setPositiveButtonRes(R.string.download, (dialog, which) -> {
            // The receipt URL is handed over through the activity's downloadUrl field, so it is
            // set before downloadFile is called.
            activity.downloadUrl = receipt.url;
            activity.downloadFile();
        }).setNegativeButtonRes(R.string.close, (dialog, which) -> {
        }).show();
    }
}
