/*
 * Runs the order screen for one product. onCreate looks up the product from intent extras, sets up
 * the two input fields and the header, and then calls refreshFields. It uses cached vouchers and
 * validators when both exist and otherwise fetches them from the API first. Provider tabs are
 * fixed when a preset provider has vouchers; otherwise matchProviders picks them from validators
 * as the phone text changes, and showProviderTabs builds one voucher list per provider.
 * showItemDialog opens an OrderFlow whose submit lands in OrderActionCallback. That callback parks
 * the flow in pendingDialog and pendingData and runs the location permission and GPS steps, which
 * may then place the order or dismiss the flow. Barcode scans, voice input and the system settings
 * screens share targetInput and pendingAction to send each result back to the right field or step.
 */
package com.w38s;

import agenpulsa.expay.R;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.account.Permissions;
import app.account.Product;
import app.account.VoucherModel;
import app.dialog.LoginErrorDialogs;
import app.dialog.OrderFlow;
import app.dialog.PrivacyPolicyDialog;
import app.dialog.TermsBottomSheet;
import app.dialog.ThemedDialogBuilder;
import app.fragment.OrderListFragment;
import app.ui2.ApiClient;

import adapters.FavoriteProductAdapter;
import adapters.FragmentTabAdapter;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import app.dialog.LoadingDialog;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Order screen for a single product, chosen by intent extras. Provider tabs come either from a
 * fixed provider or from validators matched against the phone input. Scan results arrive through
 * ZXingScannerView.ResultHandler.
 */
public class OrderActivityV2 extends ContactPickerActivity implements ZXingScannerView.ResultHandler {

