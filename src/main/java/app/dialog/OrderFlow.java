/*
 * Runs the purchase of one voucher in one bottom sheet: quantity, customer id or phone, shipping
 * address and courier, coupon, then a summary with payment choice and a buy button. showNextStep
 * picks the step from the flow's state, and most steps pass their answer to reopen, which copies
 * that state into a fresh OrderFlow and calls showNextStep on it. Buying runs placeOrder, an
 * optional PIN prompt and sendOrderRequest, then pollTransaction follows the new transaction until
 * it settles or a timer limit passes. Outcomes go to an OrderCallbacks listener when set,
 * otherwise to a details screen or error dialog.
 */
package app.dialog;

import agenpulsa.expay.R;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.account.AppConfig;
import app.account.Checker;
import app.account.Courier;
import app.account.PaymentMethod;
import app.account.Product;
import app.account.ShippingAddress;
import app.account.VoucherModel;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.w38s.ShippingAddressActivity;
import com.w38s.TransactionDetailsActivity;

import app.ui2.ApiClient;
import app.ui2.DatabaseHelper;
import app.ui2.Toaster;

import app.dialog.LoadingDialog;

import adapters.CouponListAdapter;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderFlow {

    /**
     * Lets a host take over submission and results. When it is set, postOrder hands the params to
     * onSubmit instead of placing the order, and success and error messages come here instead of
     * opening a screen or dialog.
     */
    public interface OrderCallbacks {
        void onSubmit(OrderFlow flow, Map params);
        void onPhoneIconClick(TextInputEditText input);
        void onCustomerIdIconClick(TextInputEditText input);
        void onOrderSuccess(int transactionId, String data);
        void onOrderError(String message);
    }

    /**
     * Told of every favorite toggle on the summary; the toggle button appears only when a listener
     * is set.
     */
    public interface FavoriteListener {
        void onFavoriteChanged(int voucherId, boolean isFavorite);
    }

    /**
     * Holds the courier or payment list dialog so that CourierAdapter and PaymentAdapter can
     * dismiss it after a choice.
     */
    AlertDialog dialog;
    /**
     * One sheet per flow; each step replaces its content and show listener, and showNextStep shows
     * it.
     */
    BottomSheetDialog bottomSheet;
    /**
     * Zero means no quantity chosen yet; every request sends it as 1.
     */
    private int quantity;
    private String customerId, phoneNumber, draftCustomerName, draftPhoneNumber;
    /**
     * Payment code sent with the order; the summary sets it to "balance" each time it is built,
     * and PaymentAdapter changes it.
     */
    String paymentMethod;
    /**
     * Looked up from the voucher's product code in setVoucher; read by showNextStep and most
     * steps.
     */
    private Product product;
    private VoucherModel voucher;
    private Drawable productImage, endIcon;
    /**
     * Package-private because CourierAdapter writes courier and ShippingAddressAdapter writes
     * shippingAddress directly.
     */
    Courier courier;
    ShippingAddress shippingAddress;
    private OrderCallbacks listener;
    private FavoriteListener favoriteListener;
    /**
     * skipPhoneInput lets a caller bypass the customer id and phone step even when those values
     * are empty.
     */
    private boolean isFavorite, skipPhoneInput = false;
    /**
     * Chosen coupon, kept through the coupon step and the return to the summary, and sent as
     * coupon_code and coupon_ref_id.
     */
    private CouponListAdapter.CouponItem coupon;
    /**
     * Set by the summary's coupon row so that the next showNextStep call opens the coupon step
     * once.
     */
    private boolean showCoupon = false;
    /**
     * Either a JSONArray of label and value pairs or a string; when set, the summary shows it at
     * once instead of starting a lookup.
     */
    private Object billingDetails;
    /**
     * Registered while an order request runs; it resubmits the order when a token broadcast
     * arrives.
     */
    private BroadcastReceiver tokenReceiver;
    private LoadingDialog loadingDialog;
    /**
     * While a transaction is polled, pollTimer adds one to pollCount each second, and
     * pollTransaction stops once pollCount reaches maxAttempts, so the limit counts seconds rather
     * than requests.
     */
    private Timer pollTimer;
    private int pollCount = 0;
    private final AppConfig config;
    /**
     * Also read by the adapters to inflate rows and fetch colours.
     */
    final Activity activity;
    private final int maxAttempts = 10;

    public OrderFlow(Activity activity) {
        bottomSheet = new BottomSheetDialog(activity);
        // Both start empty rather than null, so the isEmpty checks in showNextStep and the summary
        // work before any setter runs.
        customerId = phoneNumber = "";

        this.activity = activity;
        config = AppConfig.getInstance(activity);
        quantity = 0;
    }

    /**
     * Takes a JSONArray of label and value pairs or a string, the two forms
     * CheckInfoHelper.showResult renders; any other value hides the check panel.
     */
    public void setBillingDetails(Object billingDetails) {
        this.billingDetails = billingDetails;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId == null ? "" : customerId;
    }

    public void setDraftCustomerName(String customerName) {
        this.draftCustomerName = customerName;
    }

    public void setEndIcon(Drawable endIcon) {
        this.endIcon = endIcon;
    }

    public void setSkipPhoneInput(boolean skip) {
        this.skipPhoneInput = skip;
    }

    public void setFavoriteListener(FavoriteListener listener) {
        this.favoriteListener = listener;
    }

    public void setProductImage(Drawable productImage) {
        this.productImage = productImage;
    }

    private void setCourier(Courier courier) {
        this.courier = courier;
    }

    private void setShippingAddress(ShippingAddress shippingAddress) {
        this.shippingAddress = shippingAddress;
    }

    public void setListener(OrderCallbacks listener) {
        this.listener = listener;
    }

    public void setPhoneNumber(String phone) {
        // A value of three or more characters keeps only its digits, for example "+62 812-3"
        // becomes "628123". Shorter values stay as given, and null becomes an empty string.
        if (phone != null && phone.length() >= 3)
            this.phoneNumber = phone.replaceAll("\\D", "");
        else
            phoneNumber = phone == null ? "" : phone;
    }

    public void setDraftPhoneNumber(String phone) {
        this.draftPhoneNumber = phone;
    }

    public void setVoucher(VoucherModel voucher) {
        this.voucher = voucher;
        // Also resolves the product for the voucher's product code, which the steps read, so this
        // must run before showNextStep.
        product = config.getProduct(voucher.getProductCode());
    }

    /**
     * Picks the step in a fixed order: a pending coupon request, then an empty address list for
     * shipping vouchers, then the quantity range. For example, with min 1, max 5 and quantity
     * still 0 the range test fails and the quantity step opens, while a max of 1 skips that test.
     * Within range, a missing customer id or required phone opens the input step for non-shipping
     * vouchers. A shipping voucher without an address opens the address list, and anything else
     * reaches the summary.
     */
    public void showNextStep() {
        // A voucher with its own order link skips the dialog: the link gets voucher_id, phone and
        // customer_id, joined with "&" when it already has a "?", and no sheet is shown.
        if (voucher.getOrderUrl() != null && !voucher.getOrderUrl().isEmpty()) {
            config.openLink(voucher.getOrderUrl() + (voucher.getOrderUrl().contains("?") ? "&" : "?") + "voucher_id=" + voucher.getId() + "&phone=" + (phoneNumber == null ? "" : phoneNumber) + "&customer_id=" + (customerId == null ? "" : customerId));
            return;
        }

        try (SQLiteOpenHelper sqLiteOpenHelper = new DatabaseHelper(activity)) {
            SQLiteDatabase database = sqLiteOpenHelper.getReadableDatabase();

            if (showCoupon) {
                showCoupon = false;
                showCouponDialog();
            } else if (voucher.getShipping() != 0 && DatabaseUtils.queryNumEntries(database, "shipping_address") == 0) {
                // The saved-address count is taken on each call, so a shipping voucher cannot get
                // past this step until at least one address exists.
                showEmptyShippingDialog();
            } else if (voucher.getMinQuantity() <= quantity && quantity <= voucher.getMaxQuantity() || voucher.getMaxQuantity() <= 1) {
                // The grouping is (phone empty and required, or customer id labelled and empty),
                // then not a shipping voucher and not skipped. For example, a product with a
                // customer id label and an empty customerId opens the input step even when the
                // phone is set.
                if ((phoneNumber.isEmpty() && product.isPhoneRequired() || product.getCustomerIdLabel() != null && customerId.isEmpty()) && voucher.getShipping() == 0 && !skipPhoneInput) {
                    showPhoneNumberDialog();
                } else if (voucher.getShipping() != 0 && shippingAddress == null) {
                    showShippingSelector();
                } else {
                    showOrderDetails();
                }
            } else {
                showQuantityDialog();
            }
        }

        // The steps above only fill the sheet; showing it here runs the show listener that the
        // chosen step set.
        bottomSheet.show();
    }

    public void dismissDialog() {
        if (bottomSheet != null && bottomSheet.isShowing()) {
            bottomSheet.dismiss();
        }
    }

    /**
     * When PIN confirmation is on and the params lack "pin", the PIN dialog runs first and calls
     * back here with the PIN added, so the second pass goes straight to sendOrderRequest.
     */
    public void placeOrder(Map params) {
        if (config.isPinTrxEnabled() && !params.containsKey("pin")) {
            verifyPin(params);
        } else {
            sendOrderRequest(params);
        }
    }

    /**
     * Builds the coupon step. The coupon list request and the click handlers are set up in the
     * show listener, so they start only once the sheet is on screen.
     */
    private void showCouponDialog() {
        @SuppressLint("InflateParams") View rootView = View.inflate(activity, R.layout.order_coupon_dialog, null);

        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_baseline_arrow_back_24);
        if (toolbar.getNavigationIcon() != null) {
            toolbar.getNavigationIcon().setTint(Color.BLACK);
        }

        final EditText useCoupon = rootView.findViewById(R.id.code);
        // Prefills the code of a coupon already chosen in this flow.
        if (coupon != null) {
            useCoupon.setText(coupon.getCode());
        }

        MaterialButton applyCoupon = rootView.findViewById(R.id.button);

        final TextView couponText = rootView.findViewById(R.id.title);
        final LinearLayout progressLayout = rootView.findViewById(R.id.progressLayout);

        final RecyclerView recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        final CouponListAdapter adapter = new CouponListAdapter();
        recyclerView.setAdapter(adapter);

        bottomSheet.setCancelable(true);
        bottomSheet.setContentView(rootView);
        // Closing the sheet in any way leads back to showNextStep; showCoupon was cleared before
        // this step, so that call goes on to the normal step. The listener removes itself first,
        // so a later dismissal of the same sheet does not run it again.
        bottomSheet.setOnDismissListener(dialog -> {
            bottomSheet.setOnDismissListener(null);
            showNextStep();
        });

        bottomSheet.setOnShowListener(dialog -> {
            FrameLayout sheet = ((BottomSheetDialog) dialog).findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (sheet != null) {
                // Peek height equals the content height, so the collapsed sheet already shows all
                // of its content.
                BottomSheetBehavior.from(sheet).setPeekHeight(rootView.getHeight());
            }

            toolbar.setNavigationOnClickListener(v -> bottomSheet.dismiss());

            // Picking a listed coupon stores that item, ref id included, and closes the sheet,
            // which returns through the dismiss listener.
            adapter.setOnCouponClickListener(position -> {
                coupon = adapter.getItem(position);
                bottomSheet.dismiss();
            });

            applyCoupon.setOnClickListener(v -> {
                String code = useCoupon.getText().toString();
                // A typed code that differs from the current coupon becomes a new item with an
                // empty note, so it is sent with an empty coupon_ref_id. The same code keeps the
                // existing item and its ref id, and an empty field removes the coupon.
                if (!code.isEmpty()) {
                    if (coupon == null || !coupon.getCode().equals(code)) {
                        coupon = new CouponListAdapter.CouponItem()
                            .setCode(useCoupon.getText().toString())
                            .setNote("")
                            .setName("")
                            .setDescription("")
                            .setActive(true);
                    }
                } else {
                    coupon = null;
                }

                bottomSheet.dismiss();
            });

            // The request carries the order as chosen so far: quantity 0 is sent as 1, and a
            // missing courier or payment as an empty string.
            Map params = config.buildRequestParams();
            params.put("requests[coupon][product]", String.valueOf(voucher.getProductCode()));
            params.put("requests[coupon][provider_id]", String.valueOf(voucher.getProviderId()));
            params.put("requests[coupon][voucher_id]", String.valueOf(voucher.getId()));
            params.put("requests[coupon][phone_number]", phoneNumber == null ? "" : phoneNumber);
            params.put("requests[coupon][customer_id]", customerId == null || customerId.isEmpty() ? "" : customerId);
            params.put("requests[coupon][quantity]", quantity == 0 ? "1" : String.valueOf(quantity));
            params.put("requests[coupon][courier]", courier != null ? courier.getId() : "");
            params.put("requests[coupon][payment]", paymentMethod != null ? paymentMethod : "");

            ApiClient apiClient = new ApiClient(activity);
            apiClient.post(config.buildApiUrl("get"), params, new CouponCallback(this, dialog, progressLayout, couponText, adapter));
        });
    }

    /**
     * Shown for a shipping voucher when no address is saved. Its button closes the sheet and opens
     * the address screen in add mode.
     */
    private void showEmptyShippingDialog() {
        @SuppressLint("InflateParams") View rootView = View.inflate(activity, R.layout.order_shipping_dialog, null);

        rootView.findViewById(R.id.empty).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.recyclerView).setVisibility(View.GONE);

        rootView.findViewById(R.id.close).setOnClickListener(v -> bottomSheet.dismiss());

        rootView.findViewById(R.id.button).setOnClickListener(v -> {
            bottomSheet.dismiss();
            activity.startActivity(new Intent(activity, ShippingAddressActivity.class).putExtra("add", true));
        });

        bottomSheet.setContentView(rootView);
        bottomSheet.setOnShowListener(dialog -> {
            FrameLayout bottomSheet = ((BottomSheetDialog) dialog).findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).setPeekHeight(rootView.getHeight());
            }
        });
    }

    /**
     * Starts a new flow for the product returned by a check transaction, carrying over phone,
     * customer id and listener. Billing details come from a non-empty "billing_details" array,
     * otherwise from a non-empty "sn" string, otherwise they stay null. When they are set, the new
     * flow's summary shows them directly instead of starting a lookup.
     */
    private void restartWithPpobProduct(JSONObject billingDetails, VoucherModel product) throws JSONException {
        OrderFlow orderFlow = new OrderFlow(activity);
        orderFlow.setVoucher(product);

        if (billingDetails.has("billing_details")) {
            orderFlow.setBillingDetails(billingDetails.getJSONArray("billing_details").length() > 0 ? billingDetails.getJSONArray("billing_details") : null);
        } else {
            orderFlow.setBillingDetails(!billingDetails.getString("sn").isEmpty() ? billingDetails.getString("sn") : null);
        }

        orderFlow.setPhoneNumber(phoneNumber);
        if (customerId != null) {
            orderFlow.setCustomerId(customerId);
        }

        if (listener != null) {
            orderFlow.setListener(listener);
        }

        orderFlow.showNextStep();
    }

    /**
     * Builds the summary: product, provider, voucher and description, the shipping block or plain
     * price, the customer check panel, payment choice, coupon row, optional notification number
     * and the buy button. It is the last step, and buying calls submitOrder.
     */
    private void showOrderDetails() {
        // This runs each time the summary is built, so phoneNumber is already in normalized form
        // when submitOrder reads it.
        if (product.isPhoneNormalized()) {
            phoneNumber = config.normalizePhone(phoneNumber);
        }

        @SuppressLint("InflateParams") View rootView = View.inflate(activity, R.layout.order_details_dialog, null);

        final TextView productName = rootView.findViewById(R.id.productName);
        final TextView providerName = rootView.findViewById(R.id.providerName);
        final TextView voucherName = rootView.findViewById(R.id.voucher);
        final TextView voucherPrice = rootView.findViewById(R.id.price);
        final TextView userId = rootView.findViewById(R.id.customerId);
        final TextView userPhone = rootView.findViewById(R.id.phoneNumber);

        // At most one check helper is created, because each later branch first tests that this
        // slot is still empty.
        final CheckInfoHelper[] checkInfoHelper = new CheckInfoHelper[1];
        Checker checker = null;

        ((TextView) rootView.findViewById(R.id.title)).setText(R.string.order_details);

        rootView.findViewById(R.id.dialogCloseButton).setOnClickListener(v -> bottomSheet.dismiss());

        if (favoriteListener != null) {
            ImageButton favoriteButton = rootView.findViewById(R.id.buttonFavorite);

            try (SQLiteOpenHelper sqLiteOpenHelper = new DatabaseHelper(activity)) {
                SQLiteDatabase database = sqLiteOpenHelper.getReadableDatabase();
                // The star starts filled when the favorites table has a row for this voucher id.
                isFavorite = DatabaseUtils.queryNumEntries(database, "favorites", "voucher_id=" + voucher.getId(), null) != 0;
            }
            if (isFavorite) {
                favoriteButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_favorite_primary_24dp));
            }

            favoriteButton.setVisibility(View.VISIBLE);
            // Each tap flips the state, deletes or inserts the favorites row (inserts carry
            // product, provider and voucher ids), swaps the icon, shows a toast and reports the
            // new state to the listener.
            favoriteButton.setOnClickListener(v -> {
                if (isFavorite) {
                    isFavorite = false;
                    try (SQLiteOpenHelper sqLiteOpenHelper = new DatabaseHelper(activity)) {
                        SQLiteDatabase database = sqLiteOpenHelper.getReadableDatabase();
                        database.delete("favorites", "voucher_id=" + voucher.getId(), null);
                    }
                    favoriteButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_favorite_border_black_24dp));
                    Toaster.makeText(activity, activity.getString(R.string.deleted_from_favorites), Toast.LENGTH_SHORT, Toaster.SUCCESS).show();
                } else {
                    isFavorite = true;
                    ContentValues values = new ContentValues();
                    values.put("product_id", voucher.getProductCode());
                    values.put("provider_id", voucher.getProviderId());
                    values.put("voucher_id", voucher.getId());
                    try (SQLiteOpenHelper sqLiteOpenHelper = new DatabaseHelper(activity)) {
                        SQLiteDatabase database = sqLiteOpenHelper.getReadableDatabase();
                        database.insert("favorites", null, values);
                    }
                    favoriteButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_favorite_primary_24dp));
                    Toaster.makeText(activity, activity.getString(R.string.added_to_favorites), Toast.LENGTH_SHORT, Toaster.SUCCESS).show();
                }
                favoriteListener.onFavoriteChanged(voucher.getId(), isFavorite);
            });
        }

        ImageView productImageView = rootView.findViewById(R.id.imageView);
        if (productImage != null) {
            productImageView.setImageDrawable(productImage);
        } else {
            productImageView.setVisibility(View.GONE);
        }
        productName.setText(product.getName());
        ((TextView) rootView.findViewById(R.id.labelProviderName)).setText(product.getProviderLabel());
        providerName.setText(voucher.getProviderName());
        ((TextView) rootView.findViewById(R.id.labelVoucher)).setText(product.getVoucherLabel());
        voucherName.setText(voucher.getName());

        String productDescription = config.getVoucherDescription(voucher.getProductCode(), voucher.getId());
        if (productDescription != null && !productDescription.isEmpty()) {
            WebView webView = rootView.findViewById(R.id.webView);
            // Links in the description close the sheet and open through config.openLink; returning
            // true stops the WebView from loading them itself.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView popup, String link) {
                    bottomSheet.dismiss();
                    config.openLink(link);
                    return true;
                }
            });
            config.loadHtml(activity, webView, productDescription, null);

            rootView.findViewById(R.id.descriptionLayout).setVisibility(View.VISIBLE);
        }

        // The courier is read here without a null check; the address list reaches the summary only
        // through the courier list, whose reopen carries both. The total shown is then the
        // courier's payment amount instead of the voucher price.
        if (shippingAddress != null) {
            ((TextView) rootView.findViewById(R.id.shippingReceiver)).setText(shippingAddress.getName());
            ((TextView) rootView.findViewById(R.id.shippingPhone)).setText(shippingAddress.getPhone());

            String receiverAddress = shippingAddress.getAddress() + " " + shippingAddress.getCity() + " - " +
                                     shippingAddress.getProvince() + " " + shippingAddress.getPostalCode();
            ((TextView) rootView.findViewById(R.id.shippingAddress)).setText(receiverAddress);

            ((TextView) rootView.findViewById(R.id.courierName)).setText(courier.getName());
            ((TextView) rootView.findViewById(R.id.courierCost)).setText(courier.getCostStr());
            ((TextView) rootView.findViewById(R.id.etd)).setText(courier.getEtd().substring(5));
            ((TextView) rootView.findViewById(R.id.paymentAmount)).setText(courier.getPaymentAmountStr());
        } else {
            rootView.findViewById(R.id.shipment).setVisibility(View.GONE);
            ((TextView) rootView.findViewById(R.id.paymentAmount)).setText(voucher.getPriceStr());
        }

        // Only non-shipping vouchers get the check panel. Billing details that came with the flow
        // are shown at once; otherwise a checker configured for the voucher starts a lookup.
        // Failing both, a default checker keyed "customer_id" with an empty id is built, and the
        // branches below may give it an id from the voucher.
        if (voucher.getShipping() == 0) {
            checker = config.findChecker(voucher.getProviderId(), voucher.getId());
            if (billingDetails != null) {
                checkInfoHelper[0] = new CheckInfoHelper(activity, rootView, checker);
                checkInfoHelper[0].showResult(billingDetails);
            } else if (checker != null) {
                checkInfoHelper[0] = new CheckInfoHelper(activity, rootView, checker);
                checkInfoHelper[0].startCheck(customerId, phoneNumber);
            } else {
                checker = new Checker();
                checker.setProviderId(voucher.getProviderId());
                checker.setVoucherId(voucher.getId());
                checker.setId("");
                checker.setRequestKey("customer_id");
            }

            // The customer id branch runs before the phone branch, so when the product has a
            // customer id label and the voucher has both checkers, only the customer id lookup
            // starts.
            if (product.getCustomerIdLabel() != null) {
                userId.setText(customerId);
                ((TextView) rootView.findViewById(R.id.labelCustomerId)).setText(product.getCustomerIdLabel());

                if (checkInfoHelper[0] == null && checker != null && voucher.getCustomerIdChecker() != null) {
                    checker.setId(voucher.getCustomerIdChecker());
                    checkInfoHelper[0] = new CheckInfoHelper(activity, rootView, checker);
                    checkInfoHelper[0].startCheck(customerId, phoneNumber);
                }
            } else {
                ((LinearLayout) userId.getParent().getParent()).setVisibility(View.GONE);
            }

            if (product.isPhoneRequired()) {
                userPhone.setText(phoneNumber);

                if (checkInfoHelper[0] == null && checker != null && voucher.getPhoneChecker() != null) {
                    checker.setId(voucher.getPhoneChecker());
                    checkInfoHelper[0] = new CheckInfoHelper(activity, rootView, checker);
                    checkInfoHelper[0].startCheck(customerId, phoneNumber);
                }
            } else {
                ((LinearLayout) userPhone.getParent().getParent()).setVisibility(View.GONE);
            }
        } else {
            ((LinearLayout) userId.getParent().getParent()).setVisibility(View.GONE);
            ((LinearLayout) userPhone.getParent().getParent()).setVisibility(View.GONE);
        }

        // The summary always starts on "balance"; a choice made in PaymentAdapter lasts only for
        // this summary, since reopen does not copy it.
        paymentMethod = "balance";

        final TextView selectedPaymentName = rootView.findViewById(R.id.selectedPaymentName);
        // For example, a price of 5000 with quantity 3 shows the formatted 5000, then " x 3 = ",
        // then the formatted 15000.
        if (quantity > 1) {
            voucherPrice.setText(config.formatCurrency(voucher.getPrice()) + " x " + quantity + " = " + config.formatCurrency(voucher.getPrice() * quantity));
        } else {
            voucherPrice.setText(voucher.getPriceStr());
        }

        final ArrayList<PaymentMethod> payments = config.getPayments();
        if (payments.isEmpty()) {
            selectedPaymentName.setVisibility(View.GONE);
        } else {
            // One map holds both code-to-name and name-to-code entries so it can be read either
            // way; the name found for the current code labels the selection.
            final Map<String, String> paymentItems = new HashMap<>();
            final ArrayList<String> enabledPayments = new ArrayList<>();
            for (int i = 0; i < payments.size(); i++) {
                PaymentMethod payment = payments.get(i);
                paymentItems.put(payment.getCode(), payment.getName());
                paymentItems.put(payment.getName(), payment.getCode());

                if (payment.isEnabled()) {
                    enabledPayments.add(payment.getName());
                }
            }

            selectedPaymentName.setText(paymentItems.get(paymentMethod));
            // With a single enabled method that is already the selected one there is nothing to
            // choose, so the label is hidden and no picker is attached.
            if (enabledPayments.size() == 1 && enabledPayments.get(0).equals(paymentItems.get(paymentMethod))) {
                selectedPaymentName.setVisibility(View.GONE);
            } else {
                rootView.findViewById(R.id.selectedPaymentLayout).setOnClickListener(v -> {
                    showPaymentDialog(payments, selectedPaymentName);
                });
            }
        }

        // Nothing else opens the coupon step: the coupon row sets the flag and runs showNextStep
        // on this flow again, and closing the coupon sheet comes back to this summary with the
        // chosen coupon kept. The sheet is closed first so its show listener runs again.
        final TextView couponView = rootView.findViewById(R.id.coupon);
        if (coupon != null) {
            couponView.setText(coupon.getCode());
        }
        couponView.setOnClickListener(v -> {
            showCoupon = true;
            bottomSheet.dismiss();
            showNextStep();
        });

        final MaterialCheckBox useSms = rootView.findViewById(R.id.checkbox);
        final TextInputEditText waNum = rootView.findViewById(R.id.notification);
        // The cast expects the TextInputLayout two parents above the edit text.
        final TextInputLayout textInputLayout = (TextInputLayout) waNum.getParent().getParent();

        final MaterialButton buttonBuy = rootView.findViewById(R.id.buttonBuy);
        // Enabled when the required phone and customer id are present, or always for shipping
        // vouchers. For example, a product that needs only a customer id enables the button once
        // customerId is non-empty.
        buttonBuy.setEnabled((!phoneNumber.isEmpty() || !product.isPhoneRequired()) && (product.getCustomerIdLabel() == null || !customerId.isEmpty()) || voucher.getShipping() != 0);

        // The product code prefix decides first, then the voucher name prefix; otherwise the
        // layout's own label stays.
        if (voucher.getProductCode().startsWith("rental") || voucher.getProductCode().startsWith("sewa")) {
            buttonBuy.setText(R.string.rent_now);
        } else if (voucher.getProductCode().startsWith("donasi")) {
            buttonBuy.setText(R.string.donation_now);
        } else if (voucher.getName().toLowerCase().startsWith("cek")) {
            buttonBuy.setText(R.string.cek_now);
        } else if (voucher.getName().toLowerCase().startsWith("bayar")) {
            buttonBuy.setText(R.string.pay_now);
        }

        buttonBuy.setOnClickListener(v -> {
            // With the notification box ticked the number must have at least 8 characters, or the
            // error shows and nothing is sent; unticked sends an empty number.
            if (useSms.isChecked()) {
                if (waNum.getText() != null) {
                    if (waNum.getText().toString().length() < 8) {
                        textInputLayout.setError(activity.getString(R.string.error_wa));
                        textInputLayout.setErrorEnabled(true);
                        return;
                    }
                    submitOrder(voucher.getId(), waNum.getText().toString());
                } else {
                    textInputLayout.setError(activity.getString(R.string.error_wa));
                    textInputLayout.setErrorEnabled(true);
                }
            } else {
                submitOrder(voucher.getId(), "");
            }
        });

        // This runs after the label choice, so an unavailable voucher always shows the
        // not-available text with the button disabled.
        if (voucher.getStatus() != 1) {
            buttonBuy.setText(activity.getString(R.string.not_available));
            buttonBuy.setEnabled(false);
        }

        bottomSheet.setContentView(rootView);
        bottomSheet.setOnShowListener(dialog -> {
            FrameLayout bottomSheet = ((BottomSheetDialog) dialog).findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).setPeekHeight(rootView.getHeight());
            }
        });
    }

    /**
     * Asks for the customer id and/or phone number that the product needs. The keyboard's done
     * action on the phone field and the next button validate the same way, store the values and
     * call reopen. The new flow then reaches the summary with those values set.
     */
    private void showPhoneNumberDialog() {
        @SuppressLint("InflateParams") View rootView = View.inflate(activity, R.layout.order_phone_number_dialog, null);

        final TextInputEditText userId = rootView.findViewById(R.id.customerId);
        final TextInputLayout userIdParent = (TextInputLayout) userId.getParent().getParent();

        // Shown only when the product has a customer id label, which becomes the hint; this field
        // then takes focus before the phone field.
        if (product.getCustomerIdLabel() != null) {
            userIdParent.setHint(product.getCustomerIdLabel());
            userIdParent.setVisibility(View.VISIBLE);

            if (endIcon != null) {
                userIdParent.setEndIconDrawable(endIcon);
            }
            userIdParent.setEndIconTintList(AppCompatResources.getColorStateList(activity, R.color.colorPrimary));
            userId.requestFocus();
        }

        final TextInputEditText inputPhone = rootView.findViewById(R.id.phoneNumber);
        final TextInputLayout parent = (TextInputLayout) inputPhone.getParent().getParent();
        if (!product.isPhoneRequired()) {
            parent.setVisibility(View.GONE);

            if (product.getCustomerIdLabel() != null) {
                userId.setImeOptions(EditorInfo.IME_ACTION_DONE);
            }
        } else if (!userId.isFocused()) {
            inputPhone.requestFocus();
        }

        if (listener != null) {
            userIdParent.setEndIconOnClickListener(v -> listener.onCustomerIdIconClick(userId));
            parent.setEndIconOnClickListener(v -> listener.onPhoneIconClick(inputPhone));
        }

        // Draft values from the caller prefill the inputs, with the cursor placed at the end.
        if (draftCustomerName != null) {
            userId.setText(draftCustomerName);
            userId.setSelection(draftCustomerName.length());
        }

        if (draftPhoneNumber != null) {
            inputPhone.setText(draftPhoneNumber);
            inputPhone.setSelection(draftPhoneNumber.length());
        }

        inputPhone.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                CharSequence userIdInput = userId.getText();
                CharSequence phoneNumberInput = inputPhone.getText();
                // The customer id is checked before the phone, so only the first missing field
                // shows an error.
                if (product.getCustomerIdLabel() != null && (userIdInput == null || userIdInput.length() == 0)) {
                    userIdParent.setError(activity.getString(R.string.error_field_empty).replace("{FIELD}", product.getCustomerIdLabel()));
                } else if (product.isPhoneRequired() && (phoneNumberInput == null || phoneNumberInput.length() == 0)) {
                    parent.setError(activity.getString(R.string.error_field_empty).replace("{FIELD}", activity.getString(R.string.phone_number)));
                    parent.setErrorEnabled(true);
                } else {
                    // The phone is stored only when the product requires one, while the customer
                    // id is stored whenever its text is non-null.
                    if (product.isPhoneRequired()) {
                        phoneNumber = phoneNumberInput != null ? phoneNumberInput.toString() : "";
                    }

                    if (userIdInput != null) {
                        customerId = userIdInput.toString();
                    }

                    reopen();
                }
            }

            // Returning false leaves the action unconsumed, so the keyboard's default handling
            // still runs.
            return false;
        });

        // Initialize button listener for phone number input
        FloatingActionButton next = rootView.findViewById(R.id.next);
        next.setColorFilter(Color.WHITE);
        KeyboardVisibilityEvent.setEventListener(activity, value -> {
            if (value) {
                next.setVisibility(View.GONE);
            } else {
                next.setVisibility(View.VISIBLE);
            }
        });

        next.setOnClickListener(v -> {
            CharSequence userIdInput = userId.getText();
            CharSequence phoneNumberInput = inputPhone.getText();

            if (product.getCustomerIdLabel() != null && (userIdInput == null || userIdInput.length() == 0)) {
                userIdParent.setError(activity.getString(R.string.error_field_empty).replace("{FIELD}", product.getCustomerIdLabel()));
                return;
            }

            if (product.isPhoneRequired() && (phoneNumberInput == null || phoneNumberInput.length() == 0)) {
                parent.setError(activity.getString(R.string.error_field_empty).replace("{FIELD}", activity.getString(R.string.phone_number)));
                parent.setErrorEnabled(true);
                return;
            }

            if (product.isPhoneRequired()) {
                phoneNumber = phoneNumberInput != null ? phoneNumberInput.toString() : "";
            }

            if (userIdInput != null) {
                customerId = userIdInput.toString();
            }

            reopen();
        });

        bottomSheet.setContentView(rootView);
        bottomSheet.setOnShowListener(dialog -> {
            BottomSheetDialog bottom = (BottomSheetDialog) dialog;
            FrameLayout bottomSheet = bottom.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            // The window resizes for the keyboard and asks for it to be shown, so typing can start
            // at once.
            if (bottom.getWindow() != null) {
                bottom.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }

            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).setPeekHeight(rootView.getHeight());
            }
        });
    }

    /**
     * The PIN is written into the same params map, so a later resend still carries it; cancelling
     * only closes the dialog and leaves the order unsent.
     */
    private void verifyPin(Map params) {
        PinVerifyDialog pinVerifyDialog = new PinVerifyDialog(activity).setListener(new PinVerifyDialog.PinListener() {
            @Override
            public void onPinEntered(PinVerifyDialog pinDialog, String password) {
                pinDialog.dismiss();
                params.put("pin", password);
                placeOrder(params);
            }

            @Override
            public void onCancelled(PinVerifyDialog pinDialog) {
                pinDialog.dismiss();
            }
        });
        pinVerifyDialog.show();
    }

    /**
     * Asks for a quantity between the voucher's minimum and maximum, prefilled with the minimum.
     * The hint fills {MIN} and {MAX}, for example 1 and 10, and the same message shows for an
     * empty, lower or higher entry. A valid value is stored, and reopen carries it to a new flow
     * whose showNextStep passes the range test.
     */
    private void showQuantityDialog() {
        @SuppressLint("InflateParams") View rootView = View.inflate(activity, R.layout.order_quantity_dialog, null);

        final TextInputEditText inputQuantity = rootView.findViewById(R.id.quantity);
        inputQuantity.setText(String.valueOf(voucher.getMinQuantity()));
        // Puts the cursor after the first character, which is the end of the text when the minimum
        // has one digit.
        inputQuantity.setSelection(1);

        final TextInputLayout parent = (TextInputLayout) inputQuantity.getParent().getParent();
        String quantityHelper = activity.getString(R.string.quantity_helper)
                                        .replace("{MIN}", String.valueOf(voucher.getMinQuantity()))
                                        .replace("{MAX}", String.valueOf(voucher.getMaxQuantity()));

        inputQuantity.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                CharSequence input = inputQuantity.getText();
                if (input == null || input.length() == 0) {
                    parent.setError(quantityHelper);
                    parent.setErrorEnabled(true);
                    return false;
                }

                int quantityInput = Integer.parseInt(input.toString());

                if (quantityInput < voucher.getMinQuantity() || quantityInput > voucher.getMaxQuantity()) {
                    parent.setError(quantityHelper);
                    parent.setErrorEnabled(true);
                } else {
                    quantity = quantityInput;
                    reopen();
                }
            }

            return false;
        });

        FloatingActionButton next = rootView.findViewById(R.id.next);
        next.setColorFilter(Color.WHITE);
        KeyboardVisibilityEvent.setEventListener(activity, value -> {
            if (value) {
                next.setVisibility(View.GONE);
            } else {
                next.setVisibility(View.VISIBLE);
            }
        });

        next.setOnClickListener(v -> {
            CharSequence input = inputQuantity.getText();
            if (input == null || input.length() == 0) {
                parent.setError(quantityHelper);
                parent.setErrorEnabled(true);
                return;
            }

            int quantityInput = Integer.parseInt(input.toString());

            if (quantityInput < voucher.getMinQuantity() || quantityInput > voucher.getMaxQuantity()) {
                parent.setError(quantityHelper);
                parent.setErrorEnabled(true);
            } else {
                quantity = quantityInput;
                reopen();
            }
        });

        bottomSheet.setContentView(rootView);
        bottomSheet.setOnShowListener(dialog -> {
            BottomSheetDialog bottom = (BottomSheetDialog) dialog;
            FrameLayout bottomSheet = bottom.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottom.getWindow() != null) {
                bottom.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }

            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).setPeekHeight(rootView.getHeight());
            }
        });
    }

    /**
     * Lists every saved shipping address, newest id first, read from the shipping_address table.
     * Choosing one is handled by ShippingAddressAdapter.
     */
    private void showShippingSelector() {
        @SuppressLint("InflateParams") View rootView = View.inflate(activity, R.layout.order_shipping_dialog, null);

        RecyclerView recyclerView = rootView.findViewById(R.id.recyclerView);
        ArrayList<ShippingAddress> shippingAddresses = new ArrayList<>();
        try (SQLiteOpenHelper openHelper = new DatabaseHelper(activity)) {
            SQLiteDatabase db = openHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery("select * from shipping_address order by id desc", null);
            int rowsNum = cursor.getCount();

            // The loop runs by row count, so an empty table adds nothing even though moveToFirst
            // finds no row.
            cursor.moveToFirst();
            for (int i = 0; i < rowsNum; i++) {
                ShippingAddress shippingAddress = new ShippingAddress();
                shippingAddress.setId(cursor.getInt(cursor.getColumnIndex("id")));
                shippingAddress.setName(cursor.getString(cursor.getColumnIndex("name")));
                shippingAddress.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
                shippingAddress.setProvinceId(cursor.getInt(cursor.getColumnIndex("province_id")));
                shippingAddress.setProvince(cursor.getString(cursor.getColumnIndex("province")));
                shippingAddress.setCityId(cursor.getInt(cursor.getColumnIndex("city_id")));
                shippingAddress.setCity(cursor.getString(cursor.getColumnIndex("city")));
                shippingAddress.setPostalCode(cursor.getString(cursor.getColumnIndex("postal_code")));
                shippingAddress.setAddress(cursor.getString(cursor.getColumnIndex("address")));
                shippingAddresses.add(shippingAddress);

                cursor.moveToNext();
            }
            cursor.close();
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        ShippingAddressAdapter shippingAddressAdapter = new ShippingAddressAdapter(this, shippingAddresses);
        recyclerView.setAdapter(shippingAddressAdapter);

        rootView.findViewById(R.id.close).setOnClickListener(v -> bottomSheet.dismiss());

        // Opens the address screen in add mode after closing the sheet, as the empty-address step
        // does.
        rootView.findViewById(R.id.button).setOnClickListener(v -> {
            bottomSheet.dismiss();
            activity.startActivity(new Intent(activity, ShippingAddressActivity.class).putExtra("add", true));
        });

        bottomSheet.setContentView(rootView);
        bottomSheet.setOnShowListener(dialog -> {
            FrameLayout bottomSheet = ((BottomSheetDialog) dialog).findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).setPeekHeight(rootView.getHeight());
            }
        });
    }

    /**
     * Needs shippingAddress to be set: it sends the address's province, city and postal code with
     * the voucher and quantity (0 sent as 1), behind a progress dialog that cannot be cancelled. A
     * successful shipping_costs block opens the courier list, and any failure message or parse
     * error goes to showError.
     */
    final void requestShippingCosts() {
        final LoadingDialog progressDialog = new LoadingDialog.LoadingDialogBuilder(activity)
                .setMessage(activity.getString(R.string.processing))
                .setCancelable(false)
                .build();
        progressDialog.show();

        Map params = config.buildRequestParams();
        params.put("requests[shipping_costs][voucher_id]", String.valueOf(voucher.getId()));
        params.put("requests[shipping_costs][province_id]", String.valueOf(shippingAddress.getProvinceId()));
        params.put("requests[shipping_costs][city_id]", String.valueOf(shippingAddress.getCityId()));
        params.put("requests[shipping_costs][postal_code]", shippingAddress.getPostalCode());
        params.put("requests[shipping_costs][quantity]", quantity == 0 ? "1" : String.valueOf(quantity));

        ApiClient apiClient = new ApiClient(activity);
        apiClient.post(config.buildApiUrl("get"), params, new ApiClient.ResultListener() {
            @Override
            public void onError(String message) {
                progressDialog.dismiss();
                showError(message);
            }

            @Override
            public void onSuccess(String result) {
                // The progress dialog closes before any branch, so the courier list or the error
                // appears without it.
                progressDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getBoolean("success")) {
                        jsonObject = jsonObject.getJSONObject("shipping_costs");
                        if (jsonObject.getBoolean("success")) {
                            showCourierDialog(jsonObject.getJSONArray("results"));
                        } else {
                            showError(jsonObject.getString("message"));
                        }
                    } else {
                        showError(jsonObject.getString("message"));
                    }
                } catch (JSONException e) {
                    showError(e.getMessage());
                }
            }
        });
    }

    /**
     * Asks for the transaction's details and decides the next move from the returned row. Plain
     * products finish at once with the raw reply. Check products may need a follow-up: a
     * ppob_product restarts the flow for that product, and non-empty product_choices open a choice
     * dialog. Otherwise the row is polled again until is_in_process turns false or pollCount
     * reaches maxAttempts. Errors and unreadable replies finish without data.
     */
    private void pollTransaction(ApiClient apiClient, int transactionId) {
        config.requestTransactionDetails(apiClient, transactionId, new ApiClient.ResultListener() {
            @Override
            public void onError(String message) {
                finishTransaction(transactionId, null);
            }

            @Override
            public void onSuccess(String result) {
                // pollCount is set to 1 before the first call, so zero means no polling run was
                // started, and the transaction finishes without its data.
                if (pollCount == 0) {
                    finishTransaction(transactionId, null);
                    return;
                }

                try {
                    // Only the "transaction_details" block is read; if it is missing the reply
                    // throws and finishes without data.
                    JSONObject jsonObject = new JSONObject(result).getJSONObject("transaction_details");
                    if (jsonObject.getBoolean("success")) {
                        JSONObject row = jsonObject.getJSONObject("results");
                        if (
                            (row.has("is_inquiry_product") && row.getBoolean("is_inquiry_product")) ||
                            (row.has("is_ppob_cek") && row.getBoolean("is_ppob_cek"))
                        ) {
                            if (row.has("ppob_product")) {
                                // Both follow-up branches stop the timer and close the loading
                                // dialog themselves, because they do not pass through
                                // finishTransaction.
                                if (pollTimer != null) {
                                    pollTimer.cancel();
                                    pollTimer = null;
                                }
                                loadingDialog.dismiss();
                                restartWithPpobProduct(row, VoucherModel.fromJson(activity, row.getJSONObject("ppob_product")));
                            } else if (row.has("product_choices") && row.getJSONObject("product_choices").getJSONArray("items").length() > 0) {
                                if (pollTimer != null) {
                                    pollTimer.cancel();
                                    pollTimer = null;
                                }
                                loadingDialog.dismiss();
                                new ProductChoiceDialog(activity, row.getInt("id"), row.getJSONObject("product_choices")).show();
                            } else {
                                if (!row.getBoolean("is_in_process")) {
                                    finishTransaction(transactionId, result);
                                    return;
                                }

                                // With the timer adding one per second from 1 and maxAttempts at
                                // 10, a transaction still in process gives up after a little under
                                // ten seconds and finishes with the last reply.
                                if (pollCount >= maxAttempts) {
                                    if (pollTimer != null) {
                                        pollTimer.cancel();
                                        pollTimer.purge();
                                        pollTimer = null;
                                    }
                                    finishTransaction(transactionId, result);
                                    return;
                                }
                                // The next request goes out as soon as a reply arrives, with no
                                // wait between requests.
                                pollTransaction(apiClient, transactionId);
                            }
                            return;
                        }
                        finishTransaction(transactionId, result);
                        return;
                    }
                    finishTransaction(transactionId, result);
                } catch (JSONException ignored) {
                    finishTransaction(transactionId, null);
                }
            }
        });
    }

    /**
     * Stops polling, closes the loading dialog and passes the transaction id and the raw details
     * reply, or null, to the listener. With no listener it opens the transaction details screen
     * with "id" and, when present, "data".
     */
    private void finishTransaction(int transactionId, String result) {
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer.purge();
            pollTimer = null;
        }

        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        // Both paths close the sheet first; the current activity is finished only when no listener
        // takes the result.
        if (listener == null) {
            bottomSheet.dismiss();

            final Intent i = new Intent(activity, TransactionDetailsActivity.class);
            i.putExtra("id", transactionId);
            if (result != null) {
                i.putExtra("data", result);
            }
            activity.startActivity(i);
            activity.finish();
        } else {
            bottomSheet.dismiss();
            listener.onOrderSuccess(transactionId, result);
        }
    }

    /**
     * Continues the order in a new OrderFlow: the current sheet closes, and quantity, voucher,
     * customer id, phone, product image, courier, shipping address and listener are copied. Other
     * state, such as the coupon, favorite listener, end icon, billing details, drafts, payment
     * choice and skip flag, starts from defaults in the new flow. The copied phone passes through
     * setPhoneNumber again and is reduced to digits there.
     */
    final void reopen() {
        if (bottomSheet.isShowing()) {
            bottomSheet.dismiss();
        }

        OrderFlow orderFlow = new OrderFlow(activity);
        orderFlow.setQuantity(quantity);
        orderFlow.setVoucher(voucher);
        orderFlow.setCustomerId(customerId);
        orderFlow.setPhoneNumber(phoneNumber);
        orderFlow.setProductImage(productImage);
        orderFlow.setCourier(courier);
        orderFlow.setShippingAddress(shippingAddress);
        orderFlow.setListener(listener);
        orderFlow.showNextStep();
    }

    /**
     * Adds the last known location from preferences, plus the user's stored phone when "phone" is
     * present but empty. A reply with both success and status true records a recent number, closes
     * the sheet and starts polling the new transaction. The recent number is the customer id, or
     * the phone when the id is empty. Other replies go to handleOrderError, and parse errors to
     * showError.
     */
    private void sendOrderRequest(Map params) {
        params.put("longitude", config.getPrefs().getString("longitude", ""));
        params.put("latitude", config.getPrefs().getString("latitude", ""));
        params.put("location_updated", String.valueOf(config.getPrefs().getLong("location_updated", 0)));

        // Only an empty string is replaced; a null or absent phone is left as it is.
        String phone = (String) params.get("phone");
        if (phone != null && phone.isEmpty()) {
            params.put("phone", config.getPrefs().getString("user_phone", ""));
        }

        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog.LoadingDialogBuilder(activity).setMessage(activity.getString(R.string.processing)).setCancelable(false).build();
        }

        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }

        // Registered once per flow and kept across resends, so PIN, token or confirm passes do not
        // add more receivers.
        if (tokenReceiver == null) {
            tokenReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String token = intent.getStringExtra("token");
                    // A broadcast with a token adds it to params and submits again through
                    // postOrder; one without a token stops waiting by unregistering and closing
                    // the loading dialog.
                    if (token != null) {
                        params.put("token", intent.getStringExtra("token"));
                        postOrder(params);
                    } else {
                        activity.unregisterReceiver(tokenReceiver);
                        tokenReceiver = null;
                        loadingDialog.dismiss();
                    }
                }
            };

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.w38s.TOKEN_RECEIVER");
            // Not exported, so broadcasts from other apps do not reach this receiver.
            ContextCompat.registerReceiver(activity, tokenReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        final ApiClient apiClient = new ApiClient(activity);
        apiClient.post(config.buildApiUrl("order"), params, new ApiClient.ResultListener() {
            @Override
            public void onError(String message) {
                activity.unregisterReceiver(tokenReceiver);
                tokenReceiver = null;
                loadingDialog.dismiss();
                showError(message);
            }

            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getBoolean("success")) {
                        if (jsonObject.getBoolean("status")) {
                            String customerIdParam = (String) params.get("id_plgn");
                            Objects.requireNonNull(customerIdParam);
                            config.addRecentNumber(product.getId(), (String) (!customerIdParam.isEmpty() ? params.get("id_plgn") : params.get("phone")));
                            bottomSheet.dismiss();

                            // Send pull request to get transaction details
                            pollCount = 1;
                            // The timer's first tick runs at once, and pollTransaction compares
                            // the growing count with maxAttempts.
                            pollTimer = new Timer();
                            pollTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    pollCount += 1;
                                }
                            }, 0, 1000);
                            // The reply's results.id is the transaction id that is polled and
                            // later handed to the listener or the details screen.
                            pollTransaction(apiClient, jsonObject.getJSONObject("results").getInt("id"));
                        } else {
                            loadingDialog.dismiss();
                            handleOrderError(params, jsonObject.getString("message"));
                        }
                    } else {
                        loadingDialog.dismiss();
                        handleOrderError(params, jsonObject.getString("message"));
                    }
                } catch (JSONException e) {
                    loadingDialog.dismiss();
                    showError(e.getMessage());
                }
            }
        });
    }

    /**
     * Drives the customer check panel on the summary. startCheck stores the values and starts a
     * per-second counter; checkStatus sends one lookup whose reply CheckInfoCallback handles;
     * showResult renders the answer and stops the counter. That counter, elapsedSeconds, is what
     * CheckInfoCallback compares with the server's timeout.
     */
    static class CheckInfoHelper {
        String customerIdValue, phoneNumberValue;
        LinearLayout checkInfoLayout, checkInfoResultLayout, checkInfoDetailsLayout;
        TextView checkInfoText;
        ProgressBar checkInfoProgressBar;
        int elapsedSeconds = 0;
        Activity activity;
        Checker checkInfo;
        private Timer pollTimer;
        private final int timeoutSeconds = 30;

        CheckInfoHelper(Activity activity, View rootView, Checker checkInfo) {
            this.activity = activity;
            this.checkInfo = checkInfo;
            checkInfoLayout = rootView.findViewById(R.id.checkInfo);
            checkInfoResultLayout = rootView.findViewById(R.id.checkInfoResult);
            checkInfoText = rootView.findViewById(R.id.checkInfoText);
            checkInfoDetailsLayout = rootView.findViewById(R.id.checkInfoView);

            checkInfoProgressBar = rootView.findViewById(R.id.checkInfoProgressBar);

        }

        /**
         * Can be called more than once; after the first call the timer is null and skipped.
         */
        final void cancelPoll() {
            if (pollTimer != null) {
                pollTimer.cancel();
                pollTimer.purge();
                pollTimer = null;
            }
        }

        /**
         * Shows the spinner and sends one lookup whose keys are nested under the checker's request
         * key, for example requests[customer_id][id] for the default checker. CheckInfoCallback
         * decides whether this runs again.
         */
        final void checkStatus() {
            checkInfoResultLayout.setVisibility(View.GONE);
            checkInfoProgressBar.setVisibility(View.VISIBLE);
            checkInfoLayout.setVisibility(View.VISIBLE);

            AppConfig config = AppConfig.getInstance(activity);
            Map params = config.buildRequestParams();
            params.put("requests[" + checkInfo.getRequestKey() + "][action]", "check");
            params.put("requests[" + checkInfo.getRequestKey() + "][id]", checkInfo.getId());
            params.put("requests[" + checkInfo.getRequestKey() + "][provider_id]", String.valueOf(checkInfo.getProviderId()));
            params.put("requests[" + checkInfo.getRequestKey() + "][voucher_id]", String.valueOf(checkInfo.getVoucherId()));
            params.put("requests[" + checkInfo.getRequestKey() + "][customer_id]", customerIdValue == null ? "" : customerIdValue);
            params.put("requests[" + checkInfo.getRequestKey() + "][phone_number]", phoneNumberValue == null ? "" : phoneNumberValue);

            ApiClient apiClient = new ApiClient(activity);
            apiClient.post(config.buildApiUrl("get"), params, new CheckInfoCallback(this));
        }

        void startCheck(String customerId, String phoneNumber) {
            customerIdValue = customerId == null ? "" : customerId;
            phoneNumberValue = phoneNumber == null ? "" : phoneNumber;

            // Starts at 1 so that CheckInfoCallback can tell a started check from one never
            // started, which stays at 0.
            elapsedSeconds = 1;
            pollTimer = new Timer();
            pollTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    elapsedSeconds += 1;
                }
            }, 0, 1000);

            checkStatus();
        }

        /**
         * A non-empty JSONArray of [label, value] pairs becomes one row per pair, and a non-empty
         * string is rendered as HTML. Anything else, including an empty array, an empty string or
         * null, hides the panel, and a malformed pair hides it too.
         */
        void showResult(Object results) {
            cancelPoll();
            checkInfoProgressBar.setVisibility(View.GONE);

            if (results instanceof JSONArray && ((JSONArray) results).length() > 0) {
                checkInfoText.setVisibility(View.GONE);
                checkInfoDetailsLayout.removeAllViews();

                try {
                    for (int i = 0; i < ((JSONArray) results).length(); i++) {
                        JSONArray result = ((JSONArray) results).getJSONArray(i);
                        @SuppressLint("InflateParams") View resultView = View.inflate(activity, R.layout.order_details_billing_detail_item, null);
                        ((TextView) resultView.findViewById(R.id.text)).setText(result.getString(0));
                        ((TextView) resultView.findViewById(R.id.text2)).setText(result.getString(1));
                        checkInfoDetailsLayout.addView(resultView);
                    }

                    checkInfoDetailsLayout.setVisibility(View.VISIBLE);
                    checkInfoResultLayout.setVisibility(View.VISIBLE);
                    checkInfoLayout.setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    checkInfoLayout.setVisibility(View.GONE);
                }
                return;
            } else if (results instanceof String && !((String) results).isEmpty()) {
                checkInfoDetailsLayout.setVisibility(View.GONE);
                // The flags form of Html.fromHtml exists only from API 24 (N), so older versions
                // use the one-argument form.
                checkInfoText.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml((String) results, 0) : Html.fromHtml((String) results));
                checkInfoText.setVisibility(View.VISIBLE);
                checkInfoResultLayout.setVisibility(View.VISIBLE);
                checkInfoLayout.setVisibility(View.VISIBLE);
                return;
            }

            checkInfoLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Turns each courier entry into a Courier, filling the estimate template's {EST} with the
     * entry's etd. The list dialog is stored in dialog so that CourierAdapter can close it on a
     * choice.
     */
    private void showCourierDialog(JSONArray couriers) {
        final Resources resources = activity.getResources();
        final String template = resources.getString(R.string._estimation_);
        Courier item;
        final ArrayList<Courier> couriersList = new ArrayList<>();
        JSONObject jsonObject;
        try {
            for (int i = 0; i < couriers.length(); i++) {
                jsonObject = couriers.getJSONObject(i);

                item = new Courier();
                item.setId(jsonObject.getString("id"));
                item.setName(jsonObject.getString("name"));
                item.setCost(jsonObject.getInt("cost"));
                item.setCostStr(jsonObject.getString("cost_str"));
                item.setEtd(template.replace("{EST}", jsonObject.getString("etd")));
                item.setPaymentAmount(jsonObject.getInt("payment_amount"));
                item.setPaymentAmountStr(jsonObject.getString("payment_amount_str"));

                couriersList.add(item);
            }
        } catch (JSONException e) {
            // couriers parsed so far are still shown
        }

        @SuppressLint("InflateParams") final View rootView = View.inflate(activity, R.layout.order_courier_dialog, null);

        RecyclerView recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        CourierAdapter courierAdapter = new CourierAdapter(this, couriersList);
        recyclerView.setAdapter(courierAdapter);

        ThemedDialogBuilder dialogBuilder = new ThemedDialogBuilder(activity);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setCustomTitleView(rootView);
        dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * PaymentAdapter closes this dialog through the dialog field and updates the summary label
     * passed in here.
     */
    private void showPaymentDialog(ArrayList<PaymentMethod> payments, TextView selectedPaymentName) {
        @SuppressLint("InflateParams") final View rootView = View.inflate(activity, R.layout.order_payment_dialog, null);

        RecyclerView recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        PaymentAdapter paymentAdapter = new PaymentAdapter(this, payments, selectedPaymentName);
        recyclerView.setAdapter(paymentAdapter);

        ThemedDialogBuilder dialogBuilder = new ThemedDialogBuilder(activity);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setCustomTitleView(rootView);
        dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Sends a prepared order to the listener's onSubmit, along with this flow, or, with no
     * listener, straight to placeOrder.
     */
    private void postOrder(Map params) {
        if (listener != null) {
            listener.onSubmit(this, params);
        } else {
            placeOrder(params);
        }
    }

    /**
     * Builds the order params from the flow's state. A voucher id of 0 falls back to the current
     * voucher, quantity 0 is sent as 1, and a coupon adds its code and ref id.
     */
    private void submitOrder(int voucherId, String waNum) {
        Map params = config.buildRequestParams();
        params.put("voucher_id", String.valueOf(voucherId == 0 ? voucher.getId() : voucherId));

        if (customerId != null) {
            // With the "rp" format only digits are kept, so "12-34 5" is sent as "12345"; the
            // phone below follows the same rule.
            params.put("id_plgn", product.getCustomerIdFormat() != null && product.getCustomerIdFormat().equals("rp") ? customerId.replaceAll("\\D", "") : customerId);
        } else {
            params.put("id_plgn", "");
        }

        if (phoneNumber != null) {
            params.put("phone", product.getPhoneFormat() != null && product.getPhoneFormat().equals("rp") ? phoneNumber.replaceAll("\\D", "") : phoneNumber);
        } else {
            params.put("phone", "");
        }

        params.put("quantity", quantity == 0 ? "1" : String.valueOf(quantity));
        params.put("sms_notification", waNum);

        if (coupon != null) {
            params.put("coupon_code", coupon.getCode());
            params.put("coupon_ref_id", coupon.getNote());
        }

        // The receiver's phone replaces the "phone" set above, so shipping orders carry the
        // address phone.
        if (shippingAddress != null) {
            params.put("phone", shippingAddress.getPhone());
            params.put("shipping[name]", shippingAddress.getName());
            params.put("shipping[phone]", shippingAddress.getPhone());
            params.put("shipping[province_id]", String.valueOf(shippingAddress.getProvinceId()));
            params.put("shipping[city_id]", String.valueOf(shippingAddress.getCityId()));
            params.put("shipping[postal_code]", shippingAddress.getPostalCode());
            params.put("shipping[address]", shippingAddress.getAddress());
        }

        if (courier != null) {
            params.put("shipping[courier_id]", courier.getId());
        }

        params.put("payment", paymentMethod != null ? paymentMethod : "");

        postOrder(params);
    }

    /**
     * With no listener the error shows in a dialog over the activity; with one it goes to
     * onOrderError only.
     */
    private void showError(String message) {
        if (listener == null) {
            LoginErrorDialogs.showErrorDialog(activity, message, false);
        } else {
            listener.onOrderError(message);
        }
    }

    /**
     * A message containing the tested phrase, on an order not yet confirmed, opens a dialog whose
     * confirm button resends with confirm=1. That key is then present, so the same message a
     * second time falls through to the normal error path; the prompt appears at most once per
     * params. Close does nothing further.
     */
    private void handleOrderError(Map params, String message) {
        if (
            message.toLowerCase().contains("sudah pernah dilakukan pada") &&
            !params.containsKey("confirm")
        ) {
            new ThemedDialogBuilder(activity)
                .setCancelable(false)
                .setTitleRes(R.string.error)
                .setMessage(message)
                .setPositiveButtonRes(R.string.close, (dialogInterface, i) -> {
                })
                .setNegativeButtonRes(R.string.confirm, (dialogInterface, i) -> {
                    params.put("confirm", "1");
                    sendOrderRequest(params);
                }).show();
            return;
        }

        if (listener == null) {
            LoginErrorDialogs.showErrorDialog(activity, message, false);
        } else {
            listener.onOrderError(message);
        }
    }

    private void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    /**
     * Row views that ShippingAddressAdapter fills.
     */
    static class ShippingViewHolder extends RecyclerView.ViewHolder {
        final View divider;
        final TextView receiverName, receiverPhone, receiverAddress;

        ShippingViewHolder(View itemView) {
            super(itemView);
            divider = itemView.findViewById(R.id.divider);
            receiverName = itemView.findViewById(R.id.shippingReceiver);
            receiverPhone = itemView.findViewById(R.id.shippingPhone);
            receiverAddress = itemView.findViewById(R.id.shippingAddress);
        }
    }

    /**
     * Row views that PaymentAdapter fills; the icon is shown only for disabled methods.
     */
    static class PaymentViewHolder extends RecyclerView.ViewHolder {
        final View divider;
        final TextView paymentName;
        final ImageView paymentIcon;

        PaymentViewHolder(View itemView) {
            super(itemView);
            divider = itemView.findViewById(R.id.divider);
            paymentName = itemView.findViewById(R.id.name);
            paymentIcon = itemView.findViewById(R.id.icon);
        }
    }

    /**
     * Row views that CourierAdapter fills.
     */
    static class CourierViewHolder extends RecyclerView.ViewHolder {
        final View divider;
        final TextView courierName, courierEstimation, courierCost;

        CourierViewHolder(View itemView) {
            super(itemView);
            divider = itemView.findViewById(R.id.divider);
            courierName = itemView.findViewById(R.id.name);
            courierEstimation = itemView.findViewById(R.id.estimation);
            courierCost = itemView.findViewById(R.id.cost);
        }
    }
}
