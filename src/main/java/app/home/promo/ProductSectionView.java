/*
 * Shows a vertical list of vouchers chosen by id. bind sets up the list and its click handlers,
 * posts up to ten ids to the server through ApiClient, and adds each returned voucher to
 * ProductListAdapter2. A request error, either success flag being false, or malformed JSON hides
 * the whole section. A show/hide button toggles product images and stores the choice in dataStore.
 * With more than ten ids, a button opens ProductChoicesActivity with the full list; buying runs
 * OrderFlow with the model's callbacks.
 */
package app.home.promo;

import agenpulsa.expay.R;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import adapters.ProductListAdapter2;
import adapters.SectionRenderer;

import android.widget.Toast;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import app.account.VoucherModel;
import app.dialog.OrderFlow;
import app.ui2.ApiClient;
import app.ui2.Toaster;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.button.MaterialButton;
import com.w38s.ProductChoicesActivity;
import com.w38s.ProductDetailsActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductSectionView {

    public static class SectionModel {

        /**
         * Must be non-null when there are more than ten items, because it is lower-cased into the
         * view-more text.
         */
        public String title;
        /**
         * Raw list of voucher ids. Each element is appended through its string form.
         */
        public List items = new ArrayList<>();
        /**
         * When null, a buy tap builds an OrderFlow but never shows it.
         */
        public OrderFlow.OrderCallbacks callbacks;

    }

    public final SectionRenderer host;
    public final SectionModel model;
    public final View view;

    private final TextView title;
    private final RecyclerView recyclerView;
    private final ShimmerFrameLayout shimmer;
    private final ImageButton showHideButton;
    private final MaterialButton viewMoreButton;


    public ProductSectionView(SectionRenderer host, SectionModel model) {
        this.host = host;
        this.model = model;

        view = View.inflate(host.activity, R.layout.main_content_product_vertical, null);
        title = view.findViewById(R.id.title);
        recyclerView = view.findViewById(R.id.recyclerView);
        shimmer = view.findViewById(R.id.shimmer);
        showHideButton = view.findViewById(R.id.showHideImage);
        viewMoreButton = view.findViewById(R.id.viewMore);
    }

    /**
     * Each call adds fresh listeners, a new adapter and a new server request, so it is meant to
     * run once per view.
     */
    public ProductSectionView bind() {

        ApiClient apiClient = new ApiClient(host.activity);

        title.setText(model.title);
        // The layout manager follows the stored show-image preference.
        recyclerView.setLayoutManager(host.dataStore.createLayoutManager(host.dataStore.shouldShowProductImage()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        final ProductListAdapter2 adapter = new ProductListAdapter2(host.activity);
        adapter.setClickListener(new ProductListAdapter2.ProductClickListener() {
            @Override
            public void onItemClick(int position) {
                Intent intent = new Intent(host.activity, ProductDetailsActivity.class);
                intent.putExtra("productModel", adapter.getProduct(position));
                host.activity.startActivity(intent);
            }

            @Override
            public void onBuyClick(int position) {
                // The chosen voucher is preset on the flow, while the phone number and customer id
                // start unset.
                OrderFlow flow = new OrderFlow(host.activity);
                flow.setVoucher(adapter.getProduct(position));
                flow.setPhoneNumber(null);
                flow.setCustomerId(null);

                OrderFlow.OrderCallbacks l = model.callbacks;

                if (l != null) {
                    flow.setListener(l);
                    flow.showNextStep();
                }
            }
        });

        recyclerView.setAdapter(adapter);

        // The toggle flips the stored flag, swaps the layout manager and updates the adapter
        // together, so all three stay in step.
        if (host.dataStore.shouldShowHideImageButton()) {
            showHideButton.setOnClickListener(v -> {
                if (host.dataStore.shouldShowProductImage()) {
                    host.dataStore.saveShowProductImage(false);
                    recyclerView.setLayoutManager(host.dataStore.createLayoutManager(false));
                    adapter.setShowImages(false);
                    Toaster.makeText(host.activity, host.activity.getString(R.string.image_hidden), Toast.LENGTH_SHORT, Toaster.INFO).show();
                } else {
                    host.dataStore.saveShowProductImage(true);
                    recyclerView.setLayoutManager(host.dataStore.createLayoutManager(true));
                    adapter.setShowImages(true);
                    Toaster.makeText(host.activity, host.activity.getString(R.string.image_showing), Toast.LENGTH_SHORT, Toaster.INFO).show();
                }
            });
        } else {
            showHideButton.setVisibility(View.GONE);
        }

        // load products from server
        StringBuilder ids = new StringBuilder();
        // Only the first ten ids are sent, each prefixed with a comma. For example, [5, 9] gives
        // ",5,9", leading comma included.
        for (int i = 0; i < model.items.size(); i++) {
            if (i < 10) {
                ids.append(",").append(model.items.get(i));
            }
        }

        // Fills {NAME} in the button text with the lower-cased title. The button passes the whole
        // id list in its toString form, such as "[5, 9, ...]".
        if (model.items.size() > 10) {
            viewMoreButton.setText(host.activity.getString(R.string.view_more).replace("{NAME}", model.title.toLowerCase()));
            viewMoreButton.setVisibility(View.VISIBLE);
            viewMoreButton.setOnClickListener(v -> {
                Intent intent = new Intent(host.activity, ProductChoicesActivity.class);
                intent.putExtra("title", model.title);
                intent.putExtra("product", model.items.toString());
                host.activity.startActivity(intent);
            });
        }

        // dataStore's base parameters plus the id string under the vouchers_by_id key are posted
        // to the "get" URL that dataStore builds.
        Map request = host.dataStore.buildRequestParams();
        request.put("requests[vouchers_by_id][id]", ids.toString());
        apiClient.post(host.dataStore.buildApiUrl("get"), request, new ApiClient.ResultListener() {
            @Override
            public void onSuccess(String response) {

                // On any server reply, the list is revealed and the shimmer placeholder hidden
                // before parsing. A later parse failure then hides the whole view instead.
                recyclerView.setVisibility(View.VISIBLE);
                shimmer.startShimmer();
                shimmer.setVisibility(View.GONE);

                try {
                    JSONObject result = new JSONObject(response);
                    // Both the top-level success flag and the vouchers_by_id success flag must be
                    // true; if either is false, the section is hidden.
                    if (result.getBoolean("success")) {

                        if (result.getJSONObject("vouchers_by_id").getBoolean("success")) {
                            JSONArray arr = result.getJSONObject("vouchers_by_id").getJSONArray("results");

                            // Maps the id as a string to its description, only for vouchers that
                            // have one. The map is saved once after the loop, and an empty map is
                            // not saved.
                            Map descriptions = new HashMap();

                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject object = arr.getJSONObject(i);

                                if (object.has("description")) {
                                    String id = String.valueOf(object.getInt("id"));
                                    String description = object.getString("description");
                                    descriptions.put(id, description);
                                }

                                // This local model shadows the field inside the loop. Vouchers are
                                // added in the order the server returns them.
                                VoucherModel model = VoucherModel.fromJson(host.activity, object);
                                adapter.addProduct(model);
                            }

                            if (!descriptions.isEmpty()) {
                                host.dataStore.saveVouchersDescription(descriptions);
                            }
                        } else {
                            view.setVisibility(View.GONE);
                        }
                    } else {
                        view.setVisibility(View.GONE);
                    }

                } catch (JSONException e) {
                    // Vouchers added before the failing element stay in the adapter, but the
                    // section is hidden.
                    view.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(String response) {
                // A failed request hides the section, so no empty placeholder remains.
                shimmer.startShimmer();
                view.setVisibility(View.GONE);
            }
        });

        return this;
    }
}
