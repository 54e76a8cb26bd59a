/*
 * Fetches one HTML document from the "get" endpoint and shows it in a WebView inside the sheet. A
 * progress layout stays visible until the page finishes loading. The part string is both the
 * request value and the key of the response object that holds content. loaded turns true only
 * after a successful render, so every show() refetches until a fetch succeeds.
 */
package app.dialog;

import agenpulsa.expay.R;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.account.AppConfig;
import app.ui2.ApiClient;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bottom sheet with the shop's terms of service, read from get[tos] when it is first shown. When
 * agreement is asked, the sheet closes only through its agree and disagree buttons, which report to
 * the listener.
 */
public class TermsBottomSheet extends BottomSheetDialog {

    public interface TermsListener {
        void onAgree();

        void onDisagree();
    }

    final Activity activity;
    final String part;
    final View root;
    TermsListener listener;
    /**
     * This flag is set only on success, so after an error the next show() requests the text again.
     */
    boolean loaded;

    public TermsBottomSheet(Activity activity, boolean askAgreement) {
        this(activity, askAgreement, "tos", R.string.tos);
    }

    TermsBottomSheet(Activity activity, boolean askAgreement, String part, int title) {
        super(activity);
        this.activity = activity;
        this.part = part;
        root = View.inflate(activity, R.layout.tos_bottomsheetdialog, null);
        ((TextView) root.findViewById(R.id.title)).setText(title);
        // Without agreement only the agree button remains. It still dismisses the sheet and calls
        // onAgree.
        if (!askAgreement) root.findViewById(R.id.disagree).setVisibility(View.GONE);
        root.findViewById(R.id.agree).setOnClickListener(v -> {
            dismiss();
            if (listener != null) listener.onAgree();
        });
        root.findViewById(R.id.disagree).setOnClickListener(v -> {
            dismiss();
            if (listener != null) listener.onDisagree();
        });
        // When agreement is asked, back presses and outside taps cannot close the sheet.
        setCancelable(!askAgreement);
        setContentView(root);
        // Once shown, the peek height is set to the content's height, so the sheet opens at its
        // full height rather than the default peek.
        setOnShowListener(dialog -> {
            FrameLayout sheet = findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (sheet != null) BottomSheetBehavior.from(sheet).setPeekHeight(root.getHeight());
        });
    }

    public TermsBottomSheet setListener(TermsListener listener) {
        this.listener = listener;
        return this;
    }

    public View getContentView() {
        return root;
    }

    @Override
    public void show() {
        // The load runs asynchronously, so the sheet appears at once with its progress layout
        // showing.
        if (!loaded) load();
        super.show();
    }

    /**
     * The text arrives as HTML under content; a failed request closes the sheet with the error.
     */
    private void load() {
        AppConfig config = AppConfig.getInstance(activity);
        Map<String, String> params = config.buildRequestParams();
        // A single request whose value is the part name, e.g. "tos" or "privacy_policy".
        params.put("requests[0]", part);
        new ApiClient(activity).post(config.buildApiUrl("get"), params, new ApiClient.ResultListener() {
            @Override
            public void onError(String message) {
                // This dismisses even a sheet that cannot be cancelled, so the user is never left
                // with an empty sheet.
                dismiss();
                LoginErrorDialogs.showErrorDialog(activity, message, false);
            }

            @Override
            public void onSuccess(String body) {
                try {
                    JSONObject json = new JSONObject(body);
                    if (!json.getBoolean("success")) {
                        // A server-side failure goes through the same path as a network error: the
                        // sheet closes and an error dialog shows.
                        onError(json.getString("message"));
                        return;
                    }
                    WebView webView = root.findViewById(R.id.webView);
                    webView.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            root.findViewById(R.id.progressLayout).setVisibility(View.GONE);
                        }
                    });
                    // Reads json[part].content, e.g. json.tos.content for the terms of service.
                    config.loadHtml(activity, webView, json.getJSONObject(part).getString("content"), null);
                    loaded = true;
                } catch (JSONException e) {
                    // A missing success flag, part object or content key also ends here.
                    onError(e.getMessage());
                }
            }
        });
    }
}
