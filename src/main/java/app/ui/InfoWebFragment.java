/*
 * Shows one web page inside a WebView, with a progress overlay and an error panel laid over it.
 * onCreate reads the page address from the shared AppConfig, and onViewCreated finds the views and
 * calls loadPage, which installs InfoWebViewClient and starts the load. The client's callbacks
 * share the pageError flag: onPageStarted clears it, the main-frame error callbacks set it, and
 * onPageFinished uses it to decide whether the page or the error panel is shown. Navigation to a
 * path outside /autologin and /info is handed to session.openLink instead of loading in the view.
 */
package app.ui;

import agenpulsa.expay.R;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.account.AppConfig;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public class InfoWebFragment extends Fragment {

    private AppConfig session;
    private WebView webView;
    BottomSheetDialog sheet;
    LinearLayout progressLayout, errorLayout;
    /**
     * Reset at every page start, set only by main-frame errors, and read in onPageFinished, which
     * runs after the error callbacks for the same load.
     */
    boolean pageError = false;
    String infoUrl;

    /**
     * Must run after onViewCreated has assigned webView and both layouts; requireView throws
     * before the fragment has a view.
     */
    private void loadPage(String url) {
        webView.setWebViewClient(new InfoWebViewClient());

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUserAgentString("WebView");

        webView.loadUrl(url);

        // The reload fires onPageStarted again, which clears pageError, so a successful retry
        // makes onPageFinished swap the error panel back out.
        requireView().findViewById(R.id.buttonRefresh).setOnClickListener(view -> {
            errorLayout.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);
            webView.reload();
        });
    }

    /**
     * The bundle is left empty; nothing in this class reads arguments.
     */
    public static InfoWebFragment newInstance() {
        Bundle bundle = new Bundle();
        InfoWebFragment infoWebFragment = new InfoWebFragment();
        infoWebFragment.setArguments(bundle);
        return infoWebFragment;
    }

    private void hideProgress() {
        progressLayout.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        session = AppConfig.getInstance(getContext());
        infoUrl = (String) session.getConfigValue("info_url", session.buildUrl("info"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.info_fragment_webview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        webView = view.findViewById(R.id.webView);

        // The overlay is the progress bar's parent, so hiding it hides the whole overlay and not
        // just the spinner.
        progressLayout = (LinearLayout) view.findViewById(R.id.progressBar).getParent();
        errorLayout = view.findViewById(R.id.errorLayout);

        loadPage(infoUrl);
    }

    private class InfoWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            if(pageError) {
                view.setVisibility(View.GONE);
            }

            hideProgress();

            // Also undoes a failure from an earlier load: if the error panel is still visible or
            // the view was hidden, a clean finish restores the page.
            if(!pageError && (errorLayout.getVisibility() == View.VISIBLE || view.getVisibility() != View.VISIBLE)) {
                errorLayout.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            pageError = false;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Failures of sub-resources such as images or scripts are ignored, so one broken asset
            // does not replace the whole page.
            if(!request.isForMainFrame()) {
                return;
            }

            pageError = true;

            TextView errorMessageTextView = requireView().findViewById(R.id.message);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                errorMessageTextView.setText(error.getDescription().toString());
            }
            else {
                errorMessageTextView.setText(getString(R.string.webview_error_message));
            }

            errorLayout.setVisibility(View.VISIBLE);

            hideProgress();
        }

        @Override
        public void onReceivedHttpError( WebView view,  WebResourceRequest request,  WebResourceResponse errorResponse) {
            // An HTTP error status for the main frame counts as a failure only while the view is
            // showing an address other than infoUrl. The progress overlay is hidden in every case.
            if(view.getUrl() != null && request.isForMainFrame()) {
                if(!view.getUrl().equals(infoUrl)) {
                    pageError = true;

                    TextView errorMessageTextView = requireView().findViewById(R.id.message);
                    errorMessageTextView.setText(getString(R.string.webview_error_message));

                    errorLayout.setVisibility(View.VISIBLE);
                }
            }

            hideProgress();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The progress layout is shown before the decision and hidden again for links sent outside.
            progressLayout.setVisibility(View.VISIBLE);

            if(sheet != null) {
                sheet.dismiss();
            }

            // Only the login and info pages stay inside the web view
            String path = request.getUrl().getPath();
            // For example, /autologin/x and /info/faq stay in the view (false lets the WebView
            // load them), while /help is opened through session.openLink and true cancels the
            // in-view load. A null path also stays in the view.
            if(path != null && !path.startsWith("/autologin") && !path.startsWith("/info")) {
                session.openLink(request.getUrl().toString());
                hideProgress();
                return true;
            }

            return false;
        }
    }
}
