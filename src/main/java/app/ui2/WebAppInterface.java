/*
 * Exposes native Android actions to JavaScript in a WebView. Page scripts call the
 * @JavascriptInterface methods to open detail and order screens, show toasts, alerts, loading and
 * image dialogs, read stored settings and favorites, and fill form fields from contact and date
 * pickers. Dialog and view work is posted with runOnUiThread because bridge calls arrive off the
 * main thread. The photo flow goes from takePhoto through the permission dialog and launcher, the
 * crop launcher, showImagePreview and uploadVerificationImage to VerificationCallback, with
 * photoType carrying which photo is in progress. Writing back to the page needs setWebView first,
 * since a null webView skips it.
 */
package app.ui2;

import agenpulsa.expay.R;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.CalendarView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.account.AppConfig;
import app.account.Permissions;

import com.bumptech.glide.Glide;
import com.canhub.cropper.CropImageView;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.w38s.BaseActivity;
import com.w38s.BlogSinglePostActivity;
import com.w38s.ContactPickerActivity;
import com.w38s.DepositDetailsActivity;
import com.w38s.ExitActivity;
import com.w38s.LoginActivity;
import com.w38s.ProductDetailsActivity;
import com.w38s.ShareActivity;
import com.w38s.TransactionDetailsActivity;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import app.dialog.LoadingDialog;

import app.dialog.FileDownloader;
import app.dialog.LoginErrorDialogs;
import app.dialog.LogoutHelper;
import app.dialog.PinSettingsDialog;
import app.dialog.PrivacyPolicyDialog;
import app.dialog.TermsBottomSheet;
import app.dialog.ThemedDialogBuilder;

import com.canhub.cropper.CropImageContract;
import com.canhub.cropper.CropImageContractOptions;
import com.canhub.cropper.CropImageOptions;

public class WebAppInterface {

