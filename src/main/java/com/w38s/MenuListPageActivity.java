/*
 * Shows a list page whose content comes from the server. onCreate first checks for a stored token
 * and username and for an "id" extra, then loadPage posts a request for that id. On success,
 * renderContent fills the header, the optional button and two-entry menu row, the item list, and
 * the toolbar and bottom-bar options from the returned JSON. Every failure path toasts a message
 * and finishes the activity, except an outer success flag of false, which shows a dialog and
 * leaves the page open.
 */
package com.w38s;

import agenpulsa.expay.R;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.account.AccountMenuItem;

import adapters.LabelAdapter;

import app.dialog.LoginErrorDialogs;

import app.ui2.ApiClient;
import app.ui2.BottomMenuBuilder;
import app.ui2.Navigator;
import app.ui2.Toaster;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.squareup.picasso.Picasso;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuListPageActivity extends BaseActivity {

    /**
     * Assigned in onCreate before any request is sent, because renderContent later attaches the
     * back-navigation listener to it.
     */
    Toolbar toolbar;

    /**
     * Builds the shared request parameters from settings and adds the page id under the
     * menu_list_page request key. The response has two success flags: one for the whole call and
     * one inside the menu_list_page object.
     */
    private void loadPage(final String id) {
        Map<String, String> params = settings.buildRequestParams();
        params.put("requests[menu_list_page][id]", id);
        ApiClient api = new ApiClient(this);
        api.post(settings.buildApiUrl("get"), params, new ApiClient.ResultListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject responseJson = new JSONObject(response);
                    // A false outer flag shows the server message in a dialog, and unlike the
                    // other failure branches it does not finish the activity.
                    if (responseJson.getBoolean("success")) {
                        if (responseJson.has("menu_list_page")) {
                            if (responseJson.getJSONObject("menu_list_page").getBoolean("success")) {
                                renderContent(responseJson.getJSONObject("menu_list_page").getJSONObject("results"));
                            } else {
                                Toaster.make(context, responseJson.getJSONObject("menu_list_page").getString("message"), Toast.LENGTH_SHORT, Toaster.TYPE_ERROR).show();
                                finish();
                            }
                        } else {
                            // A response without a menu_list_page object closes the page without
                            // any message.
                            finish();
                        }
                    } else {
                        LoginErrorDialogs.showErrorDialog(context, responseJson.getString("message"), false);
                    }
                } catch (JSONException e) {
                    Toaster.make(context, e.getMessage(), Toast.LENGTH_SHORT, Toaster.TYPE_ERROR).show();
                    finish();
                }
            }

            @Override
            public void onError(String error) {
                Toaster.make(context, error, Toast.LENGTH_SHORT, Toaster.TYPE_ERROR).show();
                finish();
            }
        });
    }

    /**
     * Expects title, header (icon, a two-entry text array, optional button and menu), items and
     * options (show_back_btn, show_bottom_nav). Every key except button and menu is required, and
     * a missing one aborts rendering through the JSONException.
     */
    private void renderContent(JSONObject results) throws JSONException {
        final ShimmerFrameLayout sfl = findViewById(R.id.shimmer);
        sfl.startShimmer();
        // Hides the shimmer placeholder before the real content is filled in.
        sfl.setVisibility(View.GONE);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(results.getString("title"));
        }

        final JSONObject header = results.getJSONObject("header");

        ImageView icon = findViewById(R.id.icon);
        // An empty icon URL skips loading and leaves the icon view as the layout defines it. A
        // failed load shows image_broken instead.
        if (!header.getString("icon").isEmpty()) {
            Picasso.get()
                    .load(header.getString("icon"))
                    .error(R.drawable.image_broken)
                    .into(icon);
            icon.setVisibility(View.VISIBLE);
        }

        TextView label = findViewById(R.id.label);
        // The text array holds the label at index 0 and the summary at index 1. With fewer than
        // two entries this throws.
        label.setText(header.getJSONArray("text").getString(0));

        TextView summary = findViewById(R.id.summary);
        summary.setText(header.getJSONArray("text").getString(1));

        // button is [caption, link]. The link is read again when the button is tapped, and a bad
        // entry makes the tap do nothing.
        if (header.has("button")) {
            MaterialButton button = findViewById(R.id.button);
            button.setText(settings.getCustomMessage("deposit", getString(R.string.deposit)));
            button.setText(header.getJSONArray("button").getString(0));
            button.setOnClickListener(v -> {
                try {
                    settings.openLink(header.getJSONArray("button").getString(1));
                } catch (JSONException e) {
                    // Ignore
                }
            });
            button.setVisibility(View.VISIBLE);
        }

        // Only the first two menu entries are used, each as [label, link]. Extra entries are
        // ignored and fewer than two throw. The menu row and the divider are always shown or
        // hidden together.
        if (header.has("menu")) {
            final JSONArray menu = header.getJSONArray("menu");
            final MaterialButton btn1 = findViewById(R.id.menu1);
            btn1.setText(menu.getJSONArray(0).getString(0));
            btn1.setEnabled(true);
            btn1.setOnClickListener(v -> {
                try {
                    settings.openLink(menu.getJSONArray(0).getString(1));
                } catch (JSONException e) {
                    // Ignore
                }
            });

            final MaterialButton btn2 = findViewById(R.id.menu2);
            btn2.setText(menu.getJSONArray(1).getString(0));
            btn2.setEnabled(true);
            btn2.setOnClickListener(v -> {
                try {
                    settings.openLink(menu.getJSONArray(1).getString(1));
                } catch (JSONException e) {
                    // Ignore
                }
            });

            findViewById(R.id.menu).setVisibility(View.VISIBLE);
            findViewById(R.id.divider).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.menu).setVisibility(View.GONE);
            findViewById(R.id.divider).setVisibility(View.GONE);
        }

        final RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        final LabelAdapter adapter = new LabelAdapter(this);
        // A tap on a row opens the URL of the adapter item at that position.
        adapter.setListener(position -> {
            settings.openLink(adapter.getItem(position).getUrl());
        });
        recyclerView.setAdapter(adapter);

        // Each item needs string icon, label, summary and url keys. Rows are added in array order.
        final JSONArray items = results.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            final JSONObject item = items.getJSONObject(i);
            AccountMenuItem menuItem = new AccountMenuItem();
            menuItem.setIcon(item.getString("icon"));
            menuItem.setLabel(item.getString("label"));
            menuItem.setSummary(item.getString("summary"));
            menuItem.setUrl(item.getString("url"));

            adapter.addItem(menuItem);
        }

        final JSONObject options = results.getJSONObject("options");
        // Without show_back_btn the toolbar gets neither the up arrow nor a navigation listener.
        if (options.getBoolean("show_back_btn")) {
            toolbar.setNavigationOnClickListener(v -> finish());
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }

        final BottomNavigationView nav = findViewById(R.id.navigation_bottom);

        // Content padding is cleared in both cases where the bar stays hidden: the page turns it
        // off, or the hide_bottom_menu config overrides the page.
        if (!options.getBoolean("show_bottom_nav")) {
            final View content = findViewById(R.id.content);
            content.setPadding(0, 0, 0, 0);
        } else {
            if (!(Boolean) settings.getConfigValue("hide_bottom_menu", false)) {
                final Menu menu = nav.getMenu();

                MenuItem home = menu.findItem(R.id.navb_home);
                home.setChecked(true);

                // A stored custom_bottom_menu JSON rebuilds the bar through BottomMenuBuilder. If
                // it is absent or fails to parse, the default menu is kept and only the balance
                // item's title is customised.
                if (settings.getPrefs().getString("custom_bottom_menu", null) != null) {
                    try {
                        JSONObject customSettings = new JSONObject(settings.getPrefs().getString("custom_bottom_menu","{}"));
                        BottomMenuBuilder.setupBottomNav(context, nav, customSettings);
                    } catch (JSONException e) {
                        menu.findItem(R.id.navb_saldo).setTitle(settings.getCustomMessage("balance", getString(R.string.balance)));
                    }
                } else {
                    menu.findItem(R.id.navb_saldo).setTitle(settings.getCustomMessage("balance", getString(R.string.balance)));
                }

                // Bold titles are applied after any rebuild, so items added by BottomMenuBuilder
                // are covered too.
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem menuItem = menu.getItem(i);
                    applyBoldTitle(menuItem);
                }
                nav.setVisibility(View.VISIBLE);
            } else {
                final View content = findViewById(R.id.content);
                content.setPadding(0, 0, 0, 0);
            }
        }
    }

    /**
     * Hands a bottom-menu item selection to Navigator, together with this activity.
     */
    public void menuClickListener(MenuItem item) {
        Navigator.onBottomMenuSelected(this, item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_list_page_activity);
        applyBottomPadding(R.id.content, true);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // If the token or username is empty, this page closes and LoginActivity opens. A missing
        // id closes the page without sending a request.
        if (!settings.getToken().isEmpty() && !settings.getUsername().isEmpty()) {
            final String id = getIntent().getStringExtra("id");
            if (id != null) {
                loadPage(id);
            } else {
                finish();
            }
        } else {
            finish();
            startActivity(new Intent(this, LoginActivity.class));
        }
    }

}
