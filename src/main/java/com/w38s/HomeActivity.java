/*
 * Drives the home screen. On creation it applies cached theme, menu and background settings from
 * preferences, asks for notification and location permissions, draws the main page sections from
 * the cached main-page JSON and then refreshes from the API. Two request paths feed the screen:
 * fetchHomeData loads products, main page, menus and config and redraws through loadPages, while
 * fetchAccountData hands account, navigation, popup and menu results to HomeDataCallback, which
 * calls back into updateToolbarButton, buildNavigationMenu and refreshTopMenu. Preferences are the
 * shared state: responses write menu JSON there and the render methods read it back. The field
 * pendingRequest tells the shared result callbacks which dialog launched a permission or settings
 * screen.
 */
package com.w38s;

import agenpulsa.expay.R;

import androidx.core.content.PermissionChecker;

import adapters.SectionRenderer;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.account.Permissions;
import app.account.ToolbarConfig;

import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions;
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult;

import app.dialog.LoginErrorDialogs;
import app.dialog.PinDialog;
import app.dialog.PrivacyPolicyDialog;
import app.dialog.TermsBottomSheet;
import app.dialog.ThemedDialogBuilder;

import app.home.promo.CardSection;
import app.home.promo.GridSection;
import app.home.promo.SliderSection;

import app.ui2.ApiClient;
import app.ui2.BottomMenuBuilder;
import app.ui2.Navigator;
import app.ui2.Toaster;
import app.ui2.WebAppInterface;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.navigation.NavigationView;
import com.squareup.picasso.Picasso;

import androidx.activity.result.ActivityResultLauncher;

import com.squareup.picasso.Callback;

import app.dialog.LoadingDialog;

import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on fields inherited from ContactPickerActivity: settings, context and loader.
 * HomeTransactionListener also calls that parent's openPickerForField and setFieldText.
 */
