/*
 * Lists voucher products whose ids arrive as a bracketed list in the "product" extra, fetching
 * their details from the server in pages of ten as the user scrolls. onCreate parses the ids,
 * computes the page count and requests the first page; the scroll listener requests each later
 * page. loadVouchers builds an id string from the next slice and appends the returned products to
 * the adapter. The paging fields are shared between the scroll listener and the request callbacks;
 * a failed request rolls them back so the same slice is fetched again. Menu items switch between
 * layouts with and without images, and taps go to ProductClickHandler.
 */
package com.w38s;

import agenpulsa.expay.R;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import adapters.ProductListAdapter2;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.account.VoucherModel;

import app.dialog.LoginErrorDialogs;

import com.facebook.shimmer.ShimmerFrameLayout;

import app.ui2.ApiClient;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductChoicesActivity extends ContactPickerActivity {
    /**
     * Holds all product ids from the intent extra in their original order; it is assigned once, in
     * onCreate.
     */
    List ids;
    RecyclerView recyclerView;
    ProductListAdapter2 adapter;
    GridLayoutManager layoutManager;
    ApiClient api;
    /**
     * Counts how many ids the latest request carried; onError subtracts it from lastIndex to undo
     * that page.
     */
    int requestCount = 0;
    /**
     * Index of the last id sent so far; the next page starts one after it.
     */
    int lastIndex = 0;
    int pageSize = 10;
    /**
     * One-based number of the page being loaded or last loaded; onError steps it back by one.
     */
    int pageNumber = 1;
    int pageCount = 0;
    /**
     * True while a page request is running, which stops the scroll listener from starting a second
     * one.
     */
    boolean loading = false;
    int prefetchThreshold = 1;
    int totalItemCount = 0;
    int lastVisibleItem = 0;

    private void loadVouchers() {

        // Reset before each page so that a later rollback subtracts only this page's count.
        requestCount = 0;

        if (ids.isEmpty())
            return;

        // Collect the next page of ids, starting after the last one requested.
        int startIndex = (lastIndex > 0) ? (lastIndex + 1) : 0;
        // For example, with 23 ids the pages start at 0, 10 and 20; on the third pass the i < size
        // check stops at index 22, so requestCount ends at 3.
        int limit = startIndex + pageSize;
        int totalRemaining = ids.size();
        StringBuilder productIds = new StringBuilder();
        for (int i = startIndex; i < limit; i++) {
            if (i < totalRemaining && requestCount < pageSize) {
                requestCount++;
                lastIndex = i;
                // Every id is preceded by a comma, so the string starts with one, for example
                // ",5,8,13".
                productIds.append(",").append(ids.get(i));
            }
        }

        Map<String, String> params = settings.buildRequestParams();
        params.put("requests[vouchers_by_id][id]", productIds.toString());
        api.post(settings.buildApiUrl("get"), params, new ApiClient.ResultListener() {
            @Override
            public void onError(String error) {
                // Undoes this page: after a failed request for indexes 10 to 19, lastIndex drops
                // from 19 to 9 and the retry starts again at 10; for the first page it drops from
                // 9 to -1, which the startIndex check turns into 0.
                lastIndex -= requestCount;
                pageNumber--;
                // Back at 0, the failed request was the first page, shown with the shimmer.
                if (pageNumber == 0) {
                    ShimmerFrameLayout shimmerLayout = findViewById(R.id.shimmer);
                    shimmerLayout.stopShimmer();
                    shimmerLayout.setVisibility(View.GONE);

                }
                LoginErrorDialogs.showErrorDialog(context, error, false);
                loading = false;
                findViewById(R.id.progressBar).setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    boolean success = jsonObject.getBoolean("success");
                    if (success) {
                        // The batch has its own success flag and message inside "vouchers_by_id",
                        // separate from the top-level ones.
                        boolean vouchersResult = jsonObject.getJSONObject("vouchers_by_id").getBoolean("success");

                        if (vouchersResult) {
                            JSONArray productList = jsonObject.getJSONObject("vouchers_by_id").getJSONArray("results");
                            Map<String, String> vouchersDescription = new HashMap<>();
                            for (int i = 0; i < productList.length(); i++) {
                                JSONObject productJSON2 = productList.getJSONObject(i);

                                // Descriptions are collected by id and saved together after the
                                // loop, and only when at least one product had one.
                                if (productJSON2.has("description")) {
                                    vouchersDescription.put(String.valueOf(productJSON2.getInt("id")), productJSON2.getString("description"));
                                }

                                VoucherModel vouchers1 = VoucherModel.fromJson(context, productJSON2);
                                adapter.addProduct(vouchers1);
                            }
                            if (!vouchersDescription.isEmpty())
                                settings.saveVouchersDescription(vouchersDescription);

                        } else {
                            LoginErrorDialogs.showErrorDialog(context, jsonObject.getJSONObject("vouchers_by_id").getString("message"), false);
                        }

                    } else {
                        LoginErrorDialogs.showErrorDialog(context, jsonObject.getString("message"), false);
                    }

                } catch (JSONException e) {
                    LoginErrorDialogs.showErrorDialog(context, Objects.requireNonNull(e.getMessage()), false);
                }

                // This is reached after every response, whether it succeeded, failed or could not
                // be parsed, so the next scroll can request another page.
                loading = false;
                // The shimmer placeholder covers only the first page; later pages use the progress
                // bar at the bottom.
                if (pageNumber == 1) {
                    ShimmerFrameLayout shimmerLayout = findViewById(R.id.shimmer);
                    shimmerLayout.stopShimmer();
                    shimmerLayout.setVisibility(View.GONE);
                }
                findViewById(R.id.progressBar).setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both extras are required; without either one, the screen closes before any layout is
        // set.
        if (getIntent().getStringExtra("title") == null || getIntent().getStringExtra("product") == null) {
            finish();
            return;
        }

        setContentView(R.layout.product_choices_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);

        toolbar.setTitle(getIntent().getStringExtra("title"));

        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        String productIds = getIntent().getStringExtra("product");

        // The extra holds a list printed as "[a, b, c]".
        productIds = productIds.substring(1, productIds.length() - 1);

        ids = Arrays.asList(productIds.split(", "));

        // For example, 23 ids with pageSize 10 give ceil(2.3) = 3 pages.
        pageCount = (int) Math.ceil((double) ids.size() / pageSize);

        api = new ApiClient(this);

        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        // Refreshing restarts the activity with the same intent, which resets all paging state and
        // fetches from the first page again.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            startActivity(getIntent());
            finish();
        });

        NestedScrollView nestedScrollView = findViewById(R.id.nestedScrollView);

        recyclerView = findViewById(R.id.recyclerView);

        layoutManager = settings.createLayoutManager(settings.shouldShowProductImage());

        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setItemAnimator(new DefaultItemAnimator());

        adapter = new ProductListAdapter2(this);

        adapter.setClickListener(new ProductClickHandler(this));

        recyclerView.setAdapter(adapter);

        // Load the next page once the list is scrolled to the bottom.
        nestedScrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // True only when the scroll position is exactly at the bottom of the content.
            if (scrollY == (v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight())) {
                totalItemCount = layoutManager.getItemCount();
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                // With prefetchThreshold 1, this needs the last loaded item to be visible;
                // pageNumber < pageCount stops after the final page, and loading blocks
                // overlapping requests.
                if (pageNumber < pageCount && !loading && totalItemCount <= (lastVisibleItem + prefetchThreshold)) {
                    loading = true;
                    // Incremented before the request is sent; onError decrements it again if the
                    // request fails.
                    pageNumber++;
                    ProgressBar progressBar = findViewById(R.id.progressBar);

                    progressBar.setVisibility(View.VISIBLE);
                    // Posted so the scroll runs after the progress bar is laid out, which keeps
                    // the bar in view.
                    progressBar.post(() -> nestedScrollView.fullScroll(View.FOCUS_DOWN));
                    loadVouchers();
                }
            }
        });

        loadVouchers();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both items are added, but only one is visible at a time, chosen by the saved image
        // preference; each one saves the new preference, swaps the layout manager and shows the
        // other item.
        if (settings.shouldShowHideImageButton()) {
            MenuItem item2 = menu.add(getString(R.string.show_images));
            item2.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
            MenuItem item1 = menu.add(getString(R.string.hide_images));
            item1.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
            if (settings.shouldShowProductImage()) {
                item2.setVisible(false);
            } else {
                item1.setVisible(false);
            }

            item2.setOnMenuItemClickListener(menuItem -> {
                settings.saveShowProductImage(true);
                // The field is reassigned, not just the view's manager, because the scroll
                // listener reads layoutManager to find the last visible item.
                layoutManager = settings.createLayoutManager(true);
                recyclerView.setLayoutManager(layoutManager);
                adapter.setShowImages(true);
                item1.setVisible(true);
                item2.setVisible(false);
                return true;
            });

            item1.setOnMenuItemClickListener(menuItem -> {
                settings.saveShowProductImage(false);
                layoutManager = settings.createLayoutManager(false);
                recyclerView.setLayoutManager(layoutManager);
                adapter.setShowImages(false);
                item2.setVisible(true);
                item1.setVisible(false);
                return true;
            });
        }
        return super.onCreateOptionsMenu(menu);
    }
}
