/*
 * Lets the user order one product's vouchers: it loads the product named by the intent, lists its
 * vouchers for a single selected provider, and hands a purchase to OrderFlow. A provider comes
 * from one of three places. A non-zero provider_id extra locks it, the user can pick it from the
 * dropdown, or regex rules in providerRules match it against the phone number. Each of these leads
 * to applyProvider, which sorts products and shows that provider's vouchers. Setup runs 200 ms
 * after onCreate, and refreshData then fetches rules and vouchers unless both are cached. A
 * submitted order waits in pendingSession and pendingParams until the location checks let
 * placeOrder run.
 */
package com.w38s;

import agenpulsa.expay.R;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.account.Permissions;
import app.account.Product;
import app.account.VoucherModel;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import adapters.ProductListAdapter2;

import app.dialog.LoginErrorDialogs;
import app.dialog.OrderFlow;
import app.dialog.PrivacyPolicyDialog;
import app.dialog.TermsBottomSheet;
import app.dialog.ThemedDialogBuilder;

import app.dialog.LoadingDialog;

import app.ui2.ApiClient;
import app.ui2.Toaster;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Order screen for one product: customer-id and phone entry, provider choice (picked by hand,
 * locked by the intent, or guessed from the phone number), the voucher list, and a location check
 * before an order is placed. Scan results arrive through handleResult().
 */
public class OrderActivity extends ContactPickerActivity implements ZXingScannerView.ResultHandler {

    RecyclerView productList;
    ProductListAdapter2 productAdapter;
    GridLayoutManager gridManager;
    ImageButton searchButton;
    TextInputLayout customerIdLayout;
    TextInputLayout phoneLayout;
    TextInputEditText customerIdInput;
    TextInputEditText phoneEditText;
    AutoCompleteTextView providerInput;
    /**
     * Rebuilt by populateProviders and filterProviders; refreshProducts puts whichever instance is
     * current back on providerInput.
     */
    ProviderAdapter providerAdapter;
    LinearLayout toolsLayout;
    TextInputEditText searchInput;
    TabLayout tabLayout;
    TextView voucherLabel;
    /**
     * Attached when the search field opens and removed in closeSearch, so typing filters
     * productAdapter only while search is shown.
     */
    TextWatcher searchWatcher;

    /**
     * Vouchers of this product after the providerIds filter. refreshProducts sorts it in place,
     * and refreshData replaces it after a fetch.
     */
    ArrayList<VoucherModel> products;
    Product product;
    BottomSheetDialog bottomSheet;
    ZXingScannerView barcodeScanner;
    /**
     * Rules read by matchProvider: each object has a "regex" string and a "providers" array of int
     * ids. It starts from settings and is replaced by the API's validators result.
     */
    JSONArray providerRules;

    /**
     * Set when a non-zero "provider_id" extra is present. It disables the provider field and stops
     * phone-based matching in onCreate, setupInputFields, refreshData and PhoneWatcher.
     */
    boolean providerLocked = false;
    /**
     * Selected provider id, where 0 means none. refreshProducts does nothing for 0, so the list
     * stays empty until a provider is chosen.
     */
    int providerId = 0;
    /**
     * Insertion-ordered id to name map from the "provider_ids" extra. It stays null when that
     * extra is absent, and is handed to settings.getVouchersFiltered either way.
     */
    LinkedHashMap providerIds;
    /**
     * Maps a provider id, as a decimal string, to the provider name. populateProviders also uses
     * it as its seen-set, so a rebuild needs an empty map, and matchProvider accepts only ids
     * present here.
     */
    HashMap providerNames;

    /**
     * Set from the customer-id label in setupInputFields. ProductListener and
     * ProductActionListener read it to give the order dialog the same end-icon behavior.
     */
    boolean scanMode;
    boolean dateMode;
    /**
     * Field that receives the next scan result. It must be set before startBarcodeScan, because
     * handleResult() writes to it without a null check.
     */
    EditText targetField;

    /**
     * Debounce timer owned by PhoneWatcher; each edit cancels it and a new one is scheduled.
     */
    Timer phoneTimer;
    /**
     * Phone string that last hit a rule. matchProvider skips any phone that starts with it, so
     * typing "08123" after "0812" matched does not rerun the rules. It is cleared when no provider
     * is found and after fresh vouchers load.
     */
    String matchedPrefix;

    /**
     * Order dialog and its parameters waiting on the location checks.
     * ProductActionListener.onSubmit sets both together, placeOrder consumes them, and they are
     * nulled when a mandatory policy cancels.
     */
    OrderFlow pendingSession;
    Map pendingParams;

    /**
     * Camera and location permission texts and policy from settings, used by the rationale, denial
     * and service dialogs.
     */
    Permissions.PermissionMessages cameraMessages;
    Permissions.PermissionMessages messages;

    /**
     * Both launchers are registered in onCreate. locationSettingsLauncher's callback rechecks the
     * GPS provider only when pendingAction shows the settings screen was the one opened.
     */
    ActivityResultLauncher<Intent> locationSettingsLauncher;
    ActivityResultLauncher<String[]> locationPermissionLauncher;
    final int ACTION_LOCATION_SETTINGS = 1;
    final int ACTION_PERMISSION = 2;
    int pendingAction = 0;


