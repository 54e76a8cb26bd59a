/*
 * Shows the user's saved favorite vouchers as a paged, swipe-to-delete list backed by the local
 * favorites table. onCreate reads every saved voucher id from that table into voucherIds.
 * loadNextPage then posts up to pageSize of those ids to the server and adds the returned vouchers
 * to the adapter, and scrolling to the bottom of the NestedScrollView requests the next slice.
 * Swiping a row removes it from the adapter at once but deletes its database row only when the
 * undo snackbar closes, coordinated through the shared deletedVoucherId field. Refresh and
 * delete-all both restart the activity with its own intent instead of reloading in place.
 */
package com.w38s;

import agenpulsa.expay.R;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.core.content.ContextCompat;

import app.account.VoucherModel;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import app.ui2.ApiClient;
import app.ui2.BottomMenuBuilder;
import app.ui2.DatabaseHelper;
import app.ui2.Navigator;
import app.ui2.SwipeActionDrawer;
import app.ui2.Toaster;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ui.attrs.PageLoadListener;

import adapters.ProductListAdapter2;

import app.dialog.LoginErrorDialogs;
import app.dialog.ThemedDialogBuilder;

public class FavoritesActivity extends ContactPickerActivity {
    ProductListAdapter2 adapter;
    ApiClient apiClient;
    BottomNavigationView bottomNav;
    GridLayoutManager layoutManager;
    RecyclerView recyclerView;
    ProgressBar progressBar;

    /**
     * Every favorite voucher id in database order, filled once by loadFavoriteIds; loadNextPage
     * indexes into it to pick each page.
     */
    ArrayList voucherIds = new ArrayList();
    /**
     * Holds only the ids of the page most recently requested, not all pages so far: loadNextPage
     * clears it before filling the next slice, and its last element marks where the next page
     * starts.
     */
    ArrayList loadedVoucherIds = new ArrayList();

    /**
     * Number of ids sent per request; it also divides the row count into pageCount.
     */
    int pageSize = 10;
    /**
     * 1-based number of the page last requested; the scroll listener increments it before calling
     * loadNextPage, and only page 1 hides the shimmer placeholder.
     */
    int currentPage = 1;
    /**
     * Total pages, ceil(rows / pageSize): 23 saved rows give ceil(2.3) = 3, so the scroll listener
     * stops requesting once currentPage reaches 3.
     */
    int pageCount = 0;

