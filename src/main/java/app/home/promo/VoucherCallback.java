/*
 * Turns the product-by-id API response into adapter items for a ProductRowHolder, or hides the
 * whole row when the request or its data fails. On success it waits 400 ms, swaps the shimmer
 * placeholder for the list, adds one product per result and stores any descriptions through the
 * holder's dataStore.
 */
package app.home.promo;

import android.os.Handler;
import android.view.View;

import app.account.VoucherModel;
import app.ui2.ApiClient;

import adapters.HorizontalProductAdapter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class VoucherCallback implements ApiClient.ResultListener {
    final HorizontalProductAdapter adapter;
    final ProductRowHolder holder;

    VoucherCallback(ProductRowHolder holder, HorizontalProductAdapter adapter) {
        this.holder = holder;
        this.adapter = adapter;
    }

    @Override
    public void onError(String message) {
        holder.shimmerLayout.startShimmer();
        holder.root.setVisibility(View.GONE);
    }

    @Override
    public void onSuccess(String response) {
        // new Handler() binds to the calling thread's Looper, so this must be called on a Looper
        // thread, and the delayed block runs on that thread.
        new Handler().postDelayed(() -> {
            holder.recyclerView.setVisibility(View.VISIBLE);
            holder.shimmerLayout.startShimmer();
            holder.shimmerLayout.setVisibility(View.GONE);
            try {
                final JSONObject jsonResponse = new JSONObject(response);
                // Expected shape: a top-level success of true, then vouchers_by_id with its own
                // success of true and a results array; a missing key throws JSONException and the
                // row is hidden.
                if (jsonResponse.getBoolean("success")) {
                    if (jsonResponse.getJSONObject("vouchers_by_id").getBoolean("success")) {
                        final JSONArray jsonArray = jsonResponse.getJSONObject("vouchers_by_id").getJSONArray("results");
                        // voucher descriptions by id, saved after the loop
                        final Map<String, String> map = new HashMap<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            final JSONObject o = jsonArray.getJSONObject(i);
                            // store description
                            if (o.has("description")) {
                                // Descriptions are keyed by the id as text, e.g. id 5 becomes "5";
                                // results without a description are still added to the adapter.
                                map.put(String.valueOf(o.getInt("id")), o.getString("description"));
                            }
                            // add item on adapter
                            adapter.addProduct(VoucherModel.fromJson(holder.host.activity, o));
                        }
                        // Saved in one call after the loop, and only when at least one description
                        // was found.
                        if (!map.isEmpty()) {
                            holder.host.dataStore.saveVouchersDescription(map);
                        }
                    } else {
                        holder.root.setVisibility(View.GONE);
                    }
                } else {
                    holder.root.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                // Products added before a failing element stay in the adapter, but the row is
                // hidden.
                holder.root.setVisibility(View.GONE);
            }
        }, 400L);
    }
}
