/*
 * Finishes itself during creation, suppressing the exit animation; when its menu is built, it asks
 * the "get" endpoint for account data and adds a balance item to the toolbar.
 */
package com.w38s;

import agenpulsa.expay.R;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.activity.OnBackPressedCallback;

import com.google.android.material.chip.Chip;

import app.ui2.ApiClient;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DepositActivityV3 extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishing without a transition animation makes the activity close at once instead of
        // sliding out.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
                overridePendingTransition(0,0);
            }
        });
        // Sends a back press straight away, which runs the callback above and finishes the
        // activity before it is used.
        getOnBackPressedDispatcher().onBackPressed();
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Map<String, String> params = settings.buildRequestParams();
        params.put("requests[0]", "account");
        ApiClient apiClient = new ApiClient(this);
        apiClient.post(settings.buildUrl("get"), params, new ApiClient.ResultListener() {
            @Override
            public void onError(String ex) {

            }

            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getBoolean("success")) {
                        if (jsonObject.has("account")) {
                            // The three toolbar colors come from saved preferences; the chip style
                            // is used only when all three are non-empty.
                            String tbBgColor = settings.getPrefs().getString("tb_bg_c", ""),
                                   tbStrokeColor = settings.getPrefs().getString("tb_stroke_c", ""),
                                   tbTextColor = settings.getPrefs().getString("tb_text_c","");
                            if (!tbBgColor.isEmpty() && !tbTextColor.isEmpty() && !tbStrokeColor.isEmpty()) {
                                MenuItem item = menu.add(R.string.dot3);
                                item.setActionView(R.layout.toolbar_button);
                                item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
                                Chip chip = item.getActionView().findViewById(R.id.chip);
                                chip.setText(jsonObject.getJSONObject("account").getJSONObject("results").getString("balance_str"));
                                // In light mode the saved colors are parsed and applied; in dark
                                // mode fixed color resources take their place.
                                if (!settings.isDarkMode()) {
                                    chip.setChipBackgroundColor(ColorStateList.valueOf(Color.parseColor(tbBgColor)));
                                    chip.setChipStrokeColor(ColorStateList.valueOf(Color.parseColor(tbStrokeColor)));
                                    chip.setTextColor(Color.parseColor(tbTextColor));
                                } else {
                                    chip.setChipBackgroundColor(ColorStateList.valueOf(getResources().getColor(R.color.primaryToDark)));
                                    chip.setChipStrokeColor(ColorStateList.valueOf(getResources().getColor(R.color.whiteToDark)));
                                    chip.setTextColor(getResources().getColor(R.color.whiteToDark));
                                }
                            } else {
                                // Without saved colors, a plain menu item titled with the
                                // "balance_str" value from the "balance" object is added; a
                                // JSONException at any step leaves the menu unchanged.
                                MenuItem balanceItem = menu.add(jsonObject.getJSONObject("balance").getJSONObject("results").getString("balance_str"));
                                balanceItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
                                balanceItem.setCheckable(false);
                            }
                        }
                    }
                } catch (JSONException e) {

                }
            }
        });
        return super.onCreateOptionsMenu(menu);
    }
}