public class HomeActivity extends ContactPickerActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Taken from the home_auto_refresh config value in onCreate. When true, onResume fetches
     * account data again, except on the resume that directly follows onCreate.
     */
    boolean autoRefresh;
    /**
     * Set by the first back press and cleared by a Handler 2000 ms later. A second back press
     * inside that window exits the app.
     */
    boolean exitPending = false;
    /**
     * True when a home_bg_image is stored. It is copied into every top header model so the header
     * section knows it is drawn over the image.
     */
    boolean hasBackgroundImage = false;
    /**
     * Set true at the start of onCreate and cleared at the end of every onResume. The first
     * onResume after creation therefore skips the refresh, because loadPages has already started
     * one.
     */
    boolean skipResumeRefresh;
    /**
     * Static and never assigned in this class, so it holds 0. That keeps it apart from the initial
     * -1 and from the tags 21 and 22, which lets permissionsLauncher's callback recognise the
     * notification request.
     */
    static int notificationRequestCode;
    /**
     * Tag of the last request launched through either launcher. Both result callbacks read it to
     * decide how to continue.
     */
    int pendingRequest = -1;
    /**
     * Tags written to pendingRequest: 21 before opening the location settings screen and 22 before
     * the location permission request.
     */
    final int locationRequestCode = 21;
    final int permissionRequestCode = 22;
    /**
     * Created anew on each loadPages call. View 0 of its views is the top header that
     * refreshTopMenu(true) replaces. It stays null until onCreate reaches loadPages, which is why
     * the lifecycle methods check it.
     */
    SectionRenderer sectionRenderer;
    /**
     * Both launchers are registered in onCreate, before the activity starts, as the activity
     * result API requires. Each callback branches on pendingRequest.
     */
    ActivityResultLauncher<Intent> settingsLauncher;
    ActivityResultLauncher<String[]> permissionsLauncher;
    /**
     * Location permission texts and status. shouldRequest gates the whole location flow, and
     * shouldExit decides whether a refusal or cancel closes the app.
     */
    Permissions.PermissionMessages permissions;
    ApiClient apiClient;
    /**
     * The drawer menu. buildNavigationMenu clears its R.id.custom group and fills it again.
     */
    Menu sideMenu;
    /**
     * Created in onCreateOptionsMenu. Until that has run it is null, and updateToolbarButton then
     * does nothing.
     */
    MenuItem toolbarButtonItem;
    SwipeRefreshLayout swipeRefresh;
    AppBarLayout appBarLayout;
    TextView navHeaderName, navHeaderEmail;
    RelativeLayout topMenuV4toolbar;
    BottomNavigationView bottomNav;
    Toolbar toolbar;
    /**
     * Builds a touch listener that turns the touch point into a character offset in v's text and
     * looks for a URLSpan there. The hrefs tos and privacy-policy open the in-app terms or privacy
     * sheets, and any other href goes to settings.openLink. After a link hit it returns false so
     * the TextView still handles the event; elsewhere it returns true, which consumes the touch. v
     * must hold Spanned text, as the Html.fromHtml callers set.
     */
    private View.OnTouchListener onTextLinkClick(TextView v) {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                Spanned s = (Spanned) v.getText();
                int off = settings.charOffsetForPoint(v, event.getX(), event.getY());
                URLSpan[] links = s.getSpans(off, off, URLSpan.class);

                if (links.length > 0) {
                    if (links[0].getURL().equals("tos")) {
                        TermsBottomSheet dialog = new TermsBottomSheet(HomeActivity.this, true);
                        dialog.setListener(new TermsBottomSheet.TermsListener() {
                            @Override
                            public void onAgree() {

                            }

                            // Agreeing needs no action here. Disagreeing closes the app only when
                            // the location status asks for an exit.
                            @Override
                            public void onDisagree() {
                                if (permissions.getStatus().shouldExit()) {
                                    ExitActivity.exitApp(context);
                                }
                            }
                        }).show();
                    } else if (links[0].getURL().equals("privacy-policy")) {
                        PrivacyPolicyDialog dialog = new PrivacyPolicyDialog(HomeActivity.this, true);
                        dialog.setListener(new PrivacyPolicyDialog.PrivacyPolicyListener() {
                            @Override
                            public void onAgree() {

                            }

                            @Override
                            public void onDisagree() {
                                if (permissions.getStatus().shouldExit()) {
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
    /**
     * First step of the location chain: explanation dialog, system permission request, GPS check,
     * then the geolocation WebView. Nothing happens when the status says not to request. If fine
     * location is already granted, it goes straight to checkGpsEnabled.
     */
    private void requestLocationPermission() {
        if (permissions.getStatus().shouldRequest()) {
            if (PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                String msg = permissions.getRequestMessage();
                View dialogCustomView = View.inflate(context, R.layout.custom_alert_dialog_message, null);
                TextView messageTextView = dialogCustomView.findViewById(R.id.message);
                String messageString = msg;
                // Html.fromHtml with a mode flag exists from API 24 (N). Older devices use the
                // one-argument form.
                messageTextView.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(messageString, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(messageString));
                // Lets tos and privacy-policy links inside the message open their sheets, and any
                // other link go to openLink.
                messageTextView.setOnTouchListener(onTextLinkClick(messageTextView));

                // The dialog cannot be cancelled, so a button must be chosen. The positive button
                // is labelled cancel and may close the app depending on status; the negative
                // button is labelled next and asks for the permission.
                new ThemedDialogBuilder(context)
                        .setCancelable(false)
                        .setTitleRes(R.string.permission_request)
                        .setCustomTitleView(dialogCustomView)
                        .setPositiveButtonRes(R.string.cancel, (dialog, which) -> {
                            if (permissions.getStatus().shouldExit()) {
                                ExitActivity.exitApp(context);
                            }
                        })
                        .setNegativeButtonRes(R.string.next, (dialog, which) -> {
                            // Set before launching so that permissionsLauncher's callback takes
                            // the location branch, not the notification one.
                            pendingRequest = permissionRequestCode;
                            permissionsLauncher.launch(new String[] {
                                Manifest.permission.ACCESS_FINE_LOCATION
                            });
                        })
                        .show();
            } else {
                checkGpsEnabled();
            }
        }
    }
    /**
     * Clears the pages container and builds a new SectionRenderer, so all earlier sections
     * disappear. The top header is added first with replace false, which makes it view 0 for later
     * replaceView calls. A cached main page that parses as a non-empty array is drawn at once, and
     * then only account data is fetched. An empty or unparsable cache triggers fetchHomeData
     * instead; its success saves the main page and calls this method again.
     */
    private void loadPages() {
        LinearLayout pages = findViewById(R.id.pages);
        pages.removeAllViews();

        sectionRenderer = new SectionRenderer(this, pages, new HomeTransactionListener(this));
        sectionRenderer.setCallback(loader);
        
        refreshTopMenu(false);
        
        try {
            JSONArray pageItems = new JSONArray(settings.getMainPage());
            
            // An empty cached array leaves no sections to draw. The full home data is requested
            // and the top header is the only content until it arrives.
            if (pageItems.length() == 0) {
                fetchHomeData();
            } else {
                sectionRenderer.renderItems(pageItems);
                fetchAccountData(false);
            }
        } catch (JSONException ignored) {
            fetchHomeData();
        }
    }
    /**
     * If the system location service is unavailable, nothing happens. With GPS off, a dialog
     * offers the location settings screen, and settingsLauncher's callback calls this method again
     * on return, so the check repeats until GPS is on or the user cancels. With GPS on, the
     * geolocation WebView is loaded.
     */
    private void checkGpsEnabled() {
        LocationManager manager = (LocationManager) context.getSystemService(LOCATION_SERVICE);

        if (manager != null) {
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                String msg = permissions.getGpsMessage();
                View dialogCustomView = View.inflate(context, R.layout.custom_alert_dialog_message, null);
                TextView messageTextView = dialogCustomView.findViewById(R.id.message);
                String messageString = msg;
                messageTextView.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(messageString, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(messageString));
                messageTextView.setOnTouchListener(onTextLinkClick(messageTextView));

                new ThemedDialogBuilder(context)
                        .setCancelable(false)
                        .setTitleRes(R.string.location_service)
                        .setCustomTitleView(dialogCustomView)
                        .setPositiveButtonRes(R.string.cancel, (dialog, which) -> {
                            if (permissions.getStatus().shouldExit()) {
                                ExitActivity.exitApp(context);
                            }
                        })
                        .setNegativeButtonRes(R.string.open_settings, (dialog, which) -> {
                            // Makes settingsLauncher's callback run the GPS check again when the
                            // settings screen returns.
                            pendingRequest = locationRequestCode;
                            settingsLauncher.launch(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        })
                        .show();
            } else {
                loadGeolocationWebView();
            }
        }
    }
    /**
     * Loads products, main page, menus and config in one request and stores them in preferences.
     * Pull-to-refresh also calls this method, which is why both callbacks stop the swipe-refresh
     * spinner.
     */
    private void fetchHomeData() {
        {
            Map<String, Object> request = settings.buildRequestParams();
            // Each key uses the name's index in r, so empty entries leave gaps. For example,
            // products is sent as requests[0], bottom_menu as requests[4], config as requests[8],
            // and indices 5 to 7 are not sent.
            String[] r = new String[]{"products", "main_page", "top_menu_v2", "top_menu", "bottom_menu", "", "", "", "config"};
            for (int i = 0; i < r.length; i++) {
                if (!r[i].isEmpty()) {
                    request.put("requests[" + i + "]", r[i]);
                }
            }
            apiClient.post(settings.buildApiUrl("get"), request, new ApiClient.ResultListener() {
                @Override
                public void onError(String message) {
                    swipeRefresh.setRefreshing(false);
                    LoginErrorDialogs.showErrorDialog(context, message == null ? getString(R.string.error_connecting) : message, false);
                }

                @Override
                public void onSuccess(String result) {
                    String str;
                    swipeRefresh.setRefreshing(false);

                    try {
                        JSONObject json = new JSONObject(result);

                        if (json.getBoolean("success")) {
                            settings.saveConfig(json);
                            settings.saveProducts(json.getJSONObject("products").getJSONArray("results"));

                            // other_menu is not among the requested names, but it is saved
                            // whenever the response carries it. When it is absent, the earlier
                            // cached value stays.
                            if (json.has("other_menu")) {
                                settings.getPrefs().edit()
                                        .putString("other_menu", json.getJSONObject("other_menu").getJSONArray("results").toString())
                                        .apply();
                            }

                            // The v3 to v5 top menu keys are removed on every successful response,
                            // so refreshTopMenu only ever finds v2 or v1 data.
                            settings.getPrefs().edit().remove("custom_top_menu_v5").apply();
                            settings.getPrefs().edit().remove("custom_top_menu_v4").apply();
                            settings.getPrefs().edit().remove("custom_top_menu_v3").apply();

                            // A menu that is missing or reports failure removes its cached key, so
                            // refreshTopMenu falls back to the next variant.
                            if (json.has("top_menu_v2") && json.getJSONObject("top_menu_v2").getBoolean("success")) {
                                settings.getPrefs().edit().putString("custom_top_menu_v2", json.getJSONObject("top_menu_v2").getJSONObject("results").toString()).apply();
                            } else {
                                settings.getPrefs().edit().remove("custom_top_menu_v2").apply();
                            }

                            if (json.has("top_menu") && json.getJSONObject("top_menu").getBoolean("success")) {
                                JSONObject tm = json.getJSONObject("top_menu").getJSONObject("results");
                                settings.getPrefs().edit().putString("custom_top_menu", tm.toString()).apply();
                            } else {
                                settings.getPrefs().edit().remove("custom_top_menu").apply();
                            }

                            if (json.has("bottom_menu") && json.getJSONObject("bottom_menu").getBoolean("success")) {
                                JSONObject tm = json.getJSONObject("bottom_menu").getJSONObject("results");
                                str = "custom_bottom_menu";

                                // The bottom navigation is rebuilt only when the new menu JSON
                                // string differs from the cached one. Identical data leaves the
                                // current menu alone.
                                if (!settings.getPrefs().getString(str, "").equals(tm.toString())) {
                                    settings.getPrefs().edit().putString(str, tm.toString()).apply();
                                    BottomMenuBuilder.setupBottomNav(context, findViewById(R.id.navigation_bottom), tm);
                                }
                            } else {
                                settings.getPrefs().edit().remove("custom_bottom_menu").apply();
                            }

                            // loadPages runs only for a non-empty main page. It redraws the
                            // sections from the value just saved and then calls fetchAccountData.
                            // An empty list leaves the current sections on screen.
                            if (json.getJSONObject("main_page").getJSONArray("results").length() > 0) {
                                settings.saveMainPage(json.getJSONObject("main_page").getJSONArray("results"));
                                loadPages();
                            }
                        } else {
                            LoginErrorDialogs.showErrorDialog(context, json.getString("message"), true);
                        }
                    } catch (JSONException jsonException) {
                        // A missing key such as products or main_page throws and lands here.
                        // Values saved before that point stay saved.
                        LoginErrorDialogs.showErrorDialog(context, jsonException.getMessage() != null ? jsonException.getMessage() : getString(R.string.error_connecting), false);
                    }

                }
            });
        }

    }
    /**
     * Wraps the sheet view in a bottom sheet that cannot be cancelled. Disagree exits the app.
     * Agree stores show_privacy_policy as false, so later non-resume account fetches no longer
     * request the policy; this also happens in read-only mode, where the same button is labelled
     * close. The show listener wires the buttons, removes the background dim and sets the peek
     * height to the view's height.
     */
    private BottomSheetDialog createPrivacyDialog(View v) {
        BottomSheetDialog a2 = new BottomSheetDialog(context);
        a2.setContentView(v);
        a2.setCancelable(false);
        a2.setOnShowListener(dialog -> {
            v.findViewById(R.id.disagree).setOnClickListener(v1 -> {
                dialog.dismiss();
                ExitActivity.exitApp(context);
            });
            v.findViewById(R.id.agree).setOnClickListener(v1 -> {
                dialog.dismiss();
                settings.getPrefs().edit().putBoolean("show_privacy_policy", false).apply();
            });
            BottomSheetDialog d = (BottomSheetDialog) dialog;

            if (d.getWindow() != null) {
                d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }

            FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);

            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).setPeekHeight(v.getHeight());
            }
        });

        return a2;
    }
    /**
     * Requests only privacy_policy, as requests[0], behind a loading dialog that cannot be
     * cancelled. Policy content opens the read-only sheet. A request error, a response without the
     * policy, or bad JSON opens the privacy_url config link instead, which defaults to
     * privacy-policy. A response with success false only closes the loader.
     */
    private void showPrivacyPolicy() {
        Map<String, Object> request = settings.buildRequestParams();
        LoadingDialog pd = new LoadingDialog.LoadingDialogBuilder(context)
                .message(getString(R.string.loading))
                .cancelable(false)
                .build();

        request.put("requests[" + 0 + "]", "privacy_policy");

        pd.show();
        apiClient.post(settings.buildApiUrl("get"), request, new ApiClient.ResultListener() {
            @Override
            public void onError(String message) {
                pd.dismiss();
                settings.openLink(settings.getConfigValue("privacy_url", "privacy-policy").toString());
            }

            @Override
            public void onSuccess(String result) {
                pd.dismiss();

                try {
                    JSONObject json = new JSONObject(result);

                    if (json.getBoolean("success")) {
                        if (json.has("privacy_policy")) {
                            showTermsSheet(json.getJSONObject("privacy_policy").getString("content"), false);
                        } else {
                            settings.openLink(settings.getConfigValue("privacy_url", "privacy-policy").toString());
                        }
                    }
                } catch (JSONException ignored) {
                    settings.openLink(settings.getConfigValue("privacy_url", "privacy-policy").toString());
                }
            }
        });
    }
    /**
     * Shows HTML content in a bottom sheet titled as the privacy policy. With checkAgree false the
     * disagree button is hidden, and agree becomes a full-width close button. The agree button
     * stays disabled until the WebView reports a finished page. A main-frame load error hides the
     * WebView.
     */
    final void showTermsSheet(String content, boolean checkAgree) {
        View v = View.inflate(context, R.layout.tos_bottomsheetdialog, null);
        TextView title = v.findViewById(R.id.title);
        WebView webView = v.findViewById(R.id.webView);
        title.setText(R.string.privacy_policy);

        if (!checkAgree) {
            v.findViewById(R.id.disagree).setVisibility(View.GONE);

            MaterialButton btn = v.findViewById(R.id.agree);
            btn.setText(R.string.close);
            btn.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        }

        v.findViewById(R.id.progressLayout).setVisibility(View.GONE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                v.findViewById(R.id.agree).setEnabled(true);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) webView.setVisibility(View.GONE);
            }
        });
        webView.getSettings().setUserAgentString("WebView");
        settings.loadHtml(this, webView, content, loader);
        v.findViewById(R.id.agree).setEnabled(false);
        createPrivacyDialog(v).show();
    }
    /**
     * An empty array leaves the drawer unchanged. Otherwise the custom group is cleared and
     * refilled with one item per entry: its label, an icon that BottomMenuBuilder picks from the
     * label, and a click that opens the absolute url and closes the drawer. An entry whose label
     * equals the contact_us string reuses the built-in contact item instead. A JSON error stops
     * the loop and keeps the items added so far.
     */
    final void buildNavigationMenu(JSONArray jsonContents) {
        if (jsonContents.length() > 0) {
            sideMenu.removeGroup(R.id.custom);
            try {
                BottomMenuBuilder builder = new BottomMenuBuilder(context);

                for (int i = 0; i < jsonContents.length(); i++) {
                    JSONObject obj = jsonContents.getJSONObject(i);
                    String url = obj.getString("url");
                    String title = obj.getString("label");

                    if (title.equals(getString(R.string.contact_us))) {
                        MenuItem contactUsMenu = sideMenu.findItem(R.id.navd_contact_us);

                        // This listener returns true, so the click is consumed and
                        // onNavigationItemSelected's ContactUsActivity branch no longer runs for
                        // this item.
                        contactUsMenu.setOnMenuItemClickListener(item -> {
                            settings.openLink(settings.toAbsoluteUrl(url));
                            ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
                            return true;
                        });
                        applyBoldTitle(contactUsMenu);
                    } else {
                        MenuItem menuItem = sideMenu.add(R.id.custom, 0, 0, title);
                        menuItem.setIcon(builder.getIconForTitle(title));
                        menuItem.setOnMenuItemClickListener(item -> {
                            settings.openLink(settings.toAbsoluteUrl(url));
                            ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
                            return true;
                        });
                        applyBoldTitle(menuItem);
                    }
                }
            } catch (JSONException ignored) {

            }
        }
    }
    /**
     * Reads the saved ToolbarConfig and styles the chip in the action view: label and tooltip, an
     * optional Picasso-loaded icon, light-mode colors, a badge and a click link. With no button
     * configured, the item is hidden. It does nothing while toolbarButtonItem is null, which is
     * the case before onCreateOptionsMenu has run.
     */
    final void updateToolbarButton() {
        ToolbarConfig tbc = ToolbarConfig.load(context);

        if (toolbarButtonItem != null) {
            if (tbc.button != null) {
                View v = toolbarButtonItem.getActionView();
                Chip chip = v.findViewById(R.id.chip);
                chip.setText(tbc.button.label);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    chip.setTooltipText(tbc.button.label);
                }

                if (!tbc.button.icon.isEmpty()) {
                    // Picasso needs a target view, so a detached ImageView receives the image and
                    // its drawable is copied into the chip.
                    ImageView view = new ImageView(context);
                    Picasso.get().load(settings.appendThemeParam(tbc.button.icon)).into(view, new Callback() {
                        @Override
                        public void onSuccess() {
                            chip.setChipIcon(view.getDrawable());

                            // iconPosition end shows the icon in the close-icon slot, after the
                            // label. Any other value puts it before the label as the chip icon.
                            if (tbc.button.iconPosition.equals("end")) {
                                chip.setCloseIcon(view.getDrawable());
                                chip.setCloseIconVisible(true);

                                chip.setChipIcon(null);
                                chip.setChipIconVisible(false);
                            } else {
                                chip.setChipIcon(view.getDrawable());
                                chip.setChipIconVisible(true);

                                chip.setCloseIcon(null);
                                chip.setCloseIconVisible(false);
                            }
                        }

                        // If the icon fails to load, both icon drawables are cleared.
                        @Override
                        public void onError(Exception e) {
                            chip.setChipIconVisible(false);
                            chip.setCloseIconVisible(true);
                            chip.setChipIcon(null);
                            chip.setCloseIcon(null);
                        }
                    });
                }
                
                // Colors apply only in light mode. Resource defaults are set first, then each
                // non-empty config value overrides its part. Color.parseColor throws on a value it
                // cannot parse.
                if (!settings.isDarkMode()) {
                    chip.setChipBackgroundColor(ColorStateList.valueOf(getResources().getColor(R.color.primaryToDark)));
                    chip.setChipStrokeColor(ColorStateList.valueOf(getResources().getColor(R.color.whiteToDark)));
                    chip.setTextColor(getResources().getColor(R.color.whiteToDark));

                    if (!tbc.button.colors.background.isEmpty()) {
                        chip.setChipBackgroundColor(ColorStateList.valueOf(Color.parseColor(tbc.button.colors.background)));
                    }

                    if (!tbc.button.colors.stroke.isEmpty()) {
                        chip.setChipStrokeColor(ColorStateList.valueOf(Color.parseColor(tbc.button.colors.stroke)));
                    }
                    if (!tbc.button.colors.text.isEmpty()) {
                        chip.setTextColor(Color.parseColor(tbc.button.colors.text));
                    }
                }

                if (tbc.button.showBadge) {
                    ImageView badge = v.findViewById(R.id.badge);

                    if (!tbc.button.colors.badge.isEmpty()) {
                        badge.setImageTintList(ColorStateList.valueOf(Color.parseColor(tbc.button.colors.badge)));
                    }

                    badge.setVisibility(View.VISIBLE);
                } else {
                    v.findViewById(R.id.badge).setVisibility(View.GONE);
                }

                toolbarButtonItem.setVisible(true);

                if (!tbc.button.url.isEmpty()) {
                    chip.setOnClickListener(v2 -> settings.openLink(tbc.button.url));
                }
            } else {
                toolbarButtonItem.setVisible(false);
            }
        }
    }
    // Tries the v2 top menu, then the v1 top menu, and falls back to the balance header.
    final void refreshTopMenu(boolean replace) {
        // With replace false the chosen header is appended; with true it replaces view 0 of
        // sectionRenderer.
        if (!bindTopMenuV2(replace)) {
            if (!bindTopMenuV1(replace)) {
                bindBalanceMenu(replace);
            }
        }
    }
    /**
     * Builds a CardSection header from the cached custom_top_menu JSON, with optional colors,
     * links, menu and flash info. Returns true once the header is placed. A parse error shows a
     * toast and returns false, so refreshTopMenu uses the balance header instead.
     */
    private boolean bindTopMenuV1(boolean replace) {
        if (settings.getPrefs().contains("custom_top_menu")) {
            try {
                JSONObject data = new JSONObject(settings.getPrefs().getString("custom_top_menu", "{}"));

                CardSection.CardHeader header = new CardSection.CardHeader();
                if (data.has("background_color")) header.backgroundColor = data.getString("background_color");
                if (data.has("divider_color")) header.dividerColor = data.getString("divider_color");

                header.links = CardSection.Links.Parser.parse(data);
                header.menu = CardSection.Menu.Parser.parse(data.get("menu"));
                if (data.has("flash_info")) header.flashInfo = CardSection.CardContents.Parser.parse(data.getJSONObject("flash_info"));
                else header.flashInfo = null;
                header.hasBackground = hasBackgroundImage;

                if (replace) {
                    sectionRenderer.replaceView(0, header);
                } else {
                    sectionRenderer.addView(header);
                }

                return true;
            } catch (JSONException e) {
                Toaster.make(context, "Top Menu V1 Error!", Toast.LENGTH_SHORT, Toaster.DEFAULT).show();
            }
        }

        return false;
    }
    /**
     * The app bar is hidden whenever a v2 menu is cached, because the grid header takes its place;
     * a parse error shows it again. icon, text, button and menu are required. An empty button text
     * drops the button, and a missing right_img_btn, headline_menu or flash_info sets that part to
     * null.
     */
    private boolean bindTopMenuV2(boolean replace) {
        appBarLayout.setVisibility(settings.getPrefs().contains("custom_top_menu_v2") ? View.GONE : View.VISIBLE);

        if (settings.getPrefs().contains("custom_top_menu_v2")) {
            try {
                JSONObject data = new JSONObject(settings.getPrefs().getString("custom_top_menu_v2", "{}"));
                GridSection.GridData d = new GridSection.GridData();
                d.hasBackground = hasBackgroundImage;
                d.icon = data.getString("icon");
                // text must hold at least two strings: index 0 is the title and index 1 the
                // subtitle. Fewer throws and leads to the V2 error toast.
                d.title = data.getJSONArray("text").getString(0);
                d.subtitle = data.getJSONArray("text").getString(1);
                if (!data.getJSONObject("button").getString("text").isEmpty()) {
                    d.button.text = data.getJSONObject("button").getString("text");
                    d.button.url = data.getJSONObject("button").getString("url");
                } else {
                    d.button = null;
                }

                if (data.has("right_img_btn")) {
                    d.rightImageButton.src = data.getJSONObject("right_img_btn").getString("src");
                    d.rightImageButton.url = data.getJSONObject("right_img_btn").getString("url");
                } else {
                    d.rightImageButton = null;
                }

                // The headline menu reads exactly two entries, at indices 0 and 1, into first and
                // second. Extra entries are ignored.
                if (data.has("headline_menu")) {
                    d.headlineMenu.bgColor = data.getJSONObject("headline_menu").getString("bg_color");
                    JSONArray arr = data.getJSONObject("headline_menu").getJSONArray("menu");
                    d.headlineMenu.first.title = arr.getJSONObject(0).getString("title");
                    d.headlineMenu.first.value = arr.getJSONObject(0).getString("value");
                    d.headlineMenu.first.url = arr.getJSONObject(0).getString("url");
                    d.headlineMenu.second.title = arr.getJSONObject(1).getString("title");
                    d.headlineMenu.second.value = arr.getJSONObject(1).getString("value");
                    d.headlineMenu.second.url = arr.getJSONObject(1).getString("url");
                } else {
                    d.headlineMenu = null;
                }

                d.menu = CardSection.Menu.Parser.parse(data.get("menu"));

                if (data.has("flash_info")) {
                    JSONObject obj = data.getJSONObject("flash_info");
                    d.flashInfo.icon = obj.getString("icon");
                    d.flashInfo.title = obj.getString("title");
                    d.flashInfo.message = obj.getString("message");
                    d.flashInfo.button.text = obj.getJSONObject("button").getString("text");
                    d.flashInfo.button.url = obj.getJSONObject("button").getString("url");
                } else {
                    d.flashInfo = null;
                }

                if (replace) {
                    sectionRenderer.replaceView(0, d);
                } else {
                    sectionRenderer.addView(d);
                }

                return true;
            } catch (JSONException ignored) {
                appBarLayout.setVisibility(View.VISIBLE);
                Toaster.make(context, "Top Menu V2 Error!", Toast.LENGTH_SHORT, Toaster.DEFAULT).show();
            }
        }

        return false;
    }
    /**
     * Fallback header built from preferences alone. balance_str shows the dot3 string until
     * HomeDataCallback stores a value, and notification_count starts at 0.
     */
    private void bindBalanceMenu(boolean replace) {
        SliderSection.SliderData header = new SliderSection.SliderData();
        header.hasBackground = hasBackgroundImage;
        header.balance = settings.getPrefs().getString("balance_str", getString(R.string.dot3));
        header.notificationCount = settings.getPrefs().getInt("notification_count", 0);

        if (replace) {
            sectionRenderer.replaceView(0, header);
        } else {
            sectionRenderer.addView(header);
        }
    }
    // Runs a small script that reports the device position through the JavaScript bridge.
    private void loadGeolocationWebView() {
        WebView webView = findViewById(R.id.webView);
        webView.setVisibility(View.VISIBLE);
        settings.configureWebView(this, webView, loader);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Every origin is granted geolocation for this load only: allow is true and retain
                // is false.
                callback.invoke(origin, true, false);
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Any other web permission request is granted with all the resources it asks for.
                request.grant(request.getResources());
            }
        });
        // On success the script passes latitude and longitude to setLatLong on the page's w38s
        // object. When geolocation is missing or fails, nothing is reported.
        settings.loadHtml(this, webView, "<script>\n" +
                "        if (navigator.geolocation) {\n" +
                "            navigator.geolocation.getCurrentPosition(function (e) {\n" +
                "                w38s.setLatLong(e.coords.latitude, e.coords.longitude);\n" +
                "            }, function (e) {});\n" +
                "        }\n" +
                "    </script>", loader);
    }
    /**
     * Shows a cancelable dialog whose WebView loads the autologin form of url. The client is set
     * and loading starts in the show listener, after the dialog is on screen.
     * HomePopupWebViewClient hides the progress bar when loading finishes and closes the dialog on
     * errors or navigation away.
     */
    private void showPopupWebView(String url) {
        View dialogCustomView = View.inflate(context, R.layout.custom_popup_dialog, null);
        ProgressBar progressBar = dialogCustomView.findViewById(R.id.progressBar);
        WebView webView = dialogCustomView.findViewById(R.id.webView);
        AlertDialog dialog = new ThemedDialogBuilder(context)
                .setCustomTitleView(dialogCustomView)
                .setCancelable(true)
                .create();
        dialog.setOnShowListener(dialog1 -> {
            webView.setWebViewClient(new HomePopupWebViewClient(this, dialog, progressBar, webView));
            settings.configureWebView(this, webView, loader);
            webView.loadUrl(settings.buildAutologinUrl(url));
        });
        dialog.show();
    }
    /**
     * Builds an information dialog from server or intent JSON. message is required; without it
     * nothing is shown. title defaults to the information string, and cancelable and dismissable
     * default to true when absent. Each button is a JSON array whose index 0 is the label and
     * whose index 1 is an optional link.
     */
    final void showPopupDialog(JSONObject popup) throws JSONException {
        if (!popup.has("message")) {
            return;
        }
        View dialogCustomView = View.inflate(context, R.layout.dialog_text, null);
        dialogCustomView.findViewById(R.id.icon).setVisibility(View.GONE);
        dialogCustomView.findViewById(R.id.subtitle).setVisibility(View.GONE);
        TextView title = dialogCustomView.findViewById(R.id.title);
        if (popup.has("title")) {
            title.setMaxLines(2);
            title.setText(popup.getString("title"));
        } else {
            title.setText(getString(R.string.information));
        }

        TextView message = dialogCustomView.findViewById(R.id.message);
        message.setText(popup.getString("message"));

        boolean cancelable = !popup.has("cancelable") || popup.getBoolean("cancelable");
        boolean dismissable = !popup.has("dismissable") || popup.getBoolean("dismissable");
        JSONArray pbutton = popup.has("positive_button") && popup.get("positive_button") instanceof JSONArray ? popup.getJSONArray("positive_button") : null;
        JSONArray nbutton = popup.has("negative_button") && popup.get("negative_button") instanceof JSONArray ? popup.getJSONArray("negative_button") : null;
        JSONArray bbutton = popup.has("neutral_button") && popup.get("neutral_button") instanceof JSONArray ? popup.getJSONArray("neutral_button") : null;

        ThemedDialogBuilder builder = new ThemedDialogBuilder(context);
        builder.setCustomTitleView(dialogCustomView);
        builder.setCancelable(cancelable);

        // The listeners are null here. The real handlers are set on the buttons in the show
        // listener, so a click can leave the dialog open, which the builder's own listeners would
        // not allow.
        if (pbutton != null) {
            builder.setPositiveButton(pbutton.getString(0), null);
        }

        if (nbutton != null) {
            builder.setNegativeButton(nbutton.getString(0), null);
        }

        if (bbutton != null) {
            builder.setNeutralButton(bbutton.getString(0), null);
        }

        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(dialog1 -> {
            if (pbutton != null) {
                // With no link or an empty link: close the dialog when dismissable, otherwise exit
                // the app. With a link: close when dismissable, then open it, so a non-dismissable
                // dialog stays on screen. A JSON error follows the no-link rule. Example: ["OK"]
                // with dismissable false exits the app.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                    try {
                        if (pbutton.isNull(1) || pbutton.getString(1).isEmpty()) {
                            if (dismissable) {
                                dialog.dismiss();
                            } else {
                                ExitActivity.exitApp(context);
                            }
                        } else {
                            if (dismissable) {
                                dialog.dismiss();
                            }

                            settings.openLink(pbutton.getString(1));
                        }
                    } catch (JSONException ignored) {
                        if (dismissable) {
                            dialog.dismiss();
                        } else {
                            ExitActivity.exitApp(context);
                        }
                    }
                });
            }
            if (nbutton != null) {
                // Same rules as the positive button, applied to the negative array.
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(v -> {
                    try {
                        if (nbutton.isNull(1) || nbutton.getString(1).isEmpty()) {
                            if (dismissable) {
                                dialog.dismiss();
                            } else {
                                ExitActivity.exitApp(context);
                            }
                        } else {
                            if (dismissable) {
                                dialog.dismiss();
                            }

                            settings.openLink(nbutton.getString(1));
                        }
                    } catch (JSONException ignored) {
                        if (dismissable) {
                            dialog.dismiss();
                        } else {
                            ExitActivity.exitApp(context);
                        }
                    }
                });
            }
            if (bbutton != null) {
                // Same rules again, applied to the neutral array.
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> {
                    try {
                        if (bbutton.isNull(1) || bbutton.getString(1).isEmpty()) {
                            if (dismissable) {
                                dialog.dismiss();
                            } else {
                                ExitActivity.exitApp(context);
                            }
                        } else {
                            if (dismissable) {
                                dialog.dismiss();
                            }

                            settings.openLink(bbutton.getString(1));
                        }
                    } catch (JSONException ignored) {
                        if (dismissable) {
                            dialog.dismiss();
                        } else {
                            ExitActivity.exitApp(context);
                        }
                    }
                });
            }
        });
        dialog.show();
    }
    /**
     * replace is true for the onResume refresh and false when called from loadPages. Sent keys:
     * account as 0 up to config as 4; privacy_policy as 5 and payments as 6 only when not
     * replacing and while show_privacy_policy is unset or true; index 7 is never used;
     * toolbar_button, top_menu_v2, top_menu and bottom_menu as 8 to 11.
     */
    private void fetchAccountData(boolean replace) {
        Map<String, Object> request = settings.buildRequestParams();
        String[] r = new String[]{"account", "navigation_menu", "unread_notification_count", "popup", "config"};
        for (int i = 0; i < r.length; i++) {
            if (!r[i].equals("")) {
                request.put("requests[" + i + "]", r[i]);
            }
        }

        if (!replace && settings.getPrefs().getBoolean("show_privacy_policy", true)) {
            request.put("requests[" + 5 + "]", "privacy_policy");
            request.put("requests[" + 6 + "]", "payments");
        }

        request.put("requests[" + 8 + "]", "toolbar_button");
        request.put("requests[" + 9 + "]", "top_menu_v2");
        request.put("requests[" + 10 + "]", "top_menu");
        request.put("requests[" + 11 + "]", "bottom_menu");

        // HomeDataCallback receives replace as its resumed flag, which keeps the review prompt off
        // on resume refreshes.
        apiClient.post(settings.buildApiUrl("get"), request, new HomeDataCallback(this, replace));
    }
    /**
     * Order matters here. The layout must be set before any findViewById. loader and apiClient
     * must exist before loadPages and the callbacks use them. Both launchers must be registered
     * while the activity is being created. permissions must be read before
     * requestLocationPermission. sectionRenderer only exists after loadPages, so the event_name
     * line has to follow it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String str;
        // Makes the onResume that follows this creation skip its auto refresh.
        skipResumeRefresh = true;
        super.onCreate(savedInstanceState);
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                HomeActivity.this.handleBackPress();
            }
        });
        loader = new WebAppInterface(this);
        autoRefresh = (boolean) settings.getConfigValue("home_auto_refresh", false);
        apiClient = new ApiClient(this);
        setContentView(R.layout.main_activity);
        overridePendingTransition(0, 0);

        toolbar = findViewById(R.id.toolbar);
        appBarLayout = findViewById(R.id.appBarLayout);
        topMenuV4toolbar = findViewById(R.id.topMenuV4toolbar);
        String homeBgImage = settings.getPrefs().getString("home_bg_image", "");

        // The stored background is a base64 image. The coordinator draws it, and the app bar and
        // toolbar backgrounds are cleared so it shows through. The locals here shadow the fields
        // of the same name but refer to the same views.
        if (!homeBgImage.isEmpty()) {
            hasBackgroundImage = true;
            byte[] decode = Base64.decode(homeBgImage, Base64.DEFAULT);
            Bitmap bitmap2 = BitmapFactory.decodeByteArray(decode, 0, decode.length);
            View coordinatorLayout = findViewById(R.id.coordinator);
            BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap2);
            coordinatorLayout.setBackground(bitmapDrawable);
            AppBarLayout appBarLayout = findViewById(R.id.appBarLayout);
            appBarLayout.setBackground(null);
            Toolbar toolbar = findViewById(R.id.toolbar);
            toolbar.setBackground(null);
        }
        permissions = settings.getPermissions().getLocation();

        // Runs when the location settings screen returns. It checks GPS again only when
        // checkGpsEnabled opened that screen.
        settingsLauncher = registerForActivityResult(new StartActivityForResult(), result -> {
            if (pendingRequest == locationRequestCode) {
                checkGpsEnabled();
            }
        });
        permissionsLauncher = registerForActivityResult(new RequestMultiplePermissions(), result -> {
            // Notification branch. Only an explicit false for POST_NOTIFICATIONS counts as a
            // denial. It shows a dialog that cannot be cancelled and offers the app's notification
            // settings; while the dialog shows, the screen is kept on at full brightness.
            if (pendingRequest == notificationRequestCode) {
                if (Boolean.FALSE.equals(result.get(Manifest.permission.POST_NOTIFICATIONS))) {
                    ThemedDialogBuilder dialog = new ThemedDialogBuilder(context);
                    dialog.setTitle(getString(R.string.info));
                    dialog.setCancelable(false);
                    dialog.setMessage(getString(R.string.notification_alert_message).replace("{APP_NAME}", getString(R.string.app_name)));
                    dialog.setPositiveButtonRes(R.string.open_settings, (dialog2, which) -> {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The package is passed both in the app_package and app_uid extras and in
                        // EXTRA_APP_PACKAGE, so each form the notification settings screen may
                        // read is set.
                        intent.putExtra("app_package", getPackageName());
                        intent.putExtra("app_uid", getApplicationInfo().uid);
                        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                        startActivity(intent);
                    });
                    dialog.setNegativeButtonRes(R.string.close, (dialog1, which) -> {
                    });
                    AlertDialog alert = dialog.create();
                    alert.setOnShowListener(dialog1 -> {
                        Objects.requireNonNull(alert.getWindow()).addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        WindowManager.LayoutParams layout = alert.getWindow().getAttributes();
                        layout.screenBrightness = 1.0F;
                        alert.getWindow().setAttributes(layout);
                    });
                    alert.show();
                }
            } else {
                // Location branch. A grant continues to the GPS check. A denial shows the denied
                // message when one is set, offering the app details screen. With an empty message,
                // only the exit rule applies.
                for (Map.Entry<String, Boolean> entry : result.entrySet()) {
                    if (entry.getKey().equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        if (entry.getValue()) {
                            checkGpsEnabled();
                        } else {
                            String msg = permissions.getDeniedMessage();

                            if (!msg.isEmpty()) {
                                View dialogCustomView = View.inflate(context, R.layout.custom_alert_dialog_message, null);
                                TextView messageTextView = dialogCustomView.findViewById(R.id.message);
                                String messageString = msg;
                                messageTextView.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(messageString, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(messageString));
                                messageTextView.setOnTouchListener(onTextLinkClick(messageTextView));

                                new ThemedDialogBuilder(context)
                                        .setCancelable(false)
                                        .setTitleRes(R.string.permission_request)
                                        .setCustomTitleView(dialogCustomView)
                                        .setPositiveButtonRes(R.string.cancel, (dialog, which) -> {
                                            if (permissions.getStatus().shouldExit()) {
                                                ExitActivity.exitApp(context);
                                            }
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

                                            // The exit rule still applies after the details screen
                                            // is started, so with an exit status the app closes as
                                            // settings open.
                                            if (permissions.getStatus().shouldExit()) {
                                                ExitActivity.exitApp(context);
                                            }
                                        })
                                        .show();
                            } else if (permissions.getStatus().shouldExit()) {
                                ExitActivity.exitApp(context);
                            }
                        }
                    }
                }
            }
        });

        // POST_NOTIFICATIONS is a runtime permission from Android 13 (TIRAMISU), so older versions
        // skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!settings.hasPermissions(Manifest.permission.POST_NOTIFICATIONS)) {
                pendingRequest = notificationRequestCode;
                permissionsLauncher.launch(new String[]{Manifest.permission.POST_NOTIFICATIONS});
            }
        }

        swipeRefresh = findViewById(R.id.swipeRefreshLayout);
        // The main page background color is used only in light mode. Dark mode makes the
        // background transparent instead.
        if ((str = settings.getMainPageBgColor()) != null) {
            if (!settings.isDarkMode()) {
                swipeRefresh.setBackgroundColor(Color.parseColor(str));
            } else {
                swipeRefresh.setBackgroundColor(Color.TRANSPARENT);
            }
        }
        // If onCreateOptionsMenu has not run yet, toolbarButtonItem is null and this call does
        // nothing. onCreateOptionsMenu calls it again.
        updateToolbarButton();
        setSupportActionBar(toolbar);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.getMenu().findItem(R.id.navd_balance).setTitle(settings.getCustomMessage("balance", getString(R.string.balance)));
        navigationView.getMenu().findItem(R.id.navd_testimonial).setVisible(!(boolean) settings.getConfigValue("hide_testimonial", false));
        navigationView.setNavigationItemSelectedListener(this);
        sideMenu = navigationView.getMenu();
        // Only the items present now get bold titles here. Items that buildNavigationMenu adds
        // later get it in that method.
        for (int i = 0; i < sideMenu.size(); i++) {
            MenuItem currentItem = sideMenu.getItem(i);
            applyBoldTitle(currentItem);
        }

        // Only the toolbar's navigation icon is removed. The drawer and its toggle stay attached.
        if ((boolean) settings.getConfigValue("hide_sidebar_menu", false)) {
            toolbar.setNavigationIcon(null);
        }

        bottomNav = findViewById(R.id.navigation_bottom);

        if (!(boolean) settings.getConfigValue("hide_bottom_menu", false)) {
            Menu bottomMenuRef = bottomNav.getMenu();
            bottomMenuRef.findItem(R.id.navb_home).setChecked(true);
            // A cached bottom menu replaces the default items. When none is cached, or it fails to
            // parse, only the balance item's title is customised.
            if (settings.getPrefs().getString("custom_bottom_menu", null) != null) {
                try {
                    JSONObject bottomMenu = new JSONObject(settings.getPrefs().getString("custom_bottom_menu", "{}"));
                    BottomMenuBuilder.setupBottomNav(context, bottomNav, bottomMenu);
                } catch (JSONException ignored) {
                    bottomMenuRef.findItem(R.id.navb_saldo).setTitle(settings.getCustomMessage("balance", getString(R.string.balance)));
                }
            } else {
                bottomMenuRef.findItem(R.id.navb_saldo).setTitle(settings.getCustomMessage("balance", getString(R.string.balance)));
            }

            for (int i = 0; i < bottomMenuRef.size(); i++) {
                MenuItem currentItem = bottomMenuRef.getItem(i);
                applyBoldTitle(currentItem);
            }

            bottomNav.setVisibility(View.VISIBLE);
        } else {
            bottomNav.setVisibility(View.GONE);
        }

        View headerView = navigationView.getHeaderView(0);
        navHeaderName = headerView.findViewById(R.id.navHeaderName);
        navHeaderEmail = headerView.findViewById(R.id.navHeaderEmail);
        navHeaderName.setText(settings.getPrefs().getString("user_name", getString(R.string.dot3)));
        navHeaderEmail.setText(settings.getPrefs().getString("user_email", getString(R.string.dot3)));
        // toolbar_color and toolbar_text_color apply only in light mode, and the status bar takes
        // the toolbar color. A non-empty value must be a color that Color.parseColor accepts, or
        // onCreate throws.
        String str2 = (String) settings.getConfigValue("toolbar_color", "");
        if (!settings.isDarkMode() && !str2.isEmpty()) {
            int toolbarColor = Color.parseColor(str2);
            getWindow().setStatusBarColor(toolbarColor);
            toolbar.setBackgroundColor(toolbarColor);
        }

        String str3 = (String) settings.getConfigValue("toolbar_text_color", "");
        if (!settings.isDarkMode() && !str3.isEmpty()) {
            int toolbarTextColor = Color.parseColor(str3);
            toolbar.setTitleTextColor(toolbarTextColor);
            toggle.getDrawerArrowDrawable().setColor(toolbarTextColor);
        }

        // At most one launch extra is handled, checked in this order: webview link, popup WebView,
        // popup JSON, share text. Each extra is removed after use, so reading the intent again
        // does not repeat the action.
        if (getIntent().hasExtra("webview")) {
            settings.openLink(getIntent().getStringExtra("webview"));
            getIntent().removeExtra("webview");
        } else if (getIntent().hasExtra("popup_webview")) {
            showPopupWebView(getIntent().getStringExtra("popup_webview"));
            getIntent().removeExtra("popup_webview");
        } else if (getIntent().hasExtra("popup")) {
            try {
                String popupJson = getIntent().getStringExtra("popup");
                if (popupJson != null) {
                    JSONObject obj = new JSONObject(popupJson);
                    showPopupDialog(obj);
                }
            } catch (JSONException ignored) {

            }

            getIntent().removeExtra("popup");
        } else if (getIntent().hasExtra("share_message")) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, getIntent().getStringExtra("share_message"));
            shareIntent.setType("text/plain");
            // createChooser accepts a null title, which is used when share_title is absent.
            shareIntent = Intent.createChooser(shareIntent, getIntent().hasExtra("share_title") ? getIntent().getStringExtra("share_title") : null);
            getIntent().removeExtra("share_message");
            if (getIntent().hasExtra("share_title")) getIntent().removeExtra("share_title");
            startActivity(shareIntent);
        }
        // Both flows start here. The location dialogs are asynchronous and do not hold back the
        // page load that follows.
        requestLocationPermission();
        loadPages();
        sectionRenderer.event_name = "onCreate";
        // Pull-to-refresh fetches the full home data, not only the account data.
        swipeRefresh.setOnRefreshListener(() -> fetchHomeData());

        // The create_pin_dialog config shows the PIN dialog on each creation of this screen.
        if ((boolean) settings.getConfigValue("create_pin_dialog", false)) {
            new PinDialog(this).show();
        }
    }
    /**
     * Adds one action item that always shows and hosts the toolbar_button layout. It stays hidden
     * until updateToolbarButton finds a configured button. The dot3 string is only the item's
     * title.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        toolbarButtonItem = menu.add(R.string.dot3);
        toolbarButtonItem.setActionView(R.layout.toolbar_button);
        toolbarButtonItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        toolbarButtonItem.setVisible(false);

        if (toolbar != null) {
            updateToolbarButton();
        }

        return super.onCreateOptionsMenu(menu);
    }
    /**
     * Opens the screen for the tapped drawer item, or the privacy sheet for the privacy item, then
     * closes the drawer. Any other id only closes the drawer.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.navd_profile) {
            startActivity(new Intent(this, AccountActivity.class));
        } else if (id == R.id.navd_testimonial) {
            startActivity(new Intent(this, TestimonialActivity.class));
        } else if (id == R.id.navd_blog) {
            startActivity(new Intent(this, BlogActivity.class));
        } else if (id == R.id.navd_tos) {
            startActivity(new Intent(this, TosActivity.class));
        } else if (id == R.id.navd_privacy) {
            showPrivacyPolicy();
        } else if (id == R.id.navd_faq) {
            startActivity(new Intent(this, FaqActivity.class));
        } else if (id == R.id.navd_contact_us) {
            startActivity(new Intent(this, ContactUsActivity.class));
        } else if (id == R.id.navd_transaction) {
            startActivity(new Intent(this, TransactionsActivity.class));
        } else if (id == R.id.navd_balance) {
            startActivity(new Intent(this, BalanceActivity.class));
        } else if (id == R.id.navd_notification) {
            startActivity(new Intent(this, NotificationActivity.class));
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // event_name records the latest lifecycle callback for SectionRenderer. The null check
        // covers callbacks that arrive before loadPages has created it.
        if (sectionRenderer != null) sectionRenderer.event_name = "onDestroy";
    }
    @Override
    protected void onStop() {
        super.onStop();
        if (sectionRenderer != null) sectionRenderer.event_name = "onStop";
    }
    @Override
    protected void onPause() {
        super.onPause();
        if (sectionRenderer != null) sectionRenderer.event_name = "onPause";
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        if (sectionRenderer != null) sectionRenderer.event_name = "onRestart";
    }
    @Override
    protected void onResume() {
        super.onResume();

        if (sectionRenderer != null) {
            sectionRenderer.event_name = "onResume";
        }

        // Example: onCreate sets skipResumeRefresh, so the first onResume only clears it. Coming
        // back later from another screen with autoRefresh on calls fetchAccountData(true), which
        // updates the header and menus without rebuilding the sections.
        if (!skipResumeRefresh && autoRefresh) {
            fetchAccountData(true);
        }

        skipResumeRefresh = false;
    }
    /**
     * Back first closes an open drawer. Otherwise it needs two presses within 2000 ms to exit,
     * with a toast after the first press.
     */
    public void handleBackPress() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (exitPending) {
            ExitActivity.exitApp(context);
        } else {
            exitPending = true;
            Toast.makeText(this, getString(R.string.click2exit), Toast.LENGTH_SHORT).show();
            // new Handler() binds to the current thread's looper, which is the main thread for a
            // back press.
            new Handler().postDelayed(() -> exitPending = false, 2000);
        }
    }
    /**
     * Bottom menu taps other than home go to Navigator. Home does nothing, since this is already
     * the home screen.
     */
    public void menuClickListener(MenuItem item) {
        if (item.getItemId() != R.id.navb_home) {
            Navigator.onBottomMenuSelected(this, item);
        }
    }
}
