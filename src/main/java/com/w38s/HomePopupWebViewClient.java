/*
 * WebViewClient for the popup dialog opened by HomeActivity.showPopupWebView. A URL stays inside
 * the popup only when it already matches its absolute form; other links close the dialog and go
 * through settings.openLink. A finished page swaps the progress bar for the WebView, and any
 * resource or HTTP error closes the dialog. HTTP auth challenges get the stored username and token
 * only for the app's own host.
 */
package com.w38s;

import android.net.Uri;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

class HomePopupWebViewClient extends WebViewClient {
    final HomeActivity activity;
    final AlertDialog dialog;
    final ProgressBar progressBar;
    final WebView webView;
    HomePopupWebViewClient(HomeActivity activity, AlertDialog dialog, ProgressBar progressBar, WebView webView) {
        this.activity = activity;
        this.dialog = dialog;
        this.progressBar = progressBar;
        this.webView = webView;
    }
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Both sides are lowercased and given a trailing slash before the comparison. For example,
        // X/path and x/path/ compare equal and load in the popup, while a URL that toAbsoluteUrl
        // changes leaves it.
        String compareUrl = activity.settings.toAbsoluteUrl(url).toLowerCase();

        if (!compareUrl.endsWith("/")) {
            compareUrl += "/";
        }

        String requestUrl = url;
        if (!requestUrl.endsWith("/")) {
            requestUrl += "/";
        }

        if (requestUrl.toLowerCase().equals(compareUrl)) {
            return false;
        }

        dialog.dismiss();
        activity.settings.openLink(url);
        return true;
    }
    @Override
    public void onPageFinished(WebView view, String url) {
        progressBar.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
    }
    /**
     * On recent Android versions this also fires for subresources, so a failed image or script
     * closes the popup too.
     */
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        dialog.dismiss();
    }
    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        // The host of toAbsoluteUrl("/") counts as the app's own host. A null host or any other
        // host cancels the challenge.
        String ownHost = Uri.parse(activity.settings.toAbsoluteUrl("/")).getHost();
        if (ownHost == null || !ownHost.equalsIgnoreCase(host)) {
            handler.cancel();
            return;
        }
        handler.proceed(
            activity.settings.getUsername(),
            activity.settings.getToken()
        );
    }
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        dialog.dismiss();
    }
}
