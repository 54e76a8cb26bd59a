/*
 * Shows the server's frequently asked questions in an expandable list. onCreate sets up the
 * toolbar and calls loadFaqs, which posts a "get" request for faqs behind a non-cancelable loading
 * dialog. Each result becomes a Faq with id, title and content, and the list goes to FaqAdapter.
 * Transport, refusal and parse failures are all reported through showMessage.
 */
package com.w38s;

import agenpulsa.expay.R;

import android.os.Bundle;
import android.widget.ExpandableListView;

import androidx.appcompat.widget.Toolbar;

import adapters.FaqAdapter;

import app.account.Faq;
import app.dialog.LoginErrorDialogs;
import app.ui2.ApiClient;

import app.dialog.LoadingDialog;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaqActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.faq_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        loadFaqs();
    }

    private void loadFaqs() {
        final LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(context).setMessage(getString(R.string.loading)).setCancelable(false).build();
        loadingDialog.show();
        Map params = settings.buildRequestParams();
        params.put("requests[0]", "faqs");
        new ApiClient(this).post(settings.buildApiUrl("get"), params, new ApiClient.ResultListener() {
            @Override
            public void onError(String message) {
                loadingDialog.dismiss();
                showMessage(message, false);
            }

            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();
                try {
                    JSONObject json = new JSONObject(response);
                    // The adapter is set only when success is true, and the early return keeps the
                    // failure message from also showing.
                    if (json.getBoolean("success")) {
                        ArrayList faqs = new ArrayList();
                        JSONArray results = json.getJSONObject("faqs").getJSONArray("results");
                        // Results keep the server's order; an empty array gives an empty list.
                        for (int i = 0; i < results.length(); i++) {
                            JSONObject faqJson = results.getJSONObject(i);
                            Faq faq = new Faq();
                            faq.setId(faqJson.getInt("id"));
                            faq.setTitle(faqJson.getString("title"));
                            faq.setContent(faqJson.getString("content"));
                            faqs.add(faq);
                        }
                        FaqAdapter adapter = new FaqAdapter(faqs);
                        ((ExpandableListView) findViewById(R.id.expandableListView)).setAdapter(adapter);
                        return;
                    }
                    // A refusal from the server passes showAction true, while transport and parse
                    // errors pass false.
                    showMessage(json.getString("message"), true);
                } catch (JSONException e) {
                    showMessage(e.getMessage(), false);
                }
            }
        });
    }

    /**
     * Every failure dialog goes through this method, so the dialog style can be changed in one
     * place.
     */
    private void showMessage(String message, boolean showAction) {
        LoginErrorDialogs.showErrorDialog(context, message, showAction);
    }
}
