/*
 * Loads testimonials page by page from the API and appends them to a RecyclerView inside a
 * NestedScrollView, requesting the next page when the user reaches the bottom. currentPage,
 * totalPages and loading are shared by the two scroll listeners and the request callback. A
 * listener sets loading and calls loadNextPage, which advances currentPage and sends the request,
 * and the callback clears loading once the response is handled. totalPages stays 0 until the first
 * successful response, so no further page is requested before then; swipe-to-refresh restarts the
 * activity with the same Intent.
 */
package com.w38s;

import agenpulsa.expay.R;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.account.ReviewItem;

import app.ui2.ApiClient;

import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import adapters.TestimonialAdapter;

import app.dialog.LoginErrorDialogs;

public class TestimonialActivity extends BaseActivity {
    ApiClient apiClient;
    ProgressBar progressBar;
    NestedScrollView scrollView;
    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    TestimonialAdapter adapter;
    /**
     * 1-based number of the page last requested; moved back by one when a later page fails.
     */
    int currentPage = 1;
    /**
     * Set from the "pages" field of each successful response; with the initial 0, currentPage <
     * totalPages is false and paging is blocked.
     */
    int totalPages = 0;
    /**
     * Set true before a page request and cleared on every callback path, so scroll events arriving
     * meanwhile do not start a second request.
     */
    boolean loading = false;
    /**
     * How many items from the end the last visible one may be before the next page is fetched.
     */
    int prefetchThreshold = 1;
    int totalItemCount = 0;
    int lastVisibleItem = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.testimonial_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // On Navigation Icon Clicked
        TestimonialActivity activity = this;
		toolbar.setNavigationOnClickListener(view -> activity.finish());
        // Turn on the Navigation Icon
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        apiClient = new ApiClient(this);
        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(() -> {
            activity.startActivity(activity.getIntent());
            activity.finish();
        });

        progressBar = findViewById(R.id.progressBar);
        scrollView = findViewById(R.id.nestedScrollView);
        recyclerView = findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new TestimonialAdapter();
        recyclerView.setAdapter(adapter);

        scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (view, i, i1, i2, i3) -> {
			// True only when the scroll offset equals content height minus viewport height, that
			// is, scrolled exactly to the bottom; content 2400 px in a 1600 px view triggers at
			// offset 800.
			if (i1 == view.getChildAt(0).getMeasuredHeight() - view.getMeasuredHeight()) {
                totalItemCount = layoutManager.getItemCount();
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                // With 20 items and last visible index 19, 20 <= 19 + 1 holds, so the next page
                // loads, provided a page remains and no request is running.
                if (currentPage < totalPages && !loading && totalItemCount <= (lastVisibleItem + prefetchThreshold)) {
                    // End has been reached
                    loading = true;
                    loadNextPage();
                }
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Jika ternyata halaman pertama frame data belum ada, maka cek halaman berikutnya sampai terisi
                if (currentPage < totalPages && !loading && recyclerView.getHeight() <= scrollView.getHeight()) {
                    loading = true;
                    loadNextPage();
                }
            }
        });

        // Load initial page
        loadTestimonials();
    }

    private void loadNextPage() {
        progressBar.setVisibility(View.VISIBLE);
		// Posting defers the scroll and the request until the progress bar has been laid out, so
		// fullScroll can bring the newly visible bar into view.
		progressBar.post(() -> {
            scrollView.fullScroll(View.FOCUS_DOWN);
            // The page is advanced before the request so loadTestimonials sends the new number;
            // onError undoes this on failure.
            currentPage = currentPage + 1;
            loadTestimonials();
        });
    }

    private void loadTestimonials() {
        Map<String, String> data = settings.buildRequestParams();
        // Adds only the page number to the base parameters; page 3 sends
        // "requests[testimonial][page]" = "3".
        data.put("requests[testimonial][page]",String.valueOf(currentPage));
        apiClient.post(settings.buildApiUrl("get"), data, new ApiClient.ResultListener() {
            @Override
            public void onError(String error) {
                // error reset currentPage
                if (currentPage == 1) {
                    findViewById(R.id.progressLayout).setVisibility(View.GONE);
                }
                else {
                    currentPage = currentPage - 1;
                }
                LoginErrorDialogs.showErrorDialog(context,error,false);
                loading = false;
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(String result) {
                if (currentPage == 1) {
                    findViewById(R.id.progressLayout).setVisibility(View.GONE);
                }
                JSONObject json;
                try {
                    json = new JSONObject(result);
                    // Each result becomes a ReviewItem appended to the adapter, so pages
                    // accumulate; a missing field throws JSONException mid-loop, keeping the items
                    // already added from that page.
                    if (json.getBoolean("success")) {
                        totalPages = json.getJSONObject("testimonial").getInt("pages");
                        JSONArray results = json.getJSONObject("testimonial").getJSONArray("results");
                        for (int i = 0; i < results.length(); i++) {
                            JSONObject jsonObject = results.getJSONObject(i);
                            ReviewItem item = new ReviewItem();
                            item.setUser(jsonObject.getBoolean("is_user"));
                            item.setName(jsonObject.getString("name"));
                            item.setPhone(jsonObject.getString("phone"));
                            item.setMessage(jsonObject.getString("message"));
                            item.setDate(jsonObject.getString("date"));
                            adapter.addItem(item);
                        }
                    }
                    else {
                        // With success false the server's message is shown and totalPages keeps
                        // its previous value.
                        LoginErrorDialogs.showErrorDialog(context,json.getString("message"),false);
                    }
                }
                catch (JSONException e) {
                    LoginErrorDialogs.showErrorDialog(context, Objects.requireNonNull(e.getMessage()),false);
                }
                // Reached after success, a false success flag or a parse error alike, so paging is
                // re-enabled in each case.
                loading = false;
                progressBar.setVisibility(View.GONE);
            }
        });
    }
}
