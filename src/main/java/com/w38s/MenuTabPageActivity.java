/*
 * Shows a tabbed product page from the server. onCreate makes every back press finish the
 * activity, checks login and the "id" extra, then loadPage fetches the page. renderTabs builds it:
 * parsed options, an optional banner, one MenuTabPageFragment per tab in a ViewPager2 tied to a
 * TabLayout, a grid/list toggle, a debounced search across all pages, and the bottom bar. Failure
 * paths go through the back dispatcher and so reach the finishing callback. The pager height is
 * set to the selected page's measured content height on page change, on a mode switch, and after a
 * page reset.
 */
package com.w38s;

import agenpulsa.expay.R;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager2.widget.ViewPager2;

import adapters.FragmentTabAdapter;
import adapters.TabAdapter;

import account.PageOptions;
import app.account.Product;

import app.dialog.LoginErrorDialogs;

import app.fragment.MenuTabPageFragment;

import app.home.promo.BannerView;

import app.ui2.ApiClient;
import app.ui2.BottomMenuBuilder;
import app.ui2.Navigator;
import app.ui2.Toaster;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuTabPageActivity extends BaseActivity {

    Toolbar toolbar;
    /**
     * Set at the start of renderTabs. The tab mediator lambda reads the style from it when it
     * creates tabs, so it must be assigned before the mediator attaches.
     */
    PageOptions pageOptions;

    /**
     * Sends the shared parameters plus the page id under the menu_tab_page key. Like the list
     * page, it checks both the outer success flag and the one inside menu_tab_page.
     */
    private void loadPage(final String id) {
        Map<String, String> params = settings.buildRequestParams();
        params.put("requests[menu_tab_page][id]", id);
        ApiClient api = new ApiClient(this);
        api.post(settings.buildApiUrl("get"), params, new ApiClient.ResultListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject responseJson = new JSONObject(response);
                    if (responseJson.getBoolean("success")) {
                        if (responseJson.has("menu_tab_page")) {
                            if (responseJson.getJSONObject("menu_tab_page").getBoolean("success")) {
                                renderTabs(responseJson.getJSONObject("menu_tab_page").getJSONObject("results"));
                            } else {
                                Toaster.make(context, responseJson.getJSONObject("menu_tab_page").getString("message"), Toast.LENGTH_SHORT, Toaster.TYPE_ERROR).show();
                                // Closes through the back dispatcher, which reaches the callback
                                // from onCreate that finishes the activity.
                                getOnBackPressedDispatcher().onBackPressed();
                            }
                        } else {
                            getOnBackPressedDispatcher().onBackPressed();
                        }
                    } else {
                        // A false outer flag only shows the message in a dialog; the page stays
                        // open.
                        LoginErrorDialogs.showErrorDialog(context, responseJson.getString("message"), false);
                    }
                } catch (JSONException e) {
                    // Also catches JSONException thrown from renderTabs for any missing key.
                    Toaster.make(context, e.getMessage(), Toast.LENGTH_SHORT, Toaster.TYPE_ERROR).show();
                    getOnBackPressedDispatcher().onBackPressed();
                }
            }

            @Override
            public void onError(String error) {
                Toaster.make(context, error, Toast.LENGTH_SHORT, Toaster.TYPE_ERROR).show();
                getOnBackPressedDispatcher().onBackPressed();
            }
        });
    }

    /**
     * Restyles every tab's Chip. The selected one gets a colorPrimary background and white text;
     * the others get a card_color background and colorPrimary text. The stroke is colorPrimary on
     * all of them. Tabs without a custom view are skipped.
     */
    private void updateTabChips(Context ctx, TabLayout tabs, int selectedPos) {
        int count = tabs.getTabCount();
        for (int i = 0; i < count; i++) {
            TabLayout.Tab tab = tabs.getTabAt(i);
            if (tab == null) continue;

            boolean isSelected = (tab.getPosition() == selectedPos);

            Chip chip = (Chip) tab.getCustomView();
            if (chip == null) continue;

            if (isSelected) {
                chip.setChipBackgroundColor(ColorStateList.valueOf(
                        ctx.getResources().getColor(R.color.colorPrimary)
                ));
            } else {
                chip.setChipBackgroundColor(ColorStateList.valueOf(
                        ctx.getResources().getColor(R.color.card_color)
                ));
            }

            if (isSelected) {
                chip.setTextColor(Color.WHITE);
            } else {
                chip.setTextColor(ctx.getResources().getColor(R.color.colorPrimary));
            }

            chip.setChipStrokeColor(ColorStateList.valueOf(
                    ctx.getResources().getColor(R.color.colorPrimary)
            ));
        }
    }

    /**
     * Measures the fragment's root at exactly its current width with no height limit, so the
     * result is the full content height, and writes that height into the pager's LinearLayout
     * params. For example, a 1080 px wide page whose rows need 2400 px makes the pager 2400 px
     * tall. An out-of-range position, or a fragment with no view yet, changes nothing.
     */
    private void resizePagerToItem(FragmentTabAdapter adapter, ViewPager2 pager, int pos) {
        if (pos < 0 || pos >= adapter.getCount()) return;
        // Ambil view fragment di posisi tab
        View view = adapter.getFragment(pos).getView();
        if (view != null) {

            view.requestLayout();

            // Measure exact height
            view.measure(
                    View.MeasureSpec.makeMeasureSpec(
                            view.getWidth(),
                            View.MeasureSpec.EXACTLY
                    ),
                    View.MeasureSpec.makeMeasureSpec(
                            0,
                            View.MeasureSpec.UNSPECIFIED
                    )
            );

            // Set ke ViewPager hanya jika berubah
            if (pager.getLayoutParams().height != view.getMeasuredHeight()) {
                ((LinearLayout.LayoutParams) pager.getLayoutParams()).height = view.getMeasuredHeight();
            }
        }
    }

    private void renderTabs(JSONObject results) throws JSONException {
        // Parsed first because the style, mode and bar decisions below all read it.
        this.pageOptions = PageOptions.fromJson(results.getJSONObject("options"));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(results.getString("title"));
        }

        final EditText search = findViewById(R.id.search);
        search.removeTextChangedListener(null);

        final TabLayout tabs = findViewById(R.id.tabs);
        final ViewPager2 pager = findViewById(R.id.pager);
        tabs.removeAllTabs();

        // Hides the three shimmer placeholders and shows the filter bar in their place.
        findViewById(R.id.shimmer).setVisibility(View.GONE);
        findViewById(R.id.shimmer3).setVisibility(View.GONE);
        findViewById(R.id.shimmer4).setVisibility(View.GONE);
        findViewById(R.id.filterLayout).setVisibility(View.VISIBLE);

        // Style v2 hides both labels and draws a card-coloured, elevated tab strip. Other styles
        // remove the indicator and ripple, because the Chip colours from updateTabChips show which
        // tab is selected.
        if (this.pageOptions.getStyle().equals("v2")) {
            findViewById(R.id.label1).setVisibility(View.GONE);
            findViewById(R.id.label2).setVisibility(View.GONE);
            tabs.setBackgroundColor(getResources().getColor(R.color.card_color));
            tabs.setElevation(6);
        } else {
            tabs.setSelectedTabIndicator(null);
            tabs.setTabRippleColor(null);
        }

        tabs.setVisibility(View.VISIBLE);

        LinearLayout pages = findViewById(R.id.pages);
        pages.removeAllViews();

        // A banner is added only when contents is non-empty. Each entry needs image and url, and a
        // missing config passes an empty object to CarouselSettings.fromJson.
        if (results.has("banner")) {
            JSONObject bannerObj = results.getJSONObject("banner");
            JSONArray contents = bannerObj.getJSONArray("contents");
            if (contents.length() > 0) {
                BannerView.BannerModel model = new BannerView.BannerModel();
                for (int i = 0; i < contents.length(); i++) {
                    BannerView.BannerModel.BannerItem item = new BannerView.BannerModel.BannerItem();
                    item.imageUrl = contents.getJSONObject(i).getString("image");
                    item.linkUrl = contents.getJSONObject(i).getString("url");
                    model.items.add(item);
                }

                JSONObject configJson =
                        bannerObj.has("config")
                                ? bannerObj.getJSONObject("config")
                                : new JSONObject();
                model.settings = BannerView.BannerModel.CarouselSettings.fromJson(configJson);
                BannerView bannerView = new BannerView(this, model);
                pages.addView(bannerView.renderWhenLaidOut().rootView);
            }
        }

        // With both a toggle and grid support, the saved list_mode decides, with "list" as the
        // default, so a saved "grid" gives false. With grid only, the page uses grid. In every
        // other case, including a toggle without grid, it uses list.
        boolean isListMode;
        if (this.pageOptions.hasModeToggle() && this.pageOptions.hasGridMode()) {
            isListMode = settings.getPrefs().getString("list_mode", "list").equals("list");
        } else if (this.pageOptions.hasGridMode()) {
            isListMode = false;
        } else {
            isListMode = true;
        }

        final FragmentTabAdapter adapter = new FragmentTabAdapter(this);
        // Each product becomes one page. Its title and subtitle are kept in the adapter, and the
        // subtitle is the tab text.
        final ArrayList<Product> products = Product.fromJsonArray(results.getJSONArray("tabs"));
        for (Product product : products) {
            MenuTabPageFragment page = MenuTabPageFragment.newInstance(product.getModels(), isListMode, this.pageOptions);
            // On reset, the search text is cleared. The watcher is attached further down, so this
            // clear also runs the debounced filter. The pager is then resized to the selected tab
            // 500 ms later.
            adapter.addFragmentWithTitle(page.setOnResetListener(v -> {
                search.setText("");

                new Handler().postDelayed(() -> resizePagerToItem(adapter, pager, tabs.getSelectedTabPosition()), 500);
            }), product.getTitle(), product.getSubtitle());
        }

        // The pager does not take part in its parent's state save and restore, so its pages come
        // only from this response.
        pager.setSaveFromParentEnabled(false);
        pager.setAdapter(adapter);

        // Creates one tab per adapter page. For v2 it inflates tab_textview2. Otherwise it
        // inflates a Chip tagged with its position, and a click on the Chip selects that tab.
        TabLayoutMediator mediator =
                new TabLayoutMediator(tabs, pager, (tab, position) -> {
                    if (this.pageOptions.getStyle().equals("v2")) {
                        tab.setCustomView(R.layout.tab_textview2);
                        tab.setText(adapter.getSubtitle(position));
                    } else {
                        Chip tabView = (Chip) View.inflate(context, R.layout.tab_order_v2, null);
                        tabView.setTag(position);
                        tabView.setText(adapter.getSubtitle(position));
                        tabView.setOnClickListener(v -> tabs.selectTab(tab));
                        tab.setCustomView(tabView);
                    }
                });
        mediator.attach();

        // This keeps every page alive so that getFragment(i) has a view in the mode, filter and
        // resize loops. An empty tabs array gives 0, which ViewPager2 rejects, so the limit is
        // then left at its default.
        if (adapter.getCount() > 0) {
            pager.setOffscreenPageLimit(adapter.getCount());
        }

        // Styles the Chips for position 0 to start, then again on every selection. v2 tabs have no
        // Chips, so this is skipped for them.
        if (!this.pageOptions.getStyle().equals("v2")) {
            updateTabChips(context, tabs, 0);
            tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    updateTabChips(context, tabs, tab.getPosition());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });
        }

        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Reaches each tab view through the TabLayout's first child. Outer edges get 16 dp and
            // inner gaps 6 dp: with three tabs, the margins are 16/6, 6/6 and 6/16. A single tab
            // gets 16 on the left and 6 on the right.
            View tabView = ((ViewGroup) tabs.getChildAt(0)).getChildAt(i);
            ViewGroup.MarginLayoutParams params =
                    (ViewGroup.MarginLayoutParams) tabView.getLayoutParams();

            if (tabs.getTabCount() == 1) {
                params.setMargins(dpToPx(16), 0, dpToPx(6), 0);
            } else if (i == 0) {
                params.setMargins(dpToPx(16), 0, dpToPx(6), 0);
            } else if (i == (tabs.getTabCount() - 1)) {
                params.setMargins(dpToPx(6), 0, dpToPx(16), 0);
            } else {
                params.setMargins(dpToPx(6), 0, dpToPx(6), 0);
            }
            tabView.requestLayout();
        }

        MaterialButton grid = findViewById(R.id.grid);
        MaterialButton list = findViewById(R.id.list);

        // Disabling the pressed button marks it as the active mode. The choice is saved, every
        // page is switched, and the pager is resized. This depends on every fragment being
        // reachable through getFragment.
        grid.setOnClickListener(v -> {
            grid.setEnabled(false);
            list.setEnabled(true);
            settings.getPrefs().edit().putString("list_mode", "grid").apply();
            for (int i = 0; i < adapter.getCount(); i++) {
                MenuTabPageFragment f = (MenuTabPageFragment) adapter.getFragment(i);
                f.setListView(false);
            }
            resizePagerToItem(adapter, pager, tabs.getSelectedTabPosition());
        });

        View.OnClickListener listListener = v -> {
            list.setEnabled(false);
            grid.setEnabled(true);
            settings.getPrefs().edit().putString("list_mode", "list").apply();
            for (int i = 0; i < adapter.getCount(); i++) {
                MenuTabPageFragment f = (MenuTabPageFragment) adapter.getFragment(i);
                f.setListView(true);
            }
            resizePagerToItem(adapter, pager, tabs.getSelectedTabPosition());
        };
        list.setOnClickListener(listListener);

        // The initial mode is applied through performClick, which also writes list_mode; a
        // grid-only page therefore saves "grid". Without a toggle both buttons are hidden after
        // the click.
        if (this.pageOptions.hasModeToggle() && this.pageOptions.hasGridMode()) {
            if (isListMode) {
                list.performClick();
            } else {
                grid.performClick();
            }
        } else if (this.pageOptions.hasGridMode()) {
            grid.performClick();
            list.setVisibility(View.GONE);
            grid.setVisibility(View.GONE);
        } else {
            list.performClick();
            list.setVisibility(View.GONE);
            grid.setVisibility(View.GONE);
        }

        // Without a back-button option, the toolbar gets no up arrow or navigation listener.
        if (this.pageOptions.hasBackButton()) {
            toolbar.setNavigationOnClickListener(v -> this.getOnBackPressedDispatcher().onBackPressed());
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }

        final BottomNavigationView nav = findViewById(R.id.navigation_bottom);

        // Uses the same bottom-bar rules as the list page: the page option, then the
        // hide_bottom_menu config, then an optional stored custom_bottom_menu.
        if (!this.pageOptions.hasBottomNav()) {
            final View content = findViewById(R.id.content);
            content.setPadding(0, 0, 0, 0);
        } else {
            if (!(Boolean) settings.getConfigValue("hide_bottom_menu", false)) {
                final Menu menu = nav.getMenu();

                MenuItem home = menu.findItem(R.id.navb_home);
                home.setChecked(true);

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

        // Filters every page's adapter with the current search text. Pages whose adapter is still
        // null are skipped.
        final Handler handler = new Handler();
        final Runnable searchRunnable = () -> {
            for (int i = 0; i < adapter.getCount(); i++) {
                MenuTabPageFragment page = (MenuTabPageFragment) adapter.getFragment(i);
                TabAdapter productAdapter = page.getAdapter();
                if (productAdapter != null) {
                    productAdapter.getFilter().filter(search.getText().toString());
                }
            }
        };
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit cancels the pending filter and schedules a new one 400 ms later.
                // Typing "abc" quickly therefore runs a single filter with "abc".
                handler.removeCallbacks(searchRunnable);
                handler.postDelayed(searchRunnable, 400);
            }
        });

        // Resizes the pager to each newly selected page's measured height.
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int pos) {
                super.onPageSelected(pos);

                resizePagerToItem(adapter, pager, pos);
            }
        });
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

        // Registered before any request is sent, so both a user's back press and the dispatcher
        // calls in loadPage end in finish.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        });
        setContentView(R.layout.menu_tab_page_activity);
        applyBottomPadding(R.id.content, false);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // An empty token or username closes this page and opens LoginActivity. A missing id closes
        // it without a request.
        if (!settings.getToken().isEmpty() && !settings.getUsername().isEmpty()) {
            final String id = getIntent().getStringExtra("id");
            if (id != null) {
                loadPage(id);
            } else {
                getOnBackPressedDispatcher().onBackPressed();
                finish();
            }
        } else {
            finish();
            startActivity(new Intent(this, LoginActivity.class));
        }
    }

    /**
     * Uses the system display density and truncates the result: 16 dp at density 2.75 gives 44 px.
     */
    private int dpToPx(int dp) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dp * density);
    }

}
