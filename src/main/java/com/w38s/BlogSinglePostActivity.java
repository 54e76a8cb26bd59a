/*
 * Loads a single blog post by numeric id or slug, together with the full category list, and shows
 * it in a WebView with one button per category. onCreate shows placeholder title and subtitle text
 * from the intent extras and calls loadPost. Its success callback fills categories and post before
 * calling renderPost, which depends on both. Every exit, whether from the toolbar, an error or the
 * back gesture, goes through the back dispatcher so that it finishes with the same slide-out
 * animation.
 */
package com.w38s;

import agenpulsa.expay.R;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.button.MaterialButton;

import app.account.BlogPost;
import app.account.MenuItem2;
import app.ui2.ApiClient;
import app.ui2.Toaster;
import app.ui2.WebAppInterface;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlogSinglePostActivity extends BaseActivity {

    /**
     * Set only in loadPost's success callback, just before renderPost reads it.
     */
    BlogPost post;
    /**
     * categories holds MenuItem2 entries. categoryIds holds the same entries' ids as strings, in
     * the same order, so an index from categoryIds.indexOf is also valid in categories.
     */
    ArrayList categories, categoryIds;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept in the loader field and passed to settings.loadHtml when the post is rendered.
        loader = new WebAppInterface(BlogSinglePostActivity.this);
        setContentView(R.layout.blog_single_post_activity);
        // Slide-in animation on open; the back callback applies the matching slide-out pair before
        // finishing.
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed () {
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                finish();
            }
        });
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener((v) -> {
            getOnBackPressedDispatcher().onBackPressed();
        });
        Intent intent = getIntent();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // These extras only fill the toolbar while the request runs; renderPost overwrites
            // both lines with the loaded post's title, author and date.
            if (intent.getStringExtra("title") != null) {
                getSupportActionBar().setTitle(intent.getStringExtra("title"));
            } else {
                getSupportActionBar().setTitle(R.string.dot3);
            }
            if (intent.getStringExtra("author") != null && intent.getStringExtra("date") != null) {
                // The posted_by string is a template whose {AUTHOR} and {DATE} markers are
                // replaced with the extras.
                getSupportActionBar().setSubtitle(getResources().getString(R.string.posted_by).replace("{AUTHOR}", Objects.requireNonNull(intent.getStringExtra("author"))).replace("{DATE}", Objects.requireNonNull(intent.getStringExtra("date"))));
            } else {
                getSupportActionBar().setSubtitle(R.string.dot3);
            }
        }
        // getIntExtra defaults to 0, so an id of 0 counts as absent; an id wins over a slug, and
        // with neither the screen shows an error and closes.
        if (intent.getIntExtra("id", 0) != 0) {
            loadPost(String.valueOf(intent.getIntExtra("id", 0)), "id");
        } else if (intent.getStringExtra("slug") != null) {
            loadPost(intent.getStringExtra("slug"), "slug");
        } else {
            Toaster.makeToast(context, getResources().getString(R.string.error), Toast.LENGTH_SHORT, Toaster.ERROR).show();
            getOnBackPressedDispatcher().onBackPressed();
        }
    }

    /**
     * Fades out the blank cover by sliding it down over 600 ms and reveals the content only when
     * the animation ends. It then fills the toolbar, the WebView body and the category buttons
     * from post and categories.
     */
    private void renderPost () {
        View blank = findViewById(R.id.blank);
        blank.animate().translationY(blank.getHeight()).setDuration(600).alpha(1f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd (Animator animation) {
                super.onAnimationEnd(animation);
                findViewById(R.id.content).setVisibility(View.VISIBLE);
                blank.setVisibility(View.GONE);
            }
        });
        // Rebuilt from categories on each render to keep the index order the same as categories
        // for the lookups below.
        categoryIds = new ArrayList();
        for (int j = 0; j < categories.size(); j++) {
            MenuItem2 category = (MenuItem2) categories.get(j);
            categoryIds.add(String.valueOf(category.getType()));
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(post.getTitle());
            getSupportActionBar().setSubtitle(getResources().getString(R.string.posted_by).replace("{AUTHOR}", post.getAuthor()).replace("{DATE}", post.getDate()));
        }
        WebView webView = findViewById(R.id.webView);
        WebViewClient client = new WebViewClient() {
            // Every navigation the page attempts is handed to settings.openLink, and returning
            // true stops the WebView from loading it itself.
            @Override
            public boolean shouldOverrideUrlLoading (WebView wv, String url) {
                settings.openLink(url);
                return true;
            }
        };
        webView.setWebViewClient(client);
        settings.loadHtml(BlogSinglePostActivity.this, webView, post.getContent(), loader);
        LinearLayout lTemp = findViewById(R.id.category);
        // A post with no categories gets a single "uncategorized" button that opens the list with
        // that literal value as its category.
        if (post.getCategory().isEmpty()) {
            MaterialButton mTemp = (MaterialButton) View.inflate(context, R.layout.category, null);
            mTemp.setText(R.string.uncategorized);
            mTemp.setOnClickListener((view) -> {
                Intent intent = new Intent(context, BlogActivity.class);
                intent.putExtra("category", "uncategorized");
                startActivity(intent);
                finish();
            });
            lTemp.addView(mTemp);
        } else {
            for (int j = 0; j < post.getCategory().size(); j++) {
                // Post categories are strings matched against the stringified ids, and ids not
                // found are skipped. For example, a post with ["3","7"] and known ids [3,5] gets
                // one button, for id 3.
                int index = categoryIds.indexOf(post.getCategory().get(j));
                if (index >= 0) {
                    MaterialButton mTemp = (MaterialButton) View.inflate(context, R.layout.category, null);
                    mTemp.setText(((MenuItem2) categories.get(index)).getLabel());
                    mTemp.setOnClickListener((view) -> {
                        Intent intent = new Intent(context, BlogActivity.class);
                        // iconUrl holds the category slug (see BlogActivity), which is what the
                        // list screen sends as its category filter.
                        intent.putExtra("category", ((MenuItem2) categories.get(index)).getIconUrl());
                        startActivity(intent);
                        // This post is finished so that the list replaces it rather than stacking
                        // on top of it.
                        finish();
                    });
                    lTemp.addView(mTemp);
                }
            }
        }
    }

    private void loadPost (String val, String type) {
        Map params = settings.buildRequestParams();
        // Categories are always requested, because renderPost needs them for the button labels and
        // slugs.
        params.put("requests[0]", "blog_category");
        if (type.equals("slug")) {
            params.put("requests[blog][slug]", val);
        } else {
            params.put("requests[blog][id]", val);
        }
        ApiClient apiClient = new ApiClient(BlogSinglePostActivity.this);
        apiClient.post(settings.buildUrl("get"), params, new ApiClient.ResultListener() {
            @Override
            public void onError (String errorMessage) {
                Toaster.makeToast(context, errorMessage, Toast.LENGTH_SHORT, Toaster.ERROR).show();
                getOnBackPressedDispatcher().onBackPressed();
            }

            @Override
            public void onSuccess (String result) {
                try {
                    JSONObject jObject = new JSONObject(result);
                    if (jObject.getBoolean("success")) {
                        if (jObject.has("blog_category")) {
                            JSONArray categories = jObject.getJSONObject("blog_category").getJSONArray("results");
                            BlogSinglePostActivity.this.categories = new ArrayList();
                            for (int i = 0; i < categories.length(); i++) {
                                JSONObject category = categories.getJSONObject(i);
                                MenuItem2 m = new MenuItem2();
                                m.setType(category.getInt("id"));
                                m.setLabel(category.getString("name"));
                                m.setIconUrl(category.getString("slug"));
                                m.setPosition(category.getInt("total_posts"));
                                BlogSinglePostActivity.this.categories.add(m);
                            }
                        }
                        JSONArray results = jObject.getJSONObject("blog").getJSONArray("results");
                        // Exactly one result is required; none or several are treated as an error
                        // and the screen closes.
                        if (results.length() == 1) {
                            JSONObject r = results.getJSONObject(0);
                            post = new BlogPost();
                            post.setId(r.getInt("id"));
                            post.setTitle(r.getString("title"));
                            post.setContent(r.getString("content"));
                            post.setSlug(r.getString("slug"));
                            post.setAuthor(r.getString("author"));
                            post.setThumbnail(r.getString("thumbnail"));
                            JSONArray category = r.getJSONArray("category");
                            ArrayList temp = new ArrayList();
                            for (int j = 0; j < category.length(); j++) {
                                temp.add(category.getString(j));
                            }
                            post.setCategory(temp);
                            post.setTotalComments(r.getInt("total_comments"));
                            post.setDate(r.getString("date"));
                            renderPost();
                        } else {
                            Toaster.makeToast(context, getResources().getString(R.string.error), Toast.LENGTH_SHORT, Toaster.ERROR).show();
                            getOnBackPressedDispatcher().onBackPressed();
                        }
                    } else {
                        Toaster.makeToast(context, jObject.getString("message"), Toast.LENGTH_SHORT, Toaster.ERROR).show();
                        getOnBackPressedDispatcher().onBackPressed();
                    }
                } catch (JSONException e) {
                    Toaster.makeToast(context, e.getMessage(), Toast.LENGTH_SHORT, Toaster.ERROR).show();
                    getOnBackPressedDispatcher().onBackPressed();
                }
            }
        });
    }

}
