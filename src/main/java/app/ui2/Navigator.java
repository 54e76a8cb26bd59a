/*
 * Routes taps from the bottom navigation bar and from product menus to the matching screen.
 * onBottomMenuSelected starts one of the five tab activities, choosing a slide direction from the
 * tab order. For the account tab it may instead show a menu or open a link defined by the stored
 * "custom_bottom_menu" JSON. openMenuTarget decides what a Product leads to: a bottom sheet of
 * sub-items, a subcategory screen, an order screen or an external link. showCustomMenu builds a
 * dialog of extra entries and sends taps on them back through openMenuEntry.
 */
package app.ui2;

import agenpulsa.expay.R;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.account.AppConfig;
import app.account.Product;

import com.w38s.AccountActivity;
import com.w38s.BalanceActivity;
import com.w38s.FavoritesActivity;
import com.w38s.HomeActivity;
import com.w38s.SubcategoryActivity;
import com.w38s.TransactionsActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import adapters.MenuItemAdapter;

import app.dialog.MenuBottomSheetDialog;
import app.dialog.ThemedDialogBuilder;

public abstract class Navigator {
    /**
     * Account comes after the other four tabs, so arriving from any of them it slides in with
     * "left"; other callers get no animation extra.
     */
    private static void openAccountScreen(Context v, String activityName) {
        Intent  intent = new Intent(v, AccountActivity.class);

        if(activityName.equals(HomeActivity.class.getName()) || activityName.equals(TransactionsActivity.class.getName()) || activityName.equals(BalanceActivity.class.getName()) || activityName.equals(FavoritesActivity.class.getName())) {
            intent.putExtra("animation", "left");
        }

        v.startActivity(intent);
    }

    public static void openMenuEntry(Activity activity, boolean circleIcon, Product p) {
        // openTransaction false means the product's icon and title are not forwarded to the order
        // screen.
        openMenuTarget(activity, circleIcon, p, false);
    }

    public static void openMenuTarget(Activity activity, boolean circleIcon, Product p, boolean openTransaction) {
        // Checks run in a fixed order and the first match wins: sub-items, then list categories,
        // then grid categories, then the order screen or a link.
        if(p.getItems() != null && !p.getItems().isEmpty()) {
            new MenuBottomSheetDialog.Builder(activity, p.getTitle(), p.getItems(), circleIcon).build().show();
            return;
        }
        if(p.getCategories() != null && !p.getCategories().isEmpty()) {
            Intent intent = new Intent(activity, SubcategoryActivity.class);
            intent.putExtra("title", p.getTitle());
            intent.putExtra("categories", p.getCategories());
            intent.putExtra("circle_icon", circleIcon);
            intent.putExtra("animation", "left");
            activity.startActivity(intent);
            return;
        }
        if(p.getGridCategories() != null && !p.getGridCategories().isEmpty()) {
            Intent intent = new Intent(activity, SubcategoryActivity.class);
            intent.putExtra("title", p.getTitle());
            intent.putExtra("categories", p.getGridCategories());
            intent.putExtra("type", "grid");
            intent.putExtra("circle_icon", circleIcon);
            intent.putExtra("animation", "left");
            activity.startActivity(intent);
            return;
        }

        // getLink must not be null here; an empty link opens the order screen, any other link is
        // handed to AppConfig.
        if(p.getLink().isEmpty()) {

            Intent intent = AppConfig.getInstance(activity).newOrderIntent();
            intent.putExtra("attr_circle_icon", circleIcon);

            // Icon and title are forwarded only for callers that ask for them.
            if(openTransaction) {
                intent.putExtra("attr_icon", p.getIcon());
                intent.putExtra("attr_title", p.getTitle());
            }

            if(p.getBackgroundColor() != null && !p.getBackgroundColor().isEmpty()) {
                intent.putExtra("attr_background_color", p.getBackgroundColor());
            }

            // A product id "12/7" yields product_id "12" and integer provider_id 7, while "12/3;4"
            // yields provider_ids "3;4". The part after the slash must be present and, without a
            // ';', numeric; otherwise the index or parseInt throws.
            if(p.getProductId().contains("/")) {
                String[] spl = p.getProductId().split("/");
                intent.putExtra("product_id", spl[0]);
                if(spl[1].contains(";")) {
                    intent.putExtra("provider_ids", spl[1]);
                }
                else{
                    intent.putExtra("provider_id", Integer.parseInt(spl[1]));
                }
            }
            else{
                intent.putExtra("product_id", p.getProductId());
            }

            // setFlags replaces any flags the order intent already had with CLEAR_TOP alone.
            activity.startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        else{
            AppConfig.getInstance(activity).openLink(p.getLink());
        }
    }

    private static void showCustomMenu(Activity activity, JSONObject json) throws JSONException {
        View contentView = View.inflate(activity, R.layout.nav_other_dialog, null);

        // The caller only passes menus with more than five entries; smaller ones return here
        // without a dialog.
        if(json.getJSONArray("menu").length() <= 5) {
            return;
        }

        String layoutType = "grid";
        int spanCount = 3;

        if(json.has("layout_type")) {
            layoutType = json.getString("layout_type");
        }

        if(json.has("span_count")) {
            spanCount = json.getInt("span_count");
        }
        RecyclerView recyclerView = contentView.findViewById(R.id.recyclerView);

        if(layoutType.equals("list")) {
            recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        }
        else{
            recyclerView.setLayoutManager(new GridLayoutManager(activity, spanCount));
        }
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        MenuItemAdapter adapter = new MenuItemAdapter(layoutType, spanCount, AppConfig.getInstance(activity).isDarkMode());
        recyclerView.setAdapter(adapter);

        JSONArray listMenu = json.getJSONArray("menu");
        String title = activity.getString(R.string.other);
        // Entries 0 to 3 are skipped, entry 4 supplies the dialog title from its "text", and
        // entries from index 5 on become dialog items. With 8 entries, items 5, 6 and 7 are listed
        // under entry 4's text.
        for(int i=0; i<listMenu.length(); i++) {
            if(i == 4){
                title = listMenu.getJSONObject(i).getString("text");
            }
            if(i < 5) {
                continue;
            }
            adapter.addItem(Product.fromJson(listMenu.getJSONObject(i)));
        }

        TextView titleView = contentView.findViewById(R.id.title);
        titleView.setText(title);

        // show_title set to false hides the title; a missing key or true keeps it.
        if(json.has("show_title") && !json.getBoolean("show_title")) {
            contentView.findViewById(R.id.title).setVisibility(View.GONE);
        }
        else{
            ((TextView) contentView.findViewById(R.id.title)).setText(title);
        }

        ThemedDialogBuilder builder = new ThemedDialogBuilder(activity);
        builder.setCustomTitleView(contentView);
        builder.setCancelable(true);

        AlertDialog dialog = builder.create();

        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            // Anchors the dialog to the bottom of the screen.
            params.gravity = Gravity.BOTTOM;
            window.setAttributes(params);
        }

        dialog.setOnShowListener(d -> {
            // The item listener is attached only once the dialog is shown; a tap closes the dialog
            // and then opens the entry with circleIcon false.
            adapter.setListener((position, p) -> {
                dialog.dismiss();
                openMenuEntry(activity, false, p);
            });
        });

        // A transparent window background leaves only the inflated layout's own drawing visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    public static void onBottomMenuSelected(Activity activity, MenuItem menuItem) {
        // The current activity's class name drives the slide direction. Tabs are ordered Home,
        // Transactions, Balance, Favorites, Account; moving to a tab further right uses "left",
        // moving further left uses "right".
        String className = activity.getClass().getName();

        if (menuItem.getItemId() == R.id.navb_home) {
            // Home is started without CLEAR_TOP, unlike the other tabs.
            Intent  intent = new Intent(activity, HomeActivity.class);

            if(className.equals(TransactionsActivity.class.getName()) || className.equals(BalanceActivity.class.getName()) || className.equals(FavoritesActivity.class.getName()) || className.equals(AccountActivity.class.getName())) {
                intent.putExtra("animation", "right");
            }
            activity.startActivity(intent);
            return;
        }

        if (menuItem.getItemId() == R.id.navb_transaksi) {
            Intent  intent = new Intent(activity, TransactionsActivity.class);

            if(className.equals(HomeActivity.class.getName())) {
                intent.putExtra("animation", "left");
            }
            else if(className.equals(BalanceActivity.class.getName()) || className.equals(FavoritesActivity.class.getName()) || className.equals(AccountActivity.class.getName())) {
                intent.putExtra("animation", "right");
            }
            // CLEAR_TOP returns to an existing instance of the tab in the back stack, finishing
            // the activities above it, instead of stacking a new one.
            activity.startActivity( intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP) );
            return;
        }

