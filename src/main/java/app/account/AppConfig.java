/*
 * Keeps app-wide settings for an Android client behind one lazily created shared instance, with
 * most state in the default SharedPreferences. Server data (config, products, vouchers, payments,
 * regions, validators, main page) is stored there as JSON strings and parsed back into model
 * objects on each read. Token, username, PIN, host, validators, checkers, permissions and a
 * product map are also held in fields after first use. URLs are built from a base address;
 * openLink and resolveIntent send links on the app's own host or on listed hosts to activities,
 * falling back to a WebView or an outside viewer. WebView setup, the common API request parameters
 * and small text, currency, phone and hashing helpers complete it.
 */
package app.account;

import agenpulsa.expay.R;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;

import com.w38s.AccountActivity;
import com.w38s.BalanceActivity;
import com.w38s.BlogActivity;
import com.w38s.BlogSinglePostActivity;
import com.w38s.ContactUsActivity;
import com.w38s.ConvertPulsaActivity;
import com.w38s.DepositActivity;
import com.w38s.EditProfileActivity;
import com.w38s.FaqActivity;
import com.w38s.FavoritesActivity;
import com.w38s.ForgotPassActivity;
import com.w38s.HomeActivity;
import com.w38s.LoginActivity;
import com.w38s.MenuListPageActivity;
import com.w38s.MenuTabPageActivity;
import com.w38s.NotificationActivity;
import com.w38s.OrderActivityV2;
import com.w38s.ProductDetailsActivity;
import com.w38s.SettingsActivity;
import com.w38s.ShareActivity;
import com.w38s.ShippingAddressActivity;
import com.w38s.TestimonialActivity;
import com.w38s.TransactionsActivity;
import com.w38s.VerificationsActivity;
import com.w38s.WebViewActivity;
import com.w38s.settings.PasswordActivity;

import app.ui2.ApiClient;
import app.ui2.BitmapUtil;
import app.ui2.CryptoUtil;
import app.ui2.DatabaseHelper;
import app.ui2.WebAppInterface;

import androidx.core.content.PermissionChecker;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton reached through getInstance. The constructor is private and keeps the Context from the
 * first call, so later calls that pass another Context still get the object built with the first
 * one.
 */
public class AppConfig {
    /**
     * Set once inside getInstance while holding lock, and never reset here.
     */
    private static AppConfig instance;

    /**
     * Monitor that makes the null check and the creation in getInstance a single step, so two
     * threads cannot each build an instance.
     */
    private static final Object lock = new Object();

    /**
     * Theme id used when "app_theme_id" has no stored value. It is public, static and mutable, so
     * a change affects every later isDarkTheme call.
     */
    public static int defaultThemeId = 1;

    /**
     * Turns a vertical touch position into a line index. The top padding is subtracted, the value
     * is clamped between 0 and the last pixel row above the bottom padding, and scrollY is added
     * so scrolled-away lines count. Example: paddingTop 10 and clickY 4 clamp to 0, so with no
     * scroll the first line is chosen. getLayout() must be non-null, which charOffsetForPoint
     * checks.
     */
    private int lineForY(TextView textView, float clickY) {
        float y = Math.max(0, clickY - textView.getTotalPaddingTop());
        y = Math.min(textView.getHeight() - textView.getTotalPaddingBottom() - 1, y);
        y += textView.getScrollY();
        return textView.getLayout().getLineForVertical((int) y);
    }

    /**
     * Gives the character offset on the given line for a horizontal touch position, using the same
     * clamping and scroll handling as lineForY.
     */
    private int charOffsetOnLine(TextView textView, int line, float clickX) {
        float x = clampedScrollX(textView, clickX);
        return textView.getLayout().getOffsetForHorizontal(line, x);
    }

    /**
     * Splits the query on "&" and URL-decodes keys and values as UTF-8 into an insertion-ordered
     * map. Only the first occurrence of a key is kept. A pair with no value maps to "". Example:
     * "a=1&a=2&b" gives {a=1, b=""}. A URL with no query yields a null query, and the split then
     * throws NullPointerException, which resolveIntent catches.
     */
    public static Map parseQuery(URL url) throws UnsupportedEncodingException {
        Map query_pairs = new LinkedHashMap();
        String query = url.getQuery();
        String[] pairs = query.split("&");

        for (String pair : pairs) {
            int idx = pair.indexOf("=");
            // The key is decoded only when "=" comes after the first character. A pair with no "="
            // or starting with "=" is used raw as the key, so "=x" becomes key "=x".
            String key = idx > 0 ? URLDecoder.decode(pair.substring(0, idx), "UTF-8") : pair;

            if (!query_pairs.containsKey(key)) {
                // The value is decoded only when text follows the "="; "k=" therefore stores ""
                // rather than failing.
                query_pairs.put(key, idx > 0 && pair.length() > idx + 1 ? URLDecoder.decode(pair.substring(idx + 1), "UTF-8") : "");
            }
        }

        return query_pairs;
    }

    /**
     * Offers a single print paper width.
     */
    public String[] getPaperSizes() {
        return new String[] { "58mm" };
    }

    /**
     * Horizontal counterpart of lineForY: subtracts the left padding, clamps to the width inside
     * the right padding, then adds scrollX.
     */
    private float clampedScrollX(TextView ttv, float clickX) {
        float x = Math.max(0, clickX - ttv.getTotalPaddingLeft());
        x = Math.min(ttv.getWidth() - ttv.getTotalPaddingRight() - 1, x);
        x += ttv.getScrollX();
        return x;
    }

    /**
     * Returns -1 while the TextView has no Layout yet, for example before its first layout pass,
     * because lineForY and charOffsetOnLine both read getLayout().
     */
    public int charOffsetForPoint(TextView ttv, float x, float y) {
        if (ttv.getLayout() != null) {
            int line = lineForY(ttv, y);
            return charOffsetOnLine(ttv, line, x);
        } else {
            return -1;
        }
    }

    /**
     * Same result as isDarkTheme, using the Context stored at construction.
     */
    public boolean isDarkMode() {
        return isDarkTheme(context);
    }

    /**
     * Reads the stored theme id, falling back to defaultThemeId. Id 1 means light and 2 means
     * dark. Any other id follows the app_theme string resource and is dark only when that string
     * equals "dark".
     */
    public boolean isDarkTheme(Context context) {
        int id = prefs.getInt("app_theme_id", defaultThemeId);

        if (id == 1) {
            return false;
        } else if (id == 2) {
            return true;
        } else {
            return context.getResources().getString(R.string.app_theme).equals("dark");
        }
    }

    /**
     * Scales to a fixed width of 252 pixels and keeps the aspect ratio. Example: 500x250 gives
     * ratio 2.0 and a new height of 126. Filtering is off, so no smoothing is applied.
     */
    private Bitmap scaleLogo(Bitmap bitmap) {
        int desiredWidth = 42 * 6;
        float aspectRatio = (float) bitmap.getWidth() / bitmap.getHeight();
        int newHeight = Math.round(desiredWidth / aspectRatio);
        return Bitmap.createScaledBitmap(bitmap, desiredWidth, newHeight, false);
    }

