/*
 * Shows a paged list of blog posts from the "get" endpoint, optionally filtered by a category
 * passed in the intent. Two scroll listeners call loadNextPage, which sets the loading flag,
 * advances page and calls loadPosts. The response handler appends posts to the adapter, updates
 * totalPages and clears loading, so page, totalPages and loading are the state shared between the
 * listeners and the network callbacks. Categories are requested only while the adapter has none
 * yet.
 */
package com.w38s;

import agenpulsa.expay.R;

import adapters.BlogAdapter;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.recyclerview.widget.DividerItemDecoration;
import app.dialog.LoginErrorDialogs;
import app.account.BlogPost;
import app.account.MenuItem2;
import app.ui2.ApiClient;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlogActivity extends BaseActivity {

    ApiClient apiClient;
    RecyclerView recyclerView;
    BlogAdapter adapter;
    NestedScrollView scrollView;
    ProgressBar progressBar;
    /**
     * page starts at 1 and totalPages at 0, so the scroll checks (page < totalPages) cannot load
     * anything until the first response has set totalPages.
     */
    int page = 1, totalPages = 0, loadThreshold = 1, totalItemCount = 0, lastVisibleItem = 0;
    /**
     * True from the moment loadNextPage is called until a response or error arrives; it keeps the
     * two scroll listeners from starting overlapping requests.
     */
    boolean loading = false;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blog_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        apiClient = new ApiClient(this);
        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        // Refresh relaunches the same intent and finishes this instance, so page, totalPages and
        // the adapter's posts and categories start over instead of being reset in place.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            startActivity(getIntent());
            finish();
        });
        scrollView = findViewById(R.id.nestedScrollView);
        progressBar = findViewById(R.id.progressBar);
        recyclerView = findViewById(R.id.recyclerView);
        final LinearLayoutManager recyclerViewLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(recyclerViewLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        adapter = new BlogAdapter();
        recyclerView.setAdapter(adapter);
        // Load the next page once the scroll view reaches its bottom
        scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            View view = v.getChildAt(0);
            // The bottom is reached when scrollY equals the child's height minus the viewport's
            // height; for example, content 2400 px tall in a 1600 px viewport is at the bottom
            // when scrollY is 800.
            if (scrollY == view.getMeasuredHeight() - v.getMeasuredHeight()) {
                // Worked example: with 10 items loaded and item 9 the last visible, 10 <= 9 + 1
                // holds, so the next page is requested.
                totalItemCount = recyclerViewLayoutManager.getItemCount();
                lastVisibleItem = recyclerViewLayoutManager.findLastVisibleItemPosition();
                // All three must hold: a later page exists, no request is in flight, and
                // totalItemCount is at most loadThreshold past lastVisibleItem.
                if (page < totalPages && !loading && totalItemCount <= (lastVisibleItem + loadThreshold)) {
                    loadNextPage();
                }
            }
        });
        // Keep loading while the list is not taller than the scroll view
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // When the list is no taller than the scroll view, there may be no scrolling for
                // the bottom check above to react to, so this listener covers short lists.
                if (page < totalPages && !loading && recyclerView.getHeight() <= scrollView.getHeight()) {
                    loadNextPage();
                }
            }
        });
        loadPosts();
    }

    /**
     * Builds the request from the shared settings parameters plus the current page and optional
     * category, then fills the adapter from the response. It is called once from onCreate and
     * afterwards only through loadNextPage.
     */
    private void loadPosts () {
        Map params = settings.buildRequestParams();
        // Categories come back only with the first successful response, so later pages skip that
        // part of the request.
        if (adapter.getCategories() == null) {
            params.put("requests[0]", "blog_category");
        }
        params.put("requests[blog][page]", String.valueOf(page));
        // A category button of a single post opens this list with that category's slug.
        if (getIntent().getStringExtra("category") != null) {
            params.put("requests[blog][category]", getIntent().getStringExtra("category"));
        }
        apiClient.post(settings.buildUrl("get"), params, new ApiClient.ResultListener() {
            @Override
            public void onError (String errorMessage) {
                // On page 1 the full-screen progress layout is hidden. On later pages the page
                // number is rolled back so that the next trigger asks for the same page again; for
                // example, a failed page 3 resets page to 2, and the next scroll raises it to 3
                // again.
                if (page == 1) {
                    findViewById(R.id.progressLayout).setVisibility(View.GONE);
                } else {
                    page -= 1;
                }
                LoginErrorDialogs.showErrorDialog(context, errorMessage, false);
                loading = false;
                progressBar.setVisibility(View.GONE);
            }
            @Override
            public void onSuccess (String result) {
                if (page == 1) {
                    findViewById(R.id.progressLayout).setVisibility(View.GONE);
                }
                try {
                    JSONObject jObject = new JSONObject(result);
                    if (jObject.getBoolean("success")) {
                        if (jObject.has("blog_category")) {
                            ArrayList temp = new ArrayList();
                            JSONArray categories = jObject.getJSONObject("blog_category").getJSONArray("results");
                            for (int i = 0; i < categories.length(); i++) {
                                JSONObject category = categories.getJSONObject(i);
                                MenuItem2 m = new MenuItem2();
                                // MenuItem2 fields are reused: type holds the category id, label
                                // the name, iconUrl the slug and position the post count.
                                m.setType(category.getInt("id"));
                                m.setLabel(category.getString("name"));
                                m.setIconUrl(category.getString("slug"));
                                m.setPosition(category.getInt("total_posts"));
                                temp.add(m);
                            }
                            adapter.setCategories(temp);
                        }
                        // Read again on every page, this is the upper bound that both scroll
                        // listeners compare page against.
                        totalPages = jObject.getJSONObject("blog").getInt("pages");
                        JSONArray results = jObject.getJSONObject("blog").getJSONArray("results");
                        for (int i = 0; i < results.length(); i++) {
                            JSONObject post = results.getJSONObject(i);
                            BlogPost b = new BlogPost();
                            b.setId(post.getInt("id"));
                            b.setTitle(post.getString("title"));
                            b.setContent(post.getString("content"));
                            b.setSlug(post.getString("slug"));
                            b.setAuthor(post.getString("author"));
                            b.setThumbnail(post.getString("thumbnail"));
                            JSONArray category = post.getJSONArray("category");
                            ArrayList temp = new ArrayList();
                            for (int j = 0; j < category.length(); j++) {
                                temp.add(category.getString(j));
                            }
                            b.setCategory(temp);
                            b.setTotalComments(post.getInt("total_comments"));
                            b.setDate(post.getString("date"));
                            // Posts are appended, never replaced, so each new page extends the
                            // list in order.
                            adapter.addItem(b);
                        }
                    } else {
                        LoginErrorDialogs.showErrorDialog(context, jObject.getString("message"), false);
                    }
                } catch (JSONException e) {
                    LoginErrorDialogs.showErrorDialog(context, Objects.requireNonNull(e.getMessage()), false);
                }
                // Reached after success, after a server-reported failure and after a JSON parse
                // failure, so the listeners can trigger the next load again.
                loading = false;
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * loading is set at once, before the posted block runs, so a second scroll event cannot start
     * another load in the meantime. The page is advanced only inside the posted block, after the
     * progress bar is shown and the view is scrolled down to reveal it.
     */
    private void loadNextPage () {
        loading = true;
        progressBar.setVisibility(View.VISIBLE);
        progressBar.post(() -> {
            scrollView.fullScroll(View.FOCUS_DOWN);
            page += 1;
            loadPosts();
        });
    }

}
