/*
 * Fetches terms-of-service HTML from the API and renders it in a WebView, falling back to opening
 * the terms URL through settings.openLink when the request fails or the content is empty. The
 * WebView is made visible only after the page finishes loading and the progress layout's slide
 * animation ends. Links inside the content go to settings.openLink instead of loading in the
 * WebView. Swipe-to-refresh restarts the activity with its own Intent.
 */
package com.w38s;

import agenpulsa.expay.R;

import android.animation.Animator;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.ui2.ApiClient;
import app.ui2.WebAppInterface;

import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import app.dialog.LoginErrorDialogs;

public class TosActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The loader is created before the layout and passed to settings.loadHtml below together
        // with the content.
        loader = new WebAppInterface(this);
        setContentView(R.layout.tos_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // On Navigation Icon Clicked
		toolbar.setNavigationOnClickListener(view -> finish());
        // Turn on the Navigation Icon
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(() -> {
            startActivity(getIntent());
            finish();
        });

        RelativeLayout progressLayout = findViewById(R.id.progressLayout);
        final WebView webView = findViewById(R.id.webView);

        Map<String,String> data = settings.buildRequestParams();
        // Requests only the "tos" block, as the first entry of the requests array.
        data.put("requests[0]","tos");
        ApiClient apiClient = new ApiClient(this);
        apiClient.post(settings.buildApiUrl("get"), data, new ApiClient.ResultListener() {
            @Override
            public void onError(String error) {
                // A failed request falls back to opening the terms URL through settings.openLink
                // and closes this screen.
                settings.openLink(settings.buildUrl("tos"));
                finish();
            }

            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.getBoolean("success")) {
                        String content = json.getJSONObject("tos").getString("content");
                        // Both an empty string and the literal text "null" count as no content and
                        // lead to the external fallback below.
                        if (!content.isEmpty() && !content.equals("null")) {
                            // The client is installed before the HTML is loaded so the first
                            // page-finished and error events reach it.
                            webView.setWebViewClient(new WebViewClient() {
                                @Override
                                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                    settings.openLink(url);
                                    return true;
                                }

                                @Override
                                public void onPageFinished(WebView view, String url) {
                                    // Slides the progress layout down by its own height over 600
                                    // ms; only when the animation ends is the WebView shown and
                                    // the progress layout removed.
                                    progressLayout.animate().translationY(progressLayout.getHeight()).alpha(1.0f).setDuration(600).setListener(new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animation) {
                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            webView.setVisibility(View.VISIBLE);
                                            progressLayout.setVisibility(View.GONE);
                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animation) {
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animation) {
                                        }
                                    });
                                }

                                @Override
                                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                                    // Failures of sub-resources such as images are ignored; only a
                                    // main-frame failure hides the progress layout and shows the
                                    // connection error.
                                    if (!request.isForMainFrame()) return;
                                    progressLayout.setVisibility(View.GONE);
                                    LoginErrorDialogs.showErrorDialog(context, getString(R.string.error_connecting), false);
                                }

                                @Override
                                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                                    if (!request.isForMainFrame()) return;
                                    progressLayout.setVisibility(View.GONE);
                                    LoginErrorDialogs.showErrorDialog(context, getString(R.string.error_connecting), false);
                                }
                            });
                            WebSettings webSettings = webView.getSettings();
                            // Requests made while showing the content carry the fixed user agent
                            // "WebView".
                            webSettings.setUserAgentString("WebView");
                            // Rendering is handed to settings.loadHtml with this activity, the
                            // WebView, the content and the loader.
                            settings.loadHtml(TosActivity.this,webView,content,loader);
                        }
                        else {
                            settings.openLink(settings.buildUrl("tos"));
                            finish();
                        }
                    }
                    else {
                        progressLayout.setVisibility(View.GONE);
                        // With success false the screen stays open, the progress layout is hidden
                        // and the server's message is shown.
                        LoginErrorDialogs.showErrorDialog(context,json.getString("message"),true);
                    }
                }
                catch (JSONException e) {
                    // A malformed response shows the parse exception's message in a dialog.
                    LoginErrorDialogs.showErrorDialog(context, Objects.requireNonNull(e.getMessage()),false);
                }
            }
        });
    }
}
