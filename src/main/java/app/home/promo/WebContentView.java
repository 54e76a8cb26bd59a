/*
 * Embeds a page in a WebView. load installs a client that hides the progress bar when a page
 * finishes, hides the whole section on a main-frame error, and answers HTTP auth for the model
 * URL's host with the stored username and token. Only the home page loads inline; other links go
 * to dataStore.openLink. load then lets dataStore configure the WebView and loads an auto-login
 * form of the URL.
 */
package app.home.promo;

import agenpulsa.expay.R;

import android.net.Uri;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import adapters.SectionRenderer;

public class WebContentView {

    public static class WebContentModel {

        /**
         * May be relative; toAbsoluteUrl resolves it before hosts and URLs are compared.
         */
        public String url;

    }

    public final WebContentModel model;
    public final SectionRenderer host;
    public final View rootView;

    private final ProgressBar progressBar;
    private final WebView webView;

    public WebContentView(SectionRenderer host, WebContentModel model) {
        this.host = host;
        this.model = model;

        rootView = View.inflate(host.activity, R.layout.main_content_web_view, null);
        progressBar = rootView.findViewById(R.id.progressBar);
        webView = rootView.findViewById(R.id.webView);
    }

    public WebContentView load() {
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }

            // An error of the page itself hides the whole section.
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse ex) {
                // hide if error
                if (request.isForMainFrame()) rootView.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError ex) {
                // hide if error
                if (request.isForMainFrame()) rootView.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // The parameter named host shadows the field, hence WebContentView.this.host.
                // Credentials are sent only when the challenge host matches the model URL's host,
                // ignoring case; a null parsed host or any other host gets the default handling.
                String serverHost = Uri.parse(WebContentView.this.host.dataStore.toAbsoluteUrl(model.url)).getHost();
                if (serverHost != null && serverHost.equalsIgnoreCase(host)) {
                    handler.proceed(WebContentView.this.host.dataStore.getUsername(), WebContentView.this.host.dataStore.getToken());
                } else {
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Both URLs are compared with a trailing slash, case-insensitively. Only the home
                // page loads inline, and every other link goes to openLink as requested.
                String homeUrl = host.dataStore.toAbsoluteUrl(model.url).toLowerCase();
                if (!homeUrl.endsWith("/")) {
                    homeUrl += "/";
                }

                // For example, a home URL ending in /Home becomes .../home/, and a clicked link
                // ending in /HOME also becomes .../home/ after the slash and lower-casing, so it
                // loads inline.
                String compareUrl = url;
                if (!compareUrl.endsWith("/")) {
                    compareUrl += "/";
                }

                if (compareUrl.toLowerCase().equals(homeUrl)) {
                    return false;
                } else {
                    host.dataStore.openLink(url);
                    return true;
                }
            }
        });

        // dataStore configures the WebView after the client is set and before the first load.
        host.dataStore.configureWebView(host.activity, webView, host.callback);
        webView.loadUrl(host.dataStore.buildAutologinUrl(model.url));
        return this;
    }

}