    /**
     * First step of the location gate for a submitted order. With the policy disabled the order is
     * placed at once. Without the fine-location grant, a rationale dialog offers to request it;
     * with the grant, checkLocationService continues.
     */
    final void ensureLocationPermission() {
        if (!messages.getPolicy().isEnabled()) {
            if (pendingSession != null) {
                pendingSession.placeOrder(pendingParams);
            }
            return;
        }
        // The rationale text is HTML so it can carry links, which createLinkClickListener makes
        // tappable.
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            String msg = messages.getRationaleMessage();
            View dialogView = View.inflate(context, R.layout.custom_alert_dialog_message, null);
            TextView messageTv = dialogView.findViewById(R.id.message);
            // Html.fromHtml with FROM_HTML_MODE_LEGACY exists from API 24; older versions use the
            // one-argument form.
            messageTv.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? Html.fromHtml(msg, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(msg));
            messageTv.setOnTouchListener(createLinkClickListener(messageTv));
            new ThemedDialogBuilder(context)
                    .setCancelable(false)
                    .setTitleRes(R.string.permission_request)
                    .setCustomTitleView(dialogView)
                    .setPositiveButtonRes(R.string.cancel, (dialog, which) -> {
                    // Cancel ends the order dialog only under a mandatory policy; otherwise it
                    // just closes this dialog.
                    if (pendingSession != null && messages.getPolicy().isMandatory()) {
                        pendingSession.dismissDialog();
                        pendingSession = null;
                    }
                })
                    .setNegativeButtonRes(R.string.next, (dialog, which) -> {
                    // The grant result arrives in locationPermissionLauncher's callback, which
                    // goes on to checkLocationService or to the denial path.
                    pendingAction = ACTION_PERMISSION;
                    locationPermissionLauncher.launch(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION});
                })
                    .show();
        } else {
            checkLocationService();
        }
    }

    /**
     * Second step of the location gate. With no LocationManager the order is placed directly, and
     * with the GPS provider off a dialog offers the location settings. Returning from settings
     * reenters this method through locationSettingsLauncher, so the check repeats until GPS is on
     * or the user cancels.
     */
    private void checkLocationService() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm != null) {
            if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                String msg = messages.getServiceDisabledMessage();
                View dialogView = View.inflate(context, R.layout.custom_alert_dialog_message, null);
                TextView messageTv = dialogView.findViewById(R.id.message);
                messageTv.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                        ? Html.fromHtml(msg, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(msg));
                messageTv.setOnTouchListener(createLinkClickListener(messageTv));
                new ThemedDialogBuilder(context)
                        .setCancelable(false)
                        .setTitleRes(R.string.location_service)
                        .setCustomTitleView(dialogView)
                        .setPositiveButtonRes(R.string.cancel, (dialog, which) -> {
                            // Unlike the rationale dialog's cancel, a non-mandatory cancel here
                            // still places the order.
                            if (pendingSession != null) {
                                if (messages.getPolicy().isMandatory()) {
                                    pendingSession.dismissDialog();
                                    pendingSession = null;
                                } else {
                                    pendingSession.placeOrder(pendingParams);
                                }
                            }
                        })
                        .setNegativeButtonRes(R.string.open_settings, (dialog, which) -> {
                            pendingAction = ACTION_LOCATION_SETTINGS;
                            locationSettingsLauncher.launch(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        })
                        .show();
                // Stops here so the loading dialog and placeOrder wait until the service is turned
                // on.
                return;
            }
            // Resolves the location, then continues the pending order once dismissed
            LoadingDialog dialog = new LoadingDialog.LoadingDialogBuilder(context).forLocation(this, true).build();
            dialog.setOnDismissListener(dialog_ -> {
                if (pendingSession != null) {
                    pendingSession.placeOrder(pendingParams);
                }
            });
            dialog.show();
        } else if (pendingSession != null) {
            pendingSession.placeOrder(pendingParams);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back actions, including the toolbar arrow and the early exits below, end up here and
        // finish with the slide-right animation.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                finish();
            }
        });

        // The product id comes from the first present extra among "product_id", "key" and "id", in
        // that order.
        String productId = null;
        if (getIntent().getStringExtra("product_id") != null) {
            productId = getIntent().getStringExtra("product_id");
        } else if (getIntent().getStringExtra("key") != null) {
            productId = getIntent().getStringExtra("key");
        } else if (getIntent().getStringExtra("id") != null) {
            productId = getIntent().getStringExtra("id");
        }

        // Without a product the activity finishes before setContentView, so no view field is ever
        // assigned.
        if (productId == null) {
            getOnBackPressedDispatcher().onBackPressed();
            return;
        }
        product = settings.getProduct(productId);
        if (product == null) {
            getOnBackPressedDispatcher().onBackPressed();
            return;
        }

        // Runs before the layout is set; it only changes the window's status bar.
        applyProductOption(product.getOption());
        // messages is the location set. Its policy decides whether the location gate runs and
        // whether cancelling it drops the order.
        messages = settings.getPermissions().getLocation();
        cameraMessages = settings.getPermissions().getCamera();

        // Registered in onCreate because the Activity Result API requires registration before the
        // activity reaches STARTED.
        locationSettingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (pendingAction == ACTION_LOCATION_SETTINGS) {
                checkLocationService();
            }
        });

        // Handles the location permission request. A grant continues to checkLocationService. A
        // denial shows the configured message with a way to app settings, or, if that message is
        // empty, applies the mandatory rule directly.
        locationPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
            for (Map.Entry entry : result.entrySet()) {
                // Only the fine-location entry is acted on; other entries in the result map are
                // ignored.
                if (entry.getKey().equals(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                    if ((boolean) entry.getValue()) {
                        checkLocationService();
                    } else {
                        String msg = messages.getDeniedMessage();
                        if (!msg.isEmpty()) {
                            View dialogView = View.inflate(context, R.layout.custom_alert_dialog_message, null);
                            TextView messageTv = dialogView.findViewById(R.id.message);
                            messageTv.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                                    ? Html.fromHtml(msg, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(msg));
                            messageTv.setOnTouchListener(createLinkClickListener(messageTv));
                            new ThemedDialogBuilder(context)
                                    .setCancelable(false)
                                    .setTitleRes(R.string.permission_request)
                                    .setCustomTitleView(dialogView)
                                    .setPositiveButtonRes(R.string.cancel, (dialog, which) -> {
                                        if (pendingSession != null) {
                                            if (messages.getPolicy().isMandatory()) {
                                                pendingSession.dismissDialog();
                                                pendingSession = null;
                                            } else {
                                                pendingSession.placeOrder(pendingParams);
                                            }
                                        }
                                    })
                                    .setNegativeButtonRes(R.string.open_permissions, (dialog, which) -> {
                                        // Opens this app's system details page, where permissions
                                        // can be granted by hand. No result is awaited from that
                                        // screen, and the pending order is dropped.
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                                        intent.setData(Uri.parse("package:" + context.getPackageName()));
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                        context.startActivity(intent);
                                        if (pendingSession != null) {
                                            pendingSession.dismissDialog();
                                            pendingSession = null;
                                        }
                                    })
                                    .show();
                        } else if (pendingSession != null) {
                            if (messages.getPolicy().isMandatory()) {
                                pendingSession.dismissDialog();
                                pendingSession = null;
                            } else {
                                pendingSession.placeOrder(pendingParams);
                            }
                        }
                    }
                }
            }
        });

        // A non-zero "provider_id" locks the provider and takes precedence over "provider_ids".
        if (getIntent().getIntExtra("provider_id", 0) != 0) {
            providerLocked = true;
            providerId = getIntent().getIntExtra("provider_id", 0);
        } else if (getIntent().hasExtra("provider_ids")) {
            // Format: "id|name;id|name"
            String rawIds = getIntent().getStringExtra("provider_ids");
            // Throws if the extra exists but holds no string.
            Objects.requireNonNull(rawIds);
            String[] entries = rawIds.split(";");
            providerIds = new LinkedHashMap<>();
            for (String entry : entries) {
                // The limit of 2 keeps any further "|" inside the name, and an entry without "|"
                // maps its id to "". For example, "5|A;7" yields {"5"="A", "7"=""} in that order.
                String[] parts = entry.split("\\|", 2);
                providerIds.put(parts[0], parts.length > 1 ? parts[1] : "");
            }
        }
        // Opening slide-left transition, the counterpart of the back callback's slide-right.
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        setContentView(R.layout.order_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The arrow goes through the dispatcher so it shares the back callback's animation and
            // finish.
            toolbar.setNavigationOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());
        }
        toolbar.setTitle(product.getName());

        // Must exist before populateProviders and matchProvider read it.
        providerNames = new HashMap();
        providerAdapter = new ProviderAdapter();
        products = settings.getVouchersFiltered(product.getKey(), providerIds);
        providerRules = settings.getValidators();
        customerIdInput = findViewById(R.id.customerID);
        // Each TextInputEditText sits inside an inner frame of its TextInputLayout, so the layout
        // is its grandparent; the casts depend on that nesting.
        customerIdLayout = (TextInputLayout) customerIdInput.getParent().getParent();
        phoneEditText = findViewById(R.id.phoneNumber);
        phoneLayout = (TextInputLayout) phoneEditText.getParent().getParent();
        providerInput = findViewById(R.id.provider);
        toolsLayout = findViewById(R.id.tools);
        searchButton = findViewById(R.id.btnSearch);
        tabLayout = findViewById(R.id.tabs);

        // Hidden at start, and closeSearch keeps it hidden; refreshProducts adjusts toolsLayout
        // only while it is visible.
        searchButton.setVisibility(View.GONE);

        searchWatcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (productAdapter != null) {
                    productAdapter.getFilter().filter(s.toString());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };

        // View setup is deferred 200 ms, and setupProductList runs first so productAdapter exists
        // for later calls. The phone match is repeated after populateProviders because the one in
        // setupInputFields runs while providerNames is still empty and cannot select a provider.
        new Handler().postDelayed(() -> {
            setupProductList();
            setupInputFields();
            setupSearchBar();
            // Without cached vouchers, the dropdown and the phone match wait for refreshData,
            // which runs them once vouchers arrive.
            if (!products.isEmpty()) {
                populateProviders(false);
                if (!providerLocked && getIntent().getStringExtra("phone") != null) {
                    matchProvider(normalizePhone(getIntent().getStringExtra("phone")));
                }
            }
            refreshData(false);
        }, 200);

        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        // A pull forces a full reload. The swipe spinner is cleared at once because refreshData
        // shows its own loading dialog.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            refreshData(true);
            swipeRefreshLayout.setRefreshing(false);
        });
    }

    /**
     * Applies the product's options before the layout exists: a "background_color" (a string
     * Color.parseColor accepts) tints the status bar, except in dark mode.
     */
    private void applyProductOption(JSONObject option) {
        String background = option.optString("background_color");
        if (!settings.isDarkMode() && !background.isEmpty()) {
            getWindow().setStatusBarColor(Color.parseColor(background));
        }
    }

    /**
     * Configures the fields from the product. The customer-id label picks its end icon
     * case-insensitively: "barcode" or "qrcode" opens the scanner, "tanggal" opens the date
     * picker, and any other label opens the contact picker.
     */
    private void setupInputFields() {
        if (product.getCustomerIdLabel() != null) {
            customerIdLayout.setHint(product.getCustomerIdLabel());
            customerIdLayout.setVisibility(View.VISIBLE);
            if (product.getCustomerIdLabel().toLowerCase().contains("barcode") || product.getCustomerIdLabel().toLowerCase().contains("qrcode")) {
                scanMode = true;
                customerIdLayout.setEndIconDrawable(R.drawable.ic_crop_free_primary_24dp);
                customerIdLayout.setEndIconOnClickListener(v -> {
                    targetField = customerIdInput;
                    startBarcodeScan();
                });
            } else if (product.getCustomerIdLabel().toLowerCase().contains("tanggal")) {
                dateMode = true;
                customerIdLayout.setEndIconDrawable(R.drawable.ic_date_range_primary_24dp);
                customerIdLayout.setEndIconOnClickListener(v -> showDatePicker(customerIdInput));
            } else {
                // Other labels fill the field with a picked contact's phone number.
                customerIdLayout.setEndIconOnClickListener(v -> openPickerForField(customerIdInput, (phone, name, photo) -> setFieldText(customerIdInput, phone)));
            }
        }

        TextInputLayout inputLayout = (TextInputLayout) providerInput.getParent().getParent();
        inputLayout.setHint(product.getProviderLabel());
        // A locked provider cannot be changed by hand.
        if (providerLocked && providerId != 0) {
            inputLayout.setEnabled(false);
        }
        ((TextView) findViewById(R.id.voucherLabel)).setText(product.getVoucherLabel());
        voucherLabel = findViewById(R.id.voucherLabel);
        voucherLabel.setText(product.getVoucherLabel());

        phoneLayout.setVisibility(product.hasPhoneNumberField() ? View.VISIBLE : View.GONE);
        phoneLayout.setEndIconOnClickListener(v -> openPickerForField(phoneEditText, (phone, name, photo) -> setFieldText(phoneEditText, phone)));

        // The prefill happens before PhoneWatcher is attached below, so it starts no debounce
        // timer and the match is called directly.
        if (getIntent().getStringExtra("phone") != null) {
            phoneEditText.setText(getIntent().getStringExtra("phone"));
            if (!providerLocked) {
                matchProvider(normalizePhone(getIntent().getStringExtra("phone")));
            }
        }
        if (getIntent().getStringExtra("customer_id") != null) {
            customerIdInput.setText(getIntent().getStringExtra("customer_id"));
        }
        // From here on, each phone edit goes through the 400 ms debounce in PhoneWatcher.
        phoneEditText.addTextChangedListener(new PhoneWatcher(this));
    }

    /**
     * The layout manager depends on the show-image setting, so the image toggle in setupSearchBar
     * rebuilds it the same way.
     */
    private void setupProductList() {
        productList = findViewById(R.id.recyclerView);
        gridManager = settings.createLayoutManager(settings.shouldShowProductImage());
        productList.setLayoutManager(gridManager);
        productList.setItemAnimator(new DefaultItemAnimator());
        productAdapter = new ProductListAdapter2(this);
        productAdapter.setClickListener(new ProductListener(this));
        productList.setAdapter(productAdapter);
    }

    private void setupSearchBar() {
        searchInput = findViewById(R.id.search);
        TextInputLayout searchLayout = (TextInputLayout) searchInput.getParent().getParent();

        // Swaps the tool row for the search field, opens the keyboard and starts live filtering.
        searchButton.setOnClickListener(v -> {
            searchButton.setVisibility(View.GONE);
            toolsLayout.setVisibility(View.GONE);
            searchLayout.setVisibility(View.VISIBLE);
            searchInput.requestFocus();
            InputMethodManager imm = (InputMethodManager) OrderActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(searchInput, 1);
            }
            voucherLabel.setVisibility(View.GONE);
            searchInput.addTextChangedListener(searchWatcher);
            searchLayout.setEndIconOnClickListener(v2 -> {
                closeSearch();
                // Reapplying the provider closes search and rebuilds the list that the filter
                // narrowed.
                applyProvider(providerId);
            });
        });

        if (settings.shouldShowHideImageButton()) {
            // Flips the saved image setting, then rebuilds the layout manager and tells the
            // adapter, since both depend on it.
            findViewById(R.id.showHideImage).setOnClickListener(v -> {
                if (settings.shouldShowProductImage()) {
                    settings.saveShowProductImage(false);
                    Toaster.make(context, getString(R.string.image_hidden), Toast.LENGTH_SHORT, Toaster.TYPE_INFO).show();
                } else {
                    settings.saveShowProductImage(true);
                    Toaster.make(context, getString(R.string.image_showing), Toast.LENGTH_SHORT, Toaster.TYPE_INFO).show();
                }
                gridManager = settings.createLayoutManager(settings.shouldShowProductImage());
                productList.setLayoutManager(gridManager);
                productAdapter.setShowImages(settings.shouldShowProductImage());
            });
        } else {
            findViewById(R.id.showHideImage).setVisibility(View.GONE);
        }

        // Flips the sort order: sorted means ascending price in refreshProducts, unsorted means by
        // name. applyProvider re-sorts and redraws at once.
        findViewById(R.id.sort).setOnClickListener(v -> {
            if (settings.isSorted()) {
                settings.saveSort(false);
                Toaster.make(context, getString(R.string.sort_by_name), Toast.LENGTH_SHORT, Toaster.TYPE_INFO).show();
            } else {
                settings.saveSort(true);
                Toaster.make(context, getString(R.string.sort_by_low_price), Toast.LENGTH_SHORT, Toaster.TYPE_INFO).show();
            }
            applyProvider(providerId);
        });
    }

    private void closeSearch() {
        // The watcher comes off before the text is cleared, so setText("") does not run one more
        // filter.
        searchInput.removeTextChangedListener(searchWatcher);
        voucherLabel.setVisibility(View.VISIBLE);
        searchButton.setVisibility(View.GONE);
        TextInputLayout searchLayout = (TextInputLayout) searchInput.getParent().getParent();
        searchLayout.setVisibility(View.GONE);
        searchInput.setText("");
        toolsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Loads the product's vouchers and the provider rules from the API. A non-forced call returns
     * early when cached vouchers and rules are both non-empty, so opening the screen with a warm
     * cache sends no request.
     */
    private void refreshData(boolean force) {
        if (!force && !products.isEmpty() && providerRules.length() != 0) {
            return;
        }
        // Not cancelable, so the user waits for onSuccess or onError, which both dismiss it first.
        final LoadingDialog pd = new LoadingDialog.LoadingDialogBuilder(context).setMessage(getString(R.string.loading)).setCancelable(false).build();
        pd.show();
        Map params = settings.buildRequestParams();
        // The response is read for "validators" and "vouchers" objects, each holding a "results"
        // array.
        params.put("requests[0]", "balance");
        params.put("requests[2]", "validators");
        params.put("requests[vouchers][product]", product.getKey());

        new ApiClient(this).post(settings.buildApiUrl("get"), params, new ApiClient.ResultListener() {
            @Override
            public void onSuccess(String response) {
                pd.dismiss();
                try {
                    JSONObject json = new JSONObject(response);
                    // A false "success" shows the server's message and keeps the current data.
                    if (!json.getBoolean("success")) {
                        LoginErrorDialogs.showErrorDialog(context, json.getString("message"), false);
                        return;
                    }
                    if (json.has("validators")) {
                        // Rules are cached in settings so a later non-forced open can skip the
                        // request.
                        providerRules = json.getJSONObject("validators").getJSONArray("results");
                        settings.setValidators(providerRules);
                    }
                    if (json.has("vouchers")) {
                        // Saved and then read back, so the provider_ids filter in getVouchersFiltered
                        // applies to the fresh data.
                        settings.saveVouchers(product.getKey(), json.getJSONObject("vouchers").getJSONArray("results"));
                        products = settings.getVouchersFiltered(product.getKey(), providerIds);
                        // The intent's provider lock is reapplied, and the provider state and
                        // dropdown are reset, so populateProviders rebuilds everything from the
                        // new list.
                        if (getIntent().getIntExtra("provider_id", 0) != 0) {
                            providerLocked = true;
                            providerId = getIntent().getIntExtra("provider_id", 0);
                        }
                        providerNames = new HashMap();
                        matchedPrefix = null;
                        providerInput.setAdapter(null);
                        providerInput.setText("");
                        if (productAdapter != null) {
                            productAdapter.clearProducts();
                        }
                        populateProviders(force);
                        // Phone matching is redone only on a non-forced load; after a forced
                        // refresh the provider comes from the lock or from the user.
                        if (!force && !providerLocked && getIntent().getStringExtra("phone") != null) {
                            matchProvider(normalizePhone(getIntent().getStringExtra("phone")));
                        }
                    }
                } catch (JSONException ex) {
                    // Parse errors are shown with the exception's message.
                    String message = ex.getMessage();
                    Objects.requireNonNull(message);
                    LoginErrorDialogs.showErrorDialog(context, message, false);
                }
            }

            @Override
            public void onError(String errorMessage) {
                pd.dismiss();
                LoginErrorDialogs.showErrorDialog(context, errorMessage, false);
            }
        });
    }

    // Picks the provider whose number pattern matches the entered phone number
    final void matchProvider(String phone) {
        // Tests the phone against each rule with find(), so a pattern can match anywhere unless it
        // is anchored. Ids from matching rules that exist in providerNames are collected once
        // each. For example, phone "08123" against {regex "^0812", providers [3, 9]}, with only
        // "9" in providerNames, gives matchedIds ["9"] and selects 9.
        if (matchedPrefix != null && phone.startsWith(matchedPrefix)) {
            return;
        }
        // A malformed rule ends matching without changing the selected provider.
        try {
            List<String> matchedIds = new ArrayList();
            int found = 0;
            for (int i = 0; i < providerRules.length(); i++) {
                JSONObject rule = providerRules.getJSONObject(i);
                Pattern regex = Pattern.compile(rule.getString("regex"));
                Matcher matcher = regex.matcher(phone);
                if (matcher.find()) {
                    // Set on any regex hit, even before a known provider is found; the no-match
                    // branch below clears it again.
                    matchedPrefix = phone;
                    JSONArray providers = rule.getJSONArray("providers");
                    for (int p = 0; p < providers.length(); p++) {
                        String providerKey = String.valueOf(providers.getInt(p));
                        if (providerNames.containsKey(providerKey)) {
                            if (!matchedIds.contains(providerKey)) {
                                matchedIds.add(providerKey);
                            }
                            // found keeps the first known provider of the first matching rule;
                            // later rules only add to matchedIds.
                            if (found == 0) {
                                found = providers.getInt(p);
                            }
                        }
                    }
                }
            }
            if (found != 0) {
                // Only on this host is the dropdown narrowed to the matched providers.
                if (settings.getHost().equals("store-a.example")) {
                    filterProviders(matchedIds);
                }
                // Selecting shows the provider's name, lists its vouchers and hides the tabs.
                providerId = found;
                providerInput.setText((CharSequence) providerNames.get(String.valueOf(found)));
                applyProvider(providerId);
                tabLayout.setVisibility(View.GONE);
            } else {
                // With no known provider, the selection is cleared and the list emptied. On that
                // host the full dropdown is rebuilt, since filterProviders may have narrowed it.
                matchedPrefix = null;
                if (settings.getHost().equals("store-a.example")) {
                    providerNames = new HashMap();
                    populateProviders(false);
                }
                providerInput.setText("");
                productAdapter.clearProducts();
                tabLayout.setVisibility(View.GONE);
            }
        } catch (JSONException ex) {
        }
    }

    /**
     * Opens the scanner, asking for the camera first on API 23 and up when it is not granted.
     */
    final void startBarcodeScan() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            String msg = cameraMessages.getRationaleMessage();
            View dialogView = View.inflate(context, R.layout.custom_alert_dialog_message, null);
            TextView messageTv = dialogView.findViewById(R.id.message);
            messageTv.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? Html.fromHtml(msg, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(msg));
            messageTv.setOnTouchListener(createLinkClickListener(messageTv));
            new ThemedDialogBuilder(context)
                    .setCancelable(false)
                    .setTitleRes(R.string.permission_request)
                    .setCustomTitleView(dialogView)
                    .setPositiveButtonRes(R.string.cancel, (dialog, which) -> {
                        if (messages.getPolicy().isMandatory()) {
                            ExitActivity.exitApp(context);
                        }
                    })
                    .setNegativeButtonRes(R.string.next, (dialog, which) ->
                            requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 101))
                    .show();
        } else {
            showScanner();
        }
    }

    /**
     * Handles the camera request from startBarcodeScan. An empty grantResults, as from an
     * interrupted request, counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 101) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showScanner();
            } else {
                String msg = cameraMessages.getDeniedMessage();
                // With an empty denial message nothing is shown and the scan is not started.
                if (!msg.isEmpty()) {
                    View dialogView = View.inflate(context, R.layout.custom_alert_dialog_message, null);
                    TextView messageTv = dialogView.findViewById(R.id.message);
                    messageTv.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                            ? Html.fromHtml(msg, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(msg));
                    messageTv.setOnTouchListener(createLinkClickListener(messageTv));
                    new ThemedDialogBuilder(context)
                            .setCancelable(false)
                            .setTitleRes(R.string.permission_request)
                            .setCustomTitleView(dialogView)
                            .setPositiveButtonRes(R.string.cancel, (dialog, which) -> {
                            })
                            .setNegativeButtonRes(R.string.open_permissions, (dialog, which) -> {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.setData(Uri.parse("package:" + context.getPackageName()));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                context.startActivity(intent);
                            })
                            .show();
                }
            }
        }
    }

    /**
     * Hosts the scanner in a bottom sheet. The camera starts only once the sheet is shown, with
     * the peek height set to the screen height so the sheet opens fully. Dismissal stops the
     * camera and clears barcodeScanner, so onPause and onResume leave it alone afterwards.
     */
    private void showScanner() {
        View sheetView = View.inflate(context, R.layout.barcode_scanner, null);
        barcodeScanner = new ZXingScannerView(this);
        ((ViewGroup) sheetView.findViewById(R.id.content_frame)).addView(barcodeScanner);
        bottomSheet = new BottomSheetDialog(context);
        bottomSheet.setContentView(sheetView);
        bottomSheet.setOnShowListener(dialog -> {
            FrameLayout bottomSheetLayout = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
            if (bottomSheetLayout != null) {
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int screenHeight = metrics.heightPixels;
                BottomSheetBehavior.from(bottomSheetLayout).setPeekHeight(screenHeight);
                barcodeScanner.setResultHandler(this);
                barcodeScanner.startCamera();
            }
        });
        bottomSheet.setOnDismissListener(dialog -> {
            if (barcodeScanner != null) {
                barcodeScanner.stopCamera();
                barcodeScanner = null;
            }
        });
        bottomSheet.show();
    }

    /**
     * Picking a day writes it as dd/MM/yyyy and closes the dialog; there is no confirm button.
     * CalendarView months are 0-based, hence month + 1, and single digits get a leading zero, so
     * day 5 becomes "05".
     */
    final void showDatePicker(EditText dstEditText) {
        CalendarView calendarView = new CalendarView(context);
        Dialog dialog = new ThemedDialogBuilder(context)
                .setCustomTitleView(calendarView)
                .create();
        dialog.setOnShowListener(d -> calendarView.setOnDateChangeListener((view, year, month, dayOfMonth) -> {
            String dayStr = String.valueOf(dayOfMonth);
            String monthStr = String.valueOf(month + 1);
            String yearStr = String.valueOf(year);
            if (dayStr.length() == 1) {
                dayStr = "0" + dayStr;
            }
            if (monthStr.length() == 1) {
                monthStr = "0" + monthStr;
            }
            dstEditText.setText(dayStr + "/" + monthStr + "/" + yearStr);
            d.dismiss();
        }));
        dialog.show();
    }

    /**
     * Dismissing the sheet also stops the camera through the dismiss listener set in showScanner.
     */
    @Override
    public void handleResult(Result rawResult) {
        targetField.setText(rawResult.getText());
        if (bottomSheet != null) {
            bottomSheet.dismiss();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The refresh action appears only for three particular hosts; elsewhere, pulling the list
        // is how to reload.
        if (settings.getHost().equals("store-b.example")
                || settings.getHost().equals("store-c.example")
                || settings.getHost().equals("store-d.example")) {
            MenuItem refreshItem = menu.add(R.string.refresh);
            refreshItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
            refreshItem.setIcon(R.drawable.ic_baseline_refresh_white_24);
            refreshItem.setOnMenuItemClickListener(menuItem -> {
                refreshData(true);
                // Returning false lets normal menu handling continue after the refresh starts.
                return false;
            });
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While the sheet is open the scanner follows the activity lifecycle: stopCamera() on
        // pause, and the handler is reattached with setResultHandler() on resume.
        if (barcodeScanner != null) {
            barcodeScanner.stopCamera();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (barcodeScanner != null) {
            barcodeScanner.setResultHandler(this);
            barcodeScanner.startCamera();
        }
    }

    // Opens the terms, privacy policy or an external link tapped in a message
    private View.OnTouchListener createLinkClickListener(TextView messageTv) {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Spanned widgetText = (Spanned) messageTv.getText();
                // The touch point is turned into a character offset, and getSpans(offset, offset)
                // returns the links covering that character; only the first is used.
                int offset = settings.charOffsetForPoint(messageTv, event.getX(), event.getY());
                URLSpan[] spans = widgetText.getSpans(offset, offset, URLSpan.class);
                if (spans.length > 0) {
                    // "tos" and "privacy-policy" are in-app links. Any other URL is opened through
                    // settings.openLink.
                    if (spans[0].getURL().equals("tos")) {
                        new TermsBottomSheet(OrderActivity.this, true).setListener(new TermsBottomSheet.TermsListener() {
                            @Override
                            public void onAgree() {
                            }

                            @Override
                            public void onDisagree() {
                                // Refusing the terms exits the app only under a mandatory policy.
                                if (messages.getPolicy().isMandatory()) {
                                    ExitActivity.exitApp(context);
                                }
                            }
                        }).show();
                    } else if (spans[0].getURL().equals("privacy-policy")) {
                        new PrivacyPolicyDialog(OrderActivity.this, true).setListener(new PrivacyPolicyDialog.PrivacyPolicyListener() {
                            @Override
                            public void onAgree() {
                            }

                            @Override
                            public void onDisagree() {
                                if (messages.getPolicy().isMandatory()) {
                                    ExitActivity.exitApp(context);
                                }
                            }
                        }).show();
                    } else {
                        settings.openLink(spans[0].getURL());
                    }
                    // Returns false after opening a link and true otherwise, so touches that hit
                    // no link are consumed.
                    return false;
                }
                return true;
            }
        };
    }

    /**
     * Builds the dropdown from products in list order, one item per distinct provider, recording
     * names in providerNames. Ids already in the map are skipped, so a rebuild needs an empty map.
     * The force flag is captured by the click listener: after a forced refresh, picking the
     * current provider again still reloads its list.
     */
    private void populateProviders(boolean force) {
        providerAdapter = new ProviderAdapter();
        providerInput.setAdapter(providerAdapter);
        Iterator productIterator = products.iterator();
        while (productIterator.hasNext()) {
            VoucherModel voucher = (VoucherModel) productIterator.next();
            String providerKey = String.valueOf(voucher.getProviderId());
            if (!providerNames.containsKey(providerKey)) {
                providerNames.put(providerKey, voucher.getProviderName());
                ProviderItem item = new ProviderItem();
                item.setId(voucher.getProviderId());
                item.setName(voucher.getProviderName());
                item.setSelected(false);
                providerAdapter.addItem(item);
            }
        }
        providerInput.setOnItemClickListener((parent, view, pos, id) -> {
            // getItemId returns the provider id, not the row position.
            int clickedId = (int) providerAdapter.getItemId(pos);
            if (!force && providerId == clickedId) {
                return;
            }
            providerId = clickedId;
            applyProvider(providerId);
        });
        // A locked provider is shown and listed only if the vouchers contain it; otherwise nothing
        // is selected.
        if (providerLocked && providerNames.containsKey(String.valueOf(providerId))) {
            providerInput.setText((CharSequence) providerNames.get(String.valueOf(providerId)));
            applyProvider(providerId);
        }
    }

    /**
     * Narrowed dropdown used by matchProvider: only providers in matchedIds, once each, in product
     * order. providerNames is left untouched, so a later match still sees all providers.
     */
    private void filterProviders(List<String> matchedIds) {
        providerAdapter = new ProviderAdapter();
        providerInput.setAdapter(providerAdapter);
        List<String> addedIds = new ArrayList();
        for (int i = 0; i < products.size(); i++) {
            String providerKey = String.valueOf(((VoucherModel) products.get(i)).getProviderId());
            if (matchedIds.contains(providerKey) && !addedIds.contains(providerKey)) {
                addedIds.add(providerKey);
                ProviderItem item = new ProviderItem();
                item.setId(((VoucherModel) products.get(i)).getProviderId());
                item.setName(((VoucherModel) products.get(i)).getProviderName());
                item.setSelected(false);
                providerAdapter.addItem(item);
            }
        }
        providerInput.setOnItemClickListener((parent, view, pos, id) -> {
            int clickedId = (int) providerAdapter.getItemId(pos);
            // Unlike populateProviders, reselecting the current provider never reloads here.
            if (providerId != clickedId) {
                providerId = clickedId;
                applyProvider(providerId);
            }
        });
    }

    /**
     * Provider changes from the dropdown, phone matching, search close and sort go through here,
     * which also closes any open search.
     */
    private void applyProvider(int selectedProviderId) {
        refreshProducts(selectedProviderId, true);
    }

    /**
     * Sorts the full list in place, then shows one provider's vouchers; an id of 0 changes
     * nothing. Example: A(provider 3, price 2000), B(9, 1000) and C(3, 1500), sorted by price for
     * provider 3, show C then A.
     */
    private void refreshProducts(int forcedProviderId, boolean resetSearch) {
        if (forcedProviderId != 0) {
            if (settings.isSorted()) {
                // Ascending price when sorting is on; otherwise by name with String.compareTo,
                // which puts uppercase before lowercase.
                Collections.sort(products, (v1, v2) -> v1.getPrice() - v2.getPrice());
            } else {
                Collections.sort(products, (v1, v2) -> v1.getName().compareTo(v2.getName()));
            }
            if (resetSearch) {
                closeSearch();
            }
            providerInput.setAdapter(providerAdapter);
            // The adapter is refilled from scratch, so the previous provider's vouchers are
            // dropped.
            productAdapter.clearProducts();
            for (int i = 0; i < products.size(); i++) {
                if (((VoucherModel) products.get(i)).getProviderId() == forcedProviderId) {
                    productAdapter.addProduct((VoucherModel) products.get(i));
                }
            }
            // The tool row follows the list only while the search button is visible, and hides
            // when no voucher matches.
            if (searchButton.getVisibility() == View.VISIBLE) {
                if (productAdapter.getItemCount() > 0) {
                    toolsLayout.setVisibility(View.VISIBLE);
                } else {
                    toolsLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Dropdown adapter backed by its own items list instead of ArrayAdapter's storage. getItem
     * returns the name, which ArrayAdapter's getView draws into R.id.name, and getItemId returns
     * the provider id.
     */
    class ProviderAdapter extends ArrayAdapter {
        private final ArrayList items = new ArrayList();

        ProviderAdapter() {
            super(context, R.layout.order_provider_list, R.id.name);
        }

        private void addItem(ProviderItem item) {
            items.add(item);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // The name is what the row shows and what a pick puts into providerInput.
            return ((ProviderItem) items.get(position)).getName();
        }

        @Override
        public long getItemId(int position) {
            return ((ProviderItem) items.get(position)).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            if (position == 0) {
                view.findViewById(R.id.divider).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.divider).setVisibility(View.GONE);
            }
            return view;
        }
    }

    /**
     * Provider row data copied from a voucher's id and name.
     */
    private static class ProviderItem {
        private int id;
        private String name;
        private boolean selected;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        private void setSelected(boolean selected) {
            this.selected = selected;
        }
    }
}