    /**
     * Keeps a per-user list of recent numbers inside one JSON object under "last_numbers". The new
     * number goes first, any earlier copy is dropped, and the list is capped at 10. Example:
     * stored [a, b] plus b gives [b, a]. A JSON error leaves the stored value unchanged.
     */
    public void addRecentNumber(String userId, String number) {
        String sJson = prefs.getString("last_numbers", "{}");
        try {
            JSONObject json = new JSONObject(sJson);
            JSONArray numbers = new JSONArray();
            numbers.put(number);
            if (json.has(userId)) {
                JSONArray numbersJson = json.getJSONArray(userId);
                for (int i = 0; i < numbersJson.length(); i++) {
                    // Once 10 entries are collected, the remaining older entries are skipped,
                    // which trims the list.
                    if (numbers.length() >= 10) {
                        continue;
                    }
                    // Skipping an equal entry moves a repeated number to the front instead of
                    // listing it twice.
                    if (!numbersJson.getString(i).equals(number)) {
                        numbers.put(numbersJson.getString(i));
                    }
                }
            }
            json.put(userId, numbers);
            prefs.edit().putString("last_numbers", json.toString()).apply();
        } catch (JSONException ignored) {}
    }

    public static final String[] trustedHosts = {"t.me", "telegram.org", "partner-store.example"};

    /**
     * Returns null, not an empty list, when nothing is stored, the user has no entry, or the JSON
     * cannot be parsed, so callers must check for null.
     */
    public ArrayList getRecentNumbers(String userId) {
        String sJson = prefs.getString("last_numbers", null);
        if (sJson != null) {
            try {
                JSONObject json = new JSONObject(sJson);
                if (json.has(userId)) {
                    ArrayList<String> numbers = new ArrayList<>();
                    JSONArray numbersJson = json.getJSONArray(userId);
                    for (int i = 0; i < numbersJson.length(); i++) {
                        numbers.add(numbersJson.getString(i));
                    }
                    return numbers;
                }
            } catch (JSONException ignored) {}
        }
        return null;
    }

    /**
     * Replaces the whole list for the key k. Unlike addRecentNumber it neither removes duplicates
     * nor caps the size, and every element must be a String or the cast throws ClassCastException.
     */
    public void saveRecentNumbers(String k, ArrayList numbersList) {
        String sJson = prefs.getString("last_numbers", "{}");
        try {
            JSONObject json = new JSONObject(sJson);
            JSONArray numbers = new JSONArray();
            for (Object number : numbersList) numbers.put((String) number);
            json.put(k, numbers);
            prefs.edit().putString("last_numbers", json.toString()).apply();
        } catch (JSONException ignored) {}
    }

    /**
     * Built on first getPermissions call and kept for the life of the instance.
     */
    private Permissions permissions;

    /**
     * Built from the "permissions" entry of the custom messages, defaulting to an empty object.
     * Because the result is cached, later changes to app_config are not seen. A non-object value
     * under that key fails the cast.
     */
    public Permissions getPermissions() {
        if (permissions == null) {
            permissions = new Permissions(context, (JSONObject) getCustomMessageValue("permissions", new JSONObject()));
        }
        return permissions;
    }

    /**
     * Lazily filled by findChecker via buildCheckers; null means not built yet.
     */
    private ArrayList<Checker> checkers;

    /**
     * Returns the first checker, in list order, whose product id or category id matches; either
     * match is enough. Returns null when none does. The list is built on first use.
     */
    public Checker findChecker(int product_id, int category_id) {
        if (checkers == null) {
            checkers = buildCheckers();
        }

        for (Checker checker : checkers) {
            if (product_id == checker.getProductId() || category_id == checker.getCategoryId()) {
                return checker;
            }
        }

        return null;
    }

    /**
     * Each entry is read as an array [label, productId, categoryId, optional regex] and all
     * checkers share the request name from config "checker_request_name", default "customer_info".
     * A malformed entry is skipped rather than stopping the loop. The result also replaces the
     * cached list.
     */
    public ArrayList buildCheckers() {
        String checkerName = (String) getConfigValue("checker_request_name", "customer_info");
        JSONArray checkersData = new JSONArray();
        ArrayList<Checker> checkerList = new ArrayList<>();

        for (int i = 0; i < checkersData.length(); i++) {
            try {
                JSONArray c = checkersData.getJSONArray(i);

                String label = c.getString(0);
                int productId = c.getInt(1);
                int categoryId = c.getInt(2);
                String regex = c.length() > 3 ? c.getString(3) : null;

                checkerList.add(new Checker().setRequestName(checkerName)
                        .setLabel(label)
                        .setProductId(productId)
                        .setCategoryId(categoryId)
                        .setRegex(regex)
                );
            } catch (JSONException ignored) {}
        }

        this.checkers = checkerList;
        return checkerList;
    }

