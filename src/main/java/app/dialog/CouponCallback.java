/*
 * Fills the coupon sheet's list from the reply to the coupon request built in OrderFlow's coupon
 * step. The progress row is hidden once a reply arrives, and the title appears only when at least
 * one coupon came back. Each entry becomes a CouponListAdapter.CouponItem whose note holds the
 * server's ref_id, which OrderFlow later sends as coupon_ref_id. Both callbacks first check that
 * the sheet is still showing, so a reply arriving after the user closed it changes nothing.
 */
package app.dialog;

import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import adapters.CouponListAdapter;

import app.ui2.ApiClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CouponCallback implements ApiClient.ResultListener {
    final OrderFlow orderFlow;
    /**
     * The bottom sheet handed over by its show listener; it is cast back to BottomSheetDialog to
     * ask whether it is still on screen.
     */
    final DialogInterface dialog;
    final LinearLayout layout;
    final TextView titleView;
    final CouponListAdapter adapter;

    CouponCallback(OrderFlow orderFlow, DialogInterface dialog, LinearLayout layout, TextView titleView, CouponListAdapter adapter) {
        this.orderFlow = orderFlow;
        this.dialog = dialog;
        this.layout = layout;
        this.titleView = titleView;
        this.adapter = adapter;
    }

    @Override
    public void onError(String message) {
        if (((BottomSheetDialog) this.dialog).isShowing()) {
            this.layout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSuccess(String result) {
        if (!((BottomSheetDialog) dialog).isShowing()) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(result);
            this.layout.setVisibility(View.GONE);
            if (jsonObject.getBoolean("success")) {
                if (jsonObject.has("coupon")) {
                    jsonObject = jsonObject.getJSONObject("coupon");
                    if (jsonObject.getBoolean("success")) {
                        // Each element must be an object with code, ref_id, name, description and
                        // enabled; a missing key throws into the catch below, and the coupons
                        // added before it stay in the list.
                        final JSONArray couponArray = jsonObject.getJSONArray("results");
                        if (couponArray.length() > 0) {
                            this.titleView.setVisibility(View.VISIBLE);
                            for (int i = 0; i < couponArray.length(); i++) {
                                JSONObject couponObject = couponArray.getJSONObject(i);
                                this.adapter.add(new CouponListAdapter.CouponItem()
                                    .setCode(couponObject.getString("code"))
                                    .setNote(couponObject.getString("ref_id"))
                                    .setName(couponObject.getString("name"))
                                    .setDescription(couponObject.getString("description"))
                                    .setActive(couponObject.getBoolean("enabled"))
                                );
                            }
                        }
                    }
                } else if (((BottomSheetDialog) this.dialog).isShowing()) {
                    this.layout.setVisibility(View.GONE);
                }
            }
        } catch (JSONException e) {
            this.layout.setVisibility(View.GONE);
        }
    }
}
