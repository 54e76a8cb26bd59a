/*
 * Runs the deposit screen: unless a "deposit_url" config value sends the user to an external link,
 * it loads deposit terms, balance and paged deposit history from the "get" endpoint, then
 * validates and posts a new deposit request. loadPage is the single loader; its first call also
 * asks for terms and balance, and parsing the terms calls setupPayments, which fills the payment
 * dropdown and only then wires the submit button to submitDeposit. Two scroll listeners share
 * page, totalPages and loading to fetch further history pages one at a time. A text watcher
 * reformats the amount with Indonesian digit grouping, and submitDeposit strips it back to digits
 * before checking it against the terms.
 */
package com.w38s;

import agenpulsa.expay.R;

import adapters.DepositHistoryAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.account.DepositItemMapper;
import app.account.DepositTerms;
import app.account.PaymentMethod;

import app.dialog.LoginErrorDialogs;

import app.ui2.ApiClient;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import app.dialog.LoadingDialog;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DepositActivity extends BaseActivity {
    ApiClient apiClient;
    MenuItem balanceItem;
    TextInputEditText amountInput;
    AutoCompleteTextView paymentInput;
    MaterialButton submitButton;
    ProgressBar progressBar;
    /**
     * selectedPayment is an index into depositTerms' payment list, set when the user picks from
     * the dropdown; page is the 1-based history page last requested, and totalPages comes from
     * each history response.
     */
    int balance, selectedPayment = 0, page = 1, totalPages = 0;
    /**
     * Starts true so neither scroll listener can request page 2 before the first loadPage call has
     * answered; each loadPage callback sets it back to false.
     */
    boolean loading = true;
    /**
     * With prefetchThreshold 1, the next page is requested once the last visible row is within one
     * position of the end of the adapter.
     */
    int prefetchThreshold = 1, totalItemCount = 0, lastVisibleItem = 0;
    DepositTerms depositTerms;
    DepositHistoryAdapter historyAdapter;
    /**
     * Holds the payment names in the same order as depositTerms' payments, so a dropdown position
     * doubles as an index into that list.
     */
    ArrayList paymentNames;
    SwipeRefreshLayout swipeRefresh;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-empty "deposit_url" replaces this whole screen: the link is opened and the
        // activity finishes; returning here stops the layout and the first request from running.
        String redirectUrl = (String) settings.getConfigValue("deposit_url", "");
        if (!redirectUrl.isEmpty()) {
            settings.openLink(redirectUrl);
            finish();
            return;
        }

        setContentView(R.layout.deposit_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(settings.getCustomMessageRes("deposit", R.string.deposit));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        amountInput = findViewById(R.id.amount);
        ((TextInputLayout) amountInput.getParent().getParent()).setHint(settings.getCustomMessageRes("deposit_amount", R.string.deposit_amount));
        ((TextView)findViewById(R.id.message)).setText(settings.getCustomMessageRes("empty_deposit_history", R.string.empty_deposit_history));
        // Keeps the amount field formatted with grouping separators as the user types;
        // submitDeposit depends on stripping them again.
        amountInput.addTextChangedListener(createAmountWatcher());
        paymentInput = findViewById(R.id.payment);
        submitButton = findViewById(R.id.button);
        submitButton.setText(settings.getCustomMessageRes("deposit", R.string.deposit));
        ((TextView) findViewById(R.id.title)).setText(settings.getCustomMessageRes("deposit_history", R.string.deposit_history));
        progressBar = findViewById(R.id.progressBar);
        swipeRefresh = findViewById(R.id.swipeRefreshLayout);
        // A pull to refresh restarts the activity with its own intent, so page, terms, balance and
        // the history list all start over instead of being reset one by one.
        swipeRefresh.setOnRefreshListener(() -> {
            startActivity(getIntent());
            finish();
        });

        paymentNames = new ArrayList<>();

        apiClient = new ApiClient(this);
        historyAdapter = new DepositHistoryAdapter();
        NestedScrollView nestedScrollView = findViewById(R.id.nestedScrollView);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        recyclerView.setAdapter(historyAdapter);
        // The bottom is detected by exact equality: the scroll offset must equal the content
        // height minus the viewport height.
        nestedScrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // Check if NestedScrollView has reached the bottom
            View viewChild = v.getChildAt(0);
            if (scrollY == viewChild.getMeasuredHeight() - v.getMeasuredHeight()) {
                // Load more data when scrolled to the bottom
                totalItemCount = layoutManager.getItemCount();
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                // All three conditions must hold: more pages exist, no request is in flight, and
                // the list end is near; e.g. 10 items with row 9 as the last visible one gives 10
                // <= 9 + 1, so page 2 of 3 is fetched.
                if (page < totalPages && !loading &&  totalItemCount <= (lastVisibleItem + prefetchThreshold)) {
                    loading = true;
                    progressBar.setVisibility(View.VISIBLE);
                    // Deferred until after the progress bar is shown, so scrolling to the end
                    // reveals it; page is raised before loadPage because loadPage reads page to
                    // build the request.
                    progressBar.post(() -> {
                        nestedScrollView.fullScroll(View.FOCUS_DOWN);
                        page++;
                        loadPage();
                    });
                }
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Load more while the list does not fill the scroll view
                if (page < totalPages && !loading && recyclerView.getHeight() <= nestedScrollView.getHeight()) {
                    loading = true; // Set the loading flag to true
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.post(() -> {
                        nestedScrollView.fullScroll(View.FOCUS_DOWN);
                        page++; // Increment the page number
                        loadPage(); // Load the next page of data
                    });
                }
            }
        });
        // The first call runs with page 1 and no terms yet, so it also requests deposit terms and
        // the balance.
        loadPage();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The placeholder title stays until loadPage receives the balance and replaces it with the
        // server's "balance_str".
        balanceItem = menu.add(R.string.dot3);
        balanceItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        balanceItem.setCheckable(false);
        return super.onCreateOptionsMenu(menu);
    }
    private void submitDeposit() {
        // Checks run in order and each failure shows one dialog and returns: deposits allowed,
        // payments present, amount entered, payment chosen, overall range, multiple, then the
        // chosen method's range.
        if (!depositTerms.isAllowDeposit()) {
            String text = settings.getCustomMessageRes("deposit_unavailable", R.string.deposit_unavailable);
            LoginErrorDialogs.showErrorDialog(context, text.isEmpty() ? settings.getCustomMessageRes("deposit_unavailable", R.string.deposit_unavailable) : text, false);
            return;
        }
        if (paymentNames.isEmpty()) {
            LoginErrorDialogs.showErrorDialog(context, getString(R.string.payment_not_found), false);
            return;
        }
        if (amountInput.getText() != null && !(amountInput.getText().length() == 0)) {
            if (paymentInput.getText() != null && !paymentInput.getText().toString().isEmpty()) {
                // Removes the grouping dots added by the amount watcher, e.g. "25.000" becomes
                // "25000", which is the string sent to the server.
                String amount = amountInput.getText().toString().replaceAll("\\D", "");
                long amountLong = Long.parseLong(amount);
                // Both bounds are inclusive; the same range message fills in {MIN} and {MAX} from
                // the terms, formatted as currency.
                if (amountLong < depositTerms.getMin() || amountLong > depositTerms.getMax()) {
                    String text = settings.getCustomMessageRes("error_deposit_amount", R.string.error_deposit_amount);
                    text = text.replace("{MIN}", settings.formatCurrency(depositTerms.getMin()));
                    text = text.replace("{MAX}", settings.formatCurrency(depositTerms.getMax()));
                    LoginErrorDialogs.showErrorDialog(context, text, false);
                    return;
                }
                // Integer division drops any remainder, so only exact multiples survive the round
                // trip: with multiple 1000, 25000 / 1000 * 1000 is 25000 and passes, while 25500
                // gives 25000 and is rejected.
                if (amountLong / depositTerms.getMultiple() * depositTerms.getMultiple() != amountLong) {
                    String text = settings.getCustomMessageRes("error_deposit_multiple", R.string.error_deposit_multiple);
                    text = text.replace("{AMOUNT}", settings.formatCurrency(depositTerms.getMultiple()));
                    LoginErrorDialogs.showErrorDialog(context, text, false);
                    return;
                }
                // selectedPayment starts at 0 and changes only when an item is picked from the
                // dropdown, so it indexes the payment list built in the same order as
                // paymentNames.
                PaymentMethod paymentMethod = (PaymentMethod) depositTerms.getPayments().get(selectedPayment);
                // A method max of 0 means no upper limit: only the minimum is checked, and the
                // message comes from "error_deposit_amount2" instead of "error_deposit_amount3".
                if (amountLong < paymentMethod.getMin() || (amountLong > paymentMethod.getMax() && paymentMethod.getMax() != 0L)) {
                    String text = paymentMethod.getMax() == 0 ? settings.getCustomMessageRes("error_deposit_amount2", R.string.error_deposit_amount2) : settings.getCustomMessageRes("error_deposit_amount3", R.string.error_deposit_amount3);
                    text = text.replace("{PAYMENT}", paymentMethod.getName());
                    text = text.replace("{MIN}", settings.formatCurrency(paymentMethod.getMin()));
                    text = text.replace("{MAX}", settings.formatCurrency(paymentMethod.getMax()));
                    LoginErrorDialogs.showErrorDialog(context, text, false);
                    return;
                }
                // Not cancelable, so the user cannot send a second request while this one runs;
                // both callbacks dismiss it before anything else.
                LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(context)
                        .setMessage(getString(R.string.processing))
                        .setCancelable(false)
                        .build();
                loadingDialog.show();
                Map<String, String> params = settings.buildRequestParams();
                params.put("amount", amount);
                params.put("payment", paymentMethod.getId());
                apiClient.post(settings.buildUrl("deposit"), params, new ApiClient.ResultListener() {
                    @Override
                    public void onError(String ex) {
                        loadingDialog.dismiss();
                        LoginErrorDialogs.showErrorDialog(context, ex, false);
                    }

                    @Override
                    public void onSuccess(String response) {
                        loadingDialog.dismiss();
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // "success" and "status" are read separately: failed success shows the
                            // message with the dialog flag set to true, success without status
                            // shows it with false, and both true open the details screen for the
                            // returned deposit id.
                            if (jsonObject.getBoolean("success")) {
                                if (jsonObject.getBoolean("status")) {
                                    Intent intent = new Intent(context, DepositDetailsActivity.class);
                                    JSONObject results = jsonObject.getJSONObject("results");
                                    intent.putExtra("id", results.getInt("id"));
                                    startActivity(intent);
                                } else {
                                    LoginErrorDialogs.showErrorDialog(context, jsonObject.getString("message"), false);
                                }
                            } else {
                                LoginErrorDialogs.showErrorDialog(context, jsonObject.getString("message"), true);
                            }
                        } catch (JSONException e) {
                            LoginErrorDialogs.showErrorDialog(context, Objects.requireNonNull(e.getMessage()), false);
                        }
                    }
                });
            } else {
                LoginErrorDialogs.showErrorDialog(context, "Silakan pilih pembayaran.", false);
            }
        } else {
            String text = settings.getCustomMessageRes("error_deposit_amount", R.string.error_deposit_amount);
            text = text.replace("{MIN}", settings.formatCurrency(depositTerms.getMin()));
            text = text.replace("{MAX}", settings.formatCurrency(depositTerms.getMax()));
            LoginErrorDialogs.showErrorDialog(context, text, false);
        }
    }
    private void setupPayments() {
        // Names are appended in list order, keeping each dropdown position equal to the index used
        // by submitDeposit.
        for (int i = 0; i < depositTerms.getPayments().size(); i++) {
            paymentNames.add(((PaymentMethod) depositTerms.getPayments().get(i)).getName());
        }
        ArrayAdapter<String> paymentAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, paymentNames);
        paymentInput.setAdapter(paymentAdapter);
        // Only a pick from the suggestion list changes the index; text typed into the field by
        // hand leaves it unchanged.
        paymentInput.setOnItemClickListener((parent, view, position, id) -> selectedPayment = position);
        // Until this runs the button has no click listener, so submitDeposit can rely on
        // depositTerms being set.
        submitButton.setOnClickListener(v -> submitDeposit()); // didaftarkan setelah payments di-setup
    }
    final void loadPage() {
        // Pull to refresh is disabled while a request is in flight and turned back on in both
        // callbacks.
        swipeRefresh.setEnabled(false);
        Map<String, String> params = settings.buildRequestParams();
        // Terms and balance are requested only while no terms have been parsed; later pages ask
        // for history alone.
        if (depositTerms == null) {
            params.put("requests[0]", "deposit_terms");
            params.put("requests[1]", "balance");
        }
        params.put("requests[deposit_history][page]", String.valueOf(page));
        apiClient.post(settings.buildUrl("get"), params, new ApiClient.ResultListener() {
            @Override
            public void onError(String ex) {
                loading = false;
                swipeRefresh.setEnabled(true);
                // On the first page the loading placeholder is hidden; on later pages the page
                // number is rolled back, so the next scroll retries the same page.
                if (page == 1) {
                    ((ShimmerFrameLayout)findViewById(R.id.shimmer)).startShimmer();
                    findViewById(R.id.progressLayout).setVisibility(View.GONE);
                } else {
                    page--;
                }
                progressBar.setVisibility(View.GONE);
                LoginErrorDialogs.showErrorDialog(context, ex, false);
            }

            @Override
            public void onSuccess(String response) {
                // The loading placeholder is hidden only after the first page, since later pages
                // show the small progress bar instead.
                if (page == 1) {
                    ((ShimmerFrameLayout)findViewById(R.id.shimmer)).startShimmer();
                    findViewById(R.id.progressLayout).setVisibility(View.GONE);
                }
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getBoolean("success")) {
                        // Present only when this request asked for terms, which happens until the
                        // first successful parse.
                        if (jsonObject.has("deposit_terms")) {
                            JSONObject results = jsonObject.getJSONObject("deposit_terms").getJSONObject("results");
                            depositTerms = new DepositTerms();
                            depositTerms.setAllowDeposit(results.getBoolean("allow_deposit"));
                            depositTerms.setMin(results.getLong("min"));
                            depositTerms.setMax(results.getLong("max"));
                            depositTerms.setMultiple(results.getLong("multiple"));
                            JSONObject daysObj = results.getJSONObject("days");
                            DepositTerms.DepositDays days = new DepositTerms.DepositDays();
                            days.setSun(daysObj.getString("sun"));
                            days.setMon(daysObj.getString("mon"));
                            days.setTue(daysObj.getString("tue"));
                            days.setWed(daysObj.getString("wed"));
                            days.setThu(daysObj.getString("thu"));
                            days.setFri(daysObj.getString("fri"));
                            days.setSat(daysObj.getString("sat"));
                            depositTerms.setDays(days);
                            JSONArray paymentsArr = results.getJSONArray("payments");
                            ArrayList<PaymentMethod> payments = new ArrayList<>();
                            // Every payment field is required; a missing key throws JSONException,
                            // which skips the rest of this response, including setupPayments and
                            // the history.
                            for (int i = 0; i < paymentsArr.length(); i++) {
                                JSONObject el = paymentsArr.getJSONObject(i);
                                PaymentMethod payment = new PaymentMethod();
                                payment.setId(el.getString("id"));
                                payment.setName(el.getString("name"));
                                payment.setRate(el.getInt("rate"));
                                payment.setRound(el.getInt("round"));
                                payment.setMin(el.getInt("min"));
                                payment.setMax(el.getInt("max"));
                                payment.setTemplate(el.getString("template"));
                                payments.add(payment);
                            }
                            depositTerms.setPayments(payments);
                            // Called once per activity, because depositTerms is non-null from here
                            // on, so loadPage stops requesting terms and names are not appended
                            // twice.
                            setupPayments();
                        }
                        if (jsonObject.has("balance")) {
                            // The numeric balance is kept in the field, while the menu item shows
                            // the server's ready-made "balance_str" text.
                            balance = jsonObject.getJSONObject("balance").getJSONObject("results").getInt("balance");
                            balanceItem.setTitle(jsonObject.getJSONObject("balance").getJSONObject("results").getString("balance_str"));
                        }
                        JSONObject deposits = jsonObject.getJSONObject("deposit_history");
                        // Updated on every page, so the scroll listeners always compare against
                        // the server's current page count.
                        totalPages = deposits.getInt("pages");
                        JSONArray transactions = deposits.getJSONArray("results");
                        for (int i = 0; i < transactions.length(); i++) {
                            JSONObject deposit = transactions.getJSONObject(i);
                            // Items are appended, so each new page extends the list instead of
                            // replacing it.
                            historyAdapter.addItem(DepositItemMapper.toItem(context, deposit));
                        }
                        // The empty-history message is shown only when the first page has no
                        // entries.
                        if (page == 1 && transactions.length() == 0) findViewById(R.id.empty).setVisibility(View.VISIBLE);
                    } else {
                        LoginErrorDialogs.showErrorDialog(context, jsonObject.getString("message"), true);
                    }
                } catch (JSONException e) {
                    LoginErrorDialogs.showErrorDialog(context, Objects.requireNonNull(e.getMessage()), false);
                }
                // Runs after both the success path and a JSON error, so a bad response still lets
                // the next scroll start a new request.
                swipeRefresh.setEnabled(true);
                loading = false;
                progressBar.setVisibility(View.GONE);
            }
        });
    }
    private TextWatcher createAmountWatcher() {
        return new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                // setText below would fire this watcher again, so it is detached while
                // reformatting and attached again at the end.
                amountInput.removeTextChangedListener(this);
                try {
                    // Digits are parsed and regrouped with the Indonesian locale, which uses dots
                    // for grouping, e.g. "250000" becomes "250.000".
                    String amount = s.toString().replaceAll("\\D", "");
                    DecimalFormat format = (DecimalFormat) NumberFormat.getInstance(new Locale("in", "ID"));
                    format.applyPattern("#,##0.###");
                    // An empty or all non-digit field throws NumberFormatException here, which is
                    // caught, leaving the text as typed.
                    String amountFormatted = format.format(Long.parseLong(amount));
                    amountInput.setText(amountFormatted);
                    if (amountInput.getText() != null) {
                        // Moves the cursor to the end, because replacing the text would otherwise
                        // place it at the start.
                        amountInput.setSelection(amountInput.getText().length());
                    }
                } catch (NumberFormatException ignored) {}
                amountInput.addTextChangedListener(this);
            }
        };
    }
}