    /**
     * Creates the instance on first call only. The Context passed then is kept for as long as the
     * instance lives, and later Context arguments are ignored.
     */
    public static AppConfig getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {
                instance = new AppConfig(context);
            }
            return instance;
        }
    }

    /**
     * Removes the stored product list but leaves productCache, so getProduct still returns
     * products cached earlier.
     */
    public void clearProducts() {
        getPrefs().edit().remove("products").apply();
    }

    /**
     * Stores the raw array; getProducts parses it again on every read.
     */
    public void saveProducts(JSONArray productsJson) {
        getPrefs().edit().putString("products", productsJson.toString()).apply();
    }

    /**
     * Id-to-Product map filled by getProduct. Nothing here clears it, so it keeps whatever
     * products were loaded first.
     */
    private final HashMap productCache;

    /**
     * Parses the stored product array on each call. id, name, image, labels.provider and
     * labels.voucher are required. Because the catch sits outside the loop, a bad entry stops
     * parsing and the products read before it are returned. Example: if the third entry lacks
     * "image", only the first two are returned.
     */
    public ArrayList getProducts() {
        ArrayList<Product> products = new ArrayList<>();
        String sProducts = getPrefs().getString("products", null);
        if (sProducts != null) {
            try {
                JSONArray productsJson = new JSONArray(sProducts);
                for (int i = 0; i < productsJson.length(); i++) {
                    JSONObject productJson = productsJson.getJSONObject(i);

                    JSONObject labelsObj = productJson.getJSONObject("labels");

                    Product product = new Product();
                    product.setId(productJson.getString("id"));
                    product.setName(productJson.getString("name"));
                    product.setImage(productJson.getString("image"));
                    product.setProviderLabel(labelsObj.getString("provider"));
                    product.setVoucherLabel(labelsObj.getString("voucher"));
                    // Payment ids are optional. When "payments" is absent, setPayments is not
                    // called.
                    if (productJson.has("payments")) {
                        ArrayList payments = new ArrayList();
                        JSONArray paymentsArr = productJson.getJSONArray("payments");
                        for (int index = 0; index < paymentsArr.length(); index++) {
                            payments.add(paymentsArr.getString(index));
                        }
                        product.setPayments(payments);
                    }
                    // This flag and the replace628 and button flags below default to true when the
                    // key is absent, and take the stored boolean otherwise.
                    product.setUsePhoneNumber(!productJson.has("use_phone_number") ||
                            productJson.getBoolean("use_phone_number"));

                    if (labelsObj.has("phone_number")) {
                        product.setPhoneNumberLabel(labelsObj.getString("phone_number"));
                    }
                    if (labelsObj.has("customer_id")) {
                        product.setCustomerIdLabel(labelsObj.getString("customer_id"));
                    }
                    // Input types are optional per field. Only the keys present under
                    // "input_types" are applied.
                    if (productJson.has("input_types")) {
                        if (productJson.getJSONObject("input_types").has("phone_number")) {
                            product.setPhoneNumberInputType(productJson.getJSONObject("input_types")
                                    .getString("phone_number"));
                        }
                        if (productJson.getJSONObject("input_types").has("customer_id")) {
                            product.setCustomerIdInputType(productJson.getJSONObject("input_types")
                                    .getString("customer_id"));
                        }
                    }
                    product.setReplace628(!productJson.has("replace628") ||
                            productJson.getBoolean("replace628"));

                    product.setShowCustomerIdButtons(!productJson.has("show_customer_id_buttons") ||
                            productJson.getBoolean("show_customer_id_buttons"));

                    product.setShowPhoneNumberButtons(!productJson.has("show_phone_number_buttons") ||
                            productJson.getBoolean("show_phone_number_buttons"));

                    products.add(product);
                }
            } catch(JSONException ignored) {}
        }
        return products;
    }

    /**
     * Serves from productCache when possible. On a miss it parses the whole stored list again and
     * caches every product. If the id is still unknown it returns null, so each miss costs a full
     * parse.
     */
    public Product getProduct(String id) {
        if (productCache.containsKey(id)) {
            return (Product) productCache.get(id);
        }
        ArrayList<Product> products = getProducts();
        for (Product product : products) {
            productCache.put(product.getId(), product);
        }
        return productCache.containsKey(id) ? (Product) productCache.get(id) : null;
    }

    /**
     * Removes every validator's vouchers at once, since they all live in the one "vouchers"
     * object.
     */
    public void clearVouchers() {
        getPrefs().edit().remove("vouchers").apply();
    }

    public void clearVouchersDescription() {
        getPrefs().edit().remove("vouchers_description").apply();
    }

    /**
     * Clears the field too, so the next getValidators reloads from prefs and, with the key gone,
     * gets an empty array.
     */
    public void clearValidators() {
        validators = null;
        getPrefs().edit().remove("validators").apply();
    }

    /**
     * Merges the map into the stored "vouchers_description" object, replacing entries with the
     * same key and keeping the others. Keys and values must be Strings. Each pair is also printed
     * to standard output.
     */
    public void saveVouchersDescription(Map descriptions) {
        String sJson = getPrefs().getString("vouchers_description", "{}");
        try {
            JSONObject json = new JSONObject(sJson);
            Set descKeys = descriptions.entrySet();
            for (Iterator it = descKeys.iterator();
                    it.hasNext(); ) { Map.Entry data = (Map.Entry) it.next();
                System.out.println(data.getKey() + " = " + data
                        .getValue());
                if (json.has((String) data.getKey()))
                    json.remove((String) data.getKey());
                json.put((String) data.getKey(), (String) data
                        .getValue()); }
            getPrefs().edit().putString("vouchers_description", json
                    .toString()).apply();
        } catch (JSONException ignored) {}
    }

    /**
     * Descriptions are keyed by the decimal string of the id. Returns null when the id is absent
     * or the stored JSON is unparsable.
     */
    public String getStoredVoucherDescription(int voucherId) {
        String sJson = getPrefs().getString("vouchers_description", "{}");
        try {
            String voucherIdStr = String.valueOf(voucherId);
            JSONObject json = new JSONObject(sJson);
            if (json.has(voucherIdStr)) {
                return json.getString(voucherIdStr);
            }
        } catch (JSONException ignored) {}
        return null;
    }

    /**
     * Updates the cached field and the stored value together, so getPinApp returns the new PIN
     * without reading prefs again.
     */
    public void setPinApp(String pin) {
        this.pinApp = pin;
        prefs.edit().putString("pin_app", pin).apply();
    }

    /**
     * Sets the cached array and the stored copy, keeping getValidators and the stored value in
     * step.
     */
    public void setValidators(JSONArray validatorsJson) {
        this.validators = validatorsJson;
        getPrefs().edit().putString("validators", validatorsJson.toString()).apply();
    }

    /**
     * Replaces only the array under this validator key in the "vouchers" object. Other validators
     * keep their vouchers, and a missing or new store starts from an empty object.
     */
    public void saveVouchers(String validator, JSONArray vouchers) {
        String sjson = getPrefs().getString("vouchers", null);
        try {
            JSONObject json;
            if (sjson == null) {
                json = new JSONObject();
            } else {
                json = new JSONObject(sjson);
            }
            json.put(validator, vouchers);
            getPrefs().edit().putString("vouchers", json.toString()).apply();
        } catch (JSONException ignored) {}
    }

    /**
     * First searches this validator's vouchers for a matching id that has a description. If none
     * is found, or a voucher lacks "id" and the parse fails, it falls back to the separate
     * vouchers_description store.
     */
    public String getVoucherDescription(String validator, int voucherId) {
        String sJson = getPrefs().getString("vouchers", "{}");
        try {
            JSONObject json = new JSONObject(sJson);
            if (json.has(validator)) {
                JSONArray vouchers = json.getJSONArray(validator);
                for (int i = 0; i < vouchers.length(); i++) {
                    JSONObject voucherJson = vouchers.getJSONObject(i);
                    if (voucherJson.getInt("id") == voucherId && voucherJson.has("description")) {
                        return voucherJson.getString("description");
                    }
                }
            }
        } catch (JSONException ignored) {}
        return getStoredVoucherDescription(voucherId);
    }

    /**
     * A null validator returns vouchers from every validator, in key order. An unknown validator
     * returns an empty list. A JSON error returns the vouchers built up to that point.
     */
    public ArrayList getVouchers(String validator) {
        ArrayList vouchers = new ArrayList();
        String sjson = getPrefs().getString("vouchers", "{}");
        try {
            JSONObject json = new JSONObject(sjson);
            if ((validator == null) || (json.has(validator))) {
                Iterator keys = json.keys();
                while (keys.hasNext()) {
                    String k = (String) keys.next();
                    if ((validator == null) || (validator.equals(k))) {
                        JSONArray _vouchers = json.getJSONArray(k);
                        for (int i = 0; i < _vouchers.length(); i++) {
                            JSONObject voucherJson = _vouchers.getJSONObject(i);
                            vouchers.add(VoucherModel.fromJson(context, voucherJson));
                        }
                    }
                }
            }
        } catch (JSONException ex) {}
        return vouchers;
    }

    /**
     * Keeps the vouchers whose category id, as a string, is a key of categories. Example: category
     * id 7 is kept only when "7" is a key. A null map returns the list unfiltered.
     */
    public ArrayList getVouchersFiltered(String validator, LinkedHashMap categories) {
        ArrayList vouchers = getVouchers(validator);

        if (categories == null) {
            return vouchers;
        }
        ArrayList vouchersFiltered = new ArrayList();

        for (int i = 0; i < vouchers.size(); i++){
            if (categories.containsKey(String.valueOf(((VoucherModel) vouchers.get(i)).getCategoryId()))){
                vouchersFiltered.add(((VoucherModel) vouchers.get(i)));
            }
        }
        return vouchersFiltered;
    }

    /**
     * Loads once and caches. Stored text that cannot be parsed gives an empty array, so callers
     * never get null.
     */
    public JSONArray getValidators() {
        if (validators != null) {
            return this.validators;
        }
        String sJson = getPrefs().getString("validators", "[]");
        try {
            validators = new JSONArray(sJson);
        } catch (JSONException ignored) {
            validators = new JSONArray();
        }
        return validators;
    }

    private final Context context;

    /**
     * null means not loaded yet; getValidators fills it and clearValidators resets it.
     */
    private JSONArray validators;
    /**
     * token, username and pinApp stay null until their getter or setter runs, then mirror the
     * stored prefs value.
     */
    private String token;
    private String username;
    private String pinApp;
    public static final String HTTP_FAILURE_MESSAGES_KEY = "http_failure_messages";
    /**
     * Cached result of getHost. It stays null while the base URL cannot be parsed.
     */
    private String host;

    private final SharedPreferences prefs;

    /**
     * The only constructor, reached through getInstance. It binds the default SharedPreferences of
     * the given Context.
     */
    private AppConfig(Context context) {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.productCache = new HashMap();
    }

    public Intent newOrderIntent() {
        return new Intent(context, OrderActivityV2.class);
    }

    /**
     * Every URL builder and getHost start from this address. The system property, when set,
     * replaces it entirely.
     */
    private String baseUrl() {
        // Set to a server on this machine (runs, tests); unset, the built-in server stays.
        String local = System.getProperty("agenpulsa.expay.base_url");
        if (local != null) return local;
        // Without the property, the address comes from CryptoUtil.decrypt with these two literal
        // arguments.
        return CryptoUtil.decrypt(
                "c9dd3c3b39f024fb",
                "ZDRoKzBeCWDuAME3EkLpTyNxNyAdaQ+yeZZX5MUAwRz2S9R52syelwCT1kTXvdIZ"
        ).toString();
    }

    /**
     * Joins a path to the base with exactly one "/" added when the path lacks a leading slash.
     * Example: "faq" and "/faq" both give base + "/faq". A null path gives the bare base.
     */
    public String buildUrl(String path) {
        if (path != null) {
            if (path.startsWith("/")) {
                return baseUrl() + path;
            } else {
                return baseUrl() + "/" + path;
            }
        } else {
            return baseUrl();
        }
    }

    /**
     * Same joining as buildUrl under the "/api/v2" prefix. Example: "get" gives base +
     * "/api/v2/get".
     */
    public String buildApiUrl(String path) {
        if (path != null) {
            if (path.startsWith("/")) {
                return baseUrl() + "/api/v2" + path;
            } else {
                return baseUrl() + "/api/v2/" + path;
            }
        } else {
            return baseUrl() + "/api/v2";
        }
    }

    /**
     * An empty or missing config value falls back to the relative path, which callers can pass
     * through buildUrl or toAbsoluteUrl.
     */
    public String getKtpVerificationUrl() {
        String manageProfilePath = (String) getConfigValue("ktp_verification_url", "");
        return !manageProfilePath.isEmpty() ? manageProfilePath : "akun/verifikasi-ktp";
    }

    /**
     * Takes a whole server response. When it has "config", the config.results object is stored as
     * "config" with custom_contact_list defaulted to false, and the main page colour and the
     * PIN-for-transactions preference are derived from it. A missing "results" throws before
     * anything is written. Without "config", a minimal object is stored and the colour cleared,
     * but pref_use_pin_trx is left as it was.
     */
    public void saveConfig(JSONObject json) throws JSONException {
        if (json.has("config")) {
            JSONObject config = json.getJSONObject("config");

            JSONObject results = config.getJSONObject("results");

            if (!results.has("custom_contact_list")) {
                results.put("custom_contact_list", false);
            }

            getPrefs().edit().putString("config", results.toString()).apply();

            // An empty colour string is treated like an absent one and clears the stored colour.
            if (results.has("main_page_bgcolor") && !results.getString("main_page_bgcolor").isEmpty()) {
                saveMainPageBgColor(results.getString("main_page_bgcolor"));
            } else {
                saveMainPageBgColor(null);
            }

            // A missing "pin_required" turns the transaction PIN preference off rather than
            // keeping the user's earlier value.
            if (results.has("pin_required")) {
                getPrefs().edit().putBoolean(
                        "pref_use_pin_trx",
                        results.getBoolean("pin_required")
                ).apply();
            } else {
                getPrefs().edit().putBoolean("pref_use_pin_trx", false).apply();
            }
        } else {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("custom_contact_list", false);
            getPrefs().edit().putString("config", jsonObject.toString()).apply();
            saveMainPageBgColor(null);
        }
    }

    /**
     * Sends the user to the API autologin endpoint. The absolute target URL is Base64-encoded
     * without line wraps and then URL-encoded, because Base64 output can contain "+", "/" and "=".
     * Username and token are appended as they are.
     */
    public String buildAutologinUrl(String url) {
        String authUsername = getUsername();
        String authToken = getToken();
        String finalUrl = toAbsoluteUrl(url);

        return buildApiUrl("autologin?auth_username=" + authUsername + "&auth_token=" + authToken + "&redirect=" + Uri.encode(Base64.encodeToString(finalUrl.getBytes(), Base64.NO_WRAP)));
    }

    public String toAbsoluteUrl(String url) {
        if (!url.contains("http://") && !url.contains("https://")) {
            return buildUrl(url);
        } else {
            return url;
        }
    }

    private void openWebViewWithAutoLogin(String url) {
        openWebView(url, true);
    }

    /**
     * The "autologin" extra tells WebViewActivity whether to sign the user in. openLink sets it
     * only for the app's own host.
     */
    private void openWebView(String url, boolean autologin) {
        Intent i = new Intent(context, WebViewActivity.class);

        i.putExtra("url", url);
        i.putExtra("autologin", autologin);

        context.startActivity(i);
    }

    public void openLink(String url) {
        String finalUrl = toAbsoluteUrl(url);

        try {
            // Lowercasing is only for parsing, so host and path matching ignore case, while the
            // intents still get the original finalUrl.
            URI uri = new URI(finalUrl.toLowerCase());
            String host = uri.getHost();
            boolean ownHost = host != null && host.replaceFirst("^www\\.", "").equals(getHost());

            if (ownHost || (host != null &&
                    Arrays.asList(trustedHosts).contains(host.replaceFirst("^www\\.", "")))) {
                if (uri.getPath() != null) {
                    Intent intent = resolveIntent(finalUrl, uri.getPath().toLowerCase());
                    if (intent != null) {
                        context.startActivity(intent);
                    } else {
                        openWebView(finalUrl, ownHost);
                    }
                } else {
                    openWebView(finalUrl, ownHost);
                }
            } else {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl));
                context.startActivity(i);
            }
        } catch (URISyntaxException e) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl));
            context.startActivity(i);
        }
    }

    /**
     * Routes a path to an activity by prefix and returns null when nothing matches, which makes
     * openLink fall back to a WebView. Because startsWith is used, more specific prefixes must
     * come first, as the settings subpaths do before "/in-app/settings".
     */
    public Intent resolveIntent(String url, String path) {
        if (path != null) {
            if (path.startsWith("/in-app/")) {
                if (path.startsWith("/in-app/edit-profile")) {
                    return new Intent(context, EditProfileActivity.class);
                } else if (path.startsWith("/in-app/convert-pulsa")) {
                    return new Intent(context, ConvertPulsaActivity.class);
                } else if (path.startsWith("/in-app/order-page")) {
                    // An order link needs a "product" query value; without it the branch ends and
                    // null is returned. provider_id, parsed as an int, takes precedence over
                    // provider_ids.
                    try {
                        Map p = parseQuery(new URL(toAbsoluteUrl(url)));
                        if (p.containsKey("product")) {
                            Intent intent = newOrderIntent();
                            intent.putExtra("product_id", (String) p.get("product"));

                            if (p.containsKey("provider_id")) {
                                intent.putExtra("provider_id", Integer.parseInt(Objects.requireNonNull((String) p.get("provider_id"))));
                            } else {
                                if (p.containsKey("provider_ids")) {
                                    try {
                                        // provider_ids is decoded a second time on top of
                                        // parseQuery's decoding, so a value encoded twice arrives
                                        // plain. The raw value is used if this decode fails.
                                        intent.putExtra("provider_ids", URLDecoder.decode(Objects.requireNonNull((String) p.get("provider_ids")), StandardCharsets.UTF_8.name()));
                                    } catch (UnsupportedEncodingException e) {
                                        intent.putExtra("provider_ids", Objects.requireNonNull((String) p.get("provider_ids")));
                                    }
                                }
                            }

                            if (p.containsKey("phone")) {
                                intent.putExtra("phone", (String) p.get("phone"));
                            }
                            if (p.containsKey("customer_id")) {
                                intent.putExtra("customer_id", (String) p.get("customer_id"));
                            }
                            if (p.containsKey("voucher_id")) {
                                intent.putExtra("voucher_id", (String) p.get("voucher_id"));
                            }

                            if (p.containsKey("background_color")) {
                                intent.putExtra(
                                        "attr_background_color",
                                        (String) p.get("background_color")
                                );
                            }
                            if (p.containsKey("icon")) {
                                intent.putExtra(
                                        "attr_icon",
                                        (String) p.get("icon")
                                );
                            }
                            if (p.containsKey("circle_icon")) {
                                // Any value other than "0" or "false" counts as true. Example:
                                // "yes" or an empty value enables the round icon. show_icon below
                                // follows the same rule.
                                intent.putExtra("attr_circle_icon", !Objects.equals(p.get("circle_icon"), "0") && !Objects.equals(p.get("circle_icon"), "false"));
                            }
                            if (p.containsKey("show_icon")) {
                                intent.putExtra("attr_show_icon", !Objects.equals(p.get("show_icon"), "0") && !Objects.equals(p.get("show_icon"), "false"));
                            }
                            if (p.containsKey("title")) {
                                intent.putExtra(
                                        "attr_title",
                                        (String) p.get("title")
                                );
                            }
                            return intent;
                        }
                    } catch (UnsupportedEncodingException | MalformedURLException | NullPointerException ignored) {}
                } else if (path.startsWith("/in-app/share")) {
                    // Checked in order: an image goes to ShareActivity, then "text", then
                    // "message" go to a system share chooser titled with "title" when present. A
                    // share link with none of the three returns null.
                    try {
                        Map p = parseQuery(new URL(toAbsoluteUrl(url)));
                        if (p.containsKey("base64img")) {
                            Intent intent = new Intent(context, ShareActivity.class);
                            intent.putExtra("base64img", (String) p.get("base64img"));
                            intent.setType("text/plain");
                            return intent;
                        } else if (p.containsKey("text")) {
                            Intent i = new Intent();
                            i.setAction(Intent.ACTION_SEND);
                            i.putExtra(Intent.EXTRA_TEXT, (String) p.get("text"));
                            i.setType("text/plain");

                            return Intent.createChooser(i, p.containsKey("title") ? (String) p.get("title") : null);
                        } else if (p.containsKey("message")) {
                            Intent i = new Intent();
                            i.setAction(Intent.ACTION_SEND);
                            i.putExtra(Intent.EXTRA_TEXT, (String) p.get("message"));
                            i.setType("text/plain");

                            return Intent.createChooser(i, p.containsKey("title") ? (String) p.get("title") : null);
                        }
                    } catch (UnsupportedEncodingException | MalformedURLException | NullPointerException ignored) {}
                } else if (path.startsWith("/in-app/favorites")) {
                    return new Intent(context, FavoritesActivity.class);
                } else if (path.startsWith("/in-app/shipping-address")) {
                    return new Intent(context, ShippingAddressActivity.class);
                } else if (path.startsWith("/in-app/settings/change-password")) {
                    return new Intent(context, PasswordActivity.class);
                } else if (path.startsWith("/in-app/settings/pin-app")) {
                    return new Intent(context, SettingsActivity.class).putExtra("action", "pin-app");
                } else if (path.startsWith("/in-app/settings/pin-trx")) {
                    return new Intent(context, SettingsActivity.class).putExtra("action", "pin-trx");
                } else if (path.startsWith("/in-app/settings/edit-pin")) {
                    return new Intent(context, SettingsActivity.class).putExtra("action", "edit-pin");
                } else if (path.startsWith("/in-app/settings")) {
                    return new Intent(context, SettingsActivity.class);
                } else {
                    // The id segment is optional. Example: "/in-app/menu-list-page/promo-1" gives
                    // id "promo-1", while "/in-app/menu-list-page/" matches with a null id. A
                    // trailing slash after the id does not match.
                    Pattern pattern = Pattern.compile("^/in-app/menu-list-page/([-a-z0-9]+)?$");
                    Matcher matcher = pattern.matcher(path);

                    if (matcher.matches()) {
                        return new Intent(context, MenuListPageActivity.class)
                                .putExtra("id", matcher.group(1));
                    } else {
                        pattern = Pattern.compile("^/in-app/menu-tab-page/([-a-z0-9]+)?$");
                        matcher = pattern.matcher(path);

                        if (matcher.matches()) {
                            return new Intent(context, MenuTabPageActivity.class)
                                    .putExtra("id", matcher.group(1));
                        }
                    }
                }
            } else {
                if (path.startsWith("/user/login")) {
                    return new Intent(context, LoginActivity.class);
                } else if (path.startsWith("/user/forgot-password")) {
                    return getForgotPassIntent();
                } else if (path.startsWith("/faq")) {
                    return new Intent(context, FaqActivity.class);
                } else if (path.equals("/akun/verifikasi")) {
                    return new Intent(context, VerificationsActivity.class);
                } else if (path.startsWith("/akun/profil") || path.startsWith("/user/logout")) {
                    return new Intent(context, AccountActivity.class);
                } else if (path.startsWith("/akun/riwayat-saldo")) {
                    return new Intent(context, BalanceActivity.class);
                } else if (path.startsWith("/akun/notifikasi")) {
                    return new Intent(context, NotificationActivity.class);
                } else if (path.startsWith("/akun/transfer-saldo")) {
                    return new Intent(context, BalanceActivity.class)
                            .putExtra("transfer", true);
                } else if (path.equals("/akun/deposit")) {
                    String depositUrl = getConfigValue("deposit_url", "").toString();
                    if (!depositUrl.isEmpty()) {
                        Intent i = new Intent(context, WebViewActivity.class);
                        i.putExtra("url", getConfigValue("deposit_url", "").toString());
                        return i;
                    } else {
                        return getDepositIntent();
                    }
                } else if (path.equals("/akun/riwayat-transaksi")) {
                    return new Intent(context, TransactionsActivity.class)
                            .putExtra("transfer", true);
                } else if (path.startsWith("/akun/pengaturan")) {
                    return new Intent(context, SettingsActivity.class);
                } else if (path.startsWith("/akun/contact-us")) {
                    return new Intent(context, ContactUsActivity.class);
                } else if (path.startsWith("/testimonial")) {
                    return new Intent(context, TestimonialActivity.class);
                } else if (path.startsWith("/blog")) {
                    // "/blog/slug" opens the single post with that slug. "/blog/" also matches,
                    // with a null slug. "/blog" and deeper paths open the blog list.
                    Pattern pattern = Pattern.compile("^/blog/([-a-z0-9]+)?$");
                    Matcher matcher = pattern.matcher(path);

                    if (matcher.matches()) {
                        return new Intent(context, BlogSinglePostActivity.class).putExtra("slug", matcher.group(1));
                    } else {
                        return new Intent(context, BlogActivity.class);
                    }
                } else if (path.equals("/")) {
                    return new Intent(context, HomeActivity.class);
                } else if (path.matches("^/produk/([-a-z0-9_]+)/([-a-z0-9]+)/([-a-z0-9#]+)?$")) {
                    String[] pathArray = path.split("-");
                    Intent intent = new Intent(context, ProductDetailsActivity.class);
                    try {
                        intent.putExtra(
                                "id",
                                Integer.valueOf(pathArray[pathArray.length - 1])
                        );
                    } catch (NumberFormatException ignored) {
                        return null;
                    }
                    return intent;
                }
            }
        }
        return null;
    }

    /**
     * Stored token is sent as "app_reg_id" by buildRequestParams, and is "" until saved.
     */
    public void saveFcmToken(String token) {
        prefs.edit().putString("fcm_token", token).apply();
    }

    public String getFcmToken() {
        return prefs.getString("fcm_token", "");
    }

    /**
     * Timestamps are stored as strings and read back with Long.parseLong, defaulting to 0 when
     * never saved; the feedback pair below works the same way.
     */
    public void saveLastConfirmPayment(long current) {
        prefs.edit().putString("last_confirm_payment", String.valueOf(current)).apply();
    }

    public long getLastConfirmPayment() {
        return Long.parseLong(prefs.getString("last_confirm_payment", "0"));
    }

    public long getLastSendFeedback() {
        return Long.parseLong(prefs.getString("last_send_feedback", "0"));
    }

    public void saveLastSendFeedback(long current) {
        prefs.edit().putString("last_send_feedback", String.valueOf(current)).apply();
    }

    /**
     * null removes the key, so getMainPageBgColor returns null again.
     */
    public void saveMainPageBgColor(String bgColor) {
        if (bgColor == null) {
            prefs.edit().remove("main_page_bgcolor").apply();
        } else {
            prefs.edit().putString("main_page_bgcolor", bgColor).apply();
        }
    }

    /**
     * The "logo" preference wins. Size 1 scales it to the fixed width of scaleLogo, and any other
     * size returns it unscaled. Without a logo, "print_logo" is returned unscaled. null when
     * neither is stored.
     */
    public Bitmap getLogo(int size) {
        String sLogo = getPrefs().getString("logo", null);

        if (sLogo != null) {
            if (size == 1) {
                return scaleLogo(BitmapUtil.decodeBase64Image(sLogo));
            } else {
                return BitmapUtil.decodeBase64Image(sLogo);
            }
        } else {
            String sPrintLogo = getPrefs().getString("print_logo", null);

            if (sPrintLogo != null) {
                return BitmapUtil.decodeBase64Image(sPrintLogo);
            }
        }

        return null;
    }

    public void saveMainPage(JSONArray mainPageItemsJson) {
        getPrefs().edit().putString("main_page", mainPageItemsJson.toString()).apply();
    }

    public String getMainPageBgColor() {
        return prefs.getString("main_page_bgcolor", null);
    }

    public void savePaymentGroup(JSONObject paymentGroupJson) {
        getPrefs().edit().putString("payment_group", paymentGroupJson.toString()).apply();
    }

    /**
     * Returns the raw JSON text, "[]" when nothing is saved, leaving the parsing to the caller.
     */
    public String getMainPage() {
        return getPrefs().getString("main_page", "[]");
    }

    public void savePayments(JSONArray paymentsJson) {
        getPrefs().edit().putString("payments", paymentsJson.toString()).apply();
    }

    /**
     * Parses the stored payment methods on each call. id, name, template, rate, round and disabled
     * are required, and a missing one stops parsing and returns the methods read so far.
     * confirm_button defaults to true, and enabled is the inverse of disabled.
     */
    public ArrayList getPayments() {
        ArrayList<PaymentMethod> payments = new ArrayList();
        String sPayments = getPrefs().getString("payments", "[]");
        try {
            JSONArray paymentsJson = new JSONArray(sPayments);
            for (int i = 0; i < paymentsJson.length(); i++) {
                JSONObject paymentJson = paymentsJson.getJSONObject(i);

                PaymentMethod payment = new PaymentMethod();
                payment.setId(paymentJson.getString("id"));
                payment.setName(paymentJson.getString("name"));
                payment.setTemplate(paymentJson.getString("template"));
                payment.setRate(paymentJson.getInt("rate"));
                payment.setRound(paymentJson.getInt("round"));
                payment.setConfirmButton(!paymentJson.has("confirm_button") || paymentJson.getBoolean("confirm_button"));
                payment.setEnabled(!paymentJson.getBoolean("disabled"));

                payments.add(payment);
            }
        } catch (JSONException ignored) {}
        return payments;
    }

    public void saveRegional(JSONArray regionalJson) {
        getPrefs().edit().putString("regional", regionalJson.toString()).apply();
    }

    /**
     * Each region must carry a "cities" array whose entries have an int id, a name and an int
     * postal_code. A bad entry anywhere stops parsing and returns the regions completed before it.
     */
    public ArrayList getRegional() {
        ArrayList<Region> regions = new ArrayList();
        String sRegions = getPrefs().getString("regional", "[]");
        try {
            JSONArray regionsJson = new JSONArray(sRegions);
            for (int i = 0; i < regionsJson.length(); i++) {
                JSONObject regionJson = regionsJson.getJSONObject(i);
                JSONArray cities = regionJson.getJSONArray("cities");
                ArrayList<City> cityArrayList = new ArrayList<>();
                for (int j = 0; j < cities.length(); j++) {
                    JSONObject cityJson = cities.getJSONObject(j);
                    City city = new City();
                    city.setId(cityJson.getInt("id"));
                    city.setName(cityJson.getString("name"));
                    city.setPostalCode(cityJson.getInt("postal_code"));
                    cityArrayList.add(city);
                }
                Region region = new Region();
                region.setId(regionJson.getInt("id"));
                region.setName(regionJson.getString("name"));
                region.setCities(cityArrayList);
                regions.add(region);
            }
        } catch (JSONException ignored) {}
        return regions;
    }

    public void saveProductLayout(String layout) {
        prefs.edit().putString("product_layout", layout).apply();
    }

    /**
     * "list" by default; createLayoutManager treats only "grid" differently.
     */
    public String getProductLayout() {
        return prefs.getString("product_layout", "list");
    }

    /**
     * Replaces the whole stored map. Keys must be Strings and values ProductInfo. With org.json, a
     * null field is left out of its object. A JSONException propagates to the caller.
     */
    public void saveProductInfo(HashMap productInfo) throws JSONException {
        JSONObject json = new JSONObject();
        for (Iterator it = productInfo.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry data = (Map.Entry) it.next();
            JSONObject o = new JSONObject();
            o.put("background_color", ((ProductInfo) data.getValue()).backgroundColor);
            o.put("border_color", ((ProductInfo) data.getValue()).borderColor);
            o.put("text_color", ((ProductInfo) data.getValue()).textColor);
            o.put("message", ((ProductInfo) data.getValue()).message);
            json.put((String) data.getKey(), o);
        }
        prefs.edit().putString("product_info", json.toString()).apply();
    }

    /**
     * Rebuilds the map from the stored object each call. An empty object is used when nothing is
     * saved, and a parse error returns the entries read so far.
     */
    public HashMap getProductInfo() {
        HashMap<String, ProductInfo> productInfoHashMap = new HashMap();
        try {
            JSONObject json = new JSONObject(prefs.getString("product_info", new JSONObject().toString()));
            Iterator i = json.keys();
            while (i.hasNext()) {
                String key = (String) i.next();
                productInfoHashMap.put(key, ProductInfo.fromJson(json.getJSONObject(key)));
            }
        } catch (JSONException ignored) {}
        return productInfoHashMap;
    }

    public void saveShowProductImage(boolean value) {
        getPrefs().edit().putBoolean("show_product_image", value).apply();
    }

    /**
     * The server config must allow product images before the user's own setting counts; both
     * default to true.
     */
    public boolean shouldShowProductImage() {
        if ((Boolean) getConfigValue("show_product_image", true)) {
            return prefs.getBoolean("show_product_image", true);
        }
        return false;
    }

    public boolean shouldShowHideImageButton() {
        return (Boolean) getConfigValue("show_hide_product_image_button", true);
    }

    /**
     * Parses the stored "config" object on every call and returns the raw JSON value, which may be
     * any JSON type, or the default when the key is missing or the text cannot be parsed. Callers
     * cast the result.
     */
    public Object getConfigValue(String name, Object defaultObject) {
        try {
            String sJson = prefs.getString("config", new JSONObject().toString());
            JSONObject json = new JSONObject(sJson);

            if (json.has(name)) {
                return json.get(name);
            }
        } catch (JSONException ignored) {}
        return defaultObject;
    }

    /**
     * Uses the string resource as the default, so a missing custom message shows the built-in
     * text.
     */
    public String getCustomMessageRes(String key, int resId) {
        return (String) getCustomMessageValue(key, context.getString(resId));
    }

    /**
     * Custom messages come from the "custom_messages" object in the separate "app_config" store,
     * not from the server "config" store read by getConfigValue.
     */
    public Object getCustomMessageValue(String key, Object defaultObject) {
        JSONObject json = (JSONObject) getAppConfigValue("custom_messages", new JSONObject());
        if (json.has(key)) {
            try {
                return json.get(key);
            } catch (JSONException ignored) {
            }
        }
        return defaultObject;
    }

    public String getCustomMessage(String key, String defaultObject) {
        return (String) getCustomMessageValue(key, defaultObject);
    }

    /**
     * Display order is system default, light, dark.
     */
    public String[] getThemeNames() {
        return new String[] {
                context.getString(R.string.default_system),
                context.getString(R.string.light),
                context.getString(R.string.dark)
        };
    }

    /**
     * Cached after the first read and "" when no PIN was ever set.
     */
    public String getPinApp() {
        if (pinApp != null) {
            return pinApp;
        } else {
            return pinApp = prefs.getString("pin_app", "");
        }
    }

    public boolean isPinAppEnabled() {
        return getPrefs().getBoolean("pref_use_pin_app", false);
    }

    /**
     * Formats in the Indonesian locale, where the decimal separator is a comma. Every ",00" is
     * removed, so whole amounts show no decimals, while 1500.5 keeps its ",50".
     */
    public String formatCurrency(double amount) {
        return NumberFormat.getCurrencyInstance(new Locale("in", "ID"))
                .format(amount)
                .replace(",00", "");
    }

    /**
     * Only a leading "628" is rewritten. Example: "628123" becomes "08123", and other numbers pass
     * unchanged.
     */
    public String normalizePhone(String phone) {
        return phone.startsWith("628") ? "08" + phone.substring(3) : phone;
    }

    /**
     * Setter and getter pairs below keep the field and the stored value in step. The getters fill
     * the field from prefs on first call and return "" when nothing is stored.
     */
    public void setUsername(String username) {
        this.username = username;
        prefs.edit().putString("username", username).apply();
    }

    public void setToken(String token) {
        this.token = token;
        prefs.edit().putString("token", token).apply();
    }

    public String getUsername() {
        if (username != null) {
            return username;
        } else {
            return username = prefs.getString("username", "");
        }
    }

    public String getToken() {
        if (token != null) {
            return token;
        } else {
            return token = prefs.getString("token", "");
        }
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }

    public void loadHtml(Activity activity, WebView webView, String html, WebAppInterface webAppInterface) {
        configureWebView(activity, webView, webAppInterface);
        String wvPadding = "2";
        String result = "<!DOCTYPE html><html lang=\"en\">" +
                "<head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no\"><link rel=\"stylesheet\" href=\"file:///android_asset/css/bootstrap.min.css\"><style type=\"text/css\">@font-face{font-family: 'OpenSans-Regular'; src: url('file:///android_asset/" + activity.getString(R.string.font) + "');}*{font-family: 'OpenSans-Regular';}</style></head><body>" +
                "<div class=\"container\" style=\"padding-right:" + wvPadding + "px;padding-left:" + wvPadding + "px;\">" +
                html +
                "</div>" +
                "</body></html>";
        webView.loadDataWithBaseURL("file:///android_asset/", result, "text/html", "UTF-8", null);
    }

    /**
     * Enables JavaScript and wide viewport, sets the user agent to "WebView", and exposes a
     * WebAppInterface to page scripts as "w38s". A new interface is created when none is passed.
     * Downloads are handed to an outside viewer instead of being fetched in the WebView.
     */
    public void configureWebView(Activity activity, WebView webView, WebAppInterface p) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setUserAgentString("WebView");
        if (p != null) {
            webView.addJavascriptInterface(p.setWebView(webView), "w38s");
        } else {
            webView.addJavascriptInterface((new WebAppInterface(activity, false)).setWebView(webView), "w38s");
        }
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            activity.startActivity(intent);
        });
        if (WebViewFeature.isFeatureSupported("FORCE_DARK")) {
            // Keeps only the night-mode bits of uiMode: 32 means night on, 16 night off, 0
            // undefined. Night on enables darkening, off or undefined disables it, and any other
            // value changes nothing.
            int mask = activity.getResources().getConfiguration().uiMode & 0x30;
            if (mask != 0 && mask != 16) {
                if (mask == 32) {
                    // Below API 29 the older force-dark setting is used, where 2 turns it on and 0
                    // off; newer versions use algorithmic darkening only when the WebView supports
                    // it.
                    if (Build.VERSION.SDK_INT < 29) {
                        WebSettingsCompat.setForceDark(webSettings, 2);
                    } else if (WebViewFeature.isFeatureSupported("ALGORITHMIC_DARKENING")) {
                        WebSettingsCompat.setAlgorithmicDarkeningAllowed(webSettings, true);
                    }
                }
            } else if (Build.VERSION.SDK_INT < 29) {
                WebSettingsCompat.setForceDark(webSettings, 0);
            } else if (WebViewFeature.isFeatureSupported("ALGORITHMIC_DARKENING")) {
                WebSettingsCompat.setAlgorithmicDarkeningAllowed(webSettings, false);
            }
        }
    }

    /**
     * Bundles several sub-requests into one POST to the "get" endpoint: four indexed requests plus
     * testimonial and transaction-detail entries keyed by the same transaction id. The shared auth
     * and device fields from buildRequestParams come first.
     */
    public void requestTransactionDetails(ApiClient apiClient, int trxId, ApiClient.ResultListener resultListener) {
        Map p = buildRequestParams();

        p.put("requests[0]", "recaptcha_key");
        p.put("requests[1]", "account");
        p.put("requests[2]", "print_logo");
        p.put("requests[3]", "payments");

        p.put("requests[testimonial][transaction_id]", String.valueOf(trxId));

        p.put("requests[transaction_details][id]", String.valueOf(trxId));
        p.put("requests[transaction_details][product_choices_support]", "1");

        apiClient.post(buildApiUrl("get"), p, resultListener);
    }

    /**
     * Compares the cached host with a fixed set of hosts.
     */
    public boolean isSpecialHost() {
        return getHost().equals("shop-b.example") || getHost().equals("shop-c.example") || getHost().equals("shop-d.example") || getHost().equals("app.shop-d.example");
    }

    public boolean isPinTrxEnabled() {
        return getPrefs().getBoolean("pref_use_pin_trx", false);
    }

    /**
     * One host gets a fixed length of 6. Others use config "max_pin_length", defaulting to 4.
     */
    public int getMaxPinLength() {
        if (getHost().equals("shop-a.example")) {
            return 6;
        } else {
            return (Integer) getConfigValue("max_pin_length", 4);
        }
    }

    public String getHost() {
        if (host != null) {
            return host;
        }
        try {
            URI uri = new URI(baseUrl());
            return host = uri.getHost().toLowerCase().replaceFirst("^www\\.", "");
        } catch (URISyntaxException ignored) {}
        return host;
    }

    /**
     * Fixed fallback of one section of product tiles, each with a colour, a bundled asset icon and
     * an empty link. It throws JSONException only if the literal itself is malformed.
     */
    public JSONArray getDefaultCategories() throws JSONException {
        return new JSONArray("[{\"title\":\"Kategori Produk\",\"contents\":[{\"id\":\"pulsa\",\"title\":\"Telkomsel\",\"background_color\":\"#fe0022\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/telkomsel.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"Indosat\",\"background_color\":\"#fed500\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/indosat.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"XL Axiata\",\"background_color\":\"#1c3771\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/xl.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"AXIS\",\"background_color\":\"#712c92\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/axis.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"Three\",\"background_color\":\"#b02e7f\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/three.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"Smartfren\",\"background_color\":\"#ff0f57\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/smartfren.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"Token PLN\",\"background_color\":\"#006492\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/pln.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"Gojek\",\"background_color\":\"#00ac0b\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/gojek.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"OVO\",\"background_color\":\"#4d2ca1\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/ovo.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"DANA\",\"background_color\":\"#339fed\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/dana.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"ShopeePay\",\"background_color\":\"#ee4b2b\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/shopeepay.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"Maxim\",\"background_color\":\"#ffcd00\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/maxim.png\",\"link\":\"\"}]}]");
    }

    public Intent getForgotPassIntent() {
        return new Intent(context, ForgotPassActivity.class);
    }

    public Intent getDepositIntent() {
        return new Intent(context, DepositActivity.class);
    }

    /**
     * Builds a new mutable map of the fields sent with API requests; callers add their own
     * entries. Version fields stay "" if the package lookup fails. Location values come from prefs
     * with "" and 0 as defaults. The remaining flag fields are constant strings.
     */
    public Map buildRequestParams() {
        String appVersionCode = "", appVersionName = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersionCode = String.valueOf(pInfo.versionCode);
            appVersionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {}

        Map p = new HashMap();
        p.put("auth_username", getUsername());
        p.put("auth_token", getToken());
        p.put("app_version_code", appVersionCode);
        p.put("app_version_name", appVersionName);
        p.put("app_reg_id", getFcmToken());
        p.put("longitude", prefs.getString("longitude", ""));
        p.put("latitude", prefs.getString("latitude", ""));
        p.put("location_updated", String.valueOf(prefs.getLong("location_updated", 0)));
        p.put("ui_mode", isDarkMode() ? "dark" : "light");
        p.put("c_rswa", "0");
        p.put("c_rswe", "0");
        p.put("c_rswa_e", "0");
        p.put("c_gg", "1");
        p.put("c_rc", "1");
        p.put("c_pn", "1");
        p.put("c_h2w", "1");
        p.put("vss", "1");

        return p;
    }

    public String appendThemeParam(String url) {
        String themeQuery = "ui_mode=" + (isDarkMode() ? "dark" : "light");
        if (url.contains(themeQuery)) return url;

        return url.contains("?") ? url + "&" + themeQuery : url + "?" + themeQuery;
    }

    /**
     * Returns the lowercase MD5 hex of the default-charset bytes, 32 characters. An empty string,
     * or a platform without MD5, gives null.
     */
    public String md5(String s) {
        if (s.isEmpty()) return null;

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] array = digest.digest(s.getBytes());
            StringBuilder sb = new StringBuilder();
            // two hex digits per byte, leading zero kept
            for (byte b : array) {
                // OR-ing 0x100 always gives three hex digits, so substring(1, 3) keeps the low
                // two. Example: byte 0x0a becomes "10a", then "0a".
                sb.append(Integer.toHexString(b & 0xff | 0x100).substring(1, 3));
            }
            return sb.toString();
        } catch(NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * Reads from the separate "app_config" store and returns the raw JSON value, or the default
     * when the key is missing or the text cannot be parsed.
     */
    public Object getAppConfigValue(String name, Object defaultObject) {
        JSONObject json;
        try {
            String sConfig = prefs.getString("app_config", new JSONObject().toString());
            json = new JSONObject(sConfig);

            if (json.has(name)) {
                return json.get(name);
            } else {
                return defaultObject;
            }
        } catch (JSONException ignored) {}

        return defaultObject;
    }

    /**
     * Counts favorites rows for this voucher id. try-with-resources closes the helper, and so the
     * database, on every call, including when the query throws.
     */
    public boolean isFavorite(int voucherId) {
        try (SQLiteOpenHelper dbHelper = new DatabaseHelper(context)) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            return DatabaseUtils.queryNumEntries(
                    db,
                    "favorites",
                    "voucher_id=" + voucherId,
                    null
            ) != 0;
        }
    }

    public boolean isSorted() {
        return prefs.getBoolean("sort", true);
    }

    public void saveSort(boolean sort) {
        prefs.edit().putBoolean("sort", sort).apply();
    }

    /**
     * True only when every listed permission is granted. A null context, a null array or no
     * arguments also give true, since nothing is checked.
     */
    public boolean hasPermissions(String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (PermissionChecker.checkSelfPermission(context, permission) != PermissionChecker.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Two columns only for the grid layout on a tablet; every other case uses a single column.
     */
    public GridLayoutManager createLayoutManager(boolean isTablet) {
        if (getProductLayout().equals("grid")) {
            if (isTablet) {
                return new GridLayoutManager(context, 2);
            } else {
                return new GridLayoutManager(context, 1);
            }
        } else {
            return new GridLayoutManager(context, 1);
        }
    }

    /**
     * Looks up the code in the app_config failure-message object and returns defaultValue when it
     * is missing or unreadable.
     */
    public String getHttpFailureMessage(String messageCode, String defaultValue) {
        JSONObject json = (JSONObject) getAppConfigValue(HTTP_FAILURE_MESSAGES_KEY, new JSONObject());
        try {
            if (json.has(messageCode)) {
                return json.getString(messageCode);
            }
        } catch (JSONException ignored) {}
        return defaultValue;
    }

}
