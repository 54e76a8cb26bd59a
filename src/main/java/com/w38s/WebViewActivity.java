/*
 * Shows pages from the configured host or a trusted host in a WebView and sends every other URL to
 * an external app. onCreate registers three result launchers, builds the bottom navigation, and
 * loads the intent's URL either directly or through an autologin URL. PageClient sends each
 * intercepted navigation through handleUrl, which marks the active bottom menu item and catches
 * special paths such as the location request, terms, privacy policy and native screens.
 * ChromeClient handles file choosers, camera capture, fullscreen video and origin-checked
 * permission requests, and their results return through the shared launchers, routed by
 * pendingAction, into filePathCallback. A JavaScript bridge named "w38s" lets a page open a
 * barcode scanner whose text is written into a page element.
 */
package com.w38s;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import agenpulsa.expay.R;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.account.AppConfig;
import app.account.Permissions;

import com.canhub.cropper.CropImageContract;
import com.canhub.cropper.CropImageContractOptions;
import com.canhub.cropper.CropImageOptions;
import com.canhub.cropper.CropImageView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions;
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult;

import com.google.zxing.Result;

import app.ui2.BottomMenuBuilder;
import app.ui2.Navigator;
import app.ui2.Toaster;
import app.ui2.WebAppInterface;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;

import app.dialog.LoadingDialog;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.dialog.LoginErrorDialogs;
import app.dialog.PrivacyPolicyDialog;
import app.dialog.TermsBottomSheet;
import app.dialog.ThemedDialogBuilder;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

/**
 * The ResultHandler interface is how the scanner view delivers a decoded code to handleResult once
 * the scanner sheet has started the camera.
 */
