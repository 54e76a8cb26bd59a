/*
 * Shows one voucher's details screen, either from a VoucherModel passed in the intent or by
 * fetching the voucher by its id, and lets the user mark it as a favorite, start an order, and
 * page through its sales and reviews. onCreate sets up the views and picks the path.
 * bindProductViews fills the fields that come from the model and settings. loadProductDetails
 * fills what only the server returns (images, shipping city, counts, description); when the screen
 * was opened by id alone, it first builds the model and then binds. The sales and review bottom
 * sheets share one set of paging fields and dialog views, so each show method resets them before
 * its first load.
 */
package com.w38s;

import agenpulsa.expay.R;

import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import android.widget.Toast;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.core.content.ContextCompat;

import app.account.Product;
import app.account.ReviewItem;
import app.account.TransactionItem;
import app.account.VoucherModel;

import app.dialog.LoginErrorDialogs;
import app.dialog.OrderFlow;

import app.ui2.ApiClient;
import app.ui2.DatabaseHelper;
import app.ui2.Toaster;
import app.ui2.WebAppInterface;

import adapters.ProductTransactionAdapter;
import adapters.TestimonialAdapter;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.w38s.carouselview.CarouselView;

import com.squareup.picasso.Picasso;
import com.google.android.material.color.MaterialColors;

import carousel.CarouselAlignment;
import carousel.IndicatorAnimation;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detail screen for a single voucher, built on the contact-picker base so the order form can fill
 * phone and customer fields from contacts.
 */
public class ProductDetailsActivity extends ContactPickerActivity {
    private Product product;
    /**
     * Set from the intent extra in onCreate or built from the server response in
     * loadProductDetails; most methods read it and assume it is non-null by then.
     */
    private VoucherModel productModel;
    /**
     * Mirrors whether a row for this voucher exists in the local favorites table, and flips on
     * each tap of the favorite button.
     */
    private boolean isFavorite;
    /**
     * Draft values from the launching intent, handed to the order flow so its form starts
     * prefilled; either may be null.
     */
    private String phoneNumber, customerId;
    private final int initialPage = 1;
    /**
     * Paging state shared by whichever list dialog is open. totalPages stays 0 until the first
     * response arrives, so the check page < totalPages blocks any load-more before then.
     */
    private int page, totalPages, totalTransactions = 0, totalReviews = 0;
    /**
     * Snapshots taken by the scroll listener when deciding whether the last loaded item is on
     * screen.
     */
    private int lastVisiblePosition, totalItemCount;
    /**
     * Set before every page request and cleared when it ends, so scroll events that fire during a
     * request do not start a second one.
     */
    private boolean loading;
    private com.google.android.material.bottomsheet.BottomSheetDialog bottomSheet;
    private ApiClient apiClient;
    private Point screenSize;
    private CarouselView carousel;
    private WebView webView;
    private NestedScrollView scrollView;
    /**
     * These views belong to whichever bottom sheet was inflated last, and are replaced each time a
     * dialog is shown.
     */
    private RelativeLayout progressLayout;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private ProductTransactionAdapter transactionAdapter;
    private TestimonialAdapter reviewAdapter;

