/*
 * A bottom sheet that shows web content in two modes. showHelp loads the url through an autologin
 * url built from config, and WebSheetClient sizes, reveals and closes the sheet. showTerms loads
 * the url directly in a layout with a title and a close button, and every navigation stays in the
 * view. Both modes set the peek height to the content height when the sheet shows.
 */
package app.dialog;

import agenpulsa.expay.R;

import android.app.Activity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.account.AppConfig;
import app.ui2.WebAppInterface;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;

public class WebSheetDialog extends BottomSheetDialog {

    /**
     * Also read by WebSheetClient as the context for its slide-up animation.
     */
    Activity activity;
    WebAppInterface webConfig;

    public WebSheetDialog(Activity activity, WebAppInterface webConfig) {
        super(activity);
        this.activity = activity;
        this.webConfig = webConfig;
    }

    public void showHelp(String url) {
        AppConfig appConfig = AppConfig.getInstance(activity);
        View root = View.inflate(activity, R.layout.custom_help_dialog, null);
        ProgressBar progressBar = root.findViewById(R.id.progressBar);
        WebView webView = root.findViewById(R.id.webView);
        setContentView(root);

        // Client setup, WebView configuration and loading all wait until the sheet shows, so the
        // container handed to WebSheetClient can be looked up first.
        setOnShowListener(dialogInterface -> {
            if (getWindow() != null) {
                getWindow().setSoftInputMode(16);
            }
            FrameLayout frameLayout = ((BottomSheetDialog) dialogInterface).findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (frameLayout != null) {
                BottomSheetBehavior.from(frameLayout).setPeekHeight(root.getHeight());
            }
            webView.setWebViewClient(new WebSheetClient(this, appConfig, url, webView, frameLayout, root, progressBar));
            appConfig.configureWebView(activity, webView, this.webConfig);
            // Loads the autologin form of the url, while WebSheetClient compares navigations
            // against the plain url made absolute.
            webView.loadUrl(appConfig.buildAutologinUrl(url));
        });
        show();
    }

    public void showTerms(String title, String url) {
        View root = View.inflate(getContext(), R.layout.tos_bottomsheetdialog, null);
        root.findViewById(R.id.header).setVisibility(View.GONE);
        root.findViewById(R.id.footer).setVisibility(View.GONE);

        ((TextView) root.findViewById(R.id.title)).setText(title);
        WebView webView = root.findViewById(R.id.webView);

        root.findViewById(R.id.disagree).setVisibility(View.GONE);
        MaterialButton agree = root.findViewById(R.id.agree);
        agree.setText(R.string.close);
        agree.setLayoutParams(new RelativeLayout.LayoutParams(-1, -2));
        // Close dismisses the sheet directly, with no callback.
        agree.setOnClickListener(view -> super.dismiss());

        // Errors are ignored here and no navigation leaves the view; the progress layout hides
        // when a page finishes.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                root.findViewById(R.id.progressLayout).setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });
        webView.setWebChromeClient(new WebChromeClient());
        // Unlike showHelp, the url loads at once, before show, with no autologin step.
        AppConfig.getInstance(activity).configureWebView(activity, webView, webConfig);
        webView.loadUrl(url);
        super.setContentView(root);
        super.setOnShowListener(dialogInterface -> {
            if (getWindow() != null) {
                getWindow().setSoftInputMode(16);
            }
            FrameLayout frameLayout = ((BottomSheetDialog) dialogInterface).findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (frameLayout != null) {
                BottomSheetBehavior.from(frameLayout).setPeekHeight(root.getHeight());
            }
        });
        super.show();
    }
}
