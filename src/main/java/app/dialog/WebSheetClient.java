/*
 * Drives the WebView inside a help sheet. It reveals and sizes the sheet when a page finishes and
 * closes the sheet on main-frame load or HTTP errors. It answers HTTP auth challenges from the
 * configured host with the account credentials. Only the opening url stays in the sheet; other
 * navigations are sent to openLink.
 */
package app.dialog;

import agenpulsa.expay.R;

import android.net.Uri;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import app.account.AppConfig;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

class WebSheetClient extends WebViewClient {
    final WebSheetDialog dialog;
    final AppConfig appConfig;
    final String url;
    final WebView webView;
    final FrameLayout sheetLayout;
    final View root;
    final ProgressBar progressBar;

    WebSheetClient(WebSheetDialog dialog, AppConfig appConfig, String url, WebView webView, FrameLayout sheetLayout, View root, ProgressBar progressBar) {
        this.dialog = dialog;
        this.appConfig = appConfig;
        this.url = url;
        this.webView = webView;
        this.sheetLayout = sheetLayout;
        this.root = root;
        this.progressBar = progressBar;
    }

    /**
     * Runs on each finished page. Sizing waits until the WebView has a non-zero height, and then
     * the listener removes itself, so the slide-up and peek height happen once per registration.
     */
    public void onPageFinished(WebView view, String pageUrl) {
        this.webView.setVisibility(View.VISIBLE);
        // When the sheet container was not found, the page is shown without animation and the
        // progress bar stays visible.
        if (this.sheetLayout != null) {
            final ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    if (WebSheetClient.this.webView.getHeight() != 0) {
                        WebSheetClient webSheetClient = WebSheetClient.this;
                        webSheetClient.root.startAnimation(AnimationUtils.loadAnimation(webSheetClient.dialog.activity, R.anim.slide_up));
                        BottomSheetBehavior.from(WebSheetClient.this.sheetLayout).setPeekHeight(WebSheetClient.this.webView.getHeight());
                        WebSheetClient.this.webView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        WebSheetClient.this.progressBar.setVisibility(View.GONE);
                    }
                }
            };
            this.webView.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
            // Forces a layout pass so the listener fires even if nothing else changes.
            this.webView.requestLayout();
        }
    }

    /**
     * A load error of the page itself closes the whole sheet; HTTP errors below do the same.
     */
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (request.isForMainFrame()) this.dialog.dismiss();
    }

    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        // Credentials are sent only when the challenging host equals, ignoring case, the host of
        // the opening url made absolute; other hosts get the superclass handling.
        String expectedHost = Uri.parse(this.appConfig.toAbsoluteUrl(this.url)).getHost();
        if (expectedHost != null && expectedHost.equalsIgnoreCase(host)) {
            // The username and token fill the user name and password of the challenge.
            handler.proceed(this.appConfig.getUsername(), this.appConfig.getToken());
        } else {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
    }

    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
        if (request.isForMainFrame()) this.dialog.dismiss();
    }

    /**
     * Only the opening url itself stays in the sheet. Case and a trailing slash are ignored, e.g.
     * "x/help" matches "x/HELP/", but a query string does not. Anything else goes to openLink
     * exactly as requested.
     */
    public boolean shouldOverrideUrlLoading(WebView view, String requestUrl) {
        String baseUrl = this.appConfig.toAbsoluteUrl(this.url).toLowerCase();
        if (!baseUrl.endsWith("/")) {
            baseUrl = baseUrl + "/";
        }
        String compareUrl = requestUrl;
        if (!compareUrl.endsWith("/")) {
            compareUrl = compareUrl + "/";
        }
        if (compareUrl.toLowerCase().equals(baseUrl)) {
            return false;
        }
        // The sheet is dismissed before the link is handed off, so the foreign page never loads
        // inside it.
        this.dialog.dismiss();
        this.appConfig.openLink(requestUrl);
        return true;
    }
}
