/*
 * Runs the order screen for one product category. onCreate picks the category from the intent and
 * binds the customer-ID and phone inputs. Each typed phone number is matched against validator
 * regexes, and each matching provider gets a tab of its vouchers plus an info card, which is
 * cached per provider. InputSection groups each input's views and a list of watchers that the
 * field's single TextWatcher runs in turn; OrderChecker polls a server "check" request once a
 * second until it gets a result or times out. An order placed through OrderFlow comes back via
 * SheetCallbacks.onSubmit, which stores pendingSheet and pendingOrderParams so the
 * location-permission and GPS steps can call placeOrder once they finish.
 */
package com.w38s;

import agenpulsa.expay.R;

import android.Manifest;
import android.app.Activity;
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
import android.os.Handler;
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.account.AppConfig;
import app.account.Checker;
import app.account.Permissions;
import app.account.Product;
import app.account.ProductInfo;
import app.account.VoucherModel;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.android.material.textfield.TextInputEditText;
import com.squareup.picasso.Picasso;

import com.google.zxing.Result;

import app.ui2.RoundedTransformation;
import app.ui2.ApiClient;
import app.ui2.Toaster;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import adapters.FavoriteProductAdapter;
import adapters.FragmentTabAdapter;

import app.dialog.ThemedDialogBuilder;
import app.dialog.LoginErrorDialogs;
import app.dialog.PrivacyPolicyDialog;
import app.dialog.OrderFlow;
import app.dialog.TermsBottomSheet;

import app.fragment.OrderFragment;

import app.dialog.LoadingDialog;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * settings, context, openPicker, openPickerForField, setFieldText and normalizePhone are
 * inherited, since none is declared here. Implementing ResultHandler lets the barcode scanner view
 * deliver its decoded text to handleResult.
 */
public class OrderActivityV3 extends ContactPickerActivity implements ZXingScannerView.ResultHandler {

    /**
     * Normalized phone text that last matched a validator. While the field's text still starts
     * with it, matchProvider skips the regex pass. It is reset to null when nothing matches and
     * before a refresh rebinds the data.
     */
    String lastMatchedText;
    /**
     * Provider id as a string mapped to its provider name. bindOrderData builds it from the
     * vouchers and keeps the first name seen per id. matchProvider also uses it to drop provider
     * ids that have no vouchers.
     */
    HashMap providerNames;
    /**
     * Insertion-ordered provider id mapped to a label, parsed from the "provider_ids" extra. It is
     * null when that extra is absent. Its key order sets the tab order, and a non-empty label
     * replaces the provider name as the tab text.
     */
    LinkedHashMap providerFilters;

    /**
     * True when the intent named a provider. bindOrderData clears it again when no voucher carries
     * that provider. While it is true, bindOrderData does not move input focus.
     */
    boolean providerPreselected = false;
    /**
     * Provider id from "provider_id", or the first id in "provider_ids". Zero means none.
     */
    int preselectedProvider = 0;

    /**
     * Category resolved from the intent. It supplies labels, input types, theme, button visibility
     * and the key for vouchers and recent numbers.
     */
    Product category;
    FragmentTabAdapter tabAdapter;
    /**
     * VoucherModel list for the category, filtered by providerFilters. setupTabs splits it into
     * one list per provider id.
     */
    ArrayList vouchers;
    /**
     * Array of validator objects, each with a "regex" string and a "providers" array of integer
     * ids, which matchProvider reads.
     */
    JSONArray validators;
    /**
     * Field that the next scanner or speech result is written into. requestCameraScan and
     * startVoiceInput set it before they launch anything.
     */
    EditText targetInput;
    ZXingScannerView scannerView;
    BottomSheetDialog scannerSheet;
    /**
     * pendingAction records which MODE_ constant was launched last, and the speechLauncher
     * callback reads it. phoneWatcherId is the index addWatcher returned for the phone matcher.
     * selectedIndex is the position of a recent number removed pending undo, or -1.
     */
    int pendingAction = 0, phoneWatcherId, selectedIndex = -1;
    final int MODE_GPS = 1, MODE_PERMISSION = 2, MODE_SPEECH = 3;
    /**
     * Provider id string mapped to a ProductInfo. It is loaded from settings and saved back after
     * each fetch. An entry may be an alias whose message is "msg" followed by another provider id.
     */
    HashMap productInfoCache;
    /**
     * Checker for the selected provider, or null. updateInputVisibility sets it, and it decides
     * whether the check buttons show and what OrderChecker requests.
     */
    Checker currentCheck;

    /**
     * Order parameters and sheet saved by SheetCallbacks.onSubmit. The location dialogs and
     * callbacks later either call pendingSheet.placeOrder with these parameters or dismiss the
     * sheet and clear pendingSheet.
     */
    Map pendingOrderParams;
    OrderFlow pendingSheet;
    Permissions.PermissionMessages locationStrings;
    Permissions.PermissionMessages cameraStrings;
    ActivityResultLauncher speechLauncher, permissionLauncher;

    /**
     * Recent number removed while its undo bar is showing, so the undo action can put it back at
     * selectedIndex.
     */
    String selectedLastNumber;
    /**
     * Provider of the first tab after setupTabs, or -1 once matchProvider finds nothing.
     * loadProductInfo and updateInputVisibility key on it.
     */
    int selectedProviderId = 0;
    /**
     * Set from keywords in the customer label by bindOrderData. They choose the customer field's
     * end icon and icon action in the order sheet.
     */
    boolean isBarcodeField, isDateField;

    LinearLayout tabsLayout, customerIdContainer, phoneContainer;
    InputSection customerSection, phoneSection;
    MaterialCardView infoCard;
    TextView messageView;
    TabLayout tabs;
    ViewPager2 pager;

