/*
 * Shows the user's transaction history as swipeable status tabs, each a TransactionsFragment given
 * the same filter, and lets the user narrow it through a bottom-sheet search. The filter is a
 * ReceiptHeader used as a set of slots: title holds the product code, subtitle the product name,
 * date the number, label the from-date and footer the to-date. onCreate fills it from intent
 * extras, and the search dialog's watchers, product dropdown and date pickers edit it in place.
 * The search or reset button then writes it back into this activity's own intent and relaunches
 * it, so every tab reloads with the new filter. Without a stored username and token the screen
 * goes to LoginActivity instead.
 */
package com.w38s;

import agenpulsa.expay.R;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CalendarView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager2.widget.ViewPager2;

import app.account.Product;
import app.account.ReceiptHeader;
import app.account.Transaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import app.ui2.BottomMenuBuilder;
import app.ui2.Navigator;
import app.ui2.Toaster;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import adapters.FragmentTabAdapter;

import app.dialog.ThemedDialogBuilder;

import app.fragment.TransactionsFragment;

/**
 * Relies on openPickerForField and setFieldText from ContactPickerActivity to put a picked phone
 * number into the search dialog, and on the inherited context and settings throughout.
 */
public class TransactionsActivity extends ContactPickerActivity {

    /**
     * Kept as a field so loadCustomBottomMenu can rebuild the bottom menu after onCreate has set
     * it up.
     */
    BottomNavigationView bottomNavigation;
    /**
     * Null until onCreate passes the login check, then handed to every tab fragment and changed in
     * place by the search dialog.
     */
    ReceiptHeader filter;
    /**
     * Raw list from settings whose elements are cast to Product; when it is empty the dialog's
     * product row is hidden.
     */
    ArrayList products;

    /**
     * Intent extra keys for the filter slots; the last four also act as case labels in
     * FilterTextWatcher, which compiles because final fields with constant initializers are
     * compile-time constants.
     */
    final String keyExtra = "s_key";
    final String nameExtra = "s_name";
    final String sidExtra = "s_sid";
    final String fromDateExtra = "s_from_date";
    final String toDateExtra = "s_to_date";

