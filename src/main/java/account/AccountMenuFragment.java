/*
 * Builds the account menu in two forms: the NavigationView menu, and, when the session reports a
 * special host, a RecyclerView list driven by AccountMenuAdapter. Both forms are filled side by
 * side, so each badge setter writes to the menu item's action view and also to a fixed adapter
 * position. Those positions, 0 to 4, are set by the order of the five adds in onViewCreated.
 * onCreate must run first to set the session and font. onViewCreated then assigns the menu, wires
 * the fixed actions and hands the fragment to AccountActivity.
 */
package account;

import agenpulsa.expay.R;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.account.AccountMenuItem;
import app.account.AppConfig;
import app.account.UserProfile;

import app.dialog.LogoutHelper;

import app.ui2.BottomMenuBuilder;
import app.ui2.DatabaseHelper;
import app.ui2.TitleTypefaceSpan;

import adapters.AccountMenuAdapter;

import com.google.android.material.navigation.NavigationView;
import com.w38s.AccountActivity;
import com.w38s.BalanceActivity;
import com.w38s.FavoritesActivity;
import com.w38s.NotificationActivity;
import com.w38s.SettingsActivity;
import com.w38s.ShippingAddressActivity;
import com.w38s.TransactionsActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountMenuFragment extends Fragment {
    /**
     * Non-null only when isSpecialHost() was true in onViewCreated; every adapter update checks
     * for null, so the menu-only path works without it.
     */
    AccountMenuAdapter adapter;
    private AppConfig session;
    /**
     * Assigned from the NavigationView in onViewCreated; setupMenuActions, the badge setters and
     * addMenuItems all call findItem or add on it, so they rely on onViewCreated having run.
     */
    private Menu menu;
    private Typeface typeface;
    /**
     * Pending value handed to SettingsActivity by the next Settings click, then cleared.
     */
    private String settings;

    /**
     * Sets click handlers for the fixed items and fills the favorite and shipping-address badges
     * with row counts from the local database. It does nothing while the fragment has no context.
     */
    private void setupMenuActions() {
        if (getContext() != null) {
            TextView badge;
            MenuItem item;

            item = menu.findItem(R.id.transaction);
            item.setOnMenuItemClickListener(menuItem -> {
                startActivity(new Intent(getContext(), TransactionsActivity.class));
                return true;
            });

            item = menu.findItem(R.id.balance);
            item.setOnMenuItemClickListener(menuItem -> {
                startActivity(new Intent(getContext(), BalanceActivity.class));
                return true;
            });

            item = menu.findItem(R.id.notification);
            item.setOnMenuItemClickListener(menuItem -> {
                startActivity(new Intent(getContext(), NotificationActivity.class));
                return true;
            });

            // One readable database serves both counts and is closed after the second query; each
            // count is turned into a string once and used for both the adapter row and the action
            // view.
            SQLiteDatabase db = new DatabaseHelper(getContext()).getReadableDatabase();
            String count = String.valueOf(DatabaseUtils.queryNumEntries(db, "favorites"));

            if (adapter != null) {
                // Position 3 is the favorites row, the fourth entry added in onViewCreated.
                AccountMenuItem adapterItem = adapter.getItem(3);
                adapter.updateItem(3, adapterItem.setBadge(count));
            }

            item = menu.findItem(R.id.favorite);
            // The action view is treated as a TextView; if the item has none, only the click
            // listener is set.
            badge = (TextView) item.getActionView();
            if (badge != null) {
                badge.setGravity(Gravity.CENTER_VERTICAL);
                badge.setTextColor(getResources().getColor(R.color.black));
                badge.setText(count);
                badge.setTypeface(typeface);
            }
            item.setOnMenuItemClickListener(menuItem -> {
                startActivity(new Intent(getContext(), FavoritesActivity.class));
                return true;
            });
            long total = DatabaseUtils.queryNumEntries(db, "shipping_address");
            db.close();
            count = String.valueOf(total);

            if (adapter != null) {
                // Position 4 is the shipping-address row, the fifth entry added in onViewCreated.
                AccountMenuItem adapterItem = adapter.getItem(4);
                adapter.updateItem(4, adapterItem.setBadge(count));
            }

            item = menu.findItem(R.id.shipping_address);
            // Shows the item whatever visibility the menu resource gives it.
            item.setVisible(true);
            badge = (TextView) item.getActionView();
            if (badge != null) {
                badge.setGravity(Gravity.CENTER_VERTICAL);
                badge.setTextColor(getResources().getColor(R.color.black));
                badge.setText(count);
                badge.setTypeface(typeface);
            }
            item.setOnMenuItemClickListener(menuItem -> {
                startActivity(new Intent(getContext(), ShippingAddressActivity.class));
                return true;
            });
        }
    }

    public static AccountMenuFragment newInstance() {
        return new AccountMenuFragment();
    }

    /**
     * Wraps the whole title, from 0 to its length, in a TitleTypefaceSpan using the asset font.
     * For example, an 8-character title gets a span covering 0 to 8.
     */
    private void applyTitleSpan(MenuItem item) {
        SpannableString spannableString = new SpannableString(item.getTitle());
        TitleTypefaceSpan span = new TitleTypefaceSpan("", typeface);
        spannableString.setSpan(span, 0, spannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        item.setTitle(spannableString);
    }

    /**
     * Shows the balance text unchanged in the balance action view and at adapter position 1.
     */
    public void setBalance(String balance) {
        if (getContext() != null) {
            MenuItem item = menu.findItem(R.id.balance);
            TextView badge = (TextView) item.getActionView();
            if (badge != null) {
                badge.setGravity(Gravity.CENTER_VERTICAL);
                badge.setTextColor(getResources().getColor(R.color.black));
                badge.setText(balance);
                badge.setTypeface(typeface);
            }

            if (adapter != null) {
                AccountMenuItem adapterItem = adapter.getItem(1);
                adapter.updateItem(1, adapterItem.setBadge(balance));
            }
        }
    }

    /**
     * Appends server-defined link entries after the fixed items, then always adds Settings and
     * Exit. Each JSON object needs "url" and "label". A missing key throws JSONException, which
     * ends the loop, keeps the entries added so far, and still reaches the Settings and Exit code
     * after the catch.
     */
    public void addMenuItems(JSONArray items) {
        MenuItem item;
        if (items.length() > 0) {
            try {
                BottomMenuBuilder resource = new BottomMenuBuilder(getContext());
                for (int i = 0; i < items.length(); i++) {
                    JSONObject json = items.getJSONObject(i);
                    String url = json.getString("url");
                    String label = json.getString("label");
                    // The icon is picked from the label text, not from the URL.
                    Drawable drawable = resource.getIconForTitle(label);

                    item = menu.add(label);
                    item.setIcon(drawable);
                    item.setOnMenuItemClickListener(menuItem -> {
                        // The captured url is made absolute at click time, while the adapter row
                        // stores the absolute form when it is added.
                        session.openLink(session.toAbsoluteUrl(url));
                        return true;
                    });
                    applyTitleSpan(item);

                    if (adapter != null) {
                        adapter.add(new AccountMenuItem()
                                .setIcon(drawable)
                                .setTitle(label)
                                .setLink(session.toAbsoluteUrl(url))
                        );
                    }
                }
            } catch (JSONException ignored) {

            }
        }
        item = menu.add(R.string.settings);
        item.setIcon(R.drawable.ic_settings_black_24dp);
        // account and settings are read when the item is clicked, so values given later through
        // setAccount or setPendingSettings still apply.
        item.setOnMenuItemClickListener(menuItem -> {
            Intent intent = new Intent(getContext(), SettingsActivity.class);
            if (account != null) {
                intent.putExtra("account", account);
            }
            if (settings != null) {
                intent.putExtra("settings", settings);
            }
            startActivity(intent);
            // Clearing here means a pending settings value goes only to the first Settings launch
            // after setPendingSettings.
            settings = null;
            return true;
        });
        applyTitleSpan(item);

        item = menu.add(R.string.exit);
        item.setIcon(R.drawable.ic_exit_to_app_black_24dp);
        item.setOnMenuItemClickListener(menuItem -> {
            LogoutHelper.showLogoutConfirm(getContext());
            return true;
        });
        applyTitleSpan(item);

        // In the list form Settings is a link entry opened through the adapter's click listener,
        // while Exit carries its own onClick that shows the same logout confirmation.
        if (adapter != null) {
            adapter.add(new AccountMenuItem()
                    .setIconResource(R.drawable.ic_settings_black_24dp)
                    .setTitle(getString(R.string.settings))
                    .setLink("/in-app/settings")
            );
            adapter.add(new AccountMenuItem()
                    .setIconResource(R.drawable.ic_exit_to_app_black_24dp)
                    .setTitle(getString(R.string.exit))
                    .setOnClick(view -> {
                        LogoutHelper.showLogoutConfirm(getContext());
                    })
            );
        }
    }

    /**
     * A count of 0 changes nothing. Counts above 99 show as "99+": 150 gives "99+" and 7 gives
     * "7". This badge uses the danger color, unlike the black text of the other badges.
     */
    public void setNotificationCount(int count) {
        if (getContext() != null && count != 0) {
            MenuItem item = menu.findItem(R.id.notification);
            TextView badge = (TextView) item.getActionView();
            String label = count > 99 ? "99+" : String.valueOf(count);
            if (badge != null) {
                badge.setGravity(Gravity.CENTER_VERTICAL);
                badge.setTextColor(getResources().getColor(R.color.danger));
                badge.setText(label);
                badge.setTypeface(typeface);
            }

            if (adapter != null) {
                // Position 2 is the notifications row.
                AccountMenuItem adapterItem = adapter.getItem(2);
                adapter.updateItem(2, adapterItem.setBadge(label));
            }
        }
    }

    /**
     * Kept until the next Settings click consumes it.
     */
    public void setPendingSettings(String settings) {
        this.settings = settings;
    }

    /**
     * Writes the count in decimal to the transaction action view and to adapter position 0.
     */
    public void setTransactionCount(int count) {
        if (getContext() != null) {
            MenuItem item = menu.findItem(R.id.transaction);
            TextView badge = (TextView) item.getActionView();
            if (badge != null) {
                badge.setGravity(Gravity.CENTER_VERTICAL);
                badge.setTextColor(getResources().getColor(R.color.black));
                badge.setText(String.valueOf(count));
                badge.setTypeface(typeface);
            }

            if (adapter != null) {
                AccountMenuItem adapterItem = adapter.getItem(0);
                adapter.updateItem(0, adapterItem.setBadge(String.valueOf(count)));
            }
        }
    }

    /**
     * Passed as the "account" extra to SettingsActivity when it is non-null.
     */
    private UserProfile account;

    public void setAccount(UserProfile account) {
        this.account = account;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The session and the asset typeface are needed by onViewCreated and by every badge and
        // title styling call; the font path comes from the R.string.font resource.
        super.onCreate(savedInstanceState);

        session = AppConfig.getInstance(requireContext());
        typeface = Typeface.createFromAsset(requireActivity().getAssets(), requireActivity().getString(R.string.font));
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.account_menu_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // In special-host mode the navigation view is only hidden. Its menu is still set up below,
        // so the menu-based setters work in both modes.
        NavigationView navigationView = view.findViewById(R.id.menu);
        // The list layout replaces the navigation menu
        if (session.isSpecialHost()) {
            navigationView.setVisibility(View.GONE);
            View nestedScrollView = view.findViewById(R.id.nestedScrollView);
            nestedScrollView.setBackgroundColor(getResources().getColor(R.color.colorBackground));
            RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
            recyclerView.setVisibility(View.VISIBLE);
            recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            adapter = new AccountMenuAdapter(requireActivity());
            // A click on any row opens that row's link through the session.
            adapter.setOnItemClickListener(position -> session.openLink(adapter.getItem(position).getLink()));
            recyclerView.setAdapter(adapter);
            // The order of these five adds fixes the positions the setters use: 0 transactions, 1
            // balance, 2 notifications, 3 favorites, 4 shipping address.
            adapter.add(new AccountMenuItem()
                    .setIconResource(R.drawable.ic_transfer)
                    .setTitle(getString(R.string.transaction))
                    .setLink("akun/riwayat-transaksi")
            );
            adapter.add(new AccountMenuItem()
                    .setIconResource(R.drawable.ic_account_balance_wallet_black_24dp)
                    .setTitle(session.getCustomMessage("balance", getString(R.string.balance)))
                    .setLink("akun/riwayat-saldo")
            );
            adapter.add(new AccountMenuItem()
                    .setIconResource(R.drawable.ic_notifications_black_24dp)
                    .setTitle(getString(R.string.notifications))
                    .setLink("akun/notifikasi")
            );
            adapter.add(new AccountMenuItem()
                    .setIconResource(R.drawable.ic_favorite_black_24dp)
                    .setTitle(getString(R.string.favorite_products))
                    .setLink("/in-app/favorites")
            );
            adapter.add(new AccountMenuItem()
                    .setIconResource(R.drawable.ic_map_black_24dp)
                    .setTitle(getString(R.string.shipping_address))
                    .setLink("in-app/shipping-address")
            );
        }

        // Turns off the overscroll effect on each direct child of the navigation view.
        for (int i = 0; i < navigationView.getChildCount(); i++) {
            View childView = navigationView.getChildAt(i);
            childView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
        MenuItem item;
        menu = navigationView.getMenu();

        item = menu.findItem(R.id.balance);
        // The balance title may be replaced by a custom message under the key "balance", falling
        // back to the string resource. The list row uses the same lookup.
        item.setTitle(session.getCustomMessage("balance", getString(R.string.balance)));

        // Runs after the balance title is replaced, so the custom title also gets the font span.
        for (int i = 0; i < menu.size(); i++) {
            item = menu.getItem(i);
            applyTitleSpan(item);
        }
        // The actions and counts are wired before AccountActivity is told the menu data is loaded.
        setupMenuActions();
        ((AccountActivity) requireActivity()).onMenuDataLoaded(this);
    }

    /**
     * Groups the values that match the badge setters, setPendingSettings, setAccount and
     * addMenuItems.
     */
    public static class AccountMenuState {
        public int notificationCount, transactionCount;
        public String settings, balance;
        public UserProfile account;
        public JSONArray items;
    }
}