    /**
     * Hides both check results and looks up the checker for selectedProviderId, passing -1 as the
     * second argument. With a checker, the customer check button shows when the customer text is
     * non-empty. The phone button shows only when the customer container is hidden and the phone
     * text is non-empty. Example: with both sections visible and both filled, only the customer
     * button appears. Without a checker, both buttons and dividers are hidden.
     */
    private void updateInputVisibility() {
        customerSection.checkInfo.setVisibility(View.GONE);
        phoneSection.checkInfo.setVisibility(View.GONE);
        currentCheck = settings.findChecker(selectedProviderId, -1);
        if (currentCheck != null) {
            if (customerSection.input.getText().length() == 0) {
                customerSection.divider.setVisibility(View.GONE);
                customerSection.checkButton.setVisibility(View.GONE);
            } else {
                customerSection.divider.setVisibility(View.VISIBLE);
                customerSection.checkButton.setVisibility(View.VISIBLE);
            }
            if (customerIdContainer.getVisibility() != View.VISIBLE && phoneSection.input.getText().length() != 0) {
                phoneSection.divider.setVisibility(View.VISIBLE);
                phoneSection.checkButton.setVisibility(View.VISIBLE);
            } else {
                phoneSection.divider.setVisibility(View.GONE);
                phoneSection.checkButton.setVisibility(View.GONE);
            }
        } else {
            customerSection.divider.setVisibility(View.GONE);
            customerSection.checkButton.setVisibility(View.GONE);
            phoneSection.divider.setVisibility(View.GONE);
            phoneSection.checkButton.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds providerNames from the current vouchers, then handles a preselected provider, then
     * sets up the customer and phone sections. onCreate calls it when cached data exists, and
     * refreshOrderData calls it after each successful fetch.
     */
    private void bindOrderData() {
        boolean phonePreselected = false;
        providerNames = new HashMap();
        for (int i = 0; i < vouchers.size(); i++) {
            VoucherModel voucher = (VoucherModel) vouchers.get(i);
            // The preselection counts only if at least one voucher belongs to that provider.
            if (voucher.getProviderId() == preselectedProvider) {
                phonePreselected = true;
            }
            String key = String.valueOf(voucher.getProviderId());
            if (!providerNames.containsKey(key)) {
                providerNames.put(key, voucher.getProviderName());
            }
        }
        if (phonePreselected) {
            // With a preselected provider the tabs are fixed, so the phone matcher is removed and
            // typing no longer rebuilds them through matchProvider.
            phoneSection.removeWatcher(phoneWatcherId);
            ArrayList providerIds = new ArrayList();
            if (providerFilters != null) {
                // Keys keep the order of the "provider_ids" extra, so tabs appear in that order.
                // Example: "7|A;3" gives tabs for 7 then 3.
                for (Iterator providerId = providerFilters.keySet().iterator(); providerId.hasNext(); ) {
                    String key = (String) providerId.next();
                    providerIds.add(String.valueOf(key));
                }
            } else {
                providerIds.add(String.valueOf(preselectedProvider));
            }
            setupTabs(providerIds);

        } else {
            // A preselected provider that has no vouchers is dropped, so the phone matcher decides
            // the tabs instead.
            preselectedProvider = 0;
            providerPreselected = false;
        }
        if (category.getCustomerLabel() != null) {
            customerSection.label.setText(category.getCustomerLabel());
            customerIdContainer.setVisibility(View.VISIBLE);
            // Matching ignores case. "barcode" or "qrcode" in the label wins over "tanggal"; a
            // label without any of these sets neither flag.
            if (category.getCustomerLabel().toLowerCase().contains("barcode") || category.getCustomerLabel().toLowerCase().contains("qrcode")) {
                isBarcodeField = true;
            } else if (category.getCustomerLabel().toLowerCase().contains("tanggal")) {
                isDateField = true;
            }
            if (!providerPreselected) {
                customerSection.input.requestFocus();
            }
        }
        // When the category has no phone section and the field is empty, the hidden phone field is
        // filled from the stored "user_phone" preference.
        if (!category.hasPhoneSection() && phoneSection.input.getText() != null && phoneSection.input.getText().toString().isEmpty()) {
            phoneSection.input.setText(settings.getPrefs().getString("user_phone", ""));
        }
        phoneContainer.setVisibility(category.hasPhoneSection() ? View.VISIBLE : View.GONE);
        // When the customer field is the only visible section, its bottom margin is dropped.
        if (customerIdContainer.getVisibility() == View.VISIBLE && phoneContainer.getVisibility() == View.GONE) {
            ((LinearLayout.LayoutParams) customerIdContainer.getLayoutParams()).bottomMargin = 0;
        }
        // This request comes after the customer one, so the phone field gets focus when both
        // sections are visible.
        if (!providerPreselected && phoneContainer.getVisibility() == View.VISIBLE) {
            phoneSection.input.requestFocus();
        }
        // Intent values come last and override the prefill. setText fires the field's TextWatcher,
        // so a "phone" extra also runs the provider matcher while it is registered.
        if (getIntent().getStringExtra("phone") != null) {
            phoneSection.input.setText(getIntent().getStringExtra("phone"));
        }
        if (getIntent().getStringExtra("customer_id") != null) {
            customerSection.input.setText(getIntent().getStringExtra("customer_id"));
        }
    }

    /**
     * Replaces the tabs with one OrderFragment page per provider id, each holding the vouchers
     * whose provider id equals the parsed id. Each tab stores the id as its title and the provider
     * name as its subtitle. Afterwards the first tab's provider becomes selectedProviderId and its
     * info card is loaded.
     */
    private void setupTabs(ArrayList providerIds) {
        pager.setVisibility(View.GONE);
        tabsLayout.setVisibility(View.GONE);

        // An empty list leaves tabs and pager hidden, and selectedProviderId and the info card
        // unchanged.
        if (!providerIds.isEmpty()) {
            tabs.removeAllTabs();
            tabAdapter = new FragmentTabAdapter(this);
            for (int i = 0; i < providerIds.size(); i++) {
                ArrayList vouchersFilteredByProviderId = new ArrayList();
                for (int j = 0; j < vouchers.size(); j++) {
                    VoucherModel voucher = (VoucherModel) vouchers.get(j);
                    // Ids are compared as integers, so each id in the list must be a numeric
                    // string.
                    if (voucher.getProviderId() == Integer.parseInt((String) providerIds.get(i))) {
                        vouchersFilteredByProviderId.add(voucher);
                    }
                }
                tabAdapter.addFragmentWithTitle(OrderFragment.newInstance(vouchersFilteredByProviderId), (String) providerIds.get(i), (String) providerNames.get((String) providerIds.get(i)));
            }
            // The offscreen limit equals the page count, so every provider page stays created
            // while swiping.
            pager.setOffscreenPageLimit(tabAdapter.getItemCount());
            pager.setAdapter(tabAdapter);

            // Each tab gets the integer provider id as its tag and a custom text view. Its text is
            // the non-empty label from providerFilters, else the provider name.
            new TabLayoutMediator(tabs, pager, (tab, position) -> {
                tab.setTag(Integer.parseInt(tabAdapter.getTitle(position)));
                TextView textView = (TextView) View.inflate(context, R.layout.tab_textview2, null);
                textView.setPadding(20, 0, 20, 0);
                tab.setCustomView(textView);
                if (providerFilters != null) {
                    String providerId = tabAdapter.getTitle(position);
                    if (providerId != null && providerFilters.containsKey(providerId) && providerFilters.get(providerId) != null && !Objects.requireNonNull((String) providerFilters.get(providerId)).isEmpty()) {
                        tab.setText((CharSequence) providerFilters.get(providerId));
                    } else {
                        tab.setText(tabAdapter.getSubtitle(position));
                    }
                } else {
                    tab.setText(tabAdapter.getSubtitle(position));
                }
            }).attach();
            for (int i = 0; i < tabs.getTabCount(); i++) {
                // The first child of a TabLayout is its internal strip that holds the tab views,
                // and i indexes into it.
                View tabView = ((ViewGroup) tabs.getChildAt(0)).getChildAt(i);
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) tabView.getLayoutParams();
                // Outer tabs get 16dp on the outside edge and 6dp elsewhere. Example: with three
                // tabs the margins are 16/6, 6/6 and 6/16 dp (left/right). A single tab gets the
                // first tab's margins.
                if (tabs.getTabCount() == 1) {
                    layoutParams.setMargins(dpToPx(16), 0, dpToPx(6), 0);
                } else if (i == 0) {
                    layoutParams.setMargins(dpToPx(16), 0, dpToPx(6), 0);
                } else if (i == tabs.getTabCount() - 1) {
                    layoutParams.setMargins(dpToPx(6), 0, dpToPx(16), 0);
                } else {
                    layoutParams.setMargins(dpToPx(6), 0, dpToPx(6), 0);
                }
                tabView.requestLayout();
            }

            tabsLayout.setVisibility(View.VISIBLE);
            pager.setVisibility(View.VISIBLE);

            TabLayout.Tab selectedTab = tabs.getTabAt(0);
            // A missing tab or tag yields provider 0.
            selectedProviderId = selectedTab != null && selectedTab.getTag() != null ? (Integer) selectedTab.getTag() : 0;
            loadProductInfo();
        }
    }

    /**
     * Applies the category's theme options: "background_color" (light mode only) to the status
     * bar, toolbar and header, and "text_color" to the title. The intent's attr_background_color,
     * applied later in onCreate, wins over them.
     */
    private void applyTheme(JSONObject theme) {
        String background = theme.optString("background_color");
        if (!settings.isDarkMode() && !background.isEmpty()) {
            // The colour string must be in a form Color.parseColor accepts, such as "#RRGGBB".
            int color = Color.parseColor(background);
            getWindow().setStatusBarColor(color);
            findViewById(R.id.toolbar).setBackgroundColor(color);
            findViewById(R.id.header).setBackground(null);
            findViewById(R.id.header).setBackgroundColor(color);
        }

        String textColor = theme.optString("text_color");
        if (!textColor.isEmpty()) {
            ((TextView) findViewById(R.id.title)).setTextColor(Color.parseColor(textColor));
        }
    }

    /**
     * Writes the decoded text into the field chosen in requestCameraScan. Dismissing the sheet
     * runs its dismiss listener, which stops the camera and clears scannerView.
     */
    @Override
    public void handleResult(Result rawResult) {
        targetInput.setText(rawResult.getText());
        if (scannerSheet != null) {
            scannerSheet.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Back, the toolbar's up arrow and the missing-category paths all end here: the activity
        // finishes with a right-slide transition.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
            }
        });
        // The info cache and the location and camera permission texts come from settings before
        // any view is set up.
        productInfoCache = settings.getProductInfo();
        locationStrings = settings.getPermissions().getLocation();
        cameraStrings = settings.getPermissions().getCamera();