        if (menuItem.getItemId() == R.id.navb_saldo) {
            Intent  intent = new Intent(activity, BalanceActivity.class);

            if(className.equals(AccountActivity.class.getName()) || className.equals(FavoritesActivity.class.getName())) {
                intent.putExtra("animation", "right");
            }
            else if(className.equals(HomeActivity.class.getName()) || className.equals(TransactionsActivity.class.getName())) {
                intent.putExtra("animation", "left");
            }
            activity.startActivity( intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP) );
            return;
        }

        if (menuItem.getItemId() == R.id.navb_favorite) {
            Intent  intent = new Intent(activity, FavoritesActivity.class);

            if(className.equals(AccountActivity.class.getName())) {
                intent.putExtra("animation", "right");
            }
            else if(className.equals(HomeActivity.class.getName()) || className.equals(TransactionsActivity.class.getName()) || className.equals(BalanceActivity.class.getName())) {
                intent.putExtra("animation", "left");
            }
            activity.startActivity( intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP) );
            return;
        }

        if (menuItem.getItemId() == R.id.navb_akun) {
            // The account tab can be replaced by a server-defined menu stored as JSON in
            // preferences.
            String customBottomMenu = AppConfig.getInstance(activity).getPrefs().getString("custom_bottom_menu", null);

            if(customBottomMenu != null) {
                try {
                    JSONObject json = new JSONObject(customBottomMenu);
                    // More than five entries open the custom dialog; otherwise entry 4's "url" is
                    // opened as a link. Malformed JSON, fewer than five entries or a missing key
                    // throws JSONException, which is swallowed so control falls through to the
                    // account screen.
                    if(json.getJSONArray("menu").length() > 5) {
                        showCustomMenu(activity, json);
                        return;
                    }
                    else{
                        AppConfig.getInstance(activity).openLink(json.getJSONArray("menu").getJSONObject(4).getString("url"));
                        return;
                    }
                } catch (JSONException e) {}
            }
            // Reached when no custom menu is stored or its JSON could not be used.
            openAccountScreen(activity, className);
        }
    }
}