public class WebViewActivity extends ContactPickerActivity implements ZXingScannerView.ResultHandler {
    Toolbar toolbar;
    ProgressBar progressBar;
    ZXingScannerView scannerView;
    /**
     * Kept so a page navigation or a finished scan can dismiss it, and its dismiss listener then
     * stops the camera and clears scannerView.
     */
    BottomSheetDialog scannerSheet;
    WebView webView;
    LinearLayout errorLayout;
    String host;
    /**
     * Its callback treats pendingAction ACTION_CAMERA as the capture flow and any other value as
     * the location flow.
     */
    ActivityResultLauncher permissionLauncher;
    /**
     * Starts the system location settings screen and the file picker, and its callback tells them
     * apart only by pendingAction.
     */
    ActivityResultLauncher activityLauncher;
    /**
     * Started by launchCamera, and its result hands the cropped image Uri to filePathCallback.
     */
    protected ActivityResultLauncher cropLauncher;
    /**
     * Pending answer for the page's file input, stored by onShowFileChooser; the result handlers
     * answer it and then set it to null so the same request is not answered a second time.
     */
    ValueCallback filePathCallback;
    /**
     * FileProvider Uri of the cache file that launchCamera creates and gives to the cropper as its
     * output target.
     */
    Uri cameraImageUri;
    /**
     * Element id that receives the next scan, kept in a field because the camera permission result
     * reopens the scanner without the original argument.
     */
    String barcodeTargetId;
    private LoadingDialog loadingDialog;
    /**
     * Item text colors as set by the layout, captured before any change so handleUrl can restore
     * the checked-item look after flattening it.
     */
    ColorStateList navTextColor;
    BottomNavigationView bottomNavigation;
    ColorStateList navIconTint;
    /**
     * Starts false but is recomputed in onCreate from the intent extra and the stored credentials.
     */
    boolean autoLogin = false;
    /**
     * Records which flow started the last launcher call, with 0 meaning none. The shared
     * activityLauncher and permissionLauncher callbacks branch on it, so it must be set before
     * each launch.
     */
    int pendingAction = 0;
    /**
     * ACTION_CAMERA_PERMISSION serves only as the request code for requestPermissions in
     * scanBarcode and never goes into pendingAction.
     */
    final int ACTION_LOCATION = 1;
    final int ACTION_CAMERA_PERMISSION = 2;
    final int ACTION_FILE_CHOOSER = 3;
    final int ACTION_CAMERA = 4;
    /**
     * Set by onReceivedError and cleared by onPageStarted; onPageFinished reads it to choose
     * between the page and the error layout.
     */
    boolean pageError;
    Permissions.PermissionMessages cameraRationale;
    Permissions.PermissionMessages locationRationale;
    JSONObject customMenuJson;
    JsBridge jsBridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every back press, including the toolbar arrow and the handlers that call onBackPressed,
        // first steps back in web history and finishes the screen only when there is no history
        // left.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });
        // Not cancelable, so it stays up until hideLoading or a handleUrl branch dismisses it.
        loadingDialog = new LoadingDialog.LoadingDialogBuilder(context).setCancelable(false).build();
        cameraRationale = settings.getPermissions().getCamera();
        locationRationale = settings.getPermissions().getLocation();
        setContentView(R.layout.web_view_activity);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The up arrow is wired to the same back dispatcher, so it behaves exactly like the system
        // back button.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());
        }
        // On success the cropped image is answered to the page; if the result has no Uri, the page
        // gets null and an error dialog is shown.
        cropLauncher = registerForActivityResult(new CropImageContract(), (CropImageView.CropResult result) -> {
            // handle CropImageView.CropResult
            if (result.isSuccessful()) {
                // use the returned uri
                Uri uriContent = result.getUriContent();
                if (uriContent != null) {
                    filePathCallback.onReceiveValue(new Uri[]{uriContent});
                    filePathCallback = null;
                } else if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                    filePathCallback = null;
                    LoginErrorDialogs.showErrorDialog(
                            context,
                            "Terjadi kesalahan!",
                            false
                    );
                }
            } else {
                // an error occurred
                if (filePathCallback != null) {
                    // A failed or cancelled crop answers null, which releases the page's file
                    // input so it can be used again.
                    filePathCallback.onReceiveValue(null);
                    filePathCallback = null;
                }
            }
        });
        // A single launcher serves several flows, so pendingAction must already be set when the
        // result arrives or the result is ignored.
        activityLauncher = registerForActivityResult(new StartActivityForResult(), result -> {
            // Handle the Intent Result
            if (pendingAction == ACTION_LOCATION) {
                // RESULT_OK from location settings restarts this screen with the same intent so
                // the page loads again; any other result shows the location service dialog again.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    //refresh
                    startActivity(getIntent());
                    finish();
                } else {
                    showLocationServiceDialog();
                }
            } else if (pendingAction == ACTION_FILE_CHOOSER) {
                // Handle file picker result
                if (filePathCallback != null) {
                    Intent data = result.getData();
                    if (result.getResultCode() == Activity.RESULT_OK && data != null) {
                        Uri[] results = null;
                        // Check if multiple files were selected
                        ClipData clipData = data.getClipData();
                        // Several picked files arrive as ClipData; for example, three files give
                        // an array of three Uris in clip order, while a single file arrives
                        // through getData instead.
                        if (clipData != null) {
                            results = new Uri[clipData.getItemCount()];
                            for (int i = 0; i < clipData.getItemCount(); i++) {
                                results[i] = clipData.getItemAt(i).getUri();
                            }
                            filePathCallback.onReceiveValue(results);
                        } else {
                            // Single file selected
                            Uri singleUri = data.getData();
                            if (singleUri != null) {
                                filePathCallback.onReceiveValue(new Uri[]{singleUri});
                            } else {
                                filePathCallback.onReceiveValue(null);
                            }
                        }
                    } else {
                        // User cancelled the file picker
                        filePathCallback.onReceiveValue(null);
                    }
                    // Cleared after every branch, including cancel, so a later picker result
                    // cannot answer this request again.
                    filePathCallback = null;
                }
            } else if (pendingAction == ACTION_CAMERA) {
                // Handle camera result
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(cameraImageUri != null ? new Uri[]{cameraImageUri} : null);
                    filePathCallback = null;
                }
            }
        });
        // The map holds one granted flag per requested permission name.
        permissionLauncher = registerForActivityResult(new RequestMultiplePermissions(), (Map<String, Boolean> isGranted) -> {
            if (pendingAction == ACTION_CAMERA) {
                // A missing key counts as denied, because Boolean.TRUE.equals(null) is false.
                if (Boolean.TRUE.equals(isGranted.get(Manifest.permission.CAMERA))) {
                    // Below Android 11 the capture flow also needs WRITE_EXTERNAL_STORAGE; if that
                    // was refused, the user is sent to the app's settings page instead of the
                    // camera.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        if (Boolean.TRUE.equals(isGranted.get(Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
                            launchCamera();
                        } else {
                            startActivity(new Intent(
                                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:" + getPackageName())
                            ));
                        }
                    } else {
                        launchCamera();
                    }
                } else {
                    // A dialog explaining the camera denial appears only when the configured
                    // rationale is non-empty; with an empty rationale nothing is shown.
                    String rationale = cameraRationale.getRationale();
                    if (!rationale.isEmpty()) {
                        View dialogMessage = View.inflate(context, R.layout.custom_alert_dialog_message, null);
                        TextView message = dialogMessage.findViewById(R.id.message);
                        // The flag-taking fromHtml overload exists from Android N on, so older
                        // devices use the single-argument form.
                        message.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(rationale, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(rationale));
                        // Makes links inside the rationale text respond to taps through
                        // createLinkClickListener.
                        message.setOnTouchListener(createLinkClickListener(message));
                        new ThemedDialogBuilder(context)
                                .setCancelable(false)
                                .setTitleRes(R.string.permission_request)
                                .setCustomTitleView(dialogMessage)
                                .setPositiveButtonRes(R.string.cancel, (dialog, which) -> {
                                })
                                .setNegativeButtonRes(R.string.open_permissions, (dialog, which) -> {
                                    // Opens this app's details page in system settings, without a
                                    // history entry or a recents entry, so the user can grant the
                                    // permission there.
                                    Intent intent = new Intent();
                                    intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.setData(Uri.parse("package:" + getPackageName()));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                    startActivity(intent);
                                })
                                .show();
                    }
                }
            } else {
                // Any pendingAction other than ACTION_CAMERA is treated as the location flow, and
                // only the ACCESS_FINE_LOCATION entry is acted on.
                for (Map.Entry<String, Boolean> entry : isGranted.entrySet()) {

                    String permission = entry.getKey();
                    if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        Boolean isOk = entry.getValue();

                        if (isOk) {
                            // With permission granted, the next step is checking that the GPS
                            // provider is enabled.
                            showLocationServiceDialog();
                        } else {
                            String rationale = locationRationale.getRationale();
                            if (!rationale.isEmpty()) {
                                View dialogMessage = View.inflate(context, R.layout.custom_alert_dialog_message, null);
                                TextView message = dialogMessage.findViewById(R.id.message);
                                message.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(rationale, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(rationale));
                                message.setOnTouchListener(createLinkClickListener(message));
                                new ThemedDialogBuilder(context)
                                        .setCancelable(false)
                                        .setTitleRes(R.string.permission_request)
                                        .setCustomTitleView(dialogMessage)
                                        .setPositiveButtonRes(R.string.cancel, (dialog, which) -> {
                                            // When the location state reports blocked, cancelling
                                            // this dialog also leaves the screen.
                                            if (locationRationale.getState().isBlocked()) {
                                                getOnBackPressedDispatcher().onBackPressed();
                                            }
                                        })
                                        .setNegativeButtonRes(R.string.open_permissions, (dialog, which) -> {
                                            Intent intent = new Intent();
                                            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                                            intent.setData(Uri.parse("package:" + context.getPackageName()));
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                            context.startActivity(intent);
                                            // Opening settings leaves the screen too when location
                                            // is blocked, so the page is not shown without a
                                            // location.
                                            if (locationRationale.getState().isBlocked()) {
                                                getOnBackPressedDispatcher().onBackPressed();
                                            }
                                        })
                                        .show();
                            } else {
                                // With an empty rationale no dialog is shown, but a blocked state
                                // still leaves the screen.
                                if (locationRationale.getState().isBlocked()) {
                                    getOnBackPressedDispatcher().onBackPressed();
                                }
                            }
                        }
                    }
                }
            }
        });
        // Initialize ProgressBar
        progressBar = findViewById(R.id.progressBar);
        // Only one loading indicator is used at a time: the native dialog or the toolbar progress
        // bar.
        if (isNativeLoadingEnabled()) {
            progressBar.setVisibility(View.GONE);
            loadingDialog.show();
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }
        // An empty value keeps the default tint; otherwise it is parsed by Color.parseColor, for
        // example "#FF5722".
        String progressBarColor = (String) settings.getAppConfigValue("webview_progress_bar_color", "");
        if (!progressBarColor.isEmpty()) {
            progressBar.setIndeterminateTintList(ColorStateList.valueOf(Color.parseColor(progressBarColor)));
        }
        host = settings.getHost();
        // Initialize CookieManager
        CookieManager cookieManager = CookieManager.getInstance();
        // Cookies are cleared on every creation of this screen; removal runs asynchronously and
        // the empty callback ignores its result.
        cookieManager.removeAllCookies(b -> {
        });
        cookieManager.setAcceptCookie(true);
        bottomNavigation = findViewById(R.id.navigation_bottom);
        // Captured before BottomMenuBuilder or handleUrl changes them, so these are the layout's
        // original colors.
        this.navTextColor = bottomNavigation.getItemTextColor();
        this.navIconTint = bottomNavigation.getItemIconTintList();
        // The extra defaults to true, but a missing username or token always turns autologin off.
        autoLogin = getIntent().getBooleanExtra("autologin", true);
        if (settings.getUsername().isEmpty() || settings.getToken().isEmpty()) {
            autoLogin = false;
        }
        // The bottom menu appears only when the config does not hide it and autologin is on;
        // otherwise the menu is hidden and the up arrow is removed.
        if (!(boolean) settings.getConfigValue("hide_bottom_menu", false) && autoLogin) {
            Menu nav = bottomNavigation.getMenu();
            nav.findItem(R.id.navb_home).setChecked(true);
            // A stored custom menu replaces the default one; if its JSON fails to parse, the
            // default menu is kept and only its balance item is retitled.
            if (settings.getPrefs().getString("custom_bottom_menu", null) != null) {
                try {
                    this.customMenuJson = new JSONObject(settings.getPrefs().getString("custom_bottom_menu", "{}"));
                    BottomMenuBuilder.setupBottomNav(context, bottomNavigation, this.customMenuJson);
                } catch (JSONException e) {
                    nav.findItem(R.id.navb_saldo).setTitle(settings.getCustomMessage("balance", getString(R.string.balance)));
                }
            } else {
                nav.findItem(R.id.navb_saldo).setTitle(settings.getCustomMessage("balance", getString(R.string.balance)));
            }
            for (int i = 0; i < nav.size(); i++) {
                applyBoldTitle(nav.getItem(i));
            }
            bottomNavigation.setVisibility(View.VISIBLE);
        } else {
            // In this branch the up arrow is hidden, though its click listener still goes through
            // the back dispatcher.
            toolbar.setNavigationOnClickListener(view -> getOnBackPressedDispatcher().onBackPressed());
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            }
            bottomNavigation.setVisibility(View.GONE);
        }
        // Initialize WebView
        webView = findViewById(R.id.webView);
        // The bridge keeps the WebView reference it is given here; it is exposed to pages later in
        // setupWebView.
        jsBridge = new JsBridge(this);
        jsBridge.setWebView(webView);

        // Initialize ErrorLayout
        errorLayout = findViewById(R.id.errorLayout);
        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        // With no URL there is no history, so the back press finishes the screen.
        if (url == null) {
            getOnBackPressedDispatcher().onBackPressed();
        } else {
            // A plain substring test on the whole URL, so a query such as "?hide_bottom_menu=1"
            // hides the navigation for this screen.
            if (url.contains("hide_bottom_menu=1")) {
                bottomNavigation.setVisibility(View.GONE);
            }
            Uri data = Uri.parse(url);
            // A URL without a host, such as a tel: or mailto: link, is handed to an external app.
            if (data.getHost() == null) {
                openExternal(data);
            } else {
                String target = data.getHost().toLowerCase().replaceFirst("^www\\.", "");
                if (target.equals(this.host) || Arrays.asList(AppConfig.trustedHosts).contains(target)) {
                    if (!autoLogin) {
                        setupWebView(url);
                    } else {
                        // URLs already on the autologin endpoint load as they are, so they are not
                        // wrapped a second time by buildAutologinUrl.
                        if (data.getPath() != null && data.getPath().toLowerCase().contains("/api/v2/autologin")) {
                            setupWebView(url);
                        } else {
                            setupWebView(settings.buildAutologinUrl(url));
                        }
                    }
                } else {
                    openExternal(data);
                }
            }
        }
        // Registered after the URL checks, so when hide_bottom_menu=1 has hidden the menu, the
        // keyboard never shows it again.
        if (bottomNavigation.getVisibility() == View.VISIBLE) {
            KeyboardVisibilityEvent.setEventListener(this, state -> {
                // Hides the menu while the soft keyboard is open and shows it again when the
                // keyboard closes.
                bottomNavigation.setVisibility(state ? View.GONE : View.VISIBLE);
            });
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds an always-visible home action that opens HomeActivity; returning false lets the
        // normal menu item handling still run.
        MenuItem menuHome = menu.add(R.string.home);
        menuHome.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuHome.setIcon(R.drawable.ic_baseline_home_24_w);
        menuHome.setOnMenuItemClickListener(item -> {
            startActivity(new Intent(this.context, HomeActivity.class));
            return false;
        });
        return super.onCreateOptionsMenu(menu);
    }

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
        if (requestCode == ACTION_CAMERA_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                runOnUiThread(() -> {
                    // Reopens the scanner for the element id stored before the permission request.
                    openBarcodeScanner(barcodeTargetId);
                });
            } else {
                String rationale = cameraRationale.getRationale();
                if (!rationale.isEmpty()) {
                    View dialogMessage = View.inflate(context, R.layout.custom_alert_dialog_message, null);
                    TextView message = dialogMessage.findViewById(R.id.message);
                    message.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(rationale, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(rationale));
                    message.setOnTouchListener(createLinkClickListener(message));
                    new ThemedDialogBuilder(context)
                            .setCancelable(false)
                            .setTitleRes(R.string.permission_request)
                            .setCustomTitleView(dialogMessage)
                            .setPositiveButtonRes(R.string.cancel, (dialog, which) -> {
                            })
                            .setNegativeButtonRes(R.string.open_permissions, (dialog, which) -> {
                                Intent intent = new Intent();
                                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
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

    @Override
    public String normalizePhone(String phone) {
        // Keeps digits and dots only, so "+62 812-34" becomes "6281234"; an empty string is
        // returned unchanged.
        return !phone.isEmpty() ? phone.replaceAll("[^\\d.]", "") : phone;
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (scannerView != null) {
            // The scanner view is non-null only while its sheet is open, so the camera restarts
            // only when a scan is in progress.
            scannerView.setResultHandler(this);
            scannerView.startCamera();
        }
    }

    /**
     * Configures the WebView clients, settings and bridge before the first load, then loads the
     * URL; onCreate calls it once.
     */
    private void setupWebView(String urlStr) {
        webView.setWebViewClient(new PageClient());
        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        // Replaces the whole user agent with the literal "WebView", which the site sees on every
        // request.
        webSettings.setUserAgentString("WebView");
        webSettings.setGeolocationEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        // Pages reach the bridge's JavascriptInterface methods through the global name "w38s", for
        // example w38s.scanBarcode(id).
        webView.addJavascriptInterface(jsBridge, "w38s");
        // A download hides the loading indicator, leaves the screen, and hands the URL to an
        // external viewer.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            hideLoading();
            getOnBackPressedDispatcher().onBackPressed();
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        });
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            // Masks uiMode down to its night bits, so the switch sees exactly one of the three
            // night values.
            int nightModeFlags =
                    getResources().getConfiguration().uiMode &
                            Configuration.UI_MODE_NIGHT_MASK;
            // In day or undefined mode, algorithmic darkening is allowed where supported, and
            // older WebViews get force dark turned off.
            switch (nightModeFlags) {
                case Configuration.UI_MODE_NIGHT_UNDEFINED:
                case Configuration.UI_MODE_NIGHT_NO:
                    if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
                        try {
                            // Exceptions from this call are ignored, which leaves the WebView's
                            // default darkening setting in place.
                            WebSettingsCompat.setAlgorithmicDarkeningAllowed(webView.getSettings(), true);
                        } catch (Exception e) {

                        }
                    } else {
                        WebSettingsCompat.setForceDark(webSettings, WebSettings.FORCE_DARK_OFF);
                    }
                    break;
                case Configuration.UI_MODE_NIGHT_YES:
                    // From API level S_V2, night mode relies on algorithmic darkening only when it
                    // is supported; below that level, force dark is turned on instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2) {
                        if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
                            try {
                                WebSettingsCompat.setAlgorithmicDarkeningAllowed(webView.getSettings(), true);
                            } catch (Exception e) {

                            }
                        }
                    } else {
                        WebSettingsCompat.setForceDark(webSettings, WebSettings.FORCE_DARK_ON);
                    }
                    break;
            }
        }
        webView.setWebChromeClient(new ChromeClient());
        webView.loadUrl(urlStr);
        findViewById(R.id.buttonRefresh).setOnClickListener(v -> {
            // The bar is indeterminate while a navigation started by shouldOverrideUrlLoading is
            // running, so a reload is refused until hideLoading resets it.
            if (progressBar.isIndeterminate()) {
                Toaster.makeText(context, getResources().getString(R.string.please_wait_), Toast.LENGTH_SHORT, Toaster.STYLE_DEFAULT).show();
            } else {
                webView.reload();
            }
        });
    }

    /**
     * Origin checks here use isAppHost, so only the configured host and the trusted hosts get
     * geolocation or media permissions.
     */
    public class ChromeClient extends WebChromeClient {
        /**
         * The fullscreen view is added to the window's decor view; it is null until the first
         * fullscreen request.
         */
        View customView = null;
        private int originalOrientation;
        private int originalUiVisibility;

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // The retain flag is false, so WebView asks again each time instead of remembering the
            // answer for the origin.
            boolean allowed = origin != null && isAppHost(Uri.parse(origin));
            callback.invoke(origin, allowed, false);
        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
            if (customView != null)
                customView.setVisibility(View.GONE);

            // Restores the UI flags and orientation that onShowCustomView saved.
            getWindow().getDecorView().setSystemUiVisibility(originalUiVisibility);
            setRequestedOrientation(originalOrientation);
            webView.setVisibility(View.VISIBLE);
        }


        @Override
        public void onPermissionRequest(PermissionRequest request) {
            if (isAppHost(request.getOrigin())) {
                // A matching origin is granted every resource it asked for, and any other origin
                // is denied.
                request.grant(request.getResources());
            } else {
                request.deny();
            }
        }

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            super.onShowCustomView(view, callback);
            webView.setVisibility(View.GONE);
            // A fullscreen view still attached from an earlier request is removed first, so only
            // one is ever on screen.
            if (customView != null) {
                ((FrameLayout) getWindow().getDecorView()).removeView(customView);
            }
            customView = view;
            // Saved before the immersive flags are applied, so onHideCustomView can put the
            // previous state back.
            originalUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
            originalOrientation = getRequestedOrientation();
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE
            );
            ((FrameLayout) getWindow().getDecorView()).addView(customView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
            ));
            customView.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback callback, FileChooserParams fileChooserParams) {
            // An earlier request that was never answered gets null first, so that file input is
            // released before the new callback replaces it.
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
            }
            filePathCallback = callback;
            // Capture requests go to the camera; a dialog explains the camera request when
            // permissions are missing, and its next button starts the permission request.
            if (fileChooserParams.isCaptureEnabled()) {
                if (settings.hasPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    launchCamera();
                } else {
                    runOnUiThread(() -> {
                        // This flow shows the settings hint, whereas a denial handled in the
                        // permission callback shows the rationale text.
                        String rationale = cameraRationale.getSettingsHint();
                        View dialogMessage = View.inflate(context, R.layout.custom_alert_dialog_message, null);
                        TextView message = dialogMessage.findViewById(R.id.message);
                        message.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(rationale, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(rationale));
                        message.setOnTouchListener(createLinkClickListener(message));
                        new ThemedDialogBuilder(context)
                                .setCancelable(false)
                                .setTitleRes(R.string.permission_request)
                                .setCustomTitleView(dialogMessage)
                                .setPositiveButtonRes(R.string.cancel, (dialog, which) -> {
                                })
                                .setNegativeButtonRes(R.string.next, (dialog, which) -> {
                                    pendingAction = ACTION_CAMERA;
                                    permissionLauncher.launch(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE});
                                })
                                .show();
                    });
                }
            } else {
                // The intent built by WebView reflects the input's accepted types and its
                // multiple-selection flag.
                Intent intent = fileChooserParams.createIntent();
                try {
                    pendingAction = ACTION_FILE_CHOOSER;
                    activityLauncher.launch(intent);
                } catch (ActivityNotFoundException e) {
                    // With no app to pick files, the callback is dropped and false tells WebView
                    // the chooser was not shown.
                    filePathCallback = null;
                    return false;
                }
            }
            // True means the callback will be answered later by one of the result handlers.
            return true;
        }
    }

    /**
     * Does nothing unless the location state allows a request; an already granted permission skips
     * straight to the GPS check.
     */
    private void requestLocationPermission() {
        // Request location permission
        if (locationRationale.getState().canRequest()) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                showLocationServiceDialog();
            } else {
                String rationale = locationRationale.getRequestMessage();
                View dialogMessage = View.inflate(context, R.layout.custom_alert_dialog_message, null);
                TextView message = dialogMessage.findViewById(R.id.message);
                message.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(rationale, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(rationale));
                message.setOnTouchListener(createLinkClickListener(message));
                new ThemedDialogBuilder(context)
                        .setCancelable(false)
                        .setTitleRes(R.string.permission_request)
                        .setCustomTitleView(dialogMessage)
                        .setPositiveButtonRes(R.string.cancel, (dialog, which) -> {
                            if (locationRationale.getState().isBlocked()) {
                                getOnBackPressedDispatcher().onBackPressed();
                            }
                        })
                        .setNegativeButtonRes(R.string.next, (dialog, which) -> {
                            // pendingAction is set before the launch because the permission
                            // callback routes on it.
                            pendingAction = ACTION_LOCATION;
                            permissionLauncher.launch(new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
                        })
                        .show();
            }
        }
    }

    /**
     * Displays the location service AlertDialog based on settings.
     */
    private void showLocationServiceDialog() {
        // Only the GPS provider is checked, so a device with network location only is treated as
        // off; when GPS is on, nothing is shown.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (!gpsEnabled) {
                String rationale = locationRationale.getServiceMessage();
                View dialogMessage = View.inflate(context, R.layout.custom_alert_dialog_message, null);
                TextView message = dialogMessage.findViewById(R.id.message);
                message.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(rationale, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(rationale));
                message.setOnTouchListener(createLinkClickListener(message));

                new ThemedDialogBuilder(context)
                        .setCancelable(false)
                        .setTitleRes(R.string.location_service)
                        .setCustomTitleView(dialogMessage)
                        .setPositiveButtonRes(R.string.cancel, (dialog, which) -> {
                            if (locationRationale.getState().isBlocked()) {
                                getOnBackPressedDispatcher().onBackPressed();
                            }
                        })
                        .setNegativeButtonRes(R.string.open_settings, (dialog, which) -> {
                            // The settings result returns to activityLauncher, where
                            // ACTION_LOCATION restarts the screen or shows this dialog again.
                            pendingAction = ACTION_LOCATION;
                            activityLauncher.launch(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        })
                        .show();
            }
        }
    }

    private boolean isAppHost(Uri uri) {
        if (uri == null || uri.getHost() == null) {
            return false;
        }
        String target = uri.getHost().toLowerCase().replaceFirst("^www\\.", "");
        return target.equals(host) || Arrays.asList(AppConfig.trustedHosts).contains(target);
    }

    private void hideLoading() {
        // Clearing the indeterminate flag is what makes the refresh button reload again.
        progressBar.setIndeterminate(false);
        progressBar.setVisibility(View.GONE);
        loadingDialog.dismiss();
    }


    private boolean isNativeLoadingEnabled() {
        // The config key wins when present. Otherwise the default is true only when getHost
        // equals one fixed host.
        return (boolean) settings.getConfigValue("webview_native_loading_dialog", settings.getHost().equals("tenant.example"));
    }

    private class PageClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // A failed load swaps the page for the error layout and titles the toolbar with the
            // app name instead of the page title.
            if (pageError) {
                toolbar.setTitle(getString(R.string.app_name));
                webView.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
            } else {
                toolbar.setTitle(view.getTitle());
            }
            hideLoading();
            // A successful load after an earlier error brings the page back and hides the error
            // layout.
            if (!pageError) {
                if (errorLayout.getVisibility() == View.VISIBLE || webView.getVisibility() == View.GONE) {
                    errorLayout.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Reset at each page start so an earlier failure does not mark a later successful load
            // as failed.
            pageError = false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The text "net::ERR_FAILED" is ignored and leaves the page visible; any other
            // description is shown in the error layout's message view.
            if (!description.matches("net::ERR_FAILED")) {
                pageError = true;
                TextView text = findViewById(R.id.message);
                text.setText(description);
                hideLoading();
            }
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Older WebView versions call this overload, which skips the loading indicator and the
            // scanner dismissal done in the newer one.
            return handleUrl(Uri.parse(url));
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The loading indicator is shown before the URL is checked, and branches of handleUrl
            // that do not load a page hide it again.
            if (isNativeLoadingEnabled()) {
                loadingDialog.show();
            } else {
                progressBar.setIndeterminate(true);
                progressBar.setVisibility(View.VISIBLE);
            }
            // Navigating away closes any open scanner, which also stops its camera.
            if (scannerSheet != null) {
                scannerSheet.dismiss();
            }
            return handleUrl(request.getUrl());
        }

    }

    /**
     * Returns true when the app handled the URL itself and false when WebView should load it; the
     * bottom menu is updated first either way.
     */
    private boolean handleUrl(Uri url) {
        if (customMenuJson != null) {
            try {
                // A negative index means no custom menu entry matches this URL.
                int pos = BottomMenuBuilder.findActiveMenuIndex(context, WebViewActivity.class.getName(), url.toString(), customMenuJson.getJSONArray("menu"));
                if (pos > -1) {
                    bottomNavigation.setItemIconTintList(navIconTint);
                    bottomNavigation.setItemTextColor(navTextColor);
                    bottomNavigation.getMenu().getItem(pos).setChecked(true);
                } else {
                    // With no match, the item colors are flattened to their default color so no
                    // item looks selected, while home stays checked internally.
                    if (navIconTint != null) {
                        bottomNavigation.setItemIconTintList(ColorStateList.valueOf(navIconTint.getDefaultColor()));

                    }
                    if (navTextColor != null) {
                        bottomNavigation.setItemTextColor(ColorStateList.valueOf(navTextColor.getDefaultColor()));
                    }
                    bottomNavigation.getMenu().findItem(R.id.navb_home).setChecked(true);
                }
            } catch (JSONException e) {

            }
        }
        String target = url.getHost();
        // Hostless URLs are opened by an external app, and true stops WebView from loading them.
        if (target == null) {
            // open in external browser
            openExternal(url);
            return true;
        } else {
            target = target.toLowerCase().replaceFirst("^www\\.", "");
            if (target.equals(host) || Arrays.asList(AppConfig.trustedHosts).contains(target)) {
                // A matching host with a null path leaves this screen and opens HomeActivity.
                if (url.getPath() == null) {
                    getOnBackPressedDispatcher().onBackPressed();
                    startActivity(new Intent(context, HomeActivity.class));
                    return true;
                }
                // A path or query containing "access-fine-location" starts the location request
                // while still returning false, so the page loads behind the dialogs.
                if (locationRationale.getState().canRequest() && (url.getPath().toLowerCase().contains("access-fine-location")
                        || url.getQuery() != null && url.getQuery().toLowerCase().contains("access-fine-location"))) {
                    if (isNativeLoadingEnabled()) {
                        loadingDialog.dismiss();
                    } else {
                        progressBar.setVisibility(View.GONE);
                    }
                    requestLocationPermission();
                    return false;
                }
                // Compared case-insensitively against the whole path, so "/TOS" matches but
                // "/tos/" does not; the terms sheet is shown natively instead of the page.
                if (url.getPath().equalsIgnoreCase("/tos")) {
                    if (isNativeLoadingEnabled()) {
                        loadingDialog.dismiss();
                    } else {
                        progressBar.setVisibility(View.GONE);
                    }
                    runOnUiThread(() -> {
                        new TermsBottomSheet(this, true).setListener(new TosCallback(this)).show();
                    });
                    return true;
                }
                if (url.getPath().equalsIgnoreCase("/privacy-policy")) {
                    if (isNativeLoadingEnabled()) {
                        loadingDialog.dismiss();
                    } else {
                        progressBar.setVisibility(View.GONE);
                    }
                    runOnUiThread(() -> {
                        new PrivacyPolicyDialog(this, true).setListener(new PrivacyCallback(this)).show();
                    });
                    return true;
                }
                // A URL that maps to a native screen starts that screen and closes this one.
                Intent intent = settings.resolveIntent(url.toString(), url.getPath().toLowerCase());
                if (intent != null) {
                    context.startActivity(intent);
                    finish();
                    return true;
                }
                // Everything else on an app host loads inside the WebView.
                return false;
            } else {
                // open in external browser
                openExternal(url);
                return true;
            }
        }
    }

    /**
     * After a successful start, the back press steps back in web history or finishes the screen;
     * if no app can open the URL, an error dialog names it.
     */
    private void openExternal(Uri url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, url);
        try {
            startActivity(intent);
            getOnBackPressedDispatcher().onBackPressed();
        } catch (ActivityNotFoundException e) {
            LoginErrorDialogs.showErrorDialog(context, "No Activity found to handle Intent " + url, false);
        }
    }

    /**
     * Sets pendingAction, creates a uniquely named JPEG in the cache directory, and points the
     * cropper's output at its FileProvider Uri.
     */
    private void launchCamera() {
        pendingAction = ACTION_CAMERA;
        File photoFile = WebAppInterface.getUniqueJpegFile(this.getCacheDir().getPath(), "Take-Picture-" + System.currentTimeMillis());
        // The authority is the package name plus ".provider", which must match the provider
        // declared for this package.
        cameraImageUri = FileProvider.getUriForFile(this.context, this.getPackageName() + ".provider", photoFile);
        CropImageOptions opts = new CropImageOptions();
        opts.guidelines = CropImageView.Guidelines.ON;
        opts.fixAspectRatio = false;
        opts.autoZoomEnabled = true;
        opts.outputRequestWidth = -1;
        opts.outputRequestHeight = -1;
        opts.outputCompressFormat = Bitmap.CompressFormat.JPEG;
        opts.cropMenuCropButtonIcon = R.drawable.ic_check_white_24dp;
        opts.showProgressBar = true;
        opts.showCropOverlay = true;
        opts.customOutputUri = cameraImageUri;
        cropLauncher.launch(new CropImageContractOptions(null, opts));
    }

    /**
     * Finds the URL span under the touch point: "tos" and "privacy-policy" open the native
     * dialogs, and any other URL goes to settings.openLink.
     */
    private View.OnTouchListener createLinkClickListener(TextView e) {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final CharSequence text = e.getText();
                final int offset = settings.charOffsetForPoint(e, event.getX(), event.getY());
                final URLSpan[] spans = ((Spanned) text).getSpans(offset, offset, URLSpan.class);
                if (spans.length > 0) {
                    if (spans[0].getURL().equals("tos")) {
                        new TermsBottomSheet(WebViewActivity.this, true).setListener(new TermsBottomSheet.TermsListener() {
                            @Override
                            public void onAgree() {
                            }

                            @Override
                            public void onDisagree() {
                                // Declining here exits the app only during the location flow when
                                // location is blocked.
                                if (pendingAction == ACTION_LOCATION && locationRationale.getState().isBlocked()) {
                                    ExitActivity.exitApp(context);
                                }
                            }
                        }).show();
                    } else if (spans[0].getURL().equals("privacy-policy")) {
                        new PrivacyPolicyDialog(WebViewActivity.this, true).setListener(new PrivacyPolicyDialog.PrivacyPolicyListener() {
                            @Override
                            public void onAgree() {

                            }

                            @Override
                            public void onDisagree() {
                                if (pendingAction == ACTION_LOCATION && locationRationale.getState().isBlocked()) {
                                    ExitActivity.exitApp(context);
                                }
                            }
                        }).show();
                    } else {
                        settings.openLink(spans[0].getURL());
                    }
                    // Returns false when a link was handled and true otherwise, so touches that
                    // miss a link are consumed.
                    return false;
                }
                return true;
            }
        };
    }

    /**
     * Its JavascriptInterface methods are called on a WebView background thread, so scanBarcode
     * posts all of its work to the UI thread.
     */
    private class JsBridge extends WebAppInterface {

        /**
         * This field hides the activity's own context field inside the bridge.
         */
        Activity context;

        JsBridge(Activity context) {
            super(context);
            this.context = context;
        }

        @JavascriptInterface
        @SuppressLint("ClickableViewAccessibility")
        public void scanBarcode(String target) {
            runOnUiThread(() -> {
                barcodeTargetId = target;
                // Before Android M, permissions are granted at install, so the scanner opens at
                // once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        String rationale = permissionMessages.getSettingsHint();
                        View dialogMessage = View.inflate(context, R.layout.custom_alert_dialog_message, null);
                        TextView message = dialogMessage.findViewById(R.id.message);
                        message.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(rationale, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(rationale));
                        message.setOnTouchListener(createLinkClickListener(message));
                        new ThemedDialogBuilder(context)
                                .setCancelable(false)
                                .setTitleRes(R.string.permission_request)
                                .setCustomTitleView(dialogMessage)
                                .setPositiveButtonRes(R.string.cancel, (dialog, which) -> {
                                })
                                .setNegativeButtonRes(R.string.next, (dialog, which) -> {
                                    // The result returns to onRequestPermissionsResult under the
                                    // request code ACTION_CAMERA_PERMISSION.
                                    context.requestPermissions(new String[]{Manifest.permission.CAMERA}, ACTION_CAMERA_PERMISSION);
                                })
                                .show();
                        return;
                    }
                }
                openBarcodeScanner(target);
            });

        }
    }

    /**
     * Opens the barcode scanner in a bottom sheet.
     */
    public void openBarcodeScanner(String target) {
        // A null target keeps the previously stored element id.
        if (target != null) {
            barcodeTargetId = target;
        }
        // Inflate the custom layout
        View customView = View.inflate(context, R.layout.barcode_scanner, null);
        ViewGroup contentFrame = customView.findViewById(R.id.content_frame);
        // A new scanner view is built each time the sheet opens; the dismiss listener later sets
        // this field back to null.
        scannerView = new ZXingScannerView(context);
        contentFrame.addView(scannerView);
        // Create BottomSheetDialog
        scannerSheet = new BottomSheetDialog(context);
        scannerSheet.setContentView(customView);
        scannerSheet.setOnShowListener(dialog -> {
            BottomSheetDialog d = (BottomSheetDialog) dialog;
            //noinspection ConstantConditions
            FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                BottomSheetBehavior<?> behavior = BottomSheetBehavior.from(bottomSheet);
                // Setting the peek height to the full display height makes the sheet open fully
                // expanded; the camera starts only once the sheet is shown.
                behavior.setPeekHeight(displayMetrics.heightPixels);
                scannerView.setResultHandler(this);
                scannerView.startCamera();
            }
        });
        scannerSheet.setOnDismissListener(dialog -> {
            // Stopping the camera and clearing the field also keeps onPause and onResume from
            // touching a closed scanner.
            if (scannerView != null) {
                scannerView.stopCamera();
                scannerView = null;
            }
        });
        scannerSheet.show();
    }

    @Override
    public void handleResult(Result scanResult) {
        // Writes the text into the stored element, fires a change event, then dismisses the sheet.
        String barcodeText = scanResult.getText();
        // Values are quoted so scanned text cannot break out of the script
        webView.evaluateJavascript("(function(){var e = document.getElementById(" + JSONObject.quote(barcodeTargetId) + "); e.value = " + JSONObject.quote(barcodeText) + ";e.dispatchEvent(new Event('change'));})()", null);
        if (scannerSheet != null) {
            scannerSheet.dismiss();
        }
    }

    public void menuClickListener(MenuItem item) {
        // Hands the selected bottom menu item to Navigator.
        Navigator.onBottomMenuSelected(this, item);
    }
}