        // One launcher serves both the location-settings screen and speech input, and
        // pendingAction records which one was launched. The settings screen is re-checked whatever
        // its result code, while speech needs RESULT_OK.
        speechLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), given -> {
            ActivityResult result = (ActivityResult) given;
            if (pendingAction == MODE_GPS) {
                checkLocationService();
            } else if (pendingAction == MODE_SPEECH && result.getResultCode() == Activity.RESULT_OK) {
                Intent data = result.getData();
                if (targetInput != null) {
                    // The first entry is the recognizer's top candidate. All whitespace is
                    // stripped, so "0812 3456 789" becomes "08123456789".
                    ArrayList<String> speechResults = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    if (speechResults != null) {
                        targetInput.setText(speechResults.get(0).replaceAll("\\s+", ""));
                    }
                }
            }
        });

        // Only the fine-location entry is handled. If it was granted, the GPS check follows. If it
        // was denied and a denial message exists, a dialog explains it. If it was denied with an
        // empty message, a mandatory setting closes the sheet; otherwise the order goes ahead.
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), given -> {
            Map result = (Map) given;
            for (Map.Entry entry : (Set<Map.Entry>) result.entrySet()) {
                if (((String) entry.getKey()).equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    if ((Boolean) entry.getValue()) {
                        checkLocationService();
                        continue;
                    }
                    String locationMessage = locationStrings.getDeniedMessage();
                    if (!locationMessage.isEmpty()) {
                        View dialogView = View.inflate(context, R.layout.custom_alert_dialog_message, null);
                        TextView message = dialogView.findViewById(R.id.message);
                        message.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(locationMessage, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(locationMessage));
                        message.setOnTouchListener(createLinkClickListener(message));

                        // The cancel button under a mandatory setting closes the pending sheet and
                        // drops it. Under an optional setting it still places the order without
                        // location.
                        new ThemedDialogBuilder(context).setCancelable(false).setTitleRes(R.string.permission_request).setCustomTitleView(dialogView).setPositiveButtonRes(R.string.cancel, (dialog, which) -> {
                            if (pendingSheet != null) {
                                if (locationStrings.getOptions().isMandatory()) {
                                    pendingSheet.dismissDialog();
                                    pendingSheet = null;
                                    return;
                                }
                                pendingSheet.placeOrder(pendingOrderParams);
                            }
                        }).setNegativeButtonRes(R.string.open_permissions, (dialog, which) -> {
                            // Opening the app's settings abandons the pending order, because the
                            // sheet is dismissed before the settings screen starts.
                            if (pendingSheet != null) {
                                pendingSheet.dismissDialog();
                                pendingSheet = null;
                            }
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setData(Uri.parse("package:" + context.getPackageName()));
                            // NEW_TASK allows starting from a plain context. NO_HISTORY and
                            // EXCLUDE_FROM_RECENTS keep the settings screen out of the back stack
                            // and the recents list.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            context.startActivity(intent);
                        }).show();
                        continue;
                    }
                    if (pendingSheet != null) {
                        if (locationStrings.getOptions().isMandatory()) {
                            pendingSheet.dismissDialog();
                            pendingSheet = null;
                        } else {
                            pendingSheet.placeOrder(pendingOrderParams);
                        }
                    }
                }
            }
        });

        // The left-slide entry transition pairs with the right-slide exit in the back callback.
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        setContentView(R.layout.order_activity_v3);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());
        }

        // The category key is the first non-null extra among "product_id", "key" and "id", in that
        // order.
        String requestCategory = null;
        if (getIntent().getStringExtra("product_id") != null) {
            requestCategory = getIntent().getStringExtra("product_id");
        } else if (getIntent().getStringExtra("key") != null) {
            requestCategory = getIntent().getStringExtra("key");
        } else if (getIntent().getStringExtra("id") != null) {
            requestCategory = getIntent().getStringExtra("id");
        }
        // Returning here stops onCreate before any input view is bound. The back dispatch finishes
        // the activity through the callback registered above.
        if (requestCategory == null) {
            Toaster.make(context, "Kategori tidak ditemukan!", Toast.LENGTH_LONG, Toaster.ERROR).show();
            getOnBackPressedDispatcher().onBackPressed();
            return;
        }
        View header = findViewById(R.id.header);
        // Two specific hosts get a flat primary-colour header or a hidden divider.
        if (settings.getHost().equals("alpha-shop.example")) {
            header.setBackground(null);
            header.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        }
        if (settings.getHost().equals("beta-shop.example")) {
            findViewById(R.id.divider).setVisibility(View.GONE);
        }
        // A non-zero "provider_id" takes precedence, and "provider_ids" is then ignored.
        if (getIntent().getIntExtra("provider_id", 0) != 0) {
            preselectedProvider = getIntent().getIntExtra("provider_id", 0);
            providerPreselected = true;
        } else if (getIntent().hasExtra("provider_ids")) {
            // Format: "id|label;id|label;..."
            String providerIdsExtra = getIntent().getStringExtra("provider_ids");
            String[] providerEntries = Objects.requireNonNull(providerIdsExtra).split(";");
            providerFilters = new LinkedHashMap();
            for (String first : providerEntries) {
                // Splitting with limit 2 keeps any later pipes inside the label. Example:
                // "5|Promo;7" yields {"5": "Promo", "7": ""} with preselectedProvider 5, the first
                // id.
                String[] providerParts = first.split("\\|", 2);
                String providerLabel = providerParts.length > 1 ? providerParts[1] : "";
                providerFilters.put(providerParts[0], providerLabel);
                if (preselectedProvider == 0) {
                    preselectedProvider = Integer.parseInt(providerParts[0]);
                    providerPreselected = true;
                }
            }
        }
        // A second "not found" exit covers a key that was given but has no matching category.
        category = settings.getProduct(requestCategory);
        if (category == null) {
            Toaster.make(context, "Kategori tidak ditemukan!", Toast.LENGTH_LONG, Toaster.ERROR).show();
            getOnBackPressedDispatcher().onBackPressed();
            return;
        }
        // The category theme is applied first; the "attr_background_color" extra applied further
        // down overrides it.
        applyTheme(category.getTheme());
        vouchers = settings.getVouchersFiltered(category.getCategory(), providerFilters);
        validators = settings.getValidators();
        customerIdContainer = findViewById(R.id.customerIdLayout);
        phoneContainer = findViewById(R.id.phoneLayout);

        // Both sections are built from paired view ids, suffix 1 for the customer section and 2
        // for the phone section.
        customerSection = new InputSection(
                findViewById(R.id.label1),
                findViewById(R.id.customerID),
                findViewById(R.id.close1),
                findViewById(R.id.divider1),
                findViewById(R.id.button1),
                findViewById(R.id.checkInfo),
                findViewById(R.id.checkInfoResult),
                findViewById(R.id.checkInfoText),
                findViewById(R.id.checkInfoView),
                findViewById(R.id.checkInfoProgressBar)
        );
        phoneSection = new InputSection(
                findViewById(R.id.label2),
                findViewById(R.id.phoneNumber),
                findViewById(R.id.close2),
                findViewById(R.id.divider2),
                findViewById(R.id.button2),
                findViewById(R.id.checkInfo2),
                findViewById(R.id.checkInfoResult2),
                findViewById(R.id.checkInfoText2),
                findViewById(R.id.checkInfoView2),
                findViewById(R.id.checkInfoProgressBar2)
        );

        // Each click creates a new OrderChecker that sends both inputs' text and shows the result
        // inside the section whose button was clicked.
        customerSection.checkButton.setOnClickListener(v -> {
            if (currentCheck != null) {
                OrderChecker orderChecker = new OrderChecker(this, customerSection, currentCheck);
                orderChecker.start(customerSection.input.getText().toString(), phoneSection.input.getText().toString());
            }
        });
        phoneSection.checkButton.setOnClickListener(v -> {
            if (currentCheck != null) {
                OrderChecker orderChecker = new OrderChecker(this, phoneSection, currentCheck);
                orderChecker.start(customerSection.input.getText().toString(), phoneSection.input.getText().toString());
            }
        });

        // The watcher unregisters itself while the section's watchers run, so a watcher that calls
        // setText, such as the "rp" formatter, does not re-enter this method. It registers again
        // afterwards.
        customerSection.input.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable e) {
                customerSection.input.removeTextChangedListener(this);
                updateInputVisibility();
                // Watchers run by index in the order they were added.
                ArrayList watchers = customerSection.watchers;
                int size = watchers.size();
                for (int i = 0; i < size; i++) {
                    ((InputSection.InputWatcher) watchers.get(i)).afterTextChanged(e);
                }
                customerSection.input.addTextChangedListener(this);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        phoneSection.input.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable e) {
                phoneSection.input.removeTextChangedListener(this);
                updateInputVisibility();
                ArrayList watchers = phoneSection.watchers;
                int size = watchers.size();
                for (int i = 0; i < size; i++) {
                    ((InputSection.InputWatcher) watchers.get(i)).afterTextChanged(e);
                }
                phoneSection.input.addTextChangedListener(this);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        infoCard = findViewById(R.id.info);
        messageView = findViewById(R.id.message);
        messageView.setOnTouchListener(createLinkClickListener(messageView));

        tabsLayout = findViewById(R.id.tabsLayout);
        tabs = findViewById(R.id.tabs);
        pager = findViewById(R.id.pager);
        // The pager is left out of the hierarchy's saved state, so its pages come from the adapter
        // that setupTabs installs.
        pager.setSaveFromParentEnabled(false);
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
            }
        });

        // The phone watcher normalizes the text and re-runs provider matching, then shows the
        // clear button only when the field has text. Its list index is kept so bindOrderData can
        // remove it.
        phoneWatcherId = phoneSection.addWatcher(editable -> {
            String normalized = normalizePhone(editable.toString());
            matchProvider(normalized);
            phoneSection.clearButton.setVisibility(editable.length() > 0 ? View.VISIBLE : View.GONE);
        });

        // The customer watcher only toggles the clear button.
        customerSection.addWatcher(editable -> customerSection.clearButton.setVisibility(editable.length() > 0 ? View.VISIBLE : View.GONE));
        if (category.getCustomerLabel() != null && !category.getCustomerLabel().isEmpty()) {
            customerSection.label.setText(category.getCustomerLabel());
        }
        if (category.getPhoneLabel() != null && !category.getPhoneLabel().isEmpty()) {
            phoneSection.label.setText(category.getPhoneLabel());
        }
        // Customer input types: "email", "number" and "rp" map to specific types; any other value
        // gives plain text, and a null type leaves the layout's type.
        if (category.getCustomerInputType() != null) {
            switch (Objects.requireNonNull(category.getCustomerInputType())) {
                case "email":
                    customerSection.input.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    break;
                case "number":
                    customerSection.input.setInputType(InputType.TYPE_CLASS_NUMBER);
                    break;
                case "rp":
                    customerSection.input.setInputType(InputType.TYPE_CLASS_NUMBER);
                    // The "rp" watcher strips non-digits and regroups by thousands with the
                    // Indonesian locale. Example: typing "1234567" becomes "1.234.567". An empty
                    // result, or digits that overflow a long, throw NumberFormatException, and the
                    // text is left as typed.
                    customerSection.addWatcher(editable -> {
                        try {
                            String normalizedNumber = editable.toString().replaceAll("\\D", "");
                            DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getInstance(new Locale("in", "ID"));
                            decimalFormat.applyPattern("#,##0.###");
                            String formattedNumber = decimalFormat.format(Long.parseLong(normalizedNumber));
                            customerSection.input.setText(formattedNumber);
                            if (customerSection.input.getText() != null) {
                                // setText moves the cursor, so it is placed back at the end of the
                                // formatted text.
                                customerSection.input.setSelection(customerSection.input.getText().length());
                            }
                        } catch (NumberFormatException ignored) {
                        }
                    });
                    break;
                default:
                    customerSection.input.setInputType(InputType.TYPE_CLASS_TEXT);
                    break;
            }
        }
        // Unlike the customer field, the phone field falls back to a numeric type for unknown
        // values, and only "text" makes it plain text.
        if (category.getPhoneInputType() != null) {
            switch (Objects.requireNonNull(category.getPhoneInputType())) {
                case "email":
                    phoneSection.input.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    break;
                case "rp":
                    phoneSection.input.setInputType(InputType.TYPE_CLASS_NUMBER);
                    phoneSection.addWatcher(editable -> {
                        try {
                            String normalizedNumber = editable.toString().replaceAll("\\D", "");
                            DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getInstance(new Locale("in", "ID"));
                            decimalFormat.applyPattern("#,##0.###");
                            String formattedNumber = decimalFormat.format(Long.parseLong(normalizedNumber));
                            phoneSection.input.setText(formattedNumber);
                            if (phoneSection.input.getText() != null) {
                                phoneSection.input.setSelection(phoneSection.input.getText().length());
                            }
                        } catch (NumberFormatException ignored) {
                        }
                    });
                    break;
                case "text":
                    phoneSection.input.setInputType(InputType.TYPE_CLASS_TEXT);
                    break;
                default:
                    phoneSection.input.setInputType(InputType.TYPE_CLASS_NUMBER);
                    break;
            }
        }
        // The category decides whether each field's row of helper buttons (contacts, scan, speech)
        // is shown.
        findViewById(R.id.customerIDButtons).setVisibility(category.hasCustomerButtons() ? View.VISIBLE : View.GONE);
        findViewById(R.id.phoneNumberButtons).setVisibility(category.hasPhoneButtons() ? View.VISIBLE : View.GONE);
        // Applied after applyTheme, so a non-empty intent colour wins, except in dark mode.
        if (!settings.isDarkMode() && getIntent().hasExtra("attr_background_color") && !Objects.requireNonNull(getIntent().getStringExtra("attr_background_color")).isEmpty()) {
            int backgroundColor = Color.parseColor(getIntent().getStringExtra("attr_background_color"));
            getWindow().setStatusBarColor(backgroundColor);
            toolbar.setBackgroundColor(backgroundColor);
            header.setBackground(null);
            header.setBackgroundColor(backgroundColor);
        }
        ImageView icon = findViewById(R.id.icon);
        icon.setVisibility(View.VISIBLE);
        // "attr_show_icon" defaults to true. A non-empty "attr_icon" URL is loaded as is.
        // Otherwise the icon comes from an asset path built from the category key, with rounded
        // corners. Load failures show a broken-image drawable.
        if (getIntent().getBooleanExtra("attr_show_icon", true)) {
            if (getIntent().hasExtra("attr_icon") && !Objects.requireNonNull(getIntent().getStringExtra("attr_icon")).isEmpty()) {
                Picasso.get().load(getIntent().getStringExtra("attr_icon")).error(R.drawable.image_broken).into(icon);
            } else {
                String fallbackIconUrl = settings.buildUrl("/assets/" + category.getCategory() + ".png");
                Picasso.get().load(fallbackIconUrl).transform(new RoundedTransformation(10, 0)).error(R.drawable.image_broken).into(icon);
            }
        } else {
            icon.setVisibility(View.GONE);
        }
        // A non-empty "attr_title" extra replaces the category title.
        if (getIntent().hasExtra("attr_title") && !Objects.requireNonNull(getIntent().getStringExtra("attr_title")).isEmpty()) {
            ((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra("attr_title"));
        } else {
            ((TextView) findViewById(R.id.title)).setText(category.getTitle());
        }
        // The contact picker writes the chosen phone into the matching field, which runs that
        // field's watchers.
        findViewById(R.id.c1).setOnClickListener(v -> {
            openPicker((phone, name, photo) -> setFieldText(customerSection.input, phone));
        });
        findViewById(R.id.c2).setOnClickListener(v -> {
            openPicker((phone, name, photo) -> setFieldText(phoneSection.input, phone));
        });

        // Scan and speech buttons first record the target field; the result arrives later through
        // handleResult or the speechLauncher callback.
        findViewById(R.id.s1).setOnClickListener(v -> requestCameraScan(this.customerSection.input));
        findViewById(R.id.s2).setOnClickListener(v -> requestCameraScan(this.phoneSection.input));
        findViewById(R.id.f1).setOnClickListener(v -> startVoiceInput(this.customerSection.input));
        findViewById(R.id.f2).setOnClickListener(v -> startVoiceInput(this.phoneSection.input));
        // Cached data is used only when both vouchers and validators exist. Otherwise a fetch
        // runs, and it calls bindOrderData itself on success.
        if (!this.vouchers.isEmpty() && this.validators.length() > 0) {
            bindOrderData();
        } else {
            refreshOrderData(false);
        }
        LinearLayout layout = findViewById(R.id.lastNumbers);
        ArrayList lastNumbers = settings.getRecentNumbers(category.getCategory());
        if (lastNumbers != null && !lastNumbers.isEmpty()) {
            if (category.getCustomerLabel() != null) {
                ((TextView) findViewById(R.id.lastNumberTitle)).setText(String.format("%s Terakhir", customerSection.label.getText()));
            } else {
                ((TextView) findViewById(R.id.lastNumberTitle)).setText(String.format("%s Terakhir", phoneSection.label.getText()));
            }
            RecyclerView recyclerView = findViewById(R.id.recyclerView);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            // The adapter shares the lastNumbers list, so removals made by its delete flow are
            // visible in the layout listener below.
            recyclerView.setAdapter(new LastNumberAdapter(this, lastNumbers, layout));
            // On every layout pass the recent-numbers block is hidden while provider tabs are
            // showing and shown otherwise, as long as numbers remain.
            tabs.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                if (!lastNumbers.isEmpty()) {
                    if (tabs.getVisibility() == View.VISIBLE) {
                        layout.setVisibility(View.GONE);
                    } else {
                        layout.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item = menu.add(R.string.refresh);
        item.setVisible(true);
        // The refresh icon always stays in the toolbar.
        item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(R.drawable.ic_baseline_refresh_white_24);
        // Refresh passes reloadTabs true so the phone text is re-matched after reloading.
        // Returning false leaves the click unconsumed.
        item.setOnMenuItemClickListener(item2 -> {
            refreshOrderData(true);
            return false;
        });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The camera is released while the activity is paused; onResume restarts it only while a
     * scanner sheet still holds scannerView.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (scannerView != null) {
            scannerView.stopCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 101 is the request code used in requestCameraScan.
        if (requestCode == 101) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showBarcodeScanner();
                return;
            }
            String cameraMessage = cameraStrings.getDeniedMessage();
            if (!cameraMessage.isEmpty()) {
                View dialogView = View.inflate(context, R.layout.custom_alert_dialog_message, null);
                TextView message = dialogView.findViewById(R.id.message);
                message.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(cameraMessage, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(cameraMessage));
                message.setOnTouchListener(createLinkClickListener(message));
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

    @Override
    protected void onResume() {
        super.onResume();
        if (scannerView != null) {
            scannerView.setResultHandler(this);
            scannerView.startCamera();
        }
    }

    /**
     * Shows the info card for selectedProviderId from the cache when possible, otherwise fetches
     * it. Example: with cache {"5": card, "7": message "msg5"}, selecting 7 finds "msg5", so
     * cacheKey becomes "5" and card 5 is shown. If the alias target is missing, the card is
     * fetched.
     */
    private void loadProductInfo() {
        updateInputVisibility();
        String providerId = String.valueOf(selectedProviderId);
        if (productInfoCache.containsKey(providerId)) {
            // An entry "msg<id>" points to the info cached for provider <id>
            Pattern pattern = Pattern.compile("^msg[0-9]+$");
            ProductInfo cached = (ProductInfo) productInfoCache.get(providerId);
            Objects.requireNonNull(cached);
            String cacheKey;
            if (pattern.matcher(cached.message).find()) {
                // Dropping the three-letter "msg" prefix leaves the target provider id.
                cacheKey = cached.message.substring(3);
            } else {
                cacheKey = providerId;
            }
            if (productInfoCache.containsKey(cacheKey)) {
                ProductInfo card = (ProductInfo) productInfoCache.get(cacheKey);
                Objects.requireNonNull(card);
                applyProductStyle(card);
                return;
            }
        }
        // The card stays hidden while loading. A failed request or an unsuccessful response leaves
        // it hidden.
        infoCard.setVisibility(View.GONE);

        Map requestParams = settings.buildRequestParams();
        // The request is keyed by the category and the provider id that was current when it was
        // sent.
        requestParams.put("requests[product_info][category]", category.getCategory());
        requestParams.put("requests[product_info][provider_id]", providerId);

        new ApiClient(OrderActivityV3.this).post(settings.buildApiUrl("get"), requestParams, new ApiClient.ResultListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    // Both the outer and the inner "success" flags must be true. JSON errors are
                    // ignored, so the card stays hidden.
                    if (json.getBoolean("success") && json.has("product_info") && json.getJSONObject("product_info").getBoolean("success")) {
                        JSONObject info = json.getJSONObject("product_info").getJSONObject("results");
                        ProductInfo card = ProductInfo.parse(info);
                        productInfoCache.put(providerId, card);
                        // Other providers listed by the server get alias entries pointing at this
                        // provider, so selecting any of them reuses this card without another
                        // request.
                        if (info.has("providers")) {
                            JSONArray providers = info.getJSONArray("providers");
                            for (int i = 0; i < providers.length(); i++) {
                                if (!providerId.equals(providers.getString(i))) {
                                    ProductInfo clone = new ProductInfo();
                                    clone.message = "msg" + providerId;
                                    productInfoCache.put(providers.getString(i), clone);
                                }
                            }
                        }
                        settings.saveProductInfo(productInfoCache);
                        applyProductStyle(card);
                    }
                } catch (JSONException ignored) {
                }
            }

            @Override
            public void onError(String error) {
            }
        });
    }

    /**
     * An empty colour string keeps the card's current colour. The message is rendered as HTML, and
     * the card is shown last.
     */
    private void applyProductStyle(ProductInfo card) {
        if (!card.cardColor.isEmpty()) {
            infoCard.setCardBackgroundColor(Color.parseColor(card.cardColor));
        }
        if (!card.strokeColor.isEmpty()) {
            infoCard.setStrokeColor(Color.parseColor(card.strokeColor));
        }
        if (!card.textColor.isEmpty()) {
            messageView.setTextColor(Color.parseColor(card.textColor));
        }
        messageView.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(card.message, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(card.message));
        infoCard.setVisibility(View.VISIBLE);
    }

    /**
     * Maps the touch point to a character offset and looks for a URLSpan there. The link "tos"
     * opens the terms sheet and "privacy-policy" opens the privacy dialog; any other URL goes to
     * settings.openLink. The text must be Spanned, as every caller sets it with Html.fromHtml.
     */
    private View.OnTouchListener createLinkClickListener(TextView message) {
        return new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                CharSequence text = message.getText();
                int offset = settings.charOffsetForPoint(message, event.getX(), event.getY());
                URLSpan[] spans = ((Spanned) text).getSpans(offset, offset, URLSpan.class);
                if (spans.length > 0) {
                    if (spans[0].getURL().equals("tos")) {
                        TermsBottomSheet termsBottomSheet = new TermsBottomSheet(OrderActivityV3.this, true);
                        termsBottomSheet.setListener(new TermsBottomSheet.TermsListener() {
                            public void onAgree() {
                            }

                            public void onDisagree() {
                                // Disagreeing exits the app only when the location option is
                                // mandatory; otherwise nothing happens.
                                if (locationStrings.getOptions().isMandatory()) {
                                    ExitActivity.start(context);
                                }
                            }
                        }).show();
                    } else if (spans[0].getURL().equals("privacy-policy")) {
                        PrivacyPolicyDialog privacyPolicyDialog = new PrivacyPolicyDialog(OrderActivityV3.this, true);
                        privacyPolicyDialog.setListener(new PrivacyPolicyDialog.PrivacyPolicyListener() {
                            public void onAgree() {
                            }

                            public void onDisagree() {
                                if (locationStrings.getOptions().isMandatory()) {
                                    ExitActivity.start(context);
                                }
                            }
                        }).show();
                    } else {
                        settings.openLink(spans[0].getURL());
                    }
                    // A touch on a link returns false; any other touch returns true and is
                    // consumed by the listener.
                    return false;
                }
                return true;
            }
        };
    }

    /**
     * Runs after location permission is granted, and again after returning from the location
     * settings screen. If no location manager exists, the order proceeds at once. With GPS off, a
     * dialog offers cancel or settings. With GPS on, a loading dialog is shown, and the order is
     * placed when it is dismissed.
     */
    private void checkLocationService() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                String gpsMessage = locationStrings.getGpsDisabledMessage();
                View dialogView = View.inflate(context, R.layout.custom_alert_dialog_message, null);
                TextView message = dialogView.findViewById(R.id.message);
                message.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(gpsMessage, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(gpsMessage));
                message.setOnTouchListener(createLinkClickListener(message));

                // Cancel under a mandatory setting drops the pending sheet; otherwise the order
                // proceeds without GPS.
                new ThemedDialogBuilder(context).setCancelable(false).setTitleRes(R.string.location_service).setCustomTitleView(dialogView).setPositiveButtonRes(R.string.cancel, (dialog, which) -> {
                    if (pendingSheet != null) {
                        if (locationStrings.getOptions().isMandatory()) {
                            pendingSheet.dismissDialog();
                            pendingSheet = null;
                            return;
                        }
                        pendingSheet.placeOrder(pendingOrderParams);
                    }
                }).setNegativeButtonRes(R.string.open_settings, (dialog, which) -> {
                    // Returning from the settings screen runs this check again.
                    pendingAction = MODE_GPS;
                    speechLauncher.launch(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }).show();
                return;
            }
            // Placing the order waits for this dialog's dismissal, whatever dismisses it.
            LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(context).attachTo(this, true).build();
            loadingDialog.setOnDismissListener(dialog -> {
                if (pendingSheet != null) {
                    pendingSheet.placeOrder(pendingOrderParams);
                }
            });
            loadingDialog.show();
            return;
        }
        if (pendingSheet != null) {
            pendingSheet.placeOrder(pendingOrderParams);
        }
    }

    /**
     * Entry point from SheetCallbacks.onSubmit. With the location feature disabled, the order is
     * placed directly. With permission already granted, it goes to the GPS check. Otherwise an
     * explanation dialog comes first.
     */
    final void requestLocationPermission() {
        if (locationStrings.getOptions().isEnabled()) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                checkLocationService();
                return;
            }
            String permissionMessage = locationStrings.getRequestMessage();
            View dialogView = View.inflate(context, R.layout.custom_alert_dialog_message, null);
            TextView message = dialogView.findViewById(R.id.message);
            message.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(permissionMessage, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(permissionMessage));
            message.setOnTouchListener(createLinkClickListener(message));

            new ThemedDialogBuilder(context).setCancelable(false).setTitleRes(R.string.permission_request).setCustomTitleView(dialogView).setPositiveButtonRes(R.string.cancel, (dialog, which) -> {
                // Here cancel closes the sheet only when location is mandatory. Otherwise the
                // sheet stays open and no order is placed.
                if (pendingSheet != null && locationStrings.getOptions().isMandatory()) {
                    pendingSheet.dismissDialog();
                    pendingSheet = null;
                }
            }).setNegativeButtonRes(R.string.next, (dialog, which) -> {
                // The outcome arrives in permissionLauncher's callback.
                pendingAction = MODE_PERMISSION;
                permissionLauncher.launch(new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
            }).show();
            return;
        }
        if (pendingSheet != null) {
            pendingSheet.placeOrder(pendingOrderParams);
        }
    }

    /**
     * Re-runs only when the text no longer extends the last match. Example: after "0812" matched,
     * typing "08123" is skipped, while deleting back to "081" runs every regex again. Each regex
     * is tested with find, so it may match anywhere in the text.
     */
    private void matchProvider(String normalizedPhone) {
        if (lastMatchedText == null || !normalizedPhone.startsWith(lastMatchedText)) {
            try {
                ArrayList providerIds = new ArrayList();
                for (int i = 0; i < validators.length(); i++) {
                    JSONObject validator = validators.getJSONObject(i);
                    Pattern pattern = Pattern.compile(validator.getString("regex"));
                    if (pattern.matcher(normalizedPhone).find()) {
                        lastMatchedText = normalizedPhone;
                        JSONArray providers = validator.getJSONArray("providers");
                        for (int j = 0; j < providers.length(); j++) {
                            String providerId = String.valueOf(providers.getInt(j));
                            // Ids are kept once each, in validator order, and only if some voucher
                            // has that provider.
                            if (providerNames.containsKey(providerId) && !providerIds.contains(providerId)) {
                                providerIds.add(providerId);
                            }
                        }
                    }
                }
                // Any collected id rebuilds the tabs. Otherwise tabs, pager, info card and check
                // results are hidden, and the provider is set to -1.
                if (!providerIds.isEmpty()) {
                    setupTabs(providerIds);
                    return;
                }
                pager.setVisibility(View.GONE);
                tabsLayout.setVisibility(View.GONE);
                infoCard.setVisibility(View.GONE);
                customerSection.checkInfo.setVisibility(View.GONE);
                phoneSection.checkInfo.setVisibility(View.GONE);
                selectedProviderId = -1;
                updateInputVisibility();
                // Clearing the last match makes the next keystroke run every regex again.
                lastMatchedText = null;
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * Before Android M the camera permission is granted at install, so the scanner opens directly.
     * Otherwise a missing permission shows an explanation, and "next" issues request code 101,
     * which onRequestPermissionsResult handles.
     */
    final void requestCameraScan(EditText editText) {
        targetInput = editText;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            String cameraMessage = cameraStrings.getRequestMessage();
            View dialogView = View.inflate(context, R.layout.custom_alert_dialog_message, null);
            TextView message = dialogView.findViewById(R.id.message);
            message.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(cameraMessage, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(cameraMessage));
            message.setOnTouchListener(createLinkClickListener(message));

            new ThemedDialogBuilder(context)
                    .setCancelable(false)
                    .setTitleRes(R.string.permission_request)
                    .setCustomTitleView(dialogView)
                    .setPositiveButtonRes(R.string.cancel, (dialog, which) -> {
                    })
                    .setNegativeButtonRes(R.string.next, (dialog, which) -> requestPermissions(new String[]{Manifest.permission.CAMERA}, 101))
                    .show();
            return;
        }
        showBarcodeScanner();
    }

    /**
     * Builds a new scanner view inside a bottom sheet. scannerView being non-null is what onPause
     * and onResume use to tell that a scanner is open.
     */
    private void showBarcodeScanner() {
        View layout = View.inflate(context, R.layout.barcode_scanner, null);
        ViewGroup frame = layout.findViewById(R.id.content_frame);
        scannerView = new ZXingScannerView(this);
        frame.addView(scannerView);
        scannerSheet = new BottomSheetDialog(context);
        scannerSheet.setContentView(layout);
        scannerSheet.setOnShowListener(sheet -> {
            FrameLayout bottomSheet = ((BottomSheetDialog) sheet).findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                // Setting the peek height to the full screen height opens the sheet fully
                // expanded. The camera starts only once the sheet is shown.
                behavior.setPeekHeight(metrics.heightPixels);
                scannerView.setResultHandler(this);
                scannerView.startCamera();
            }
        });
        scannerSheet.setOnDismissListener(sheet -> {
            if (scannerView != null) {
                scannerView.stopCamera();
                scannerView = null;
            }
        });
        scannerSheet.show();
    }

    /**
     * The date is written as two-digit day and month plus the year, separated by slashes.
     * CalendarView months are zero-based, so a pick of day 5, month index 2 gives "05/03/"
     * followed by the year. Picking any date fills the field and closes the dialog.
     */
    final void showDatePicker(EditText editText) {
        CalendarView calendarView = new CalendarView(context);
        Dialog dialog = new ThemedDialogBuilder(context).setCustomTitleView(calendarView).create();
        // The date listener is attached only once the dialog is shown, so dialogBox refers to the
        // live dialog.
        dialog.setOnShowListener(dialogBox -> calendarView.setOnDateChangeListener((view, year, month, day) -> {
            String dayNumber = String.valueOf(day);
            String monthNumber = String.valueOf(month + 1);
            String yearNumber = String.valueOf(year);
            String formattedDay = dayNumber.length() == 1 ? "0" + dayNumber : dayNumber;
            String formattedMonth = monthNumber.length() == 1 ? "0" + monthNumber : monthNumber;
            editText.setText(formattedDay + "/" + formattedMonth + "/" + yearNumber);
            dialogBox.dismiss();
        }));
        dialog.show();
    }

    public int dpToPx(int dp) {
        // Uses the system display density and truncates toward zero. Example: 16dp at density 2.75
        // gives 44px.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Holds one input's label, field, clear button and check UI, plus its watcher list. The
     * watchers are called in order by the TextWatcher that onCreate attaches to the field.
     */
    static class InputSection {
        public final MaterialButton checkButton;
        public final ImageButton clearButton;
        public final LinearLayout checkInfo;
        public final LinearLayout checkInfoResult;
        public final LinearLayout checkInfoView;
        public final ProgressBar progressBar;
        public final TextView label, checkInfoText;
        public final EditText input;
        public final View divider;
        public final ArrayList watchers;

        InputSection(TextView label, EditText inputField, ImageButton clearButton, View divider, MaterialButton checkButton, LinearLayout checkInfo, LinearLayout checkInfoResult, TextView checkInfoText, LinearLayout checkInfoView, ProgressBar progressBar) {
            this.label = label;
            input = inputField;
            this.clearButton = clearButton;
            this.divider = divider;
            this.checkButton = checkButton;
            this.checkInfo = checkInfo;
            this.checkInfoResult = checkInfoResult;
            this.checkInfoText = checkInfoText;
            this.checkInfoView = checkInfoView;
            this.progressBar = progressBar;
            watchers = new ArrayList();
            // Clearing sets empty text, which runs the section's watchers like any other edit.
            clearButton.setOnClickListener(v -> inputField.setText(""));
        }

        /**
         * Returns the new watcher's position in the list, which removeWatcher takes.
         */
        public int addWatcher(InputWatcher InputWatcher) {
            watchers.add(InputWatcher);
            return watchers.size() - 1;
        }

        /**
         * An index outside the list is ignored.
         */
        public void removeWatcher(int i) {
            try {
                watchers.remove(i);
            } catch (IndexOutOfBoundsException ignored) {
            }
        }

        public interface InputWatcher {
            void afterTextChanged(Editable editable);
        }
    }

    /**
     * One instance per check-button click. It sends a "check" request for the current Checker and
     * repeats it once a second until the server returns a result, an error or the timeout passes.
     * Output goes into the InputSection it was given.
     */
    static class OrderChecker {
        /**
         * Default number of seconds to poll when the response carries no "timeout".
         */
        final int timeoutSeconds = 20;
        /**
         * Seconds counted by the timer thread from 1 once start runs; zero only before start.
         */
        int elapsedSeconds = 0;
        String customerId, phoneNumber;
        Activity activity;
        InputSection views;
        private Timer timer;
        Checker currentCheck;

        /**
         * Restores the check button and divider, hides the spinner and the result area, and stops
         * the second counter.
         */
        final void stopChecking() {
            views.divider.setVisibility(View.VISIBLE);
            views.checkButton.setVisibility(View.VISIBLE);
            views.progressBar.setVisibility(View.GONE);
            views.checkInfo.setVisibility(View.GONE);
            if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }
        }

        /**
         * Hides any old result, swaps the button for a spinner, and posts one request. Example key
         * "x": the fields are sent as "requests[x][action]=check", "requests[x][id]", and so on.
         * The response goes to CheckResponseCallback.
         */
        final void requestCheck() {
            views.checkInfoResult.setVisibility(View.GONE);
            views.checkButton.setVisibility(View.GONE);
            views.progressBar.setVisibility(View.VISIBLE);

            AppConfig settings = AppConfig.getInstance(activity);
            Map params = settings.buildRequestParams();
            params.put("requests[" + currentCheck.getRequestKey() + "][action]", "check");
            params.put("requests[" + currentCheck.getRequestKey() + "][id]", currentCheck.getId());
            params.put("requests[" + currentCheck.getRequestKey() + "][provider_id]", String.valueOf(currentCheck.getProviderId()));
            params.put("requests[" + currentCheck.getRequestKey() + "][voucher_id]", String.valueOf(currentCheck.getVoucherId()));
            params.put("requests[" + currentCheck.getRequestKey() + "][customer_id]", customerId == null ? "" : customerId);
            params.put("requests[" + currentCheck.getRequestKey() + "][phone_number]", phoneNumber == null ? "" : phoneNumber);

            new ApiClient(activity).post(settings.buildApiUrl("get"), params, new CheckResponseCallback(this));
        }

        /**
         * Null inputs become empty strings. The timer starts ticking immediately, so
         * elapsedSeconds becomes 2 on the first tick and grows by one each second after that. The
         * first request follows at once.
         */
        void start(String customerId, String phoneNumber) {
            this.customerId = customerId == null ? "" : customerId;
            this.phoneNumber = phoneNumber == null ? "" : phoneNumber;
            elapsedSeconds = 1;
            timer = new Timer();
            timer.schedule(new TimerTask() {
                public void run() {
                    elapsedSeconds += 1;
                }
            }, 0, 1000);
            requestCheck();
        }

        /**
         * Stops the counter and hides button, divider and spinner. A non-empty JSONArray of
         * [label, value] pairs becomes detail rows. A non-empty string is shown as HTML. Anything
         * else hides the result area.
         */
        void showResult(Object result) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            views.divider.setVisibility(View.GONE);
            views.checkButton.setVisibility(View.GONE);
            views.progressBar.setVisibility(View.GONE);

            if (result instanceof JSONArray && ((JSONArray) result).length() > 0) {
                views.checkInfoText.setVisibility(View.GONE);
                views.checkInfoView.removeAllViews();
                try {
                    for (int i = 0; i < ((JSONArray) result).length(); i++) {
                        // Each row must be an array with at least two strings; a malformed row
                        // hides the whole result area.
                        JSONArray item = ((JSONArray) result).getJSONArray(i);
                        View itemView = View.inflate(activity, R.layout.order_details_billing_detail_item3, null);
                        ((TextView) itemView.findViewById(R.id.text)).setText(item.getString(0));
                        ((TextView) itemView.findViewById(R.id.text2)).setText(item.getString(1));
                        views.checkInfoView.addView(itemView);
                    }
                    views.checkInfoView.setVisibility(View.VISIBLE);
                    views.checkInfoResult.setVisibility(View.VISIBLE);
                    views.checkInfo.setVisibility(View.VISIBLE);
                } catch (JSONException ignored) {
                    views.checkInfo.setVisibility(View.GONE);
                }
            } else if (result instanceof String && !((String) result).isEmpty()) {
                String message = (String) result;
                views.checkInfoView.setVisibility(View.GONE);
                views.checkInfoText.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(message));
                views.checkInfoText.setVisibility(View.VISIBLE);
                views.checkInfoResult.setVisibility(View.VISIBLE);
                views.checkInfo.setVisibility(View.VISIBLE);
            } else {
                views.checkInfo.setVisibility(View.GONE);
            }
        }

        OrderChecker(Activity activity, InputSection viewHolder, Checker currentCheckResult) {
            this.activity = activity;
            views = viewHolder;
            currentCheck = currentCheckResult;
        }

        /**
         * Every path except a pending or shown result ends in stopChecking.
         */
        static class CheckResponseCallback implements ApiClient.ResultListener {
            final OrderChecker checker;

            CheckResponseCallback(OrderChecker checker) {
                this.checker = checker;
            }

            @Override
            public void onSuccess(String data) {
                // Only a started checker goes on to parse the response; otherwise the check simply
                // stops.
                if (checker.elapsedSeconds != 0) {
                    try {
                        JSONObject json = new JSONObject(data);
                        if (json.getBoolean("success")) {
                            if (json.has(checker.currentCheck.getRequestKey())) {
                                JSONObject result = json.getJSONObject(checker.currentCheck.getRequestKey());
                                if (result.getBoolean("success")) {
                                    // A "results" array takes precedence over a "result" string.
                                    if (result.has("results") && result.get("results") instanceof JSONArray) {
                                        checker.showResult(result.getJSONArray("results"));
                                        return;
                                    }
                                    // A missing "result" throws JSONException, which ends in
                                    // stopChecking below.
                                    if (!result.getString("result").isEmpty()) {
                                        checker.showResult(result.getString("result"));
                                        return;
                                    }
                                    // Example: a server timeout of 5 stops polling on the first
                                    // pending response received once the counter reaches 5, about
                                    // four seconds after start.
                                    int timeout = result.has("timeout") ? result.getInt("timeout") : checker.timeoutSeconds;

                                    // Poll once a second until a result arrives or the timeout passes
                                    if (checker.elapsedSeconds >= timeout) {
                                        checker.stopChecking();
                                        return;
                                    } else {
                                        // The next request is handled by a new
                                        // CheckResponseCallback on the same checker, so the
                                        // counter keeps running across polls.
                                        new Handler().postDelayed(() -> checker.requestCheck(), 1000);
                                        return;
                                    }
                                } else {
                                    checker.stopChecking();
                                    return;
                                }
                            } else {
                                checker.stopChecking();
                                return;
                            }
                        } else {
                            checker.stopChecking();
                            return;
                        }
                    } catch (JSONException e) {
                        checker.stopChecking();
                        return;
                    }
                }
                checker.stopChecking();
            }

            @Override
            public void onError(String error) {
                checker.stopChecking();
            }
        }
    }

    /**
     * The "icon" view of each row serves as its delete button.
     */
    static class LastNumberViewHolder extends RecyclerView.ViewHolder {
        public final ImageButton deleteButton;
        public final TextView nameText;
        public final View divider;

        LastNumberViewHolder(View view) {
            super(view);
            divider = view.findViewById(R.id.divider);
            nameText = view.findViewById(R.id.name);
            deleteButton = view.findViewById(R.id.icon);
        }
    }

    /**
     * items is the same list the activity reads in its layout listener. layout is the surrounding
     * block, hidden whenever the list becomes empty.
     */
    static class LastNumberAdapter extends RecyclerView.Adapter {
        final LinearLayout layout;
        final ArrayList items;
        final OrderActivityV3 activity;

        LastNumberAdapter(OrderActivityV3 orderActivity, ArrayList items, LinearLayout linearLayout) {
            activity = orderActivity;
            this.items = items;
            layout = linearLayout;
        }

        /**
         * The last row hides its divider. A tap reads the row's current position at click time and
         * fills the customer field when the category has a customer label, else the phone field.
         */
        public void bindItem(LastNumberViewHolder holder, int position) {
            holder.nameText.setText((CharSequence) items.get(position));
            holder.deleteButton.setImageResource(R.drawable.ic_delete_forever_white_24dp);
            holder.deleteButton.setImageTintList(ColorStateList.valueOf(activity.context.getResources().getColor(R.color.danger)));
            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.deleteButton.setOnClickListener(new DeleteClickListener(this, holder));
            if (position == getItemCount() - 1) {
                holder.divider.setVisibility(View.GONE);
            } else {
                holder.divider.setVisibility(View.VISIBLE);
            }
            holder.itemView.setOnClickListener(v -> {
                String selectedValue = (String) items.get(holder.getAdapterPosition());
                if (activity.category.getCustomerLabel() != null) {
                    activity.customerSection.input.setText(selectedValue);
                    // The cursor move is posted, so it runs on a later pass after setText and the
                    // field's watchers have finished.
                    activity.customerSection.input.post(() -> activity.customerSection.input.setSelection(selectedValue.length()));
                } else {
                    activity.phoneSection.input.setText(selectedValue);
                    activity.phoneSection.input.post(() -> activity.phoneSection.input.setSelection(selectedValue.length()));
                }
            });
        }

        @Override
        public LastNumberViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View itemView = LayoutInflater.from(activity.context).inflate(R.layout.order_last_number_list, viewGroup, false);
            return new LastNumberViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((LastNumberViewHolder) holder, position);
        }

        /**
         * Shows a long undo bar naming the number. Snackbar length 0 is LENGTH_LONG. The actual
         * removal happens in UndoSnackbarCallback.onShown, and undo reinserts the saved number at
         * selectedIndex.
         */
        static class DeleteClickListener implements View.OnClickListener {
            final LastNumberViewHolder holder;
            final LastNumberAdapter adapter;

            DeleteClickListener(LastNumberAdapter adapter, LastNumberViewHolder holder) {
                this.adapter = adapter;
                this.holder = holder;
            }

            @Override
            public void onClick(View v) {
                Snackbar snackbar = Snackbar.make(v, adapter.activity.getString(R.string.last_number_deleted).replace("{NUMBER}", (CharSequence) adapter.items.get(holder.getAdapterPosition())), 0);
                ArrayList items = adapter.items;
                LinearLayout layout = adapter.layout;
                snackbar.setAction(R.string.cancel, view -> {
                    // selectedIndex is -1 when no removal is pending, so a second undo does
                    // nothing. Resetting it prevents reinserting the same number twice.
                    if (adapter.activity.selectedIndex >= 0) {
                        items.add(adapter.activity.selectedIndex, adapter.activity.selectedLastNumber);
                        adapter.notifyItemInserted(adapter.activity.selectedIndex);
                        adapter.activity.selectedIndex = -1;
                    }
                    if (items.isEmpty()) {
                        layout.setVisibility(View.GONE);
                        return;
                    }
                    layout.setVisibility(View.VISIBLE);
                });
                snackbar.addCallback(new UndoSnackbarCallback(this));
                snackbar.setActionTextColor(Color.YELLOW);
                snackbar.show();
            }

            /**
             * Removes the number when the bar appears and stores the list when it goes away. The
             * removed value and its position are parked on the activity for the undo action.
             */
            static class UndoSnackbarCallback extends BaseTransientBottomBar.BaseCallback<Snackbar> {
                final DeleteClickListener listener;

                UndoSnackbarCallback(DeleteClickListener deleteClickListener) {
                    listener = deleteClickListener;
                }

                // The number is removed from the list while the undo bar is shown
                @Override
                public void onShown(Snackbar snackbar) {
                    super.onShown(snackbar);
                    // The position is read when the bar appears, not when delete was clicked.
                    listener.adapter.activity.selectedIndex = listener.holder.getAdapterPosition();
                    listener.adapter.activity.selectedLastNumber = (String) listener.adapter.items.get(listener.adapter.activity.selectedIndex);
                    listener.adapter.items.remove(listener.adapter.activity.selectedIndex);
                    listener.adapter.notifyItemRemoved(listener.adapter.activity.selectedIndex);
                    if (listener.adapter.items.isEmpty()) {
                        listener.adapter.layout.setVisibility(View.GONE);
                        return;
                    }
                    listener.adapter.layout.setVisibility(View.VISIBLE);
                }

                // The list is stored once the undo bar is gone
                @Override
                public void onDismissed(Snackbar snackbar, int snackbarType) {
                    super.onDismissed(snackbar, snackbarType);
                    // Whatever the list holds at dismissal is saved, so a number restored by undo
                    // is kept.
                    listener.adapter.activity.settings.saveRecentNumbers(listener.adapter.activity.category.getCategory(), listener.adapter.items);
                    if (listener.adapter.items.isEmpty()) {
                        listener.adapter.layout.setVisibility(View.GONE);
                        return;
                    }
                    listener.adapter.layout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Connects OrderFlow events back to this activity: field icons, order submission, success and
     * error.
     */
    static class SheetCallbacks implements OrderFlow.OrderCallbacks {
        final OrderActivityV3 activity;

        SheetCallbacks(OrderActivityV3 orderActivity) {
            activity = orderActivity;
        }

        @Override
        public void onPhoneIconClick(TextInputEditText editText) {
            // The picked contact's phone goes into the sheet's own field, not the activity's phone
            // input.
            activity.openPickerForField(editText, (phone, name, photo) -> activity.setFieldText(editText, phone));
        }

        @Override
        public void onOrderSuccess(int transactionId, String data) {
            // The "data" extra is set only when data is given, and the order screen is finished
            // after the details open.
            Intent intent = new Intent(activity.context, TransactionDetailsActivity.class);
            // The detail screen receives the transaction id as an int extra under "id".
            intent.putExtra("id", transactionId);
            if (data != null) {
                intent.putExtra("data", data);
            }
            activity.startActivity(intent);
            activity.finish();
        }

        @Override
        public void onSubmit(OrderFlow sheet, Map permissionResults) {
            activity.pendingOrderParams = permissionResults;
            activity.pendingSheet = sheet;
            activity.requestLocationPermission();
        }

        @Override
        public void onCustomerIdIconClick(TextInputEditText field) {
            // The icon opens the scanner for barcode labels, the date picker for date labels, and
            // the contact picker otherwise.
            if (activity.isBarcodeField) {
                activity.requestCameraScan(field);
            } else if (activity.isDateField) {
                activity.showDatePicker(field);
            } else {
                activity.openPickerForField(field, (phone, name, photo) -> activity.setFieldText(field, phone));
            }
        }

        @Override
        public void onOrderError(String message) {
            LoginErrorDialogs.showErrorDialog(activity.context, message, false);
        }
    }

    /**
     * Shows a blocking loading dialog and fetches balance, validators and category vouchers in one
     * request. On success it updates whichever lists came back, stores the balance string and
     * rebinds the screen. Server or JSON errors show an error dialog.
     */
    private void refreshOrderData(boolean reloadTabs) {
        LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(context).setMessage(getString(R.string.please_wait_)).setCancelable(false).build();
        loadingDialog.show();

        Map requestParams = settings.buildRequestParams();
        // Balance and validators are requested by index, but the response is read by the names
        // "balance" and "validators".
        requestParams.put("requests[0]", "balance");
        requestParams.put("requests[2]", "validators");
        requestParams.put("requests[vouchers][product]", category.getCategory());

        new ApiClient(OrderActivityV3.this).post(settings.buildApiUrl("get"), requestParams, new ApiClient.ResultListener() {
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
                            settings.saveVouchers(category.getCategory(), json.getJSONObject("vouchers").getJSONArray("results"));
                            vouchers = settings.getVouchersFiltered(category.getCategory(), providerFilters);
                        }
                        // A response without "balance" throws here, and the catch below shows its
                        // message, so bindOrderData is skipped.
                        settings.getPrefs().edit().putString("balance_str", json.getJSONObject("balance").getJSONObject("results").getString("balance_str")).apply();
                        // Clearing the last match makes the following rebind and phone re-set run
                        // every regex again.
                        lastMatchedText = null;
                        bindOrderData();
                        if (reloadTabs && phoneSection.input.getText() != null) {
                            // Setting the same text again fires the phone watcher, which rebuilds
                            // the tabs from the fresh validators.
                            phoneSection.input.setText(phoneSection.input.getText().toString());
                        }
                    } else {
                        LoginErrorDialogs.showErrorDialog(context, json.getString("message"), false);
                    }
                } catch (JSONException ex) {
                    LoginErrorDialogs.showErrorDialog(context, Objects.requireNonNull(ex.getMessage()), false);
                }
            }

            @Override
            public void onError(String error) {
                loadingDialog.dismiss();
                LoginErrorDialogs.showErrorDialog(context, error, false);
            }
        });
    }

    /**
     * Starts free-form speech recognition; the result replaces the given field's text with
     * whitespace removed.
     */
    private void startVoiceInput(EditText editText) {
        targetInput = editText;
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // speechLauncher's callback writes the recognized text into targetInput.
        pendingAction = MODE_SPEECH;
        speechLauncher.launch(intent);
    }

    /**
     * Opens an OrderFlow sheet for one voucher row. The sheet is prefilled with the current phone
     * and customer inputs, skips its phone step, and shows a scan or date end icon to match the
     * customer field. Favourite toggles are written back into the adapter row at the given
     * position.
     */
    public void showItemEditor(FavoriteProductAdapter adapter, int position, VoucherModel voucher) {
        OrderFlow sheet = new OrderFlow(this);
        sheet.setFavoriteListener((product, isFavorite) -> {
            // The row is looked up by the position captured when the sheet opened.
            VoucherModel item = (VoucherModel) adapter.getProduct(position);
            item.setFavorite(isFavorite);
            adapter.replaceProduct(position, item);
        });
        sheet.setSkipPhoneInput(true);
        sheet.setVoucher(voucher);
        if (phoneSection.input.getText() != null) {
            sheet.setPhoneNumber(phoneSection.input.getText().toString());
        }
        if (customerSection.input.getText() != null) {
            sheet.setCustomerId(customerSection.input.getText().toString());
            if (isBarcodeField) {
                sheet.setEndIcon(ContextCompat.getDrawable(context, R.drawable.ic_crop_free_primary_24dp));
            } else if (isDateField) {
                sheet.setEndIcon(ContextCompat.getDrawable(context, R.drawable.ic_date_range_primary_24dp));
            }
        }
        sheet.setListener(new SheetCallbacks(this));
        sheet.showNextStep();
    }
}