    /**
     * True while a page request is in flight, so repeated bottom-of-scroll events do not start
     * another request; both result callbacks reset it.
     */
    boolean loading = false;
    /**
     * How close, in items, the last visible position must be to the end of the list before another
     * page loads.
     */
    int prefetchThreshold = 1;
    int totalItemCount = 0;
    int lastVisibleItem = 0;
    /**
     * Voucher id whose row is waiting behind the undo snackbar, or 0 once undo was pressed;
     * onDismissed deletes the row only when it is nonzero.
     */
    int deletedVoucherId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favorites_activity);

        // Without a stored username and token the screen cannot query the server, so it hands over
        // to LoginActivity and returns before any view setup.
        if (settings.getUsername().isEmpty() || settings.getToken().isEmpty()) {
            finish();
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }

        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                overridePendingTransition(0, 0);
                finish();
            }
        });

        apiClient = new ApiClient(this);

        overridePendingTransition(0, 0);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The row count is read once here at creation; later swipe deletions update the adapter
        // and empty view but not pageCount.
        long numEntries;
        try (DatabaseHelper dbHelper = new DatabaseHelper(context)) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            numEntries = DatabaseUtils.queryNumEntries(db, "favorites");
        }

        pageCount = (int) Math.ceil((double) numEntries / pageSize);

        // With no saved rows the empty view replaces the list; the rest of setup still runs, and
        // loadNextPage returns at once on the empty id list.
        if (numEntries == 0) {
            findViewById(R.id.empty).setVisibility(View.VISIBLE);
            findViewById(R.id.nestedScrollView).setVisibility(View.GONE);
        }

        bottomNav = findViewById(R.id.navigation_bottom);
        // Unless the config hides it, the bottom menu is shown with Favorites checked. A custom
        // menu cached from an earlier server response is applied first; if none is cached or its
        // JSON fails to parse, the balance item only gets its custom title.
        if (!(boolean) settings.getConfigValue("hide_bottom_menu", false)) {
            Menu menu = bottomNav.getMenu();

            MenuItem item = menu.findItem(R.id.navb_favorite);
            item.setChecked(true);

            if (settings.getPrefs().getString("custom_bottom_menu", null) != null) {
                try {
                    BottomMenuBuilder.setupBottomNav(context, bottomNav, new JSONObject(settings.getPrefs().getString("custom_bottom_menu", "{}")));
                } catch (JSONException ignored) {
                    item = menu.findItem(R.id.navb_saldo);
                    item.setTitle(settings.getCustomMessage("balance", getString(R.string.balance)));

                }
            } else {
                item = menu.findItem(R.id.navb_saldo);
                item.setTitle(settings.getCustomMessage("balance", getString(R.string.balance)));

            }

            // Runs after the cached custom menu is applied, so the items it set up are styled as
            // well.
            for (int i = 0; i < menu.size(); i++) {
                applyBoldTitle(menu.getItem(i));
            }

            bottomNav.setVisibility(View.VISIBLE);
        } else {
            // With the bottom menu hidden, the toolbar's up arrow goes through the back dispatcher
            // and so reaches the callback registered above.
            toolbar.setNavigationOnClickListener(view -> {
                getOnBackPressedDispatcher().onBackPressed();
            });

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }

            bottomNav.setVisibility(View.GONE);
        }

        progressBar = findViewById(R.id.progressBar);

        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        // Refresh restarts this activity from its own intent, which reloads the ids and the first
        // page from scratch.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            startActivity(getIntent().putExtra("animation", ""));
            finish();
        });

        NestedScrollView nestedScrollView = findViewById(R.id.nestedScrollView);
        recyclerView = findViewById(R.id.recyclerView);

        // The layout manager depends on whether product images are shown; the options menu
        // replaces it when that setting changes, which is why the scroll listener reads the field
        // rather than a local.
        layoutManager = settings.createLayoutManager(settings.shouldShowProductImage());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new ProductListAdapter2(this);
        adapter.setSelectionMode(true);
        adapter.setCallback(new PageLoadListener(this));
        adapter.setClickListener(new FavoritesItemListener(this));
        recyclerView.setAdapter(adapter);

        setupSwipeToDelete();

        // Load the next page once the list is scrolled to the bottom
        nestedScrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (scrollView, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // Passes only when the scroll offset equals content height minus viewport height, i.e.
            // exactly at the bottom. With 10 items and last visible position 9, 10 <= 9 +
            // prefetchThreshold holds, so the next page loads if pages remain and none is loading.
            if (scrollY == scrollView.getChildAt(0).getMeasuredHeight() - scrollView.getMeasuredHeight()) {
                totalItemCount = layoutManager.getItemCount();
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                if (currentPage < pageCount && !loading && totalItemCount <= (lastVisibleItem + prefetchThreshold)) {
                    loading = true;
                    currentPage++;

                    loadNextPage();
                    progressBar.setVisibility(View.VISIBLE);
                    // The bottom menu slides down by its own height while the page loads; both
                    // loadNextPage callbacks slide it back.
                    bottomNav.animate().translationY(bottomNav.getHeight()).alpha(1.0f).setListener(null);
                }
            }
        });

        // Order matters: loadNextPage reads voucherIds, so the ids must be loaded first for page 1
        // to be requested.
        loadFavoriteIds();
        loadNextPage();

        // Separate request for the server-defined bottom menu. A successful answer is cached in
        // prefs for the next launch and applied now, and a failed one clears the cache. Network
        // and JSON errors are ignored, leaving the current menu.
        Map postParams = settings.buildRequestParams();
        postParams.put("requests[1]", "bottom_menu");
        apiClient.post(settings.buildApiUrl("get"), postParams, new ApiClient.ResultListener() {
            @Override
            public void onError(String description) {

            }

            @Override
            public void onSuccess(String data) {
                try {
                    JSONObject response = new JSONObject(data);

                    if (response.getBoolean("success")) {
                        if (response.has("bottom_menu") && response.getJSONObject("bottom_menu").getBoolean("success")) {
                            final JSONObject bottomMenu = response.getJSONObject("bottom_menu").getJSONObject("results");

                            settings.getPrefs().edit().putString("custom_bottom_menu", bottomMenu.toString()).apply();
                            BottomMenuBuilder.setupBottomNav(context, bottomNav, bottomMenu);
                        } else {
                            settings.getPrefs().edit().remove("custom_bottom_menu").apply();
                        }
                    }
                } catch (JSONException ignored) {
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The show/hide image pair works as a toggle: only one is visible, chosen from the saved
        // setting, and each handler saves the new choice, builds a new layout manager and tells
        // the adapter.
        if (settings.shouldShowHideImageButton()) {
            MenuItem showImageMenu = menu.add(getString(R.string.show_images));
            showImageMenu.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);

            MenuItem hideImageMenu = menu.add(getString(R.string.hide_images));
            hideImageMenu.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);

            showImageMenu.setOnMenuItemClickListener((item) -> {
                showImageMenu.setVisible(false);
                hideImageMenu.setVisible(true);

                settings.saveShowProductImage(true);
                Toaster.makeText(context, getString(R.string.image_showing), Toast.LENGTH_SHORT, Toaster.STYLE_INFO).show();

                layoutManager = settings.createLayoutManager(true);
                recyclerView.setLayoutManager(layoutManager);

                adapter.setShowImages(true);

                return true;
            });

            hideImageMenu.setOnMenuItemClickListener((item) -> {
                hideImageMenu.setVisible(false);
                showImageMenu.setVisible(true);

                settings.saveShowProductImage(false);
                Toaster.makeText(context, getString(R.string.image_hidden), Toast.LENGTH_SHORT, Toaster.STYLE_INFO).show();

                layoutManager = settings.createLayoutManager(false);
                recyclerView.setLayoutManager(layoutManager);

                adapter.setShowImages(false);

                return true;
            });

            if (settings.shouldShowProductImage()) {
                showImageMenu.setVisible(false);
            } else {
                hideImageMenu.setVisible(false);
            }
        }

        MenuItem clearMenu = menu.add(getString(R.string.delete_all));
        clearMenu.setOnMenuItemClickListener((item) -> {
            confirmDeleteAll();
            return true;
        });
        return true;
    }

    /**
     * Asks before emptying the favorites table. The positive button is labelled no and only closes
     * the dialog; the negative button, labelled yes, deletes every row and restarts the activity
     * so it reopens on the empty view.
     */
    private void confirmDeleteAll() {
        ThemedDialogBuilder builder = new ThemedDialogBuilder(context);
        builder.setTitleRes(R.string.delete_all)
                .setMessage(getString(R.string.clear_favorite_message))
                .setPositiveButtonRes(R.string.no, (dialog, which) -> {
                })
                .setNegativeButtonRes(R.string.yes, (dialog, which) -> {
                    try (DatabaseHelper dbHelper = new DatabaseHelper(context)) {
                        SQLiteDatabase db = dbHelper.getWritableDatabase();
                        db.delete("favorites", null, null);
                        Toaster.makeText(context, getString(R.string.favorites_deleted_all), Toast.LENGTH_SHORT, Toaster.STYLE_DEFAULT).show();

                        Intent intent = getIntent();
                        intent.putExtra("animation", "");
                        startActivity(intent);
                        finish();
                    }
                });
        builder.show();
    }

    private void setupSwipeToDelete() {
        // Rows can be swiped left or right but not dragged; onMove returns false, so reordering
        // never happens.
        ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(0,
                ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // This is the row's position in the adapter; removeFavorite uses it both to remove
                // the row and to reinsert it on undo.
                final int voucherId = viewHolder.getAdapterPosition();

                removeFavorite(voucherId, viewHolder.itemView);
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // Paints the danger-coloured background and delete icon under the row being
                // swiped, then lets the superclass move the row by dX.
                SwipeActionDrawer drawer = new SwipeActionDrawer.Builder(context, c,
                        recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                        .setBackgroundColor(ContextCompat.getColor(context, R.color.danger))
                        .setIconRes(R.drawable.ic_delete_forever_white_24dp).build();

                drawer.draw();

                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * Reads every favorite's voucher_id into voucherIds, sorted by last_order and then by id
     * descending, which is the order the pages are shown in. The list is not cleared first, so
     * this is called once per activity instance.
     */
    private void loadFavoriteIds() {
        try (DatabaseHelper dbHelper = new DatabaseHelper(context)) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            Cursor cursor = db.rawQuery("select * from favorites order by last_order, id desc", null);
            int count = cursor.getCount();
            // On an empty table count is 0, so the loop body never runs.
            cursor.moveToFirst();
            for (int i = 0; i < count; i++) {
                int voucherId = cursor.getInt(cursor.getColumnIndex("voucher_id"));
                voucherIds.add(voucherId);
                cursor.moveToNext();
            }

            cursor.close();
        }
    }

    /**
     * Sends the next slice of voucherIds to the server and appends the returned vouchers to the
     * adapter.
     */
    private void loadNextPage() {
        if (voucherIds.isEmpty()) return;

        // Continue after the last id of the previously loaded page
        int start = 0;
        if (!loadedVoucherIds.isEmpty()) {
            Object lastLoadedVoucherId = loadedVoucherIds.get(loadedVoucherIds.size() - 1);

            // Worked case: if the previous page ended with the id at index 9, start is 10 and this
            // call requests indices 10 to 19, or fewer if the list ends first.
            start = voucherIds.indexOf(lastLoadedVoucherId) + 1;
            loadedVoucherIds.clear();
        }

        int totalVoucherIds = voucherIds.size();
        StringBuilder idList = new StringBuilder();
        for (int i = start; i < start + pageSize; i++) {
            // Stops at the end of voucherIds or after pageSize ids, so a page never exceeds
            // pageSize.
            if (i >= totalVoucherIds || loadedVoucherIds.size() >= pageSize) {
                break;
            }

            loadedVoucherIds.add((int) voucherIds.get(i));
            // Each id is prefixed with a comma, so ids 12 and 34 give ",12,34" as the
            // vouchers_by_id id parameter.
            idList.append(",");
            idList.append(voucherIds.get(i));
        }

        Map postParams = settings.buildRequestParams();
        postParams.put("requests[vouchers_by_id][id]", idList.toString());
        apiClient.post(settings.buildApiUrl("get"), postParams, new ApiClient.ResultListener() {
            @Override
            public void onError(String description) {
                // Only the first page shows the shimmer placeholder, so only the first response,
                // success or error, hides it.
                if (currentPage == 1) {
                    ShimmerFrameLayout shimmer = findViewById(R.id.shimmer);
                    shimmer.startShimmer();
                    shimmer.setVisibility(View.GONE);
                }

                LoginErrorDialogs.showErrorDialog(context, description, false);

                loading = false;
                bottomNav.animate().translationY(0.0f).alpha(1.0f).setListener(null);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(String data) {
                if (currentPage == 1) {
                    ShimmerFrameLayout shimmer = findViewById(R.id.shimmer);
                    shimmer.startShimmer();
                    shimmer.setVisibility(View.GONE);
                }

                try {
                    JSONObject response = new JSONObject(data);
                    if (response.getBoolean("success")) {
                        if (response.getJSONObject("vouchers_by_id").getBoolean("success")) {
                            final JSONArray results = response.getJSONObject("vouchers_by_id").getJSONArray("results");
                            Map vouchersDescription = new HashMap();
                            for (int i = 0; i < results.length(); i++) {
                                final JSONObject voucherObject = results.getJSONObject(i);

                                // A returned voucher whose id is not among the ids just requested
                                // has its favorites row deleted; it is still added to the adapter
                                // below.
                                if (!loadedVoucherIds.contains(voucherObject.getInt("id"))) {
                                    try (DatabaseHelper dbHelper = new DatabaseHelper(context)) {
                                        SQLiteDatabase db = dbHelper.getWritableDatabase();
                                        db.delete("favorites", "voucher_id=" + voucherObject.getInt("id"), null);
                                    }
                                }

                                // Descriptions are collected under the id as a string key and
                                // saved in one call after the loop, and only when at least one was
                                // present.
                                if (voucherObject.has("description")) {
                                    vouchersDescription.put(String.valueOf(voucherObject.getInt("id")), voucherObject.getString("description"));
                                }

                                final VoucherModel voucherModel = VoucherModel.fromJson(context, voucherObject);
                                adapter.addProduct(voucherModel);
                            }

                            if (!vouchersDescription.isEmpty()) {
                                settings.saveVouchersDescription(vouchersDescription);
                            }
                        } else {
                            LoginErrorDialogs.showErrorDialog(context, response.getJSONObject("vouchers_by_id").getString("message"), false);
                        }
                    } else {
                        LoginErrorDialogs.showErrorDialog(context, response.getString("message"), false);
                    }

                } catch (JSONException e) {
                    LoginErrorDialogs.showErrorDialog(context, Objects.requireNonNull(e.getMessage()), false);
                }

                // Reached after success and after every handled failure, so the next
                // bottom-of-scroll can request another page.
                loading = false;
                bottomNav.animate().translationY(0.0f).alpha(1.0f).setListener(null);
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Removes the row from the adapter at once and offers undo. onShown records the voucher's id
     * in deletedVoucherId; undo zeroes it and reinserts the model at its old position; onDismissed
     * deletes the row only if the id is still nonzero. deletedVoucherId is one shared field, set
     * by whichever snackbar was shown last.
     */
    private void removeFavorite(int voucherId, View rootView) {
        VoucherModel removedVoucher = adapter.getProduct(voucherId);
        adapter.removeProduct(voucherId);

        Snackbar snackbar = Snackbar.make(rootView, R.string.deleted_from_favorites, Snackbar.LENGTH_LONG);
        snackbar.setAction(R.string.cancel, v -> {
            deletedVoucherId = 0;
            adapter.insertProduct(voucherId, removedVoucher);
        });

        // The row is only deleted from the database once the snackbar is dismissed without undo
        snackbar.addCallback(new BaseTransientBottomBar.BaseCallback() {
            @Override
            public void onDismissed(Object transientBottomBar, int event) {
                super.onDismissed((Snackbar) transientBottomBar, event);
                if (deletedVoucherId != 0) {
                    try (DatabaseHelper dbHelper = new DatabaseHelper(context)) {
                        SQLiteDatabase db = dbHelper.getWritableDatabase();
                        db.delete("favorites", "voucher_id=" + deletedVoucherId, null);

                        // If the delete emptied the table, the empty view is shown again.
                        long count = DatabaseUtils.queryNumEntries(db, "favorites");
                        if (count == 0) {
                            findViewById(R.id.empty).setVisibility(View.VISIBLE);
                        }
                    }
                }

                // The bottom menu slides back on every dismissal, whether or not undo was pressed,
                // reversing the slide done in onShown.
                bottomNav.animate().translationY(0.0f).alpha(1.0f).setListener(null);
            }

            @Override
            public void onShown(Object transientBottomBar) {
                super.onShown((Snackbar) transientBottomBar);

                deletedVoucherId = removedVoucher.getId();
                bottomNav.animate().translationY(bottomNav.getHeight()).alpha(1.0f).setListener(null);
            }
        });
        snackbar.setActionTextColor(Color.YELLOW);

        snackbar.show();
    }

    public void menuClickListener(MenuItem item) {
        Navigator.onBottomMenuSelected(this, item);
    }
}