    /**
     * Reruns provider matching on every phone edit. refreshFields detaches it once a fixed
     * provider with vouchers is found, so typing a number no longer changes the tabs.
     */
    TextWatcher phoneWatcher;
    Product product;
    /**
     * Input that last produced a validator match. matchProviders skips all work while new input
     * starts with it. It is reset to null when nothing matches and after a successful fetch, which
     * forces a full rematch.
     */
    String lastMatchedInput;
    /**
     * Validator objects, each with a "regex" string and a "providers" array of integer ids. A
     * regex found anywhere in the normalized phone text selects its providers.
     */
    JSONArray validators;
    /**
     * VoucherModel entries for this product, filtered by providerIds when that map is set. Every
     * tab's voucher list is taken from here.
     */
    ArrayList providerList;
    /**
     * Maps a provider id, as a string, to the first provider name seen for it in providerList.
     * refreshFields rebuilds it, and matchProviders uses it to drop ids that have no vouchers.
     */
    HashMap providerNames;
    /**
     * Filled only from the "provider_ids" extra. Insertion order fixes the tab order, and each
     * value is an optional tab title, empty when an entry has no "|" part.
     */
    LinkedHashMap providerIds;
    /**
     * Both are set from the extras. refreshFields clears them when no voucher in providerList
     * belongs to fixedProviderId, which sends the screen back to phone-based matching.
     */
    boolean hasFixedProvider = false;
    int fixedProviderId = 0;
    TextInputEditText customerIdInput;
    TextInputEditText phoneInput;
    TextInputLayout customerIdLabel;
    TextInputLayout phoneLabel;
    /**
     * Request, denied and GPS-disabled texts, plus the policy flags that decide whether a refused
     * location step cancels the order or lets it go ahead.
     */
    Permissions.PermissionMessages locationMessages;
    Permissions.PermissionMessages cameraMessages;
    /**
     * Set by refreshFields from words in the customer id label. They choose the end icon and the
     * icon action inside the order flow, and neither flag is cleared once set.
     */
    boolean hasBarcodeField;
    boolean hasDateField;
    LinearLayout tabsLayout;
    TabLayout tabLayout;
    ViewPager2 pager;
    /**
     * One launcher serves both speech recognition and the location settings screen. pendingAction
     * tells its callback which of the two has returned.
     */
    ActivityResultLauncher speechLauncher;
    ActivityResultLauncher locationPermissionLauncher;
    /**
     * The order flow waiting on the location steps, and the data it submitted.
     * OrderActionCallback.onSubmit sets them; they are used by placeOrder, and the flow is set to
     * null after dismissDialog.
     */
    OrderFlow pendingDialog;
    Map pendingData;
    /**
     * Values for pendingAction. Only REQUEST_GPS and REQUEST_SPEECH are tested, and only in the
     * speechLauncher callback; 0 means nothing is pending yet.
     */
    final int REQUEST_GPS = 1;
    final int REQUEST_PERMISSION = 2;
    final int REQUEST_SPEECH = 3;
    int pendingAction = 0;
    /**
     * Hold only the most recent deletion from the recent-numbers list, so the Snackbar undo can
     * put it back. deletedIndex is -1 when there is nothing to undo.
     */
    String lastDeletedNumber;
    int deletedIndex = -1;
    /**
     * Field that the next scan result, voice transcript or date pick writes into. scanBarcode and
     * startVoiceInput set it before they start.
     */
    EditText targetInput;
    /**
     * Exist only while the scanner sheet is open. The dismiss listener stops the camera and nulls
     * barcodeView, after which onPause and onResume leave the camera alone.
     */
    BottomSheetDialog bottomSheetDialog;
    ZXingScannerView barcodeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Back, whether from the toolbar arrow or from the early exits below, finishes the screen
        // with a slide-to-the-right transition.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(
                true) {
            @Override
            public void handleOnBackPressed() {
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                finish();
            }
        });

        locationMessages = settings.getPermissions().getLocation();
        cameraMessages = settings.getPermissions().getCamera();

        // Both launchers are registered here, before the activity starts, as the Activity Result
        // API requires. For the GPS case the callback ignores the result code and simply checks
        // again whether GPS is now on.
        speechLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            ActivityResult activityResult = (ActivityResult) result;

            if (pendingAction == REQUEST_GPS) {
                ensureLocationEnabled();
            } else if (pendingAction == REQUEST_SPEECH && activityResult.getResultCode() == RESULT_OK) {
                Intent data = activityResult.getData();

                if (targetInput != null) {
                    // Only the first recognition candidate is used, with all whitespace removed.
                    // For example, "0812 3456" becomes "08123456".
                    ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

                    if (results != null) {
                        targetInput.setText(results.get(0).replaceAll("\\s+", ""));
                    }
                }
            }
        });

        // Only the fine location entry in the grant map is acted on; any other permission in the
        // map is skipped.
        locationPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
            Map grants = (Map) result;

            for (Map.Entry entry : (Set<Map.Entry>) grants.entrySet()) {
                if (!((String) entry.getKey()).equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    continue;
                }

                if (!((Boolean) entry.getValue())) {
                    // With a non-empty denied message, the user chooses between cancelling and
                    // opening app settings. With an empty one, the cancel outcome applies at once.
                    // In both cases a mandatory policy dismisses the flow, and an optional one
                    // places the order without location.
                    String message = locationMessages.getDeniedMessage();

                    if (!message.isEmpty()) {
                        View dialogView = View.inflate(context, R.layout.custom_alert_dialog_message, null);
                        TextView messageText = dialogView.findViewById(R.id.message);

                        messageText.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(message));
                        messageText.setOnTouchListener(createLinkClickListener(messageText));

                        new ThemedDialogBuilder(context).setCancelable(false).setTitleRes(R.string.permission_request).setCustomView(dialogView).setPositiveButtonRes(R.string.cancel, (dialog, which) -> {
                            if (pendingDialog != null) {
                                if (locationMessages.getPolicy().isMandatory()) {
                                    pendingDialog.dismissDialog();
                                    pendingDialog = null;
                                } else {
                                    pendingDialog.placeOrder(pendingData);
                                }
                            }
                        }).setNegativeButtonRes(R.string.open_permissions, (dialog, which) -> {
                            // Opening app settings always dismisses the pending flow, whatever the
                            // policy. Then the app details screen for this package opens in a new
                            // task, kept out of history and recents.
                            if (pendingDialog != null) {
                                pendingDialog.dismissDialog();
                                pendingDialog = null;
                            }

                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setData(Uri.parse("package:" + context.getPackageName()));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            context.startActivity(intent);
                        }).show();
                    } else {
                        if (pendingDialog != null) {
                            if (locationMessages.getPolicy().isMandatory()) {
                                pendingDialog.dismissDialog();
                                pendingDialog = null;
                            } else {
                                pendingDialog.placeOrder(pendingData);
                            }
                        }
                    }
                } else {
                    // Permission granted, so the GPS check runs next and can then place the order.
                    ensureLocationEnabled();
                }
            }
        });

        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        setContentView(R.layout.order_activity_v2);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            toolbar.setNavigationOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());
        }

        // The product key is the first non-null of "product_id", "key" and "id". If none is set,
        // or settings.getProduct does not know the key, the screen closes through the back
        // callback before any view is touched.
        String productKey = null;

        if (getIntent().getStringExtra("product_id") != null) {
            productKey = getIntent().getStringExtra("product_id");
        } else if (getIntent().getStringExtra("key") != null) {
            productKey = getIntent().getStringExtra("key");
        } else if (getIntent().getStringExtra("id") != null) {
            productKey = getIntent().getStringExtra("id");
        }

        if (productKey == null) {
            getOnBackPressedDispatcher().onBackPressed();

            return;
        }

        // A nonzero "provider_id" fixes one provider. Otherwise "provider_ids" holds entries such
        // as "5|Alpha;7", which give providerIds {5="Alpha", 7=""} and make 5, the first entry,
        // the fixed provider. Each id before the "|" must parse with Integer.parseInt.
        if (getIntent().getIntExtra("provider_id", 0) != 0) {
            hasFixedProvider = true;
            fixedProviderId = getIntent().getIntExtra("provider_id", 0);
        } else if (getIntent().hasExtra("provider_ids")) {
            String[] providers = getIntent().getStringExtra("provider_ids").split(";");

            providerIds = new LinkedHashMap();

            for (String provider : providers) {
                String[] parts = provider.split("\\|", 2);

                providerIds.put(parts[0], parts.length > 1 ? parts[1] : "");

                if (fixedProviderId == 0) {
                    hasFixedProvider = true;

                    fixedProviderId = Integer.parseInt(parts[0]);
                }
            }
        }

        product = settings.getProduct(productKey);

        if (product == null) {
            getOnBackPressedDispatcher().onBackPressed();

            return;
        }

        setupHeader(product.getHeader());

        // Vouchers and validators come from settings first; if either is empty, the API call
        // further down fills them.
        providerList = settings.getVouchersFiltered(product.getCode(), providerIds);
        validators = settings.getValidators();
        customerIdInput = findViewById(R.id.customerID);
        phoneInput = findViewById(R.id.phoneNumber);
        customerIdLabel = findViewById(R.id.customerIdLabel);
        phoneLabel = findViewById(R.id.phoneNumberLabel);
        tabsLayout = findViewById(R.id.tabsLayout);
        tabLayout = findViewById(R.id.tabs);
        pager = findViewById(R.id.pager);
        phoneWatcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // The watcher detaches itself while matching runs and reattaches afterwards.
                // Matching works on the text returned by normalizePhone, not on the raw field.
                phoneInput.removeTextChangedListener(this);

                matchProviders(normalizePhone(s.toString()));

                phoneInput.addTextChangedListener(this);
            }
        };

        phoneInput.addTextChangedListener(phoneWatcher);

        if (product.getCustomerIdLabel() != null && !product.getCustomerIdLabel().isEmpty()) {
            customerIdLabel.setHint(product.getCustomerIdLabel());
        }

        if (product.getPhoneLabel() != null && !product.getPhoneLabel().isEmpty()) {
            phoneLabel.setHint(product.getPhoneLabel());
        }

        if (product.getCustomerIdType() != null) {

            String s = product.getCustomerIdType();

            // Customer id input types: "rp" means grouped digits, "number" means digits, "email"
            // means an address, and anything else means plain text.
            switch (s) {
                case "rp":
                    customerIdInput.setInputType(InputType.TYPE_CLASS_NUMBER);

                    // Formats the amount with thousands separators while typing
                    customerIdInput.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s,
                                                      int start,
                                                      int count,
                                                      int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s,
                                                  int start,
                                                  int before,
                                                  int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            // The watcher removes itself before setText; otherwise setText would
                            // call afterTextChanged again for its own change.
                            customerIdInput.removeTextChangedListener(this);

                            try {
                                // Strips everything but digits and regroups them using the
                                // Indonesian locale, which separates thousands with dots, so
                                // typing "1234567" shows "1.234.567". If the text is empty or the
                                // number is too large for a long, parseLong throws and the catch
                                // leaves the text as typed.
                                String value = editable.toString().replaceAll("\\D", "");
                                DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(new Locale("in", "ID"));

                                df.applyPattern("#,##0.###");

                                String formatted = df.format(Long.parseLong(value));

                                customerIdInput.setText(formatted);

                                // Keeps the cursor after the last digit once the text has been
                                // replaced.
                                if (customerIdInput.getText() != null) {
                                    customerIdInput.setSelection(customerIdInput.getText().length());
                                }
                            } catch (NumberFormatException e) {
                            }

                            customerIdInput.addTextChangedListener(this);
                        }
                    });

                    break;
                case "number":
                    customerIdInput.setInputType(InputType.TYPE_CLASS_NUMBER);

                    break;
                case "email":
                    customerIdInput.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

                    break;
                default:
                    customerIdInput.setInputType(InputType.TYPE_CLASS_TEXT);
            }
        }

        if (product.getPhoneType() != null) {

            String phoneType = product.getPhoneType();

            // The phone type goes through an index: "rp" is 0, "text" is 1 and "email" is 2. Any
            // other value falls to the numeric default, whereas an unknown customer id type falls
            // to plain text.
            int typeIndex = -1;

            switch (phoneType) {
                case "rp":
                    typeIndex = 0;
                    break;
                case "text":
                    typeIndex = 1;
                    break;
                case "email":
                    typeIndex = 2;
                    break;
                default:
                    break;
            }

            switch (typeIndex) {
                case 0:
                    phoneInput.setInputType(InputType.TYPE_CLASS_NUMBER);

                    // Formats the amount with thousands separators while typing
                    phoneInput.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s,
                                                      int start,
                                                      int count,
                                                      int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s,
                                                  int start,
                                                  int before,
                                                  int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            // The same digit grouping as the customer id field. Only this watcher
                            // is removed, so phoneWatcher also sees the formatted text that
                            // setText writes.
                            phoneInput.removeTextChangedListener(this);

                            try {
                                String value = editable.toString().replaceAll("\\D", "");
                                DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(new Locale("in", "ID"));

                                df.applyPattern("#,##0.###");

                                String formatted = df.format(Long.parseLong(value));

                                phoneInput.setText(formatted);

                                if (phoneInput.getText() != null) {
                                    phoneInput.setSelection(phoneInput.getText().length());
                                }
                            } catch (NumberFormatException e) {
                            }

                            phoneInput.addTextChangedListener(this);
                        }
                    });

                    break;
                case 1:
                    phoneInput.setInputType(InputType.TYPE_CLASS_TEXT);

                    break;
                case 2:
                    phoneInput.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

                    break;
                default:
                    phoneInput.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
        }

        // Each product flag shows or hides the picker, scan and voice button row of its field.
        findViewById(R.id.customerIDButtons).setVisibility(product.hasCustomerIdButtons() ? View.VISIBLE : View.GONE);
        findViewById(R.id.phoneNumberButtons).setVisibility(product.hasPhoneButtons() ? View.VISIBLE : View.GONE);

        // The color is applied only in light mode. The extra must be a
        // string Color.parseColor accepts, such as "#RRGGBB".
        if (!settings.isDarkMode() && getIntent().hasExtra("attr_background_color") && !getIntent().getStringExtra("attr_background_color").isEmpty()) {
            // The same colour goes to the status bar, toolbar and header, replacing any header
            // colour that setupHeader set.
            int color = Color.parseColor(getIntent().getStringExtra("attr_background_color"));

            getWindow().setStatusBarColor(color);
            toolbar.setBackgroundColor(color);

            ((LinearLayout) findViewById(R.id.header)).setBackgroundColor(color);
        }

        ImageView iconView;

        // attr_circle_icon decides which of the two image views shows the icon; the other is
        // hidden.
        if (getIntent().getBooleanExtra("attr_circle_icon", false)) {
            iconView = findViewById(R.id.iconCircle);

            iconView.setVisibility(View.VISIBLE);

            findViewById(R.id.icon).setVisibility(View.GONE);
        } else {
            iconView = findViewById(R.id.icon);

            iconView.setVisibility(View.VISIBLE);

            findViewById(R.id.iconCircle).setVisibility(View.GONE);
        }

        // attr_show_icon defaults to true. A failed load from either source shows the broken-image
        // drawable.
        if (getIntent().getBooleanExtra("attr_show_icon", true)) {
            if (getIntent().hasExtra("attr_icon") && !getIntent().getStringExtra("attr_icon").isEmpty()) {
                Picasso.get().load(getIntent().getStringExtra("attr_icon")).error(R.drawable.image_broken).into(iconView);
            } else {
                // Without an icon extra, the image is loaded from "/assets/<product code>.png" via
                // buildUrl.
                String imageUrl = settings.buildUrl("/assets/" + product.getCode() + ".png");

                Picasso.get().load(imageUrl).error(R.drawable.image_broken).into(iconView);
            }
        } else {
            iconView.setVisibility(View.GONE);
        }

        if (getIntent().hasExtra("attr_title") && !getIntent().getStringExtra("attr_title").isEmpty()) {
            ((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra("attr_title"));
        } else {
            ((TextView) findViewById(R.id.title)).setText(product.getName());
        }

        // Each field has its own picker, scan and voice button writing into it. A contact pick
        // copies only the phone number and ignores the name and photo.
        findViewById(R.id.c1).setOnClickListener(view -> openPicker((phone, name, photo) -> setFieldText(customerIdInput, phone)));
        findViewById(R.id.c2).setOnClickListener(view -> openPicker((phone, name, photo) -> setFieldText(phoneInput, phone)));
        findViewById(R.id.s1).setOnClickListener(view -> scanBarcode(customerIdInput));
        findViewById(R.id.s2).setOnClickListener(view -> scanBarcode(phoneInput));
        findViewById(R.id.f1).setOnClickListener(view -> startVoiceInput(customerIdInput));
        findViewById(R.id.f2).setOnClickListener(view -> startVoiceInput(phoneInput));
        // Cached data is used only when vouchers and validators are both non-empty. Otherwise
        // fetchAccountData(false) loads them and calls refreshFields itself on success.
        if (!providerList.isEmpty() && validators.length() > 0) {
            refreshFields();
        } else {
            fetchAccountData(false);
        }

        LinearLayout lastNumbersLayout = findViewById(R.id.lastNumbers);
        // Recent numbers for this product code. The heading uses the customer id hint when the
        // product has a customer id label and the phone hint otherwise, followed by "Terakhir".
        ArrayList lastNumbers = settings.getRecentNumbers(product.getCode());

        if (lastNumbers != null && !lastNumbers.isEmpty()) {
            if (product.getCustomerIdLabel() != null) {
                ((TextView) findViewById(R.id.lastNumberTitle)).setText(String.format("%s Terakhir", customerIdLabel.getHint()));
            } else {
                ((TextView) findViewById(R.id.lastNumberTitle)).setText(String.format("%s Terakhir", phoneLabel.getHint()));
            }

            RecyclerView recyclerView = findViewById(R.id.recyclerView);

            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            // The adapter is given the same list object, so the deletions it makes are visible to
            // the layout listener below.
            recyclerView.setAdapter(new LastNumberAdapter(this, lastNumbers, lastNumbersLayout));

            // The list hides once its last number has been deleted.
            tabLayout.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                if (lastNumbers.isEmpty()) {
                    lastNumbersLayout.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A single, always-visible refresh action reloads data with startTransaction set. After
        // success this rewrites the phone text so matching runs again, and returning false leaves
        // the click unconsumed.
        MenuItem refreshItem = menu.add(R.string.refresh);

        refreshItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        refreshItem.setIcon(R.drawable.ic_baseline_refresh_white_24);
        refreshItem.setOnMenuItemClickListener(menuItem -> {
            fetchAccountData(true);

            return false;
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The camera runs only while the scanner sheet exists. Pausing releases it, and onResume
        // restarts it with this activity as the result handler.
        if (barcodeView != null) {
            barcodeView.stopCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 101 is the request code scanBarcode uses for the camera. An empty denied message shows
        // nothing.
        if (requestCode == 101) {
            // If the permission is granted, the scanner opens at once, writing into the field
            // scanBarcode stored earlier. If it is denied, a dialog offers app settings, and its
            // cancel button does nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openBarcodeScanner();
            } else {
                String message = cameraMessages.getDeniedMessage();

                if (!message.isEmpty()) {
                    View dialogView = View.inflate(context, R.layout.custom_alert_dialog_message, null);
                    TextView messageText = dialogView.findViewById(R.id.message);

                    messageText.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(message));
                    messageText.setOnTouchListener(createLinkClickListener(messageText));

                    new ThemedDialogBuilder(context).setCancelable(false).setTitleRes(R.string.permission_request).setCustomView(dialogView).setPositiveButtonRes(R.string.cancel, (dialog, which) -> {
                    }).setNegativeButtonRes(R.string.open_permissions, (dialog, which) -> {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setData(Uri.parse("package:" + context.getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        context.startActivity(intent);
                    }).show();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (barcodeView != null) {
            barcodeView.setResultHandler(this);
            barcodeView.startCamera();
        }
    }

    /**
     * Stores the target field first, so handleResult can fill it whichever way the scanner opens.
     * On Android 6.0 and later without camera permission, an explanation dialog comes first, and
     * only its next button requests the permission with code 101. The scanner then opens from
     * onRequestPermissionsResult. Earlier versions grant permissions at install time and open the
     * scanner directly.
     */
    final void scanBarcode(EditText targetEditText) {
        targetInput = targetEditText;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                String message = cameraMessages.getRequestMessage();
                View dialogView = View.inflate(context, R.layout.custom_alert_dialog_message, null);
                TextView messageText = dialogView.findViewById(R.id.message);

                messageText.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(message));
                messageText.setOnTouchListener(createLinkClickListener(messageText));

                new ThemedDialogBuilder(context).setCancelable(false).setTitleRes(R.string.permission_request).setCustomView(dialogView).setPositiveButtonRes(R.string.cancel, (dialog, which) -> {
                }).setNegativeButtonRes(R.string.next, (dialog, which) -> requestPermissions(new String[]{Manifest.permission.CAMERA}, 101)).show();

                return;
            }
        }

        openBarcodeScanner();
    }

    /**
     * Places a new ZXingScannerView inside a bottom sheet. The camera starts in the show listener,
     * once the sheet exists, with a peek height equal to the screen height so the sheet opens at
     * full height; the dismiss listener stops it again.
     */
    private void openBarcodeScanner() {
        View barcodeLayout = View.inflate(context, R.layout.barcode_scanner, null);

        barcodeView = new ZXingScannerView(this);

        ((ViewGroup) barcodeLayout.findViewById(R.id.content_frame)).addView(barcodeView);

        bottomSheetDialog = new BottomSheetDialog(context);

        bottomSheetDialog.setContentView(barcodeLayout);
        bottomSheetDialog.setOnShowListener(dialog -> {
            FrameLayout layout = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);

            if (layout != null) {
                DisplayMetrics metrics = new DisplayMetrics();

                getWindowManager().getDefaultDisplay().getMetrics(metrics);

                BottomSheetBehavior.from(layout).setPeekHeight(metrics.heightPixels);

                barcodeView.setResultHandler(this);
                barcodeView.startCamera();
            }
        });
        bottomSheetDialog.setOnDismissListener(dialog -> {
            if (barcodeView != null) {
                barcodeView.stopCamera();
                barcodeView = null;
            }
        });
        bottomSheetDialog.show();
    }

    /**
     * Writes the chosen day as dd/MM/yyyy and closes the dialog. CalendarView months start at 0,
     * hence month + 1, so day 5 of month index 2 becomes "05/03/" followed by the year. The date
     * listener is attached only once the dialog is shown.
     */
    final void pickDate(EditText targetEditText) {
        CalendarView calendarView = new CalendarView(context);
        Dialog pickerDialog = new ThemedDialogBuilder(context).setCustomView(calendarView).create();

        pickerDialog.setOnShowListener(dialog -> calendarView.setOnDateChangeListener((view, year, month, dayOfMonth) -> {
            String day = String.valueOf(dayOfMonth);
            String monthText = String.valueOf(month + 1);
            String yearText = String.valueOf(year);

            targetEditText.setText((day.length() == 1 ? "0" + day : day) + "/" + (monthText.length() == 1 ? "0" + monthText : monthText) + "/" + yearText);

            dialog.dismiss();
        }));
        pickerDialog.show();
    }

    /**
     * Starts free-form recognition through speechLauncher. pendingAction is set to REQUEST_SPEECH
     * before launch so the shared callback writes the transcript into targetInput.
     */
    private void startVoiceInput(EditText targetEditText) {
        targetInput = targetEditText;

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        pendingAction = REQUEST_SPEECH;
        speechLauncher.launch(intent);
    }

    /**
     * Location step of an order submission. With the policy disabled, the pending order is placed
     * at once; with the permission already granted, the GPS check runs directly. Otherwise an
     * explanation dialog comes before the system request, whose result arrives in
     * locationPermissionLauncher.
     */
    final void requestLocationPermission() {
        if (locationMessages.getPolicy().isEnabled()) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                ensureLocationEnabled();
            } else {
                String message = locationMessages.getRequestMessage();
                View dialogView = View.inflate(context, R.layout.custom_alert_dialog_message, null);
                TextView messageText = dialogView.findViewById(R.id.message);

                messageText.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(message));
                messageText.setOnTouchListener(createLinkClickListener(messageText));

                new ThemedDialogBuilder(context).setCancelable(false).setTitleRes(R.string.permission_request).setCustomView(dialogView).setPositiveButtonRes(R.string.cancel, (dialog, which) -> {
                    // Cancel dismisses the flow only under a mandatory policy; with an optional
                    // policy the flow stays open and no order is placed.
                    if (pendingDialog != null && locationMessages.getPolicy().isMandatory()) {
                        pendingDialog.dismissDialog();

                        pendingDialog = null;
                    }
                }).setNegativeButtonRes(R.string.next, (dialog, which) -> {
                    // This request goes through locationPermissionLauncher, whose callback does
                    // not read pendingAction.
                    pendingAction = REQUEST_PERMISSION;
                    locationPermissionLauncher.launch(new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
                }).show();
            }
        } else {
            if (pendingDialog != null) {
                pendingDialog.placeOrder(pendingData);
            }
        }
    }

    /**
     * Handles links inside the HTML message: "tos" and "privacy-policy" open in-app sheets, and
     * anything else goes to openLink. A touch on a link returns false; a touch elsewhere is
     * consumed. The text must be Spanned, which Html.fromHtml provides.
     */
    private View.OnTouchListener createLinkClickListener(TextView textView) {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                CharSequence text = textView.getText();

                // settings.charOffsetForPoint maps the touch point to a character offset, and
                // getSpans with the same start and end returns the links covering that offset.
                // Only the first of them is used.
                int offset = settings.charOffsetForPoint(textView, event.getX(), event.getY());
                URLSpan[] links = ((Spanned) text).getSpans(offset, offset, URLSpan.class);

                if (links.length > 0) {
                    if (links[0].getURL().equals("tos")) {
                        new TermsBottomSheet(OrderActivityV2.this, true).setListener(new TermsBottomSheet.TermsListener() {
                            @Override
                            public void onAgree() {
                            }

                            @Override
                            public void onDisagree() {
                                // Declining the terms or the privacy policy exits the app when the
                                // location policy is mandatory, even in dialogs opened from the
                                // camera flow.
                                if (locationMessages.getPolicy().isMandatory()) {
                                    ExitActivity.exitApp(context);
                                }
                            }
                        }).show();
                    } else if (links[0].getURL().equals("privacy-policy")) {
                        new PrivacyPolicyDialog(OrderActivityV2.this, true).setListener(new PrivacyPolicyDialog.PrivacyPolicyListener() {
                            @Override
                            public void onAgree() {
                            }

                            @Override
                            public void onDisagree() {
                                if (locationMessages.getPolicy().isMandatory()) {
                                    ExitActivity.exitApp(context);
                                }
                            }
                        }).show();
                    } else {
                        settings.openLink(links[0].getURL());
                    }

                    return false;
                }

                return true;
            }
        };
    }

    @Override
    public void handleResult(Result qrResult) {
        // The decoded text replaces the content of the target field. Dismissing the sheet then
        // runs its dismiss listener, which stops the camera.
        targetInput.setText(qrResult.getText());

        if (bottomSheetDialog != null) {
            bottomSheetDialog.dismiss();
        }
    }

    /**
     * Loads the balance, the validators and this product's vouchers in one "get" request, behind a
     * loading dialog that cannot be cancelled. On success, validators and vouchers are saved to
     * settings when present, the balance string goes to preferences, and the fields are rebuilt. A
     * reply with success false shows its "message", and a transport error shows the error text.
     */
    private void fetchAccountData(boolean startTransaction) {
        LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(context).setMessage(getString(R.string.please_wait_)).setCancelable(false).build();

        loadingDialog.show();

        Map params = settings.buildRequestParams();

        params.put("requests[0]", "balance");
        params.put("requests[2]", "validators");
        params.put("requests[vouchers][product]", product.getCode());

        new ApiClient(this).post(settings.buildApiUrl("get"), params, new ApiClient.ResultListener() {
            @Override
            public void onError(String error) {
                loadingDialog.dismiss();
                LoginErrorDialogs.showErrorDialog(context, error, false);
            }

            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();

                try {
                    JSONObject json = new JSONObject(response);

                    if (json.getBoolean("success")) {
                        if (json.has("validators")) {
                            validators = json.getJSONObject("validators").getJSONArray("results");

                            settings.setValidators(validators);
                        }

                        if (json.has("vouchers")) {
                            settings.saveVouchers(product.getCode(), json.getJSONObject("vouchers").getJSONArray("results"));

                            // Re-filtering uses the same providerIds as onCreate, so a fresh fetch
                            // keeps the tab restriction from the intent.
                            providerList = settings.getVouchersFiltered(product.getCode(), providerIds);
                        }

                        // The balance object is required: if it is missing, getJSONObject throws
                        // and the catch shows the exception message instead of rebuilding the
                        // fields.
                        settings.getPrefs().edit().putString("balance_str", json.getJSONObject("balance").getJSONObject("results").getString("balance_str")).apply();

                        // Clearing the last match makes the next phone edit test every validator
                        // against the new data.
                        OrderActivityV2.this.lastMatchedInput = null;

                        refreshFields();

                        // Setting the phone text to itself fires phoneWatcher, if it is still
                        // attached, so matching reruns with the refreshed validators.
                        if (startTransaction && phoneInput.getText() != null) {
                            phoneInput.setText(phoneInput.getText().toString());
                        }
                    } else {
                        LoginErrorDialogs.showErrorDialog(context, json.getString("message"), false);
                    }
                } catch (JSONException exception) {
                    String message = exception.getMessage();
                    Objects.requireNonNull(message);
                    LoginErrorDialogs.showErrorDialog(context, message, false);
                }
            }
        });
    }

    /**
     * Rebuilds providerNames, chooses between fixed tabs and phone matching, and then lays out the
     * two field rows. It also fills prefilled values from preferences and the intent. It runs
     * after the initial load and after every successful fetch.
     */
    private void refreshFields() {
        boolean hasProvider = false;

        providerNames = new HashMap();

        // For example, vouchers for providers 5, 5 and 7 give providerNames keys "5" and "7", with
        // provider 5 named after its first voucher.
        for (int i = 0; i < providerList.size(); i++) {
            VoucherModel voucherModel = (VoucherModel) providerList.get(i);

            if (voucherModel.getProviderId() == fixedProviderId) {
                hasProvider = true;
            }

            String providerId = String.valueOf(voucherModel.getProviderId());

            if (!providerNames.containsKey(providerId)) {
                providerNames.put(providerId, voucherModel.getProviderName());
            }
        }

        if (hasProvider) {
            // With the fixed provider present among the vouchers, phone matching is switched off
            // and the tabs are fixed: every provider_ids key in its given order, or only the
            // single provider_id.
            phoneInput.removeTextChangedListener(phoneWatcher);

            ArrayList providers = new ArrayList();

            if (providerIds != null) {
                for (int i = 0, providerSet = providerIds.keySet().toArray().length; i < providerSet; i++) {
                    providers.add(String.valueOf(providerIds.keySet().toArray()[i]));
                }
            } else {
                providers.add(String.valueOf(fixedProviderId));
            }

            showProviderTabs(providers);
        } else {
            // No voucher belongs to the fixed provider, so the screen falls back to matching the
            // phone input, even when provider_ids was given.
            hasFixedProvider = false;
            fixedProviderId = 0;
        }

        LinearLayout customerIdLayout = findViewById(R.id.customerIdLayout);
        LinearLayout phoneLayout = findViewById(R.id.phoneLayout);

        if (product.getCustomerIdLabel() != null) {
            customerIdLabel.setHint(product.getCustomerIdLabel());

            customerIdLayout.setVisibility(View.VISIBLE);

            // The label's wording selects the scan or date helper used in the order flow.
            // "barcode" and "qrcode" take precedence over "tanggal", and matching ignores case.
            if (product.getCustomerIdLabel().toLowerCase().contains("barcode") || product.getCustomerIdLabel().toLowerCase().contains("qrcode")) {
                hasBarcodeField = true;
            } else if (product.getCustomerIdLabel().toLowerCase().contains("tanggal")) {
                hasDateField = true;
            }

            if (!hasFixedProvider) {
                customerIdInput.requestFocus();
            }
        }

        // A product without a visible phone field still sends a phone value: the stored
        // "user_phone" fills the hidden field when it is empty.
        if (!product.hasPhoneField() && phoneInput.getText() != null && phoneInput.getText().toString().isEmpty()) {
            phoneInput.setText(settings.getPrefs().getString("user_phone", ""));
        }

        phoneLayout.setVisibility(product.hasPhoneField() ? View.VISIBLE : View.GONE);

        // With only the customer id row visible, its bottom margin is dropped.
        if (customerIdLayout.getVisibility() == View.VISIBLE && phoneLayout.getVisibility() == View.GONE) {
            ((LinearLayout.LayoutParams) customerIdLayout.getLayoutParams()).bottomMargin = 0;
        }

        if (!hasFixedProvider && phoneLayout.getVisibility() == View.VISIBLE) {
            phoneInput.requestFocus();
        }

        // The intent prefills run on every call, so after a refresh they replace whatever the user
        // typed. The phone prefill also fires phoneWatcher whenever it is still attached.
        if (getIntent().getStringExtra("phone") != null) {
            phoneInput.setText(getIntent().getStringExtra("phone"));
        }

        if (getIntent().getStringExtra("customer_id") != null) {
            customerIdInput.setText(getIntent().getStringExtra("customer_id"));
        }
    }

    /**
     * Prefix shortcut: after "0812" has matched, typing "08123" changes nothing, while deleting
     * back to "081" tests the validators again. Provider ids are collected in validator order
     * without duplicates, and only ids that have vouchers are kept. If no provider results, the
     * tabs are hidden and the last match is cleared; a JSONException leaves the tabs as they were.
     */
    private void matchProviders(String inputText) {
        if (lastMatchedInput == null || !inputText.startsWith(lastMatchedInput)) {
            try {
                ArrayList providers = new ArrayList();

                for (int i = 0, validatorsLength = validators.length(); i < validatorsLength; i++) {
                    JSONObject validator = validators.getJSONObject(i);
                    Pattern pattern = Pattern.compile(validator.getString("regex"));

                    if (pattern.matcher(inputText).find()) {
                        lastMatchedInput = inputText;

                        JSONArray providerArray = validator.getJSONArray("providers");

                        for (int j = 0; j < providerArray.length(); j++) {
                            String providerId = String.valueOf(providerArray.getInt(j));

                            if (providerNames.containsKey(providerId) && !providers.contains(providerId)) {
                                providers.add(providerId);
                            }
                        }
                    }
                }

                if (!providers.isEmpty()) {
                    showProviderTabs(providers);
                } else {
                    pager.setVisibility(View.GONE);
                    tabsLayout.setVisibility(View.GONE);

                    lastMatchedInput = null;
                }
            } catch (JSONException exception) {
            }
        }
    }

    /**
     * Hides the tabs first and rebuilds them only for a non-empty key list. Each key, a numeric
     * provider id string, gets one list fragment with that provider's vouchers; the adapter's
     * title is the id and its subtitle is the provider name.
     */
    private void showProviderTabs(ArrayList providerKeys) {
        pager.setVisibility(View.GONE);
        tabsLayout.setVisibility(View.GONE);

        if (!providerKeys.isEmpty()) {
            tabLayout.removeAllTabs();

            FragmentTabAdapter adapter = new FragmentTabAdapter(this);

            for (int i = 0; i < providerKeys.size(); i++) {
                ArrayList fragmentList = new ArrayList();

                for (int j = 0; j < providerList.size(); j++) {
                    VoucherModel voucherModel = (VoucherModel) providerList.get(j);

                    if (voucherModel.getProviderId() == Integer.parseInt((String) providerKeys.get(i))) {
                        fragmentList.add(voucherModel);
                    }
                }

                adapter.addFragmentWithTitle(OrderListFragment.newInstance(fragmentList), (String) providerKeys.get(i), (String) providerNames.get(providerKeys.get(i)));
            }

            pager.setOffscreenPageLimit(1);
            pager.setAdapter(adapter);

            new TabLayoutMediator(tabLayout, pager, (tab, position) -> {
                View tabView = View.inflate(context, R.layout.tab_textview2, null);

                tabView.setPadding(20, 0, 20, 0);

                tab.setCustomView(tabView);

                // Titles from the "provider_ids" extra take precedence over the adapter's titles
                if (providerIds != null) {
                    // The adapter title holds the provider id, which is the key into providerIds.
                    // An empty or missing title there falls back to the provider name.
                    String providerId = adapter.getTitle(position);

                    if (providerId != null && providerIds.containsKey(providerId) && providerIds.get(providerId) != null && !((String) providerIds.get(providerId)).isEmpty()) {
                        tab.setText((CharSequence) providerIds.get(providerId));
                    } else {
                        tab.setText(adapter.getSubtitle(position));
                    }
                } else {
                    tab.setText(adapter.getSubtitle(position));
                }
            }).attach();

            // The first child of the TabLayout holds the tab views. Outer edges get 16dp and inner
            // edges 6dp, so three tabs get (16,6), (6,6) and (6,16) as left and right margins, and
            // a single tab gets (16,6).
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                View tabChild = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(i);
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) tabChild.getLayoutParams();

                if (tabLayout.getTabCount() == 1) {
                    layoutParams.setMargins(dpToPx(16), 0, dpToPx(6), 0);
                } else if (i == 0) {
                    layoutParams.setMargins(dpToPx(16), 0, dpToPx(6), 0);
                } else if (i == tabLayout.getTabCount() - 1) {
                    layoutParams.setMargins(dpToPx(6), 0, dpToPx(16), 0);
                } else {
                    layoutParams.setMargins(dpToPx(6), 0, dpToPx(6), 0);
                }

                tabChild.requestLayout();
            }

            tabsLayout.setVisibility(View.VISIBLE);
            pager.setVisibility(View.VISIBLE);
        }
    }

    /**
     * GPS check of the order submission. If GPS is off, a dialog offers cancel or the location
     * settings. If GPS is on, the order is placed when a loading dialog is dismissed. If there is
     * no LocationManager, the order is placed directly.
     */
    private void ensureLocationEnabled() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        if (locationManager != null) {
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                String message = locationMessages.getGpsDisabledMessage();
                View layoutView = View.inflate(context, R.layout.custom_alert_dialog_message, null);
                TextView textView = layoutView.findViewById(R.id.message);

                textView.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(message));
                textView.setOnTouchListener(createLinkClickListener(textView));

                new ThemedDialogBuilder(context).setCancelable(false).setTitleRes(R.string.location_service).setCustomView(layoutView).setPositiveButtonRes(R.string.cancel, (dialog, which) -> {
                    // Cancel follows the same rule as the permission denial: a mandatory policy
                    // dismisses the flow, and an optional one places the order without GPS.
                    if (pendingDialog != null) {
                        if (locationMessages.getPolicy().isMandatory()) {
                            pendingDialog.dismissDialog();

                            pendingDialog = null;
                        } else {
                            pendingDialog.placeOrder(pendingData);
                        }
                    }
                }).setNegativeButtonRes(R.string.open_settings, (dialog, which) -> {
                    // Marks the launch as REQUEST_GPS so the shared callback runs this check again
                    // when the settings screen returns.
                    pendingAction = REQUEST_GPS;
                    speechLauncher.launch(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }).show();
            } else {
                // The loading dialog is built with withActivity(this, true), and the order is
                // placed only when it is dismissed.
                LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(context).withActivity(this, true).build();

                loadingDialog.setOnDismissListener(dialog -> {
                    if (pendingDialog != null) {
                        pendingDialog.placeOrder(pendingData);
                    }
                });
                loadingDialog.show();
            }
        } else {
            if (pendingDialog != null) {
                pendingDialog.placeOrder(pendingData);
            }
        }
    }

    /**
     * Applies the product's header options: "background_color" (when colours are not locked) and
     * "text_color", both strings Color.parseColor accepts. The intent's attr_background_color,
     * applied later in onCreate, wins over them.
     */
    private void setupHeader(JSONObject header) {
        String background = header.optString("background_color");
        if (!settings.isDarkMode() && !background.isEmpty()) {
            int color = Color.parseColor(background);
            getWindow().setStatusBarColor(color);
            findViewById(R.id.toolbar).setBackgroundColor(color);
            findViewById(R.id.header).setBackgroundColor(color);
        }

        String textColor = header.optString("text_color");
        if (!textColor.isEmpty()) {
            ((TextView) findViewById(R.id.title)).setTextColor(Color.parseColor(textColor));
        }
    }

    /**
     * Uses the system display density and truncates the result, so 6dp at density 2.75 gives 16.5,
     * stored as 16 pixels.
     */
    public int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Opens the order flow for one voucher. The flow skips phone entry and takes both field values
     * from this screen, and its end icon follows the barcode or date flag. A favourite toggle
     * writes back into the adapter row at position.
     */
    public void showItemDialog(FavoriteProductAdapter adapter, int position, VoucherModel voucher) {
        OrderFlow flow = new OrderFlow(this);

        flow.setFavoriteListener((dialog, isFavorite) -> {
            VoucherModel voucherModel = adapter.getProduct(position);

            voucherModel.setFavorite(isFavorite);
            adapter.replaceProduct(position, voucherModel);
        });
        flow.setSkipPhoneInput(true);
        flow.setVoucher(voucher);

        if (phoneInput.getText() != null) {
            flow.setPhoneNumber(phoneInput.getText().toString());
        }

        if (customerIdInput.getText() != null) {
            flow.setCustomerId(customerIdInput.getText().toString());

            if (hasBarcodeField) {
                flow.setEndIcon(ContextCompat.getDrawable(context, R.drawable.ic_crop_free_primary_24dp));
            } else if (hasDateField) {
                flow.setEndIcon(ContextCompat.getDrawable(context, R.drawable.ic_date_range_primary_24dp));
            }
        }

        flow.setListener(new OrderActionCallback(this));
        flow.showNextStep();
    }

    /**
     * Views of one recent-number row: the number, the delete button and the divider below it.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {
        final TextView nameText;
        final ImageButton iconButton;
        final View divider;

        ItemViewHolder(View dividerView) {
            super(dividerView);

            divider = dividerView.findViewById(R.id.divider);
            nameText = dividerView.findViewById(R.id.name);
            iconButton = dividerView.findViewById(R.id.icon);
        }
    }

    /**
     * Lists recent numbers. Tapping a row fills the customer id field when the product has a
     * customer id label, and the phone field otherwise. The list object is shared with onCreate
     * and saved back to settings after each delete or undo.
     */
    class LastNumberAdapter extends RecyclerView.Adapter {
        final OrderActivityV2 activity;
        final ArrayList items;
        final LinearLayout layout;

        LastNumberAdapter(OrderActivityV2 activity, ArrayList items, LinearLayout layout) {
            this.activity = activity;
            this.items = items;
            this.layout = layout;
        }

        public void bindViewHolder(ItemViewHolder holder, int position) {
            holder.nameText.setText((CharSequence) items.get(position));

            holder.iconButton.setImageResource(R.drawable.ic_delete_forever_white_24dp);
            holder.iconButton.setImageTintList(ColorStateList.valueOf(activity.context.getResources().getColor(R.color.danger)));
            holder.iconButton.setVisibility(View.VISIBLE);
            holder.iconButton.setOnClickListener(new DeleteClickListener(this, holder));

            // The last row has no divider under it.
            if (position == getItemCount() - 1) {
                holder.divider.setVisibility(View.GONE);
            } else {
                holder.divider.setVisibility(View.VISIBLE);
            }

            holder.itemView.setOnClickListener(v -> {
                // The position is read at tap time, so rows that shifted after a delete still give
                // the right number. The cursor move is posted so it runs after setText and its
                // watchers.
                String number = (String) items.get(holder.getAdapterPosition());

                if (activity.product.getCustomerIdLabel() != null) {
                    activity.customerIdInput.setText(number);
                    activity.customerIdInput.post(() -> activity.customerIdInput.setSelection(number.length()));
                } else {
                    activity.phoneInput.setText(number);
                    activity.phoneInput.post(() -> activity.phoneInput.setSelection(number.length()));
                }
            });
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            View itemView = LayoutInflater.from(activity.context).inflate(R.layout.order_last_number_list, parent, false);

            return new ItemViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindViewHolder((ItemViewHolder) holder, position);
        }

        /**
         * A delete removes the row only when the Snackbar appears, and undo puts it back at the
         * stored index. For example, deleting B from [A, B, C] sets deletedIndex to 1 and leaves
         * [A, C]; undo restores [A, B, C] and sets deletedIndex to -1. The list is saved when the
         * Snackbar is dismissed, whether by timeout or after undo.
         */
        class DeleteClickListener implements View.OnClickListener {
            final ItemViewHolder holder;
            final LastNumberAdapter adapter;

            DeleteClickListener(LastNumberAdapter adapter, ItemViewHolder holder) {
                this.adapter = adapter;
                this.holder = holder;
            }

            public void onClick(View v) {
                // The message is built before the removal, while the tapped number is still at its
                // position; "{NUMBER}" in the string is replaced by it.
                Snackbar snackbar = Snackbar.make(v, activity.getString(R.string.last_number_deleted).replace("{NUMBER}", (CharSequence) items.get(holder.getAdapterPosition())), Snackbar.LENGTH_LONG);

                // Undo puts the removed number back at its old position
                snackbar.setAction(R.string.cancel, click -> {
                    if (activity.deletedIndex >= 0) {
                        items.add(activity.deletedIndex, activity.lastDeletedNumber);
                        notifyItemInserted(activity.deletedIndex);

                        activity.deletedIndex = -1;
                    }

                    layout.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
                });
                snackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                    @Override
                    public void onDismissed(Snackbar transientBottomBar, int event) {
                        super.onDismissed(transientBottomBar, event);

                        activity.settings.saveRecentNumbers(activity.product.getCode(), items);

                        layout.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
                    }

                    @Override
                    public void onShown(Snackbar transientBottomBar) {
                        super.onShown(transientBottomBar);

                        activity.deletedIndex = holder.getAdapterPosition();
                        activity.lastDeletedNumber = (String) items.get(activity.deletedIndex);

                        items.remove(activity.deletedIndex);

                        notifyItemRemoved(activity.deletedIndex);

                        layout.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
                    }
                });
                snackbar.setActionTextColor(Color.YELLOW);
                snackbar.show();
            }
        }
    }

    /**
     * Receives the order flow's events. The icon taps open the scan, date or contact helpers; on
     * success it opens the transaction details and finishes this screen. onSubmit passes the flow
     * into the location steps.
     */
    class OrderActionCallback implements OrderFlow.OrderCallbacks {
        final OrderActivityV2 activity;

        OrderActionCallback(OrderActivityV2 activity) {
            this.activity = activity;
        }

        /**
         * Only the customer id icon depends on hasBarcodeField and hasDateField; the phone icon
         * always opens the contact picker.
         */
        public void onCustomerIdIconClick(TextInputEditText input) {
            if (OrderActivityV2.this.hasBarcodeField) {
                scanBarcode(input);
            } else if (OrderActivityV2.this.hasDateField) {
                pickDate(input);
            } else {
                activity.openPickerForField(input, (phone, name, photo) -> activity.setFieldText(input, phone));
            }
        }

        public void onPhoneIconClick(TextInputEditText input) {
            activity.openPickerForField(input, (phone, name, photo) -> activity.setFieldText(input, phone));
        }

        public void onOrderError(String message) {
            LoginErrorDialogs.showErrorDialog(activity.context, message, false);
        }

        /**
         * The "data" extra is added only when the flow supplies it; the transaction id is always
         * passed.
         */
        public void onOrderSuccess(int transactionId, String data) {
            Intent intent = new Intent(activity.context, TransactionDetailsActivity.class);

            intent.putExtra("id", transactionId);

            if (data != null) {
                intent.putExtra("data", data);
            }

            activity.startActivity(intent);
            activity.finish();
        }

        /**
         * The flow and its data are stored before the location steps start, because the dialog
         * buttons and the GPS loading dialog place or dismiss the order later through these
         * fields.
         */
        public void onSubmit(OrderFlow dialog, Map extra) {
            activity.pendingData = extra;
            activity.pendingDialog = dialog;

            activity.requestLocationPermission();
        }
    }
}