    protected final Activity activity;
    /**
     * Shared AppConfig instance; supplies the auth credentials, API URLs, permission texts, link
     * opening and touch-offset helper used below.
     */
    protected final AppConfig session;
    protected WebView webView;
    /**
     * Page-controlled loading dialog, set by showLoadingBar and cleared by hideLoadingBar; the
     * upload flow builds its own local dialog instead.
     */
    protected LoadingDialog loadingDialog;
    /**
     * Id of the page element that the next contact or date pick writes into; each pickContact or
     * showCalendar call overwrites it.
     */
    protected String targetInputId;
    /**
     * Codes stored in photoType; the crop result maps ktpType to the "ktp" upload type and any
     * other value to "selfie".
     */
    protected final int ktpType = 1, selfieType = 2;
    /**
     * Checked together by takePhoto and requested together by the permission launcher; the result
     * handler ignores the storage answer on Android 11 and above.
     */
    protected final String[] permissions = new String[] {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Stays 0 until takePhoto runs, so a permission result that arrives before any photo flow has
     * started does nothing.
     */
    protected int photoType = 0;
    protected Permissions.PermissionMessages permissionMessages;
    /**
     * Both launchers stay null when registration is skipped or fails, and each use below checks
     * for null first.
     */
    protected ActivityResultLauncher cropLauncher;
    protected ActivityResultLauncher permissionLauncher;
    protected CropImageOptions cropOptions;

    public WebAppInterface(Activity activity){
        // Registers the activity-result launchers by default.
        this(activity, true);
    }

    public WebAppInterface(Activity activity, boolean isLauncherRegister){
        this.activity = activity;
        session = AppConfig.getInstance(activity);
        permissionMessages = session.getPermissions().getCamera();
        // Crop screen settings shared by each launch: guidelines on, free aspect ratio, auto zoom,
        // progress bar and crop overlay shown, and a check icon on the crop button.
        cropOptions = new CropImageOptions();
        cropOptions.guidelines = CropImageView.Guidelines.ON;
        cropOptions.fixAspectRatio = false;
        cropOptions.autoZoomEnabled = true;
        cropOptions.outputRequestWidth = -1;
        cropOptions.outputRequestHeight = -1;
        cropOptions.cropMenuCropButtonIcon = R.drawable.ic_check_white_24dp;
        cropOptions.showProgressBar = true;
        cropOptions.showCropOverlay = true;
        // registerForActivityResult must run before the activity is started. Callers constructing
        // later can pass false, and a late call that throws IllegalStateException is caught below.
        if(isLauncherRegister){
            try {
                cropLauncher =
                        ((BaseActivity) activity).registerForActivityResult(new CropImageContract(), result -> {
                            // Cancelled or failed crops are ignored; a successful crop with no
                            // decodable bitmap shows an error dialog instead of the preview.
                            if (result.isSuccessful()) {
                                Bitmap bitmap = result.getBitmap(activity);
                                if (bitmap != null) {
                                    // photoType, set by takePhoto before launching, picks the
                                    // label: 1 gives "ktp", and any other value gives "selfie".
                                    showImagePreview(bitmap, photoType == ktpType ? "ktp" : "selfie");
                                } else {
                                    LoginErrorDialogs.showErrorDialog(activity, "Terjadi kesalahan!", false);
                                }
                            }
                        });
                permissionLauncher =
                        ((BaseActivity) activity).registerForActivityResult(new RequestMultiplePermissions(), permissions -> {
                            // Results are acted on only while a ktp or selfie photo flow is in
                            // progress.
                            if (photoType == ktpType || photoType == selfieType) {
                                if (Boolean.TRUE.equals(permissions.get(Manifest.permission.CAMERA))) {
                                    // Storage permission is only required below Android 11
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                        if (cropLauncher != null) cropLauncher.launch(new CropImageContractOptions(null, cropOptions));
                                    } else if (Boolean.TRUE.equals(permissions.get(Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
                                        if (cropLauncher != null)
                                            cropLauncher.launch(new CropImageContractOptions(null, cropOptions));
                                    } else {
                                        // If the camera is granted but storage is denied below
                                        // Android 11, this opens the app's own system settings
                                        // page so the permission can be granted by hand.
                                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:"+activity.getPackageName()));
                                        activity.startActivity(intent);
                                    }
                                } else {
                                    // When the camera is denied, the configured denied text is
                                    // shown as HTML with tappable links; an empty text shows no
                                    // dialog at all.
                                    String message = permissionMessages.getDeniedMessage();
                                    if(!message.isEmpty()){
                                        View v = View.inflate(activity, R.layout.custom_alert_dialog_message, null);
                                        TextView text = v.findViewById(R.id.message);
                                        text.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                                                Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY) :
                                                Html.fromHtml(message));
                                        // Link taps in the message go through
                                        // createLinkTouchListener, which casts the text to the
                                        // Spanned that Html.fromHtml produced.
                                        text.setOnTouchListener(createLinkTouchListener(text));
                                        new ThemedDialogBuilder(activity)
                                                .setCancelable(false)
                                                .setTitleRes(R.string.permission_request)
                                                .setCustomTitleView(v)
                                                .setPositiveButtonRes(R.string.cancel, (dialog, i) -> {
                                                })
                                                .setNegativeButtonRes(R.string.open_permissions, (dialog, i) -> {
                                                    // Opens the app's details page in system settings;
                                                    // the flags keep it out of the back stack and the
                                                    // recent-apps list.
                                                    Intent intent = new Intent();
                                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                                    intent.setData(Uri.parse("package:" + activity.getPackageName()));
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                                    activity.startActivity(intent);
                                                }).show();
                                    }
                                }
                            }
                        });
            } catch (IllegalStateException e){
                // With no launchers, takePhoto neither shows the permission dialog nor launches
                // the cropper.
                cropLauncher = null;
                permissionLauncher = null;
            }
        }
    }

    /**
     * Returns this for chaining. Without a WebView, the contact, date and reload steps that write
     * back to the page are skipped.
     */
    public WebAppInterface setWebView(WebView webView){
        this.webView = webView;
        return this;
    }

