/*
 * Processes a voucher lookup reply for the shown transaction. After dismissing the loading dialog,
 * it requires both the top-level success flag and the nested vouchers_by_id flag, then walks the
 * results. The entry whose id equals the transaction's voucher id becomes a VoucherModel, and its
 * handler's next step is shown. Every entry with a description is gathered into an
 * id-to-description map that is handed to settings.
 */
package com.w38s;

import app.account.VoucherModel;

import app.ui2.ApiClient;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.dialog.LoadingDialog;

import app.dialog.LoginErrorDialogs;

class VoucherListCallback implements ApiClient.ResultListener {
    final LoadingDialog loadingDialog;
    final TransactionDetailsActivity activity;

    VoucherListCallback(TransactionDetailsActivity activity, LoadingDialog loadingDialog) {
        this.activity = activity;
        this.loadingDialog = loadingDialog;
    }

    @Override
    public void onError(String error) {
        // Errors only close the loading dialog; nothing is shown to the user.
        loadingDialog.dismiss();
    }

    @Override
    public void onSuccess(String response) {
        loadingDialog.dismiss();
        try {
            JSONObject json = new JSONObject(response);
            if(json.getBoolean("success")) {
                if(json.getJSONObject("vouchers_by_id").getBoolean("success")) {
                    JSONArray vouchers = json.getJSONObject("vouchers_by_id").getJSONArray("results");
                    Map vouchersDescription = new HashMap<>();

                    for(int i = 0; i < vouchers.length(); i++) {
                        JSONObject item = vouchers.getJSONObject(i);
                        // Matching is by integer id and is checked for every entry, so duplicate
                        // ids would call showNextStep more than once.
                        if(activity.transaction.getVoucherId() == item.getInt("id")) {
                            VoucherModel voucher = VoucherModel.fromJson(activity.context, item);
                            activity.createVoucherHandler(voucher).showNextStep();
                        }

                        if(item.has("description")) {
                            // Keys are ids as strings, e.g. id 7 is stored under "7"; a later
                            // entry with the same id overwrites the earlier description.
                            vouchersDescription.put(String.valueOf(item.getInt("id")), item.getString("description"));
                        }
                    }

                    // If no item carries a description, saveVouchersDescription is not called.
                    if(!vouchersDescription.isEmpty()) {
                        activity.settings.saveVouchersDescription(vouchersDescription);
                    }
                } else {
                    // A failed nested lookup reports its own message, not the top-level one.
                    LoginErrorDialogs.showErrorDialog(activity.context, json.getJSONObject("vouchers_by_id").getString("message"), false);
                }
            } else {
                LoginErrorDialogs.showErrorDialog(activity.context, json.getString("message"), false);
            }
        } catch(JSONException error) {
            LoginErrorDialogs.showErrorDialog(activity.context, Objects.requireNonNull(error.getMessage()), false);
        }
    }
}