    /**
     * Turns a dd-MM-yyyy string, the format DatePickerListener writes, into epoch milliseconds at
     * local midnight using the configuration locale; an empty or unparseable string gives 0, which
     * callers treat as no date.
     */
    private long parseDate(String date) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", getResources().getConfiguration().locale);
        try {
            Date dt = sdf.parse(date);
            return Objects.requireNonNull(dt).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * All field wiring happens in the show listener, once the sheet's layout exists, so
     * design_bottom_sheet can be found and the content view has a measured height.
     */
    private void showSearchDialog() {

        final View view = View.inflate(context, R.layout.transactions_search_dialog, null);

        ((TextView) view.findViewById(R.id.title)).setText(R.string.search);

        final com.google.android.material.bottomsheet.BottomSheetDialog dialog =
                new com.google.android.material.bottomsheet.BottomSheetDialog(context);
        dialog.setContentView(view);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    // A peek height equal to the content height opens the sheet at full size
                    // instead of partly collapsed.
                    BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
                }

                final AutoCompleteTextView sProduk = view.findViewById(R.id.sProduk);
                final TextInputEditText sNomor = view.findViewById(R.id.sNomor);
                final TextInputEditText sDate1 = view.findViewById(R.id.sDate1);
                final TextInputEditText sDate2 = view.findViewById(R.id.sDate2);

                // The end icon belongs to the TextInputLayout two parents up; tapping it opens the
                // contact picker, and the chosen phone is written into the number field.
                TextInputLayout nomorLayout = (TextInputLayout) sNomor.getParent().getParent();
                nomorLayout.setEndIconOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openPickerForField(sNomor, (phone, name, photo) -> {
                            setFieldText(sNomor, phone);
                        });
                    }
                });

                // Prefilled from the current filter before the watchers are attached further down,
                // so these setText calls do not pass through FilterTextWatcher.
                sProduk.setText(filter.getSubtitle());
                sNomor.setText(filter.getDate());
                sDate1.setText(filter.getLabel());
                sDate2.setText(filter.getFooter());

                // With no products the whole product row, three parents above the field, is hidden
                // instead of showing an empty dropdown.
                if (!products.isEmpty()) {
                    // Slot 0 holds the "all" entry, so prodName index p maps to products index p -
                    // 1.
                    String[] prodName = new String[products.size() + 1];
                    prodName[0] = getString(R.string.__all__);
                    for (int i = 0; i < products.size(); i++) {
                        prodName[i + 1] = ((Product) products.get(i)).getName();
                    }

                    final ArrayAdapter<String> adapter =
                            new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, prodName);
                    sProduk.setAdapter(adapter);
                    // position counts within the filtered dropdown, so the tapped text is looked
                    // up in prodName to recover the full-list index; if two products share a name,
                    // indexOf finds the first. Within the dialog only this listener sets the
                    // product code, so typing a name without picking one changes subtitle but
                    // leaves title as it was.
                    sProduk.setOnItemClickListener(
                            (parent, view, position, id) -> {
                                // the first entry is "all" and clears the product key
                                int index = Arrays.asList(prodName).indexOf(parent.getItemAtPosition(position));
                                if(index == 0) {
                                    filter.setTitle("");
                                } else {
                                    filter.setTitle(((Product) products.get(index - 1)).getCode());
                                }
                            });
                } else {
                    ((LinearLayout) sProduk.getParent().getParent().getParent()).setVisibility(View.GONE);
                }

                // The label string passed here also tells the listener which bounds to apply.
                sDate1.setOnClickListener(new DatePickerListener(sDate1,
                        getResources().getString(R.string.from_date)));
                sDate2.setOnClickListener(new DatePickerListener(sDate2,
                        getResources().getString(R.string.to_date)));

                View search1 = view.findViewById(R.id.sButton1);
                search1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Applying the search puts the filter into this activity's own intent and
                        // relaunches it; the new instance's onCreate rebuilds filter and tabs from
                        // these extras and calls overridePendingTransition(0, 0).
                        dialog.dismiss();

                        Intent intent = getIntent();
                        intent.putExtra("animation", "");
                        intent.putExtra(keyExtra, filter.getTitle());
                        intent.putExtra(nameExtra, filter.getSubtitle());
                        intent.putExtra(sidExtra, filter.getDate());
                        intent.putExtra(fromDateExtra, filter.getLabel());
                        intent.putExtra(toDateExtra, filter.getFooter());
                        // show result
                        startActivity(intent);
                        finish();
                    }
                });

                View search2 = view.findViewById(R.id.sButton2);
                search2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reset sends every filter extra as an empty string, which the next
                        // onCreate reads as no filter and which also hides the search badge.
                        dialog.dismiss();

                        Intent intent = getIntent();
                        intent.putExtra("animation", "");
                        intent.putExtra(keyExtra, "");
                        intent.putExtra(nameExtra, "");
                        intent.putExtra(sidExtra, "");
                        intent.putExtra(fromDateExtra, "");
                        intent.putExtra(toDateExtra, "");
                        // show empty result
                        startActivity(intent);
                        finish();
                    }
                });

                // Watchers go on last, so from here on each edit, including the clearing of a date
                // field when it is tapped, is written straight into filter.
                sProduk.addTextChangedListener(new FilterTextWatcher(nameExtra));
                sNomor.addTextChangedListener(new FilterTextWatcher(sidExtra));
                sDate1.addTextChangedListener(new FilterTextWatcher(fromDateExtra));
                sDate2.addTextChangedListener(new FilterTextWatcher(toDateExtra));
            }
        });

        dialog.show();
    }

    /**
     * Copies one field's text into the filter slot chosen by the extra key passed in; keyExtra has
     * no case because the product code is set by the dropdown listener.
     */
    class FilterTextWatcher implements TextWatcher {
        String key;

        FilterTextWatcher(String key) {
            this.key = key;
        }

        // the method that will be called after changing the text field
        public void afterTextChanged(Editable s) {
            switch (key) {
                case nameExtra:
                    // Picking the localized all entry fills the field with that label, which is
                    // stored as an empty name, the same value reset uses.
                    if (s.toString().equals(getResources().getString(R.string.__all__))) {
                        filter.setSubtitle("");
                    } else {
                        filter.setSubtitle(s.toString());
                    }
                    break;

                case sidExtra:
                    filter.setDate(s.toString());
                    break;

                case fromDateExtra:
                    filter.setLabel(s.toString());
                    break;

                case toDateExtra:
                    filter.setFooter(s.toString());
                    break;
            }
        }

        // the method that will be called before changing the text field
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        // the method that will be called directly when changing the text field
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * Opens a CalendarView dialog for one date field and writes the picked day back as dd-MM-yyyy,
     * the format parseDate reads.
     */
    class DatePickerListener implements View.OnClickListener {
        String label;
        TextInputEditText input;

        DatePickerListener(TextInputEditText input, String label) {
            this.input = input;
            this.label = label;
        }

        @Override
        public void onClick(View v) {
            // Clearing first means the field, and through its watcher the filter slot, stays empty
            // if the dialog is closed without a pick.
            input.setText("");

            final CalendarView calendarView = new CalendarView(context);
            long today = Calendar.getInstance().getTimeInMillis();
            // Days after today cannot be chosen.
            calendarView.setMaxDate(today);

            if (label.equals(getResources().getString(R.string.from_date))) {
                if (!filter.getLabel().isEmpty()) {
                    long date = parseDate(filter.getLabel());
                    if (date != 0) {
                        calendarView.setDate(date);
                    }
                }
            } else {
                // The to-date calendar cannot go earlier than the chosen from-date; an empty or
                // bad from-date parses to 0 and leaves it unbounded.
                long date = parseDate(filter.getLabel());
                if (date != 0) {
                    calendarView.setMinDate(date);
                }
                if (!filter.getFooter().isEmpty()) {
                    date = parseDate(filter.getFooter());
                    if (date != 0) {
                        calendarView.setDate(date);
                    }
                }
            }

            // The calendar is passed as the custom title view, so it fills the dialog's title
            // area.
            Dialog alertDialog = new ThemedDialogBuilder(context)
                    .setTitle(label).setCustomTitleView(calendarView).create();

            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface di) {
                    // The listener is attached once the dialog is shown and closes it on the first
                    // day tapped.
                    calendarView.setOnDateChangeListener((view1, year, month, dayOfMonth) -> {
                        // month is started from Jan 0–11
                        String dd = String.valueOf(dayOfMonth);
                        String mm = String.valueOf(month + 1);
                        String yy = String.valueOf(year);

                        // Zero-pads day and month: day 5 with month index 2 becomes "05-03-"
                        // followed by the year.
                        String date = dd.length() == 1 ? "0" + dd : dd;
                        date += "-" + (mm.length() == 1 ? "0" + mm : mm);
                        date += "-" + yy;
                        input.setText(date);

                        di.dismiss();
                    });
                }
            });

            alertDialog.show();
        }
    }

    /**
     * Acts only when the response's top-level success is true: a bottom_menu block whose own
     * success is true is cached under custom_bottom_menu and applied at once, and anything else
     * deletes the cache so onCreate falls back to the default menu. A false success or malformed
     * JSON leaves both menu and cache unchanged, since the exception is swallowed before anything
     * is saved.
     */
    public void loadCustomBottomMenu(String resp) {
        try {
            JSONObject json = new JSONObject(resp);
            if (json.getBoolean("success")) {
                if (json.has("bottom_menu") &&
                        json.getJSONObject("bottom_menu").getBoolean("success")) {

                    JSONObject m =
                            json.getJSONObject("bottom_menu").getJSONObject("results");
                    settings.getPrefs().edit().putString("custom_bottom_menu", m.toString()).apply();
                    BottomMenuBuilder.setupBottomNav(context, bottomNavigation, m);
                } else {
                    settings.getPrefs().edit().remove("custom_bottom_menu").apply();
                }
            }
        } catch (JSONException je) {
        }
    }

    /**
     * Launches from the tapped view's context and passes only the transaction id, under the key
     * "id".
     */
    public void openDetails(View view, Transaction trx) {

        Intent intent = new Intent(view.getContext(), TransactionDetailsActivity.class);
        intent.putExtra("id", trx.getTransactionId());
        view.getContext().startActivity(intent);
    }

    /**
     * Delegates bottom-menu taps to Navigator, passing this activity.
     */
    public void menuClickListener(MenuItem item) {
        Navigator.onBottomMenuSelected(this, item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transactions_activity);

        // Back closes the screen with no exit animation.
        getOnBackPressedDispatcher().addCallback(new androidx.activity.OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                overridePendingTransition(0, 0);
                finish();
            }
        });

        // Both username and token must be non-empty; otherwise the else branch leaves for
        // LoginActivity and filter stays null.
        if (!settings.getUsername().isEmpty() && !settings.getToken().isEmpty()) {
            overridePendingTransition(0, 0);

            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            products = settings.getProducts();

            // The filter starts from the extras the search or reset buttons put into the intent;
            // on a first launch none of them may be present.
            filter = new ReceiptHeader();
            filter.setTitle(getIntent().getStringExtra(keyExtra));
            filter.setSubtitle(getIntent().getStringExtra(nameExtra));
            filter.setDate(getIntent().getStringExtra(sidExtra));
            filter.setLabel(getIntent().getStringExtra(fromDateExtra));
            filter.setFooter(getIntent().getStringExtra(toDateExtra));

            bottomNavigation = findViewById(R.id.navigation_bottom);

            // hide_bottom_menu defaults to false; when it is set, the toolbar gets an up arrow
            // that triggers back, and the bottom bar is removed along with the container's
            // padding.
            Boolean hide_menu = (Boolean) settings.getConfigValue("hide_bottom_menu", false);
            if (!hide_menu) {
                Menu menu1 = bottomNavigation.getMenu();
                menu1.findItem(R.id.navb_transaksi).setChecked(true);

                // A cached custom menu replaces the default items; if the cache is missing or not
                // valid JSON, the default menu is kept and only the balance item is renamed from
                // the custom messages.
                if (settings.getPrefs().getString("custom_bottom_menu", null) != null) {
                    try {
                        JSONObject js = new JSONObject(
                                settings.getPrefs().getString("custom_bottom_menu", "{}"));
                        BottomMenuBuilder.setupBottomNav(context, bottomNavigation, js);
                    } catch (JSONException e) {
                        menu1.findItem(R.id.navb_saldo).setTitle(
                                settings.getCustomMessage("balance", getString(R.string.balance)));
                    }
                } else {
                    menu1.findItem(R.id.navb_saldo).setTitle(
                            settings.getCustomMessage("balance", getString(R.string.balance)));
                }

                // Each item, including any from the custom menu, gets a bold title.
                for (int i = 0; i < menu1.size(); i++) {
                    applyBoldTitle(menu1.getItem(i));
                }

                bottomNavigation.setVisibility(View.VISIBLE);
            } else {
                toolbar.setNavigationOnClickListener(view1 -> {
                    getOnBackPressedDispatcher().onBackPressed();
                });

                if (getSupportActionBar() != null) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                }
                findViewById(R.id.constraint).setPadding(0,0,0,0);

                bottomNavigation.setVisibility(View.GONE);
            }

            // Tabs in order are all, ok, ip, wp and cl, each a TransactionsFragment built with the
            // same filter; only the all tab gets true as its third argument. The wp tab is left
            // out when the configured host equals one specific value, giving four tabs instead of
            // five.
            final ViewPager2 viewPager = findViewById(R.id.pager);
            final TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
            FragmentTabAdapter adapter = new FragmentTabAdapter(this);

            adapter.addFragment(
                    TransactionsFragment.newInstance("all", filter, true),
                    getString(R.string.all));
            adapter.addFragment(
                    TransactionsFragment.newInstance("ok", filter, false),
                    getString(R.string.status_ok));
            adapter.addFragment(
                    TransactionsFragment.newInstance("ip", filter, false),
                    getString(R.string.status_ip));
            if(!settings.getHost().equals("shop.example")) {
                adapter.addFragment(
                        TransactionsFragment.newInstance("wp", filter, false),
                        getString(R.string.status_wp));
            }
            adapter.addFragment(
                    TransactionsFragment.newInstance("cl", filter, false),
                    getString(R.string.status_cl));

            // Keeps one page on each side of the current tab alive.
            viewPager.setOffscreenPageLimit(1);
            viewPager.setAdapter(adapter);

            // Each tab takes its title from the adapter by position and uses the
            // tab_textview2_all_caps layout.
            new TabLayoutMediator(tabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
                @Override
                public void onConfigureTab(TabLayout.Tab tab, int position) {
                    tab.setText(adapter.getSubtitle(position));
                    tab.setCustomView(R.layout.tab_textview2_all_caps);
                }
            }).attach();
        } else {
            // finish comes before startActivity here, and the login screen is still launched from
            // this activity's context.
            finish();
            startActivity(new Intent(this, LoginActivity.class));
        }
    }

    /**
     * Adds a search action with a custom view whose badge shows only while a name, number or date
     * filter is set; the product code slot is not checked.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu m) {
        MenuItem mi = m.add(R.string.search);
        mi.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

        @SuppressLint("InflateParams")
        View view = View.inflate(context, R.layout.search_menu_item, null);

        if (filter.getSubtitle().isEmpty()
                && filter.getDate().isEmpty()
                && filter.getLabel().isEmpty()
                && filter.getFooter().isEmpty()) {
            view.findViewById(R.id.badge).setVisibility(View.GONE);
        }
        mi.setActionView(view);

        view.setOnClickListener(v -> {
            showSearchDialog();
        });

        // The image toggle appears only when settings allow it, and its label follows the current
        // state; tapping stores the opposite value, shows a toast and relaunches this activity so
        // the tabs redraw with the new setting.
        if (settings.shouldShowHideImageButton()) {
            if (settings.shouldShowProductImage()) {
                MenuItem hide = m.add(getString(R.string.hide_images));
                hide.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
                hide.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem v) {
                        settings.saveShowProductImage(false);
                        Toaster.make(context,
                                getString(R.string.image_hidden),
                                0, Toaster.INFO).show();

                        Intent intent = getIntent();
                        intent.putExtra("animation", "");

                        // show result
                        startActivity(intent);
                        finish();
                        return true;
                    }
                });
            } else {
                MenuItem show = m.add(getString(R.string.show_images));
                show.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
                show.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem v) {
                        settings.saveShowProductImage(true);
                        Toaster.make(context,
                                getString(R.string.image_showing),
                                0, Toaster.INFO).show();

                        Intent intent = getIntent();
                        intent.putExtra("animation", "");

                        // show result
                        startActivity(intent);
                        finish();
                        return true;
                    }
                });
            }
        }

        // Returning true makes the menu display.
        return true;
    }
}