    /**
     * Maps the touch point to the character under it through session.charOffsetForPoint and looks
     * for a URLSpan covering that offset.
     */
    private View.OnTouchListener createLinkTouchListener(final TextView textView) {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View pView, MotionEvent pEvent) {
                CharSequence text = textView.getText();
                int offset = session.charOffsetForPoint(textView, pEvent.getX(), pEvent.getY());
                URLSpan[] link = ((Spanned) text).getSpans(offset, offset, URLSpan.class);
                if (link.length > 0) {
                    // "tos" and "privacy-policy" are in-app keys that open the terms and privacy
                    // dialogs with no-op listeners; any other URL goes to session.openLink.
                    if (link[0].getURL().equals("tos")) {
                        new TermsBottomSheet(activity, true)
                                .setListener(new TermsBottomSheet.TermsListener() {
                                    @Override
                                    public void onAgree() {
                                    }

                                    @Override
                                    public void onDisagree() {
                                    }
                                }).show();
                    } else if (link[0].getURL().equals("privacy-policy")) {
                        new PrivacyPolicyDialog(activity, true)
                                .setListener(new PrivacyPolicyDialog.PrivacyPolicyListener() {
                                    @Override
                                    public void onAgree() {
                                    }

                                    @Override
                                    public void onDisagree() {
                                    }
                                }).show();
                    } else {
                        session.openLink(link[0].getURL());
                    }
                    // Returns false when a link was hit and true otherwise, so touches away from
                    // links are consumed by this listener.
                    return false;
                }
                return true;
            }
        };
    }

    /**
     * Shows the cropped bitmap zoomable in a non-cancelable dialog. The send button uploads it,
     * the positive button reruns the matching photo flow, and cancel discards it.
     */
    private void showImagePreview(Bitmap bitmap, String type){
        SubsamplingScaleImageView imageView = new SubsamplingScaleImageView(activity);
        imageView.setZoomEnabled(true);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        imageView.setImage(ImageSource.bitmap(bitmap));
        new ThemedDialogBuilder(activity)
                .setCustomTitleView(imageView)
                .setCancelable(false)
                .setNegativeButtonRes(R.string.send, (dialog, i) -> uploadVerificationImage(bitmap, type))
                .setPositiveButton("Ulangi", (dialog, i) -> {
                    // type comes only from the crop callback as "ktp" or "selfie", so exactly one
                    // branch runs.
                    if(type.equals("ktp")) takePhotoKTP();
                    else if(type.equals("selfie")) takePhotoSelfie();
                }).setNeutralButtonRes(R.string.cancel, (dialog, i) -> {
                }).show();
    }

    private void uploadVerificationImage(Bitmap bitmap, String type){
        // Local dialog, separate from the loadingDialog field; VerificationCallback dismisses it
        // when the request ends either way.
        LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(activity)
                .setMessage(activity.getString(R.string.processing))
                .setCancelable(false).build();
        loadingDialog.show();
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        // JPEG at quality 50 keeps the upload smaller; the whole encoded image is held in memory
        // as arrayImg.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bs);
        byte[] arrayImg = bs.toByteArray();
        // Multipart form whose image part is named after the type, so "ktp" is sent as ktp.jpg,
        // with the session username and token added as auth fields.
        MultipartBody formBody =
                new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("image", type + ".jpg",
                                RequestBody.create(MediaType.parse("image/jpeg"), arrayImg))
                        .addFormDataPart("auth_username", session.getUsername())
                        .addFormDataPart("auth_token", session.getToken())
                        .build();
        // Example: type "ktp" posts to the API path verification/send/ktp as built by
        // session.buildApiUrl.
        Request request =
                new Request.Builder()
                        .url(session.buildApiUrl("verification/send/" + type))
                        .post(formBody).build();
        // enqueue returns at once and runs the request on OkHttp's threads; VerificationCallback
        // moves the outcome back onto the UI thread.
        new OkHttpClient().newCall(request)
                .enqueue(new VerificationCallback(this, loadingDialog));
    }

    /**
     * Opens the native detail screen with the page's id as the "id" extra; the deposit,
     * transaction and blog methods below follow the same pattern.
     */
    @JavascriptInterface
    public void productDetailsPage(int productId){
        Intent i = new Intent(activity, ProductDetailsActivity.class);
        i.putExtra("id", productId);
        activity.startActivity(i);
    }

    @JavascriptInterface
    public void depositDetailsPage(int depositId){
        Intent i = new Intent(activity, DepositDetailsActivity.class);
        i.putExtra("id", depositId);
        activity.startActivity(i);
    }

    @JavascriptInterface
    public void transactionDetailsPage(int transactionId){
        Intent i = new Intent(activity, TransactionDetailsActivity.class);
        i.putExtra("id", transactionId);
        activity.startActivity(i);
    }

    @JavascriptInterface
    public void blogSinglePostPage(int blogId){
        Intent i = new Intent(activity, BlogSinglePostActivity.class);
        i.putExtra("id", blogId);
        activity.startActivity(i);
    }

    /**
     * Each overload adds only the extras it receives to AppConfig's order intent, so the order
     * screen must cope with missing provider, phone or customer values.
     */
    @JavascriptInterface
    public void orderPage(String productId){
        Intent i = AppConfig.getInstance(activity).newOrderIntent();
        i.putExtra("product_id", productId);
        activity.startActivity(i);
    }

    @JavascriptInterface
    public void orderPage(String productId, int providerId){
        Intent i = AppConfig.getInstance(activity).newOrderIntent();
        i.putExtra("product_id", productId);
        i.putExtra("provider_id", providerId);
        activity.startActivity(i);
    }

    @JavascriptInterface
    public void orderPage(String productId, int providerId, String phone){
        Intent i = AppConfig.getInstance(activity).newOrderIntent();
        i.putExtra("product_id", productId);
        i.putExtra("provider_id", providerId);
        i.putExtra("phone", phone);
        activity.startActivity(i);
    }

    @JavascriptInterface
    public void orderPage(String productId, int providerId, String phone, String customerId){
        Intent i = AppConfig.getInstance(activity).newOrderIntent();
        i.putExtra("product_id", productId);
        i.putExtra("provider_id", providerId);
        i.putExtra("phone", phone);
        i.putExtra("customer_id", customerId);
        activity.startActivity(i);
    }

    @JavascriptInterface
    public void loginPage(){
        Intent i = new Intent(activity, LoginActivity.class);
        activity.startActivity(i);
    }

    @JavascriptInterface
    public void editPin() {
        // The dialog is built on the UI thread because this bridge call arrives on a background
        // thread.
        activity.runOnUiThread(() -> new PinSettingsDialog(activity).showPinDialog());
    }

    @JavascriptInterface
    public void logout(){
        LogoutHelper.showLogoutConfirm(activity);
    }

    /**
     * Returns favorite voucher ids as a JSON array string such as [3,7], ordered by last_order
     * ascending and then by id descending.
     */
    @JavascriptInterface
    @SuppressLint("Range")
    public String getFavorites(){
        JSONArray favorites = new JSONArray();
        // Opens a fresh DatabaseHelper on each call and closes both cursor and database before
        // returning.
        SQLiteDatabase db = new DatabaseHelper(activity).getReadableDatabase();
        String sql = "select * from favorites order by last_order, id desc";
        Cursor cursor = db.rawQuery(sql, null);
        // Looping by count means an empty table skips the loop, even though moveToFirst then
        // returns false.
        int result_count = cursor.getCount();
        cursor.moveToFirst();
        for (int i = 0; i < result_count; i++) {
            favorites.put(cursor.getInt(cursor.getColumnIndex("voucher_id")));
            cursor.moveToNext();
        }
        cursor.close();
        db.close();
        return favorites.toString();
    }

    @JavascriptInterface
    public boolean isDarkMode() {
        return AppConfig.getInstance(activity).isDarkMode();
    }

    @JavascriptInterface
    @SuppressLint("ResourceType")
    public String getPrimaryColor(){
        // For an eight-digit #AARRGGBB string, dropping the first three characters removes the #
        // and alpha, so #ff123456 becomes #123456 for CSS use.
        return "#" + activity.getResources().getString(R.color.colorPrimary).substring(3);
    }

    @JavascriptInterface
    @SuppressLint("ResourceType")
    public String getBackgroundColor(){
        // Same conversion as getPrimaryColor, applied to the background color.
        return "#" + activity.getResources().getString(R.color.colorBackground).substring(3);
    }

    @JavascriptInterface
    public void setLatLong(String latitude, String longitude){
        // Stored as strings in AppConfig's preferences; apply writes asynchronously, and both
        // getters return an empty string until this has been called.
        AppConfig.getInstance(activity).getPrefs().edit()
                .putString("latitude", latitude)
                .putString("longitude", longitude)
                .apply();
    }

    @JavascriptInterface
    public String getLatitude(){
        return AppConfig.getInstance(activity).getPrefs().getString("latitude", "");
    }

    @JavascriptInterface
    public String getLongitude(){
        return AppConfig.getInstance(activity).getPrefs().getString("longitude", "");
    }

    /**
     * These package and version values are hard-coded; nothing here reads them from the installed
     * package.
     */
    @JavascriptInterface
    public String getAppPackageName(){
        return "agenpulsa.expay";
    }

    @JavascriptInterface
    public String getAppVersionName(){
        return "26.03.04";
    }

    @JavascriptInterface
    public int getAppVersionCode(){
        return 260304;
    }

    @JavascriptInterface
    public void showToast(String status, String message){
        // Status values other than the four listed fall back to the default toast style.
        switch (status) {
            case "success":
                Toaster.makeText(activity, message, Toast.LENGTH_SHORT, Toaster.SUCCESS).show();
                break;
            case "info":
                Toaster.makeText(activity, message, Toast.LENGTH_SHORT, Toaster.INFO).show();
                break;
            case "warning":
                Toaster.makeText(activity, message, Toast.LENGTH_SHORT, Toaster.WARNING).show();
                break;
            case "error":
                Toaster.makeText(activity, message, Toast.LENGTH_SHORT, Toaster.ERROR).show();
                break;
            default:
                Toaster.makeText(activity, message, Toast.LENGTH_SHORT, Toaster.DEFAULT).show();
                break;
        }
    }

    /**
     * Returns a File for parentPath/suggestedName.jpg without creating it. An existing file at
     * that path is deleted; if deletion fails, the name gets a millisecond timestamp, so photo
     * becomes photo-<millis>.jpg.
     */
    public static File getUniqueJpegFile(String parentPath, String suggestedName) {
        String separator = File.separator;
        File file = new File(parentPath + separator + suggestedName + ".jpg");
        if (file.exists()) {
            if (!file.delete()) {
                file = new File(parentPath + separator + suggestedName + "-" + new Date().getTime() + ".jpg");
            }
        }
        return file;
    }

    @JavascriptInterface
    @SuppressLint("ClickableViewAccessibility")
    public void takePhotoKTP(){
        takePhoto(ktpType);
    }

    /**
     * Both photo calls share the camera and crop flow; photoType tells the upload which one it is.
     */
    private void takePhoto(int type){
        // photoType must be set before any launcher fires, because both the crop and permission
        // callbacks read it.
        photoType = type;
        activity.runOnUiThread(() -> {
            // With both permissions already granted the cropper opens directly; otherwise a
            // rationale dialog appears first, and only its next button requests them.
            if (session.hasPermissions(permissions)) {
                if (cropLauncher != null) cropLauncher.launch(new CropImageContractOptions(null, cropOptions));
            } else {
                // Without a registered permission launcher, nothing is shown at all.
                if (permissionLauncher != null) {
                    String message = permissionMessages.getRationaleMessage();
                    View v = View.inflate(activity, R.layout.custom_alert_dialog_message, null);
                    TextView text = v.findViewById(R.id.message);
                    text.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                            Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY) :
                            Html.fromHtml(message));
                    text.setOnTouchListener(createLinkTouchListener(text));
                    new ThemedDialogBuilder(activity)
                            .setCancelable(false)
                            .setTitleRes(R.string.permission_request)
                            .setCustomTitleView(v)
                            .setPositiveButtonRes(R.string.cancel, (dialog, i) -> {
                            })
                            .setNegativeButtonRes(R.string.next, (dialog, i) -> {
                                permissionLauncher.launch(permissions);
                            }).show();
                }
            }
        });
    }

    @JavascriptInterface
    @SuppressLint("ClickableViewAccessibility")
    public void takePhotoSelfie(){
        takePhoto(selfieType);
    }

    @JavascriptInterface
    public void getContact(String targetInputId){
        pickContact(targetInputId);
    }

    @JavascriptInterface
    public void getFavoriteContact(String targetInputId){
        pickFavoriteContact(targetInputId);
    }

    @JavascriptInterface
    public void pickContact(String targetInputId){
        this.targetInputId = targetInputId;
        // The hosting activity must be a ContactPickerActivity. The chosen phone is written into
        // the element whose id was stored, and a change event lets page listeners react.
        activity.runOnUiThread(() -> ((ContactPickerActivity) activity).openPicker((phone, name, photo) -> {
            if(this.targetInputId != null && webView != null){
                // JSONObject.quote turns the id and phone into quoted, escaped JavaScript string
                // literals before they are spliced into the script.
                webView.loadUrl("javascript:(function(){" +
                        "var e = document.getElementById(" + JSONObject.quote(this.targetInputId) + "); " +
                        "e.value = " + JSONObject.quote(phone) + ";" +
                        "e.dispatchEvent(new Event('change'));" +
                        "})()");
            }
        }));
    }

    @JavascriptInterface
    public void pickFavoriteContact(String targetInputId){
    }

    @JavascriptInterface
    public void showAlert(String title, String message){
        // Title and message are shown as plain text; the single button only closes the dialog.
        activity.runOnUiThread(() -> {
            ThemedDialogBuilder builder =
                    new ThemedDialogBuilder(activity)
                            .setTitle(title)
                            .setCancelable(false)
                            .setMessage(message)
                            .setNegativeButtonRes(R.string.close, (dialog, i) -> {
                                // nothing to do
                            });
            builder.show();
        });
    }

    @JavascriptInterface
    public void showAlert(String title, String message, String type){
        activity.runOnUiThread(() -> {
            View v = View.inflate(activity, R.layout.dialog_error, null);
            RelativeLayout header = v.findViewById(R.id.header);
            ((TextView) v.findViewById(R.id.title)).setText(title);
            v.findViewById(R.id.footer).setVisibility(View.GONE);
            ImageView icon = v.findViewById(R.id.icon);
            // Type values other than the four listed get the same header color and icon as "info".
            switch (type) {
                case "info":
                    header.setBackgroundColor(activity.getResources().getColor(R.color.info));
                    icon.setImageResource(R.drawable.ic_info_outline_black_24dp);
                    break;
                case "warning":
                    header.setBackgroundColor(activity.getResources().getColor(R.color.warning));
                    icon.setImageResource(R.drawable.ic_warning_black_24dp);
                    break;
                case "success":
                    header.setBackgroundColor(activity.getResources().getColor(R.color.success));
                    icon.setImageResource(R.drawable.ic_check_black_24dp);
                    break;
                case "error":
                    header.setBackgroundColor(activity.getResources().getColor(R.color.danger));
                    icon.setImageResource(R.drawable.ic_close_black_24dp);
                    break;
                default:
                    header.setBackgroundColor(activity.getResources().getColor(R.color.info));
                    icon.setImageResource(R.drawable.ic_info_outline_black_24dp);
                    break;
            }
            ((TextView) v.findViewById(R.id.message)).setText(message);
            // The layout's own footer and button are hidden, so the dialog's close button is the
            // only way out.
            v.findViewById(R.id.button).setVisibility(View.GONE);
            new ThemedDialogBuilder(activity)
                    .setCustomTitleView(v)
                    .setCancelable(false)
                    .setNegativeButtonRes(R.string.close, (dialog, i) -> {
                    })
                    .show();
        });
    }

    @JavascriptInterface
    public void shareBase64Image(String base64Image){
        // The image travels to ShareActivity as a base64 string extra.
        Intent intent = new Intent(activity, ShareActivity.class);
        intent.putExtra("base64img", base64Image);
        intent.setType("text/plain");
        activity.startActivity(intent);
    }

    @JavascriptInterface
    public void showCalendar(String targetInputId){
        this.targetInputId = targetInputId;
        activity.runOnUiThread(() -> {
            CalendarView calendarView = new CalendarView(activity);
            // The date listener is attached once the dialog is shown, and the first date change
            // writes the value and closes the dialog.
            Dialog dialog = new ThemedDialogBuilder(activity)
                    .setCustomTitleView(calendarView).create();
            dialog.setOnShowListener(dialogInterface -> {
                // month is zero-based, hence the +1; day and month are padded to two digits, so
                // day 5 with month index 2 gives 05-03 followed by the year.
                calendarView.setOnDateChangeListener((calendarView1, year, month, day) -> {
                    String dayString = String.valueOf(day);
                    String monthString = String.valueOf((month + 1));
                    String yearString = String.valueOf(year);
                    if(dayString.length() == 1) dayString = "0" + dayString;
                    if(monthString.length() == 1) monthString = "0" + monthString;
                    String date = dayString + "-" + monthString + "-" + yearString;
                    if(webView != null){
                        // The date holds only digits and hyphens, so plain single quotes are
                        // enough here, while the element id still goes through JSONObject.quote.
                        webView.loadUrl("javascript:(function(){" +
                                "var e = document.getElementById(" + JSONObject.quote(this.targetInputId) + "); " +
                                "e.value = '" + date + "';" +
                                "e.dispatchEvent(new Event('change'));" +
                                "})()");
                    }
                    dialogInterface.dismiss();
                });
            });
            dialog.show();
        });
    }

    @JavascriptInterface
    public void openURL(String url){
        // Relative URLs from the page are made absolute by session before opening.
        session.openLink(session.toAbsoluteUrl(url));
    }

    @JavascriptInterface
    public void exitApp(){
        ExitActivity.start(activity);
    }

    @JavascriptInterface
    public void finish(){
        // Closes only the hosting activity, unlike exitApp, which starts ExitActivity.
        activity.finish();
    }

    @JavascriptInterface
    public void showLoadingBar(String message){
        activity.runOnUiThread(() -> {
            // Replaces the field with a new dialog; hideLoadingBar dismisses whichever dialog the
            // field holds at that moment.
            loadingDialog = new LoadingDialog.LoadingDialogBuilder(activity)
                    .setMessage(message)
                    .setCancelable(false).build();
            loadingDialog.show();
        });
    }

    @JavascriptInterface
    public void hideLoadingBar(){
        activity.runOnUiThread(() -> {
            // Does nothing to a missing or already hidden dialog, then clears the field either
            // way.
            if(loadingDialog != null && loadingDialog.isShowing()){
                loadingDialog.dismiss();
            }
            loadingDialog = null;
        });
    }

    @JavascriptInterface
    public void showBase64ImageDialog(String base64Image){
        // Alias that forwards to showImageBase64Dialog.
        showImageBase64Dialog(base64Image);
    }

    @JavascriptInterface
    public void showImageBase64Dialog(String base64Image){
        activity.runOnUiThread(() -> {
            SubsamplingScaleImageView imageView = new SubsamplingScaleImageView(activity);
            imageView.setZoomEnabled(true);
            imageView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            // Flag 0 is Base64.DEFAULT. Glide decodes the bytes asynchronously into
            // ImageLoadTarget, so the dialog below opens first and the image appears once decoding
            // finishes.
            byte[] decodedByte = Base64.decode(base64Image, 0);
            // Binding Glide to the application context ties this load to the app's lifecycle
            // rather than this activity's.
            Glide.with(activity.getApplicationContext())
                    .load(decodedByte)
                    .into(new ImageLoadTarget(this, imageView));
            new ThemedDialogBuilder(activity)
                    .setCustomTitleView(imageView)
                    .setCancelable(false)
                    .setNegativeButtonRes(R.string.close, (dialog, i) -> {
                        // nothing to do
                    }).show();
        });
    }

    @JavascriptInterface
    public void download(String url, String filename){
        // The FileDownloader is created and started on the UI thread.
        activity.runOnUiThread(() ->
                new FileDownloader(activity, url, filename).download());
    }

    @JavascriptInterface
    public void showBottomSheetDialog(String title, String url){
        // The two-argument form always allows the sheet to be hidden.
        activity.runOnUiThread(() -> showBottomSheetDialog(title, url, true));
    }

    @JavascriptInterface
    public void showBottomSheetDialog(String title, String url, boolean canHide){
        activity.runOnUiThread(() -> {
            View view = View.inflate(activity, R.layout.webapp_bottomsheetdialog, null);
            ImageButton b = view.findViewById(R.id.close);
            ((TextView) view.findViewById(R.id.title)).setText(title);
            WebView sheetWebView = view.findViewById(R.id.webView);
            // LinkInterceptClient cancels link navigation inside the sheet, so tapped links do not
            // replace the loaded content.
            sheetWebView.setWebViewClient(new LinkInterceptClient(WebAppInterface.this));
            session.loadHtml(activity, sheetWebView, url, WebAppInterface.this);
            BottomSheetDialog dialog = new BottomSheetDialog(activity);
            dialog.setCancelable(canHide);
            dialog.setContentView(view);
            // The peek height is set to the content view's height once the dialog is shown, so the
            // sheet opens to that height rather than the default peek.
            dialog.setOnShowListener(d -> {
                BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) d;
                FrameLayout bottomSheet = (FrameLayout) bottomSheetDialog
                        .findViewById(R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                    behavior.setPeekHeight(view.getHeight());
                }
                // With canHide false, the sheet cannot be cancelled, and its close button starts
                // ExitActivity instead of dismissing.
                b.setOnClickListener(v -> {
                    if (canHide) {
                        bottomSheetDialog.dismiss();
                    } else {
                        ExitActivity.start(activity);
                    }
                });
            });
            dialog.show();
        });
    }
}
