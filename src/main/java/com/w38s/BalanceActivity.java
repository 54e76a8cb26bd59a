/*
 * Shows the account balance screen. It sends the user to login when credentials are missing, fills
 * the header and buttons from settings, and builds the bottom menu and a three-tab pager of
 * balance history filtered by a shared date range. The range lives in dateFilter, which is seeded
 * from intent extras. The filter sheet edits it through DateFilterWatcher and
 * DatePickerClickListener, then restarts the activity with the new range as extras. Transfers go
 * through showSendBalanceDialog, which validates input and calls sendBalance either directly with
 * a password or through a PIN dialog and PinSendCallback; a successful send also restarts the
 * activity.
 */
package com.w38s;

import agenpulsa.expay.R;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import android.widget.Toast;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager2.widget.ViewPager2;

import app.account.KeyValue;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import app.ui2.ApiClient;
import app.ui2.BottomMenuBuilder;
import app.ui2.Navigator;
import app.ui2.Toaster;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import app.dialog.LoadingDialog;

import adapters.FragmentTabAdapter;

import app.dialog.LoginErrorDialogs;
import app.dialog.PinVerifyDialog;
import app.dialog.ThemedDialogBuilder;

import app.fragment.BalanceHistoryFragment;

public class BalanceActivity extends ContactPickerActivity  {
    /**
     * Key holds the start date and value holds the end date, both as dd-MM-yyyy text; an empty
     * string means that bound is not set.
     */
    KeyValue dateFilter;
    /**
     * Both are compile-time constants, which lets DateFilterWatcher use them as switch case
     * labels. They also name the intent extras that carry the range across restarts.
     */
    final String fromDateKey = "s_from_date", toDateKey = "s_to_date";
    BottomNavigationView bottomNav;

    /**
     * Created on the first send and reused for later sends.
     */
    LoadingDialog loadingDialog;

    /**
     * Parses dd-MM-yyyy text with the device locale and returns epoch milliseconds, or 0 when the
     * text does not parse (for example an empty string). Callers treat 0 as no date.
     */
    private long parseDateMillis(String s) {
        final String dFormat = "dd-MM-yyyy";
        Locale locale = getResources().getConfiguration().locale;
        DateFormat formatter = new SimpleDateFormat(dFormat, locale);
        try {
            Date date = formatter.parse(s);
            return Objects.requireNonNull(date).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * Posts a transfer to the send-balance endpoint. Which of password and pin carries a value
     * depends on the confirmation path that called it, and the amount must already be stripped to
     * digits.
     */
    final void sendBalance(String receiver, String amount, String note, String password, String pin) {
        if (loadingDialog == null) loadingDialog = new LoadingDialog.Builder(context)
                .setMessage(getString(R.string.processing))
                .setCancelable(false).build();
        // The shared dialog is shown only if it is not already visible, so a second call while one
        // is pending does not show it twice.
        if (!loadingDialog.isShowing()) loadingDialog.show();
        // Starts from the common request parameters built by settings and adds the transfer fields
        // on top.
        Map<String, String> params = settings.buildRequestParams();
        params.put("receiver", receiver);
        params.put("amount", amount);
        params.put("note", note);
        params.put("user_password", password);
        params.put("pin", pin);
        params.put("submit", "send");

        new ApiClient(this).post(settings.buildApiUrl("send-balance"), params, new ApiClient.ResultListener() {
            @Override
            public void onSuccess(String result) {
                // The loading dialog is dismissed first on both outcomes so no result leaves it on
                // screen.
                loadingDialog.dismiss();
                try {
                    JSONObject data = new JSONObject(result);
                    // A success reply shows the server message and restarts the screen. Otherwise
                    // the server message appears in an error dialog and the transfer sheet stays
                    // open.
                    if (data.getBoolean("success")) {
                        Toaster.makeText(context,data.getString("message"),1,Toaster.TYPE_SUCCESS).show();
                        // Reload the screen so the new balance is shown
                        startActivity(getIntent().putExtra("animation",""));
                        // Restarting reuses this activity's own intent with an empty animation
                        // extra added, then finishes the current instance.
                        finish();
                    } else LoginErrorDialogs.showErrorDialog(context,data.getString("message"),false);
                } catch (JSONException ex) {
                    // A malformed reply surfaces the JSON parser's message instead of a server
                    // message.
                    LoginErrorDialogs.showErrorDialog(context,Objects.requireNonNull(ex.getMessage()),false);
                }
            }

            @Override
            public void onError(String message) {
                loadingDialog.dismiss();
                LoginErrorDialogs.showErrorDialog(context,message,false);
            }
        });
    }

    /**
     * Builds the transfer bottom sheet: a receiver field, an amount field formatted by
     * AmountFormatWatcher, a note and an optional password. The sheet validates on the button and
     * then chooses the password or PIN path.
     */
    private void showSendBalanceDialog() {
        View view = View.inflate(context, R.layout.send_balance_dialog, null);
        ((TextView) view.findViewById(R.id.title)).setText(settings.getCustomMessage("send_balance",
                getString(R.string.send_balance)));
        TextInputEditText user = view.findViewById(R.id.user),
                note = view.findViewById(R.id.note), password = view.findViewById(R.id.password);
        // The TextInputLayout is reached as the grandparent of the edit text, so this depends on
        // the field being nested one level inside its layout in send_balance_dialog.
        TextInputLayout password2 = (TextInputLayout) password.getParent().getParent();
        final TextInputLayout t_user = (TextInputLayout) user.getParent().getParent();
        TextView rp = view.findViewById(R.id.rp);
        if (rp != null) rp.setText(settings.getCustomMessage("rp","Rp"));
        int hintRes = R.string.receiver_username;
        t_user.setHint(hintRes);
        t_user.setEndIconVisible(false);
        user.setInputType(InputType.TYPE_CLASS_TEXT);

        // Any edit to the receiver clears the length error that the send button may have set.
        user.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence p1, int p2, int p3, int p4) {}
            @Override
            public void onTextChanged(CharSequence p1, int p2, int p3, int p4) {}
            @Override
            public void afterTextChanged(Editable p1) {
                t_user.setErrorEnabled(false);
            }
        });
        // With PIN transactions the password field is hidden and the note becomes the last field,
        // so its keyboard action becomes Done. The hidden state also selects the PIN path when
        // sending.
        if (settings.isPinTrxEnabled()) {
            password2.setVisibility(View.GONE);
            note.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }

        BottomSheetDialog dialog = new BottomSheetDialog(context);
        dialog.setContentView(view);
        // Peek height is set to the content height so the sheet opens fully instead of half
        // collapsed. The view height is read once the dialog is showing, after layout.
        dialog.setOnShowListener(dialogInterface -> {
            BottomSheetDialog d = (BottomSheetDialog)dialogInterface;
            final FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).setPeekHeight(
                        view.getHeight());
            }
            EditText amountFormat = view.findViewById(R.id.amount);
            // Inside this lambda, this refers to the activity, which the watcher receives along
            // with the field it rewrites.
            amountFormat.addTextChangedListener(new AmountFormatWatcher(this, amountFormat));

            // Every check runs before the decision, so several errors can appear at once.
            view.findViewById(R.id.button).setOnClickListener(view1 -> {
                boolean invalid = false;
                // Receivers shorter than four characters are rejected.
                if (user.getText() == null ||
                        Objects.requireNonNull(user.getText()).length() < 4) {
                    t_user.setError(getString(R.string.error_username_length));
                    invalid = true;
                }
                // Length is measured on the formatted text, so one- or two-digit amounts (below
                // 100) are rejected while 100 passes.
                if (amountFormat.getText() == null || amountFormat.getText().length() <= 2) {
                    Toaster.makeText(context,getString(R.string.error_transfer_amount), Toast.LENGTH_SHORT, Toaster.TYPE_ERROR).show();
                    invalid = true;
                }
                // The password needs at least six characters and is checked only when the field is
                // shown.
                if (password2.getVisibility() == View.VISIBLE &&
                        (password.getText() == null || password.getText().length() <= 5)) {
                    password2.setError(getString(R.string.password_length_helper));
                    invalid = true;
                }
                // On the password path the transfer is sent at once with an empty pin. The
                // formatted amount is stripped back to digits, so 1.500 becomes 1500.
                if (!invalid) {
                    // Without a password field the transfer is confirmed by PIN
                    if (password2.getVisibility() == View.GONE) {
                        // On the PIN path PinSendCallback reads the fields only after a PIN has
                        // been entered.
                        new PinVerifyDialog(this)
                                .setListener(new PinSendCallback(this,user,amountFormat,note))
                                .show();
                    } else sendBalance(
                            Objects.requireNonNull(user.getText()).toString(),
                            amountFormat.getText().toString().replaceAll("\\D", ""),
                            note.getText() == null ? "" : note.getText().toString(),
                            password.getText() == null ? "" : password.getText().toString(),
                            "");
                }
            });
        });

        dialog.show();
    }

    /**
     * Copies the text of one filter date field into dateFilter, the start field into the key and
     * the end field into the value. Any other key is ignored.
     */
    class DateFilterWatcher implements TextWatcher {
        String dateKey;
        DateFilterWatcher(String dateKey) {
            this.dateKey = dateKey;
        }
        @Override
        public void beforeTextChanged(CharSequence p1, int p2, int p3, int p4) {}
        @Override
        public void onTextChanged(CharSequence p1, int p2, int p3, int p4) {}
        @Override
        public void afterTextChanged(Editable p1) {
            switch (dateKey) {
                case fromDateKey: dateFilter.setKey(p1.toString());break;
                case toDateKey:dateFilter.setValue(p1.toString());break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.balance_activity);
        applyBottomPadding(R.id.pager,false);
        // Back press closes the screen with no exit transition.
        getOnBackPressedDispatcher()
                .addCallback(new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        overridePendingTransition(0, 0);
                        finish();
                    }
                });

        // Without a stored username and token the screen cannot load, so it closes and opens
        // login. The return skips all view setup below.
        if (settings.getUsername().isEmpty() || settings.getToken().isEmpty()) {
            finish();
            startActivity(new Intent(this,LoginActivity.class));
            return;
        }

        // For one specific host the collapsing header is hidden.
        if (settings.getHost().equals("alpha-store.example"))
            findViewById(R.id.collapsingToolbarLayout).setVisibility(View.GONE);

        overridePendingTransition(0, 0);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(settings.getCustomMessage("balance", getString(R.string.balance)));
        setSupportActionBar(toolbar);

        ((TextView) findViewById(R.id.accountBalance))
                .setText(settings.getPrefs().getString("balance_str", getString(R.string.dot3)));
        ((TextView) findViewById(R.id.title))
                .setText(settings.getCustomMessageRes("account_balance", R.string.account_balance));

        // The transfer extra opens the send sheet as soon as the screen is created.
        if (getIntent().getBooleanExtra("transfer",false)) showSendBalanceDialog();

        // Divider and footer are hidden for two specific hosts.
        if (settings.getHost().equals("beta-store.example") ||
                settings.getHost().equals("alpha-store.example")) {
            findViewById(R.id.divider).setVisibility(View.GONE);
            findViewById(R.id.footer).setVisibility(View.GONE);
        }
        final MaterialButton add_balance = findViewById(R.id.addBalance);
        add_balance.setText(settings.getCustomMessageRes("deposit", R.string.deposit));
        MaterialButton send = findViewById(R.id.send);
        // The deposit button is always hidden. The send button, labelled from the add_balance
        // message, performs the same deposit action.
        add_balance.setVisibility(View.GONE);
        send.setText(settings.getCustomMessage("add_balance", getString(R.string.add_balance)));
        // An empty deposit_url config opens the built-in deposit intent; otherwise the configured
        // link is opened.
        add_balance.setOnClickListener(view -> {
            if (settings.getConfigValue("deposit_url","")
                    .toString().isEmpty())
                startActivity(settings.getDepositIntent());
            else settings.openLink(settings.getConfigValue("deposit_url","")
                    .toString());
        });
        MaterialButton transfer_button = findViewById(R.id.balance);
        transfer_button.setText(
                settings.getCustomMessage("send_balance",getString(R.string.send_balance)));
        // This button opens the transfer sheet, despite its view id.
        transfer_button.setOnClickListener(v -> showSendBalanceDialog());
        send.setOnClickListener(view -> {
            if (settings.getConfigValue("deposit_url","")
                    .toString().isEmpty())
                startActivity(settings.getDepositIntent());
            else settings.openLink(settings.getConfigValue("deposit_url","")
                    .toString());
        });
        // Seeded from the extras the filter sheet puts on the restart intent. getStringExtra
        // yields null when an extra is absent.
        dateFilter = new KeyValue();
        dateFilter.setKey(getIntent().getStringExtra(fromDateKey));
        dateFilter.setValue(getIntent().getStringExtra(toDateKey));

        bottomNav = findViewById(R.id.navigation_bottom);

        // When the bottom menu is shown, the balance item is checked and either the cached custom
        // menu is built or the balance item is titled. A cached value that fails to parse falls
        // back to titling the balance item.
        if (!(Boolean)settings.getConfigValue("hide_bottom_menu", false)) {
            Menu menu = bottomNav.getMenu();
            MenuItem balance = menu.findItem(R.id.navb_saldo);
            balance.setChecked(true);

            if (settings.getPrefs().getString("custom_bottom_menu", null) != null) {
                try {
                    BottomMenuBuilder.setupBottomNav(context, bottomNav,
                            new JSONObject(settings.getPrefs().getString("custom_bottom_menu", "{}")));
                } catch (JSONException ex) {
                    balance.setTitle(settings.getCustomMessage("balance",
                            getString(R.string.balance)));
                }
            } else  {
                balance.setTitle(settings.getCustomMessage("balance",
                        getString(R.string.balance)));
            }
            // Every item, custom or default, gets the bold title treatment.
            for (int i = 0; i < menu.size(); i++) applyBoldTitle(menu.getItem(i));
            bottomNav.setVisibility(View.VISIBLE);
        } else {
            // Without a bottom menu the toolbar gets an up arrow that acts like back, and the
            // scroll view's padding is cleared.
            toolbar.setNavigationOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());
            if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            findViewById(R.id.nestedScrollView).setPadding(0,0,0,0);
            bottomNav.setVisibility(View.GONE);
        }

        ViewPager2 viewPager = findViewById(R.id.pager);
        TabLayout tabs = findViewById(R.id.tabs);

        // All three history tabs get the same dateFilter object; only the all tab gets the true
        // flag.
        final FragmentTabAdapter adapter = new FragmentTabAdapter(this);
        adapter.addFragment(BalanceHistoryFragment.newInstance("all", dateFilter, true), getString(R.string.all));
        adapter.addFragment(BalanceHistoryFragment.newInstance("debet", dateFilter,false), getString(R.string.debit));
        adapter.addFragment(BalanceHistoryFragment.newInstance("kredit", dateFilter,false), getString(R.string.credit));
        // Keeps one page on each side of the current page alive.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(adapter);

        // Tab titles come from the adapter subtitles, in the order the fragments were added.
        new TabLayoutMediator(tabs, viewPager, (tab, position) -> {
            tab.setText(adapter.getSubtitle(position));
            tab.setCustomView(R.layout.tab_textview2_all_caps);
        }).attach();
    }

    /**
     * Expects a JSON reply with success and an optional bottom_menu object. When bottom_menu
     * reports success, its results are cached in prefs under custom_bottom_menu and the menu is
     * rebuilt now; otherwise the cache is removed so the next onCreate uses the default menu. A
     * false top-level success or unparsable text changes nothing.
     */
    public void applyCustomBottomMenu(String str) {
        try {
            JSONObject data = new JSONObject(str);
            if (data.getBoolean("success")) {
                if (data.has("bottom_menu") && data.getJSONObject("bottom_menu").getBoolean("success")) {
                    JSONObject bottomMenuObject = data.getJSONObject("bottom_menu").getJSONObject("results");

                    settings.getPrefs().edit()
                            .putString("custom_bottom_menu", bottomMenuObject.toString())
                            .apply();
                    BottomMenuBuilder.setupBottomNav(context, bottomNav, bottomMenuObject);
                } else settings.getPrefs().edit()
                        .remove("custom_bottom_menu")
                        .apply();
            }
        } catch (JSONException ignored) {

        }
    }
    /**
     * Passes bottom menu selections to Navigator with this activity.
     */
    public void menuClickListener(MenuItem item) {
        Navigator.onBottomMenuSelected(this, item);
    }

    /**
     * Opens a calendar dialog for one filter field and writes the chosen date back as dd-MM-yyyy.
     * dType serves as the dialog title and also decides whether this is the start or the end
     * field.
     */
    class DatePickerClickListener implements View.OnClickListener {
        TextInputEditText etDate;
        String dType;
        DatePickerClickListener(TextInputEditText et, String dateType) {
            etDate = et;
            dType = dateType;
        }
        @Override
        public void onClick(View p1) {
            // Clearing the field first also fires its DateFilterWatcher once one is attached, so
            // the matching bound in dateFilter becomes empty before the calendar is set up.
            etDate.setText("");
            CalendarView cal = new CalendarView(context);
            // Dates after today cannot be picked.
            cal.setMaxDate(Calendar.getInstance().getTimeInMillis());
            // The field is recognised by comparing the title with the from_date string.
            if (dType.equals(getResources().getString(R.string.from_date))) {
                if (!dateFilter.getKey().isEmpty()) {
                    makeCalFromSelectedDate(cal, parseDateMillis(dateFilter.getKey()));
                }
            } else {
                // The end date cannot be before the chosen start date
                long minDate = parseDateMillis(dateFilter.getKey());
                // The end calendar starts no earlier than the start date. A missing or unparsable
                // start gives 0, which sets no minimum.
                if (minDate != 0) cal.setMinDate(minDate);

                if (!dateFilter.getValue().isEmpty()) {
                    makeCalFromSelectedDate(cal, parseDateMillis(dateFilter.getValue()));
                }
            }

            Dialog dialog = new ThemedDialogBuilder(context)
                    .setTitle(dType).setCustomTitleView(cal).create();

            // The date listener is attached once the dialog shows, so only the user's taps on the
            // calendar reach it.
            dialog.setOnShowListener(dialogInterface -> {
                // The month index is zero-based, hence m+1, and single digits are zero-padded: day
                // 5 with month index 2 gives 05-03 followed by the year. This matches the format
                // parseDateMillis reads.
                cal.setOnDateChangeListener((calendarView, y, m, d) -> {
                    String day = String.valueOf(d), year = String.valueOf(y),
                            month = String.valueOf(m+1);
                    if (day.length() == 1) day = "0" + day;
                    if (month.length() == 1) month = "0" + month;
                    etDate.setText(day + "-" + month + "-" + year);
                    // Picking any date closes the dialog at once.
                    dialog.dismiss();
                });
            });

            dialog.show();
        }
    }
    /**
     * Skips the 0 that parseDateMillis returns for missing dates, so the calendar keeps its
     * default date.
     */
    void makeCalFromSelectedDate(CalendarView cal, long date) {
        if (date != 0) cal.setDate(date);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds a Filter item whose custom action view carries a badge marking an active date
        // range.
        MenuItem about = menu.add(getString(R.string.filter));
        about.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        View badge = View.inflate(context, R.layout.filter_menu_item, null);
        // The badge stays visible whenever either bound is set.
        if (dateFilter.getKey().isEmpty() && dateFilter.getValue().isEmpty())
            badge.findViewById(R.id.badge).setVisibility(View.GONE);

        about.setActionView(badge);

        // Tapping the action view opens the filter sheet, prefilled with the current range.
        badge.setOnClickListener(view -> {
            View newFilterView = View.inflate(context, R.layout.balance_filter_dialog, null);
            ((TextView)newFilterView.findViewById(R.id.title)).setText(R.string.filter);
            BottomSheetDialog dialog = new BottomSheetDialog(context);
            dialog.setContentView(newFilterView);
            dialog.setOnShowListener(dialogInterface -> {
                BottomSheetDialog d = (BottomSheetDialog)dialogInterface;
                final FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    BottomSheetBehavior.from(bottomSheet).setPeekHeight(
                            newFilterView.getHeight());
                }
                TextInputEditText etDate1 = newFilterView.findViewById(R.id.sDate1);
                TextInputEditText etDate2 = newFilterView.findViewById(R.id.sDate2);
                etDate1.setText(dateFilter.getKey());
                etDate2.setText(dateFilter.getValue());

                etDate1.setOnClickListener(new DatePickerClickListener(etDate1, getResources().getString(R.string.from_date)));
                etDate2.setOnClickListener(new DatePickerClickListener(etDate2, getResources().getString(R.string.to_date)));

                // Restart the screen with the chosen date range
                newFilterView.findViewById(R.id.sButton1).setOnClickListener(v -> {
                    // Reuses this activity's intent so its other extras survive, adds the range,
                    // and restarts. The new instance reads the range back in onCreate.
                    dialog.dismiss();
                    Intent intent = getIntent();
                    intent.putExtra("animation","");
                    intent.putExtra(fromDateKey, dateFilter.getKey());
                    intent.putExtra(toDateKey, dateFilter.getValue());
                    startActivity(intent);
                    finish();
                });
                // Restart the screen without a date range
                newFilterView.findViewById(R.id.sButton2).setOnClickListener(v -> {
                    dialog.dismiss();
                    Intent intent = getIntent();
                    intent.putExtra("animation","");
                    // Empty strings are put rather than removing the extras, so the restarted
                    // screen seeds empty bounds.
                    intent.putExtra(fromDateKey, "");
                    intent.putExtra(toDateKey, "");
                    startActivity(intent);
                    finish();
                });

                // Watchers are added after prefilling, so only later edits and picks update
                // dateFilter.
                etDate1.addTextChangedListener(new DateFilterWatcher(fromDateKey));
                etDate2.addTextChangedListener(new DateFilterWatcher(toDateKey));
            });
            dialog.show();
        });
        return true;
    }
}