    /**
     * Fills the toolbar, texts, favorite button, buy button and click handlers from productModel.
     * It runs either from onCreate or after the model has been built from the details response. If
     * settings has no product for the model's product id, the screen closes through the back
     * dispatcher and nothing else is bound.
     */
    final void bindProductViews() {
        product = settings.getProduct(productModel.getProductId());
        if (product == null) {
            getOnBackPressedDispatcher().onBackPressed();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(productModel.getName());
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener((View v) -> getOnBackPressedDispatcher().onBackPressed());

        // Any description already stored in settings is shown at once; loadProductDetails later
        // shows the server copy only if this block left the section hidden.
        String description = settings.getVoucherDescription(productModel.getProductId(), productModel.getId());
        if (description != null && !description.isEmpty()) {
            findViewById(R.id.description).setVisibility(View.VISIBLE);
            settings.loadHtml(this, webView, description, loader);
        }

        // The voucher counts as a favorite when at least one favorites row has its id.
        // try-with-resources closes the helper right after the count.
        try (DatabaseHelper databaseHelper = new DatabaseHelper(this)) {
            SQLiteDatabase db = databaseHelper.getReadableDatabase();
            isFavorite = DatabaseUtils.queryNumEntries(db, "favorites", "voucher_id=" + productModel.getId(), null) != 0;
        }
        ImageButton buttonFavorite = findViewById(R.id.buttonFavorite);
        if (isFavorite) {
            buttonFavorite.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_favorite_primary_24dp));
        }
        // Each tap checks the current flag, deletes or inserts the row, swaps the icon and shows a
        // toast. The flag is updated first, so the next tap takes the other branch.
        buttonFavorite.setOnClickListener(v -> {
            try (DatabaseHelper databaseHelper = new DatabaseHelper(context)) {
                SQLiteDatabase db = databaseHelper.getReadableDatabase();
                if (isFavorite) {
                    isFavorite = false;
                    db.delete("favorites", "voucher_id=" + productModel.getId(), null);
                    buttonFavorite.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_favorite_border_black_24dp));
                    Toaster.make(v.getContext(), v.getContext().getString(R.string.deleted_from_favorites), Toast.LENGTH_SHORT, Toaster.INFO).show();
                } else {
                    isFavorite = true;
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("product_id", productModel.getProductId());
                    contentValues.put("provider_id", productModel.getProviderId());
                    contentValues.put("voucher_id", productModel.getId());
                    db.insert("favorites", null, contentValues);
                    buttonFavorite.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_favorite_primary_24dp));
                    Toaster.make(v.getContext(), v.getContext().getString(R.string.added_to_favorites), Toast.LENGTH_SHORT, Toaster.INFO).show();
                }
            }
        });

        CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.collapsingToolbarLayout);
        // A transparent expanded title hides the toolbar text while the header is open, so it
        // shows only once the toolbar collapses.
        collapsingToolbarLayout.setExpandedTitleColor(getResources().getColor(android.R.color.transparent));
        collapsingToolbarLayout.setCollapsedTitleTypeface(getBoldTypeface());
        collapsingToolbarLayout.setExpandedTitleTypeface(getBoldTypeface());

        TextView productName = findViewById(R.id.productName);
        productName.setText(settings.getProduct(productModel.getProductId()).getName());
        RelativeLayout productLayout = ((RelativeLayout) productName.getParent());
        // Tapping the product row opens the order screen for the whole product. The provider row
        // below also passes the provider id.
        productLayout.setOnClickListener(v -> {
            Intent intent = settings.newOrderIntent();
            intent.putExtra("product_id", productModel.getProductId());
            startActivity(intent);
        });
        ((TextView) findViewById(R.id.providerName)).setText(productModel.getProviderName());
        ((TextView) findViewById(R.id.voucher)).setText(productModel.getName());
        ((TextView) findViewById(R.id.price)).setText(productModel.getPriceStr());
        ((TextView) findViewById(R.id.paymentAmount)).setText(productModel.getPriceStr());
        // Weight is shown only for a non-zero weight type. Under 1000 it stays in grams; otherwise
        // it becomes kilograms with one decimal, so 999 shows "999 gr" and 1250 becomes 1.25, then
        // 1.3 kg.
        if (productModel.getWeightType() != 0) {
            TextView weight = findViewById(R.id.weight);
            String w = productModel.getWeight() < 1000
                    ? productModel.getWeight() + " gr"
                    : roundOneDecimal(productModel.getWeight() / 1000.0) + " kg";
            weight.setText(w);
            weight.setVisibility(View.VISIBLE);
        }
        if (product != null) {
            TextView labelProviderName = findViewById(R.id.labelProviderName);
            labelProviderName.setText(product.getProviderName());
            RelativeLayout relativeLayout = ((RelativeLayout) labelProviderName.getParent());
            relativeLayout.setOnClickListener(v -> {
                Intent intent = settings.newOrderIntent();
                intent.putExtra("product_id", productModel.getProductId());
                intent.putExtra("provider_id", productModel.getProviderId());
                startActivity(intent);
            });
        }

        MaterialButton buttonBuy = findViewById(R.id.buttonBuy);
        // The button label comes from the product id prefix first and then from the voucher name
        // prefix. A product id starting with "sewa" gives the rent label even if the name starts
        // with "bayar"; when nothing matches, the label from the layout is kept.
        if (productModel.getProductId().startsWith("rental") || productModel.getProductId().startsWith("sewa")) {
            buttonBuy.setText(R.string.rent);
        } else if (productModel.getProductId().startsWith("donasi")) {
            buttonBuy.setText(R.string.donation);
        } else {
            if (productModel.getName().toLowerCase().startsWith("cek")) {
                buttonBuy.setText(R.string.cek);
            } else if (productModel.getName().toLowerCase().startsWith("bayar")) {
                buttonBuy.setText(R.string.pay);
            }
        }
        // Each tap builds a new order flow seeded with this voucher and the intent's draft fields.
        // It is shown through showNextStep only after the callbacks are attached.
        buttonBuy.setOnClickListener(view -> {
            OrderFlow orderFlow = new OrderFlow(this);
            orderFlow.setVoucher(productModel);
            orderFlow.setDraftCustomerName(customerId);
            orderFlow.setDraftPhoneNumber(phoneNumber);
            orderFlow.setListener(new OrderFlow.OrderCallbacks() {
                @Override
                public void onPhoneIconClick(com.google.android.material.textfield.TextInputEditText phoneNumber) {
                    // The picker writes the chosen contact's phone into whichever form field asked
                    // for it. The customer id field below also receives the phone value.
                    openPickerForField(phoneNumber, (phone, name, photo) -> setFieldText(phoneNumber, phone));
                }

                @Override
                public void onCustomerIdIconClick(com.google.android.material.textfield.TextInputEditText customerId) {
                    openPickerForField(customerId, (phone, name, photo) -> setFieldText(customerId, phone));
                }

                @Override
                public void onSubmit(OrderFlow orderFlow, Map params) {
                    orderFlow.placeOrder(params);
                }

                @Override
                public void onOrderSuccess(int id, String data) {
                    Intent intent = new Intent(context, TransactionDetailsActivity.class);
                    intent.putExtra("id", id);
                    if (data != null) {
                        intent.putExtra("data", data);
                    }
                    startActivity(intent);
                    finish();
                }

                @Override
                public void onOrderError(String message) {
                    LoginErrorDialogs.showErrorDialog(context, message, false);
                }
            });
            orderFlow.showNextStep();
        });
        // The sold and review rows do nothing while their counts are 0. The counts are set only
        // after the details response arrives, so taps before then are ignored.
        findViewById(R.id.layoutSold).setOnClickListener((View v) -> {
            if (totalTransactions == 0) {
                return;
            }
            showTransactionsDialog();
        });
        findViewById(R.id.layoutReview).setOnClickListener((View v) -> {
            if (totalReviews == 0) {
                return;
            }
            showReviewsDialog();
        });
    }

    /**
     * Requests the voucher's details by id. The outer success flag covers the whole request and
     * the product_details success flag covers this part; either one failing shows the message and
     * closes the screen. A JSON error only shows a toast and leaves the screen open.
     */
    private void loadProductDetails(int voucherId) {
        Map<String, String> params = settings.buildRequestParams();
        params.put("requests[product_details][id]", String.valueOf(voucherId));
        ApiClient client = new ApiClient(this);
        client.post(settings.buildApiUrl("get"), params, new ApiClient.ResultListener() {
            @Override
            public void onError(String message) {
                // The page-level spinner is hidden on both paths, so a failed request leaves the
                // already bound fields visible with no loading indicator.
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                Toaster.make(context, message, Toast.LENGTH_SHORT, Toaster.ERROR).show();
            }

            @Override
            public void onSuccess(String result) {
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                try {
                    JSONObject json = new JSONObject(result);
                    if (!json.getBoolean("success")) {
                        Toaster.make(context, json.getString("message"), Toast.LENGTH_SHORT, Toaster.ERROR).show();
                        getOnBackPressedDispatcher().onBackPressed();
                        return;
                    }
                    if (!json.getJSONObject("product_details").getBoolean("success")) {
                        Toaster.make(context, json.getJSONObject("product_details").getString("message"), Toast.LENGTH_SHORT, Toaster.ERROR).show();
                        getOnBackPressedDispatcher().onBackPressed();
                        return;
                    }
                    JSONObject product = json.getJSONObject("product_details").getJSONObject("results");
                    // Opened by id only: the model comes from the response
                    if (productModel == null) {
                        productModel = VoucherModel.fromJson(context, product);
                        bindProductViews();
                    }
                    // The shipping row appears only for a non-empty city, which replaces the
                    // {CITY} placeholder in the localized text.
                    if (!product.getString("shipping_from").isEmpty()) {
                        TextView shippingAddress = findViewById(R.id.shippingAddress);
                        shippingAddress.setText(getString(R.string.shipping_from).replace("{CITY}", product.getString("shipping_from")));
                        ((RelativeLayout) shippingAddress.getParent()).setVisibility(View.VISIBLE);
                    }
                    JSONArray images = product.getJSONArray("images");
                    // The carousel is set up only when the image setting is on and the response
                    // has at least one image. Otherwise it keeps its layout visibility.
                    if (settings.shouldShowProductImage() && images.length() > 0) {
                        carousel.setSize(images.length());
                        carousel.setResource(R.layout.product_details_carousel_item);
                        carousel.setAutoPlay(false);
                        carousel.setIndicatorEnabled(true);
                        carousel.setIndicatorAnimationType(IndicatorAnimation.THIN_WORM);
                        carousel.setCarouselOffset(CarouselAlignment.CENTER);
                        carousel.setCarouselViewListener((view, position) -> {
                            ImageView imageView = view.findViewById(R.id.imageView);
                            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                            // Each slide is set square to match the header, whose height is also
                            // the screen width minus one.
                            layoutParams.height = screenSize.x - 1;
                            try {
                                // Relative image paths are made absolute first. Picasso shows the
                                // default image while loading and the broken image on a failed
                                // load. A missing array entry shows the broken image directly.
                                com.squareup.picasso.RequestCreator t = Picasso.get()
                                        .load(settings.toAbsoluteUrl(images.getString(position)));
                                t.placeholder(R.drawable.image_default);
                                t.error(R.drawable.image_broken);
                                t.into(imageView);
                            } catch (JSONException e) {
                                imageView.setImageResource(R.drawable.image_broken);
                            }
                        });
                        carousel.show();
                        carousel.setVisibility(View.VISIBLE);
                    }
                    // These totals decide whether the sold and review rows open their dialogs, as
                    // well as the numbers they display.
                    totalTransactions = product.getInt("total_transactions");
                    totalReviews = product.getInt("total_reviews");
                    ((TextView) findViewById(R.id.sold)).setText(String.valueOf(totalTransactions));
                    ((TextView) findViewById(R.id.review)).setText(String.valueOf(totalReviews));

                    // A non-empty server description is cached under the voucher id for later
                    // visits. It is rendered here only if no cached description was shown during
                    // binding.
                    if (!product.getString("description").isEmpty()) {
                        Map<String, String> descriptions = new HashMap<>();
                        descriptions.put(String.valueOf(voucherId), product.getString("description"));
                        settings.saveVouchersDescription(descriptions);

                        LinearLayout description = findViewById(R.id.description);
                        if (description.getVisibility() == View.GONE) {
                            description.setVisibility(View.VISIBLE);
                            settings.loadHtml(ProductDetailsActivity.this, webView, product.getString("description"), loader);
                        }
                    }
                } catch (JSONException e) {
                    Toaster.make(context, e.getMessage(), Toast.LENGTH_SHORT, Toaster.ERROR).show();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered first in onCreate so that every later dispatcher back call, including the
        // error exits, closes the screen with the same fade.
        getOnBackPressedDispatcher().addCallback(new androidx.activity.OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
            }
        });

        // The web-app loader must exist before any HTML is loaded into the description WebView,
        // including the loading done by bindProductViews below.
        loader = new WebAppInterface(this);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        setContentView(R.layout.product_details_activity);

        phoneNumber = getIntent().getStringExtra("phoneNumber");
        customerId = getIntent().getStringExtra("customerId");
        apiClient = new ApiClient(this);
        carousel = findViewById(R.id.carouselView);
        webView = findViewById(R.id.webView);
        webView.getSettings().setUserAgentString("WebView");
        // Returning true keeps links inside the description from loading in the WebView; each link
        // goes to settings.openLink instead.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                settings.openLink(url);
                return true;
            }
        });

        // Turning off the sales summary hides the whole block, so the testimonial flag is checked
        // only when the summary is shown.
        if (!(boolean) settings.getConfigValue("sales_summary", true)) {
            ((View) findViewById(R.id.salesSummary)).setVisibility(View.GONE);
        } else if ((boolean) settings.getConfigValue("hide_testimonial", false)) {
            findViewById(R.id.layoutReview).setVisibility(View.GONE);
        }

        Display display = getWindowManager().getDefaultDisplay();
        screenSize = new Point();
        display.getSize(screenSize);
        LinearLayout carouselHeader = findViewById(R.id.carouselHeader);
        // In dark mode the header takes the theme's surface color, with black as the fallback. On
        // Android 10 and later the WebView may also be darkened.
        if (settings.isDarkMode()) {
            carouselHeader.setBackgroundColor(MaterialColors.getColor(context, R.attr.colorSurface, android.graphics.Color.BLACK));
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                webView.setForceDarkAllowed(true);
            }
        }
        // Square header: height follows the screen width
        ViewGroup.LayoutParams layoutParams = carouselHeader.getLayoutParams();
        layoutParams.height = screenSize.x - 1;
        // A serialized model lets the screen bind at once and then refresh from the server.
        // Without one, an int id extra is required: 0 or absent shows an error and closes, and any
        // other id binds only after the details arrive.
        if (getIntent().getSerializableExtra("productModel") == null) {
            if (getIntent().getIntExtra("id", 0) == 0) {
                Toaster.make(context, getString(R.string.error), Toast.LENGTH_SHORT, Toaster.ERROR).show();
                getOnBackPressedDispatcher().onBackPressed();
                return;
            }
            loadProductDetails(getIntent().getIntExtra("id", 0));
            return;
        }
        productModel = (VoucherModel) getIntent().getSerializableExtra("productModel");
        bindProductViews();
        loadProductDetails(productModel.getId());
    }

    /**
     * Rounds to one decimal by scaling by 10, rounding, and scaling back. For example 1.25 becomes
     * 12.5, Math.round gives 13, and the result is 1.3.
     */
    private double roundOneDecimal(double value) {
        double scale = Math.pow(10, 1);
        return Math.round(value * scale) / scale;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu gets a single overflow item that flips the saved image setting. The activity
        // then restarts with its own intent, carrying an empty animation extra, and finishes, so
        // the carousel is rebuilt under the new setting.
        if (settings.shouldShowHideImageButton()) {
            if (settings.shouldShowProductImage()) {
                MenuItem item = menu.add(getString(R.string.hide_images));
                item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
                item.setOnMenuItemClickListener(item1 -> {
                    settings.saveShowProductImage(false);
                    Intent intent = getIntent();
                    intent.putExtra("animation", "");
                    startActivity(intent);
                    finish();
                    return true;
                });
            } else {
                MenuItem item = menu.add(getString(R.string.show_images));
                item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
                item.setOnMenuItemClickListener(item1 -> {
                    settings.saveShowProductImage(true);
                    Intent intent = getIntent();
                    intent.putExtra("animation", "");
                    startActivity(intent);
                    finish();
                    return true;
                });
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Resets the shared paging state, inflates the review sheet, starts loading page 1, and wires
     * the scroll paging once the sheet is shown. Calling loadReviews before show is fine because
     * the views it touches already exist in the inflated layout.
     */
    private void showReviewsDialog() {
        page = initialPage;
        loading = false;
        totalPages = 0;
        lastVisiblePosition = 0;
        totalItemCount = 0;

        View dialogView = View.inflate(context, R.layout.product_reviews_dialog, null);
        progressLayout = dialogView.findViewById(R.id.progressLayout);
        progressBar = dialogView.findViewById(R.id.progressBar);
        recyclerView = dialogView.findViewById(R.id.recyclerView);
        final androidx.recyclerview.widget.LinearLayoutManager layoutManager = new androidx.recyclerview.widget.LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        // A new adapter per dialog means reviews from an earlier opening are never mixed into this
        // list.
        reviewAdapter = new TestimonialAdapter();
        recyclerView.setAdapter(reviewAdapter);
        loadReviews();

        bottomSheet = new com.google.android.material.bottomsheet.BottomSheetDialog(context);
        bottomSheet.setContentView(dialogView);
        bottomSheet.setCancelable(true);
        // The listener runs after layout, so the inflated view's height is known. Using it as the
        // peek height opens the sheet at full content height.
        bottomSheet.setOnShowListener(dialog -> {
            android.widget.FrameLayout sheetLayout = ((com.google.android.material.bottomsheet.BottomSheetDialog) dialog)
                    .findViewById(R.id.design_bottom_sheet);
            if (sheetLayout != null) {
                BottomSheetBehavior behavior = BottomSheetBehavior.from(sheetLayout);
                behavior.setPeekHeight(dialogView.getHeight());
            }
            scrollView = dialogView.findViewById(R.id.nestedScrollView);
            // Load the next page once the sheet is scrolled to the bottom
            scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
                // Bottom is reached when the scroll offset equals the child's height minus the
                // viewport's height. The next page loads only if more pages exist, no request is
                // running, and the last item is on screen.
                if (scrollY == (v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight())) {
                    totalItemCount = layoutManager.getItemCount();
                    lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                    if (page < totalPages && !loading && totalItemCount <= lastVisiblePosition + 1) {
                        loadMoreReviews();
                    }
                }
            });
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // This covers the case where the list is no taller than the scroll view. The
                    // outer view then cannot scroll to trigger the check above, so any list scroll
                    // loads the next page.
                    if (page < totalPages && !loading && recyclerView.getHeight() <= scrollView.getHeight()) {
                        loadMoreReviews();
                    }
                }
            });
            dialogView.findViewById(R.id.close).setOnClickListener(v -> bottomSheet.dismiss());
        });
        bottomSheet.show();
    }

    /**
     * Same flow as the review sheet, but for the voucher's transactions and their adapter. It
     * overwrites the same shared paging fields.
     */
    private void showTransactionsDialog() {
        page = initialPage;
        loading = false;
        totalPages = 0;
        lastVisiblePosition = 0;
        totalItemCount = 0;

        View dialogView = View.inflate(context, R.layout.product_transactions_dialog, null);
        progressLayout = dialogView.findViewById(R.id.progressLayout);
        progressBar = dialogView.findViewById(R.id.progressBar);
        recyclerView = dialogView.findViewById(R.id.recyclerView);
        final androidx.recyclerview.widget.LinearLayoutManager layoutManager = new androidx.recyclerview.widget.LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        transactionAdapter = new ProductTransactionAdapter();
        recyclerView.setAdapter(transactionAdapter);
        loadTransactions();

        bottomSheet = new com.google.android.material.bottomsheet.BottomSheetDialog(context);
        bottomSheet.setContentView(dialogView);
        bottomSheet.setCancelable(true);
        bottomSheet.setOnShowListener(dialog -> {
            android.widget.FrameLayout sheetLayout = ((com.google.android.material.bottomsheet.BottomSheetDialog) dialog)
                    .findViewById(R.id.design_bottom_sheet);
            if (sheetLayout != null) {
                BottomSheetBehavior behavior = BottomSheetBehavior.from(sheetLayout);
                behavior.setPeekHeight(dialogView.getHeight());
            }
            scrollView = dialogView.findViewById(R.id.nestedScrollView);
            // Load the next page once the sheet is scrolled to the bottom
            scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
                if (scrollY == (v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight())) {
                    totalItemCount = layoutManager.getItemCount();
                    lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                    if (page < totalPages && !loading && totalItemCount <= lastVisiblePosition + 1) {
                        loadMoreTransactions();
                    }
                }
            });
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    if (page < totalPages && !loading && recyclerView.getHeight() <= scrollView.getHeight()) {
                        loadMoreTransactions();
                    }
                }
            });
            dialogView.findViewById(R.id.close).setOnClickListener(v -> bottomSheet.dismiss());
        });
        bottomSheet.show();
    }

    /**
     * Fetches the current page of transactions and appends them. Only page 1 hides the full
     * progress layout. Every path clears loading and hides the bar, so paging can continue after a
     * failure.
     */
    private void loadTransactions() {
        loading = true;
        Map<String, String> params = settings.buildRequestParams();
        params.put("requests[voucher_transactions][id]", String.valueOf(productModel.getId()));
        params.put("requests[voucher_transactions][page]", String.valueOf(page));
        apiClient.post(settings.buildApiUrl("get"), params, new ApiClient.ResultListener() {
            @Override
            public void onSuccess(String result) {
                if (page == 1) {
                    progressLayout.setVisibility(View.GONE);
                }
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.getBoolean("success")) {
                        JSONArray jsonArray = json.getJSONObject("voucher_transactions").getJSONArray("results");
                        // totalPages is refreshed from each response, so when page reaches that
                        // count, the scroll checks stop loading more.
                        totalPages = json.getJSONObject("voucher_transactions").getInt("pages");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject item = jsonArray.getJSONObject(i);
                            TransactionItem transactionItem = new TransactionItem();
                            transactionItem.setUser(item.getBoolean("is_user"));
                            transactionItem.setName(item.getString("name"));
                            transactionItem.setPhone(item.getString("phone"));
                            transactionItem.setCustomerId(item.getString("customer_id"));
                            transactionItem.setDate(item.getString("date"));
                            transactionAdapter.addItem(transactionItem);
                        }
                    } else {
                        // A success flag of false from the server shows its message but keeps page
                        // as it is, unlike a transport error.
                        Toaster.make(context, json.getString("message"), Toast.LENGTH_SHORT, Toaster.ERROR).show();
                    }
                } catch (JSONException e) {
                    Toaster.make(context, e.getMessage(), Toast.LENGTH_SHORT, Toaster.ERROR).show();
                }
                loading = false;
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError(String message) {
                loading = false;
                progressBar.setVisibility(View.GONE);
                // The full progress layout is hidden only when the first page fails. Later
                // failures hide only the bar and give the page back for the next scroll.
                if (page == 1) {
                    progressLayout.setVisibility(View.GONE);
                } else {
                    page--;
                }
                Toaster.make(context, message, Toast.LENGTH_SHORT, Toaster.ERROR).show();
            }
        });
    }

    /**
     * Sets loading at once so repeat scroll events are ignored. Showing the bar and posting the
     * rest lets the bar be laid out before scrolling to the bottom, so it is visible. page is then
     * raised and the request sent; if the request fails, onError lowers page again, for example
     * page 3 goes back to 2 and the next scroll retries 3.
     */
    final void loadMoreTransactions() {
        loading = true;
        progressBar.setVisibility(View.VISIBLE);
        progressBar.post(() -> {
            scrollView.fullScroll(View.FOCUS_DOWN);
            page++;
            loadTransactions();
        });
    }

    /**
     * Review version of the transaction loader, reading voucher_reviews and adding each message to
     * the review adapter.
     */
    private void loadReviews() {
        loading = true;
        Map<String, String> params = settings.buildRequestParams();
        params.put("requests[voucher_reviews][id]", String.valueOf(productModel.getId()));
        params.put("requests[voucher_reviews][page]", String.valueOf(page));
        apiClient.post(settings.buildApiUrl("get"), params, new ApiClient.ResultListener() {
            @Override
            public void onSuccess(String result) {
                if (page == 1) {
                    progressLayout.setVisibility(View.GONE);
                }
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.getBoolean("success")) {
                        JSONArray jsonArray = json.getJSONObject("voucher_reviews").getJSONArray("results");
                        // As with transactions, this page count is what stops further loads once
                        // page reaches it.
                        totalPages = json.getJSONObject("voucher_reviews").getInt("pages");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject item = jsonArray.getJSONObject(i);
                            ReviewItem reviewItem = new ReviewItem();
                            reviewItem.setUser(item.getBoolean("is_user"));
                            reviewItem.setName(item.getString("name"));
                            reviewItem.setPhone(item.getString("phone"));
                            reviewItem.setMessage(item.getString("message"));
                            reviewItem.setDate(item.getString("date"));
                            reviewAdapter.addItem(reviewItem);
                        }
                    } else {
                        Toaster.make(context, json.getString("message"), Toast.LENGTH_SHORT, Toaster.ERROR).show();
                    }
                } catch (JSONException e) {
                    Toaster.make(context, e.getMessage(), Toast.LENGTH_SHORT, Toaster.ERROR).show();
                }
                loading = false;
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError(String message) {
                loading = false;
                progressBar.setVisibility(View.GONE);
                // A failed first page hides the full progress layout. A failed later page lowers
                // page so the next bottom scroll asks for the same page again.
                if (page == 1) {
                    progressLayout.setVisibility(View.GONE);
                } else {
                    page--;
                }
                Toaster.make(context, message, Toast.LENGTH_SHORT, Toaster.ERROR).show();
            }
        });
    }

    /**
     * Review version of loadMoreTransactions, with the same order: mark loading, show the bar,
     * scroll down after layout, then raise page and request it.
     */
    final void loadMoreReviews() {
        loading = true;
        progressBar.setVisibility(View.VISIBLE);
        progressBar.post(() -> {
            scrollView.fullScroll(View.FOCUS_DOWN);
            page++;
            loadReviews();
        });
    }
}
