/*
 * Drives order placement end to end against the test server. The voucher path runs from a voucher
 * on the order page to the summary, the PIN sheet and the transaction details screen, and the test
 * then checks the balance change and the stored transaction. Further tests cover a shipped product
 * with a locally stored address, a courier and a coupon, a wrong PIN, a duplicate order that needs
 * confirmation, the provider's account check, and filling the page's fields from a contact or a
 * scanned code. startApp must run first. openedTransaction takes the next started activity, so
 * every earlier start has to be consumed before it runs.
 */
package com.w38s;

import android.app.Dialog;
import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import agenpulsa.expay.R;
import app.fragment.OrderListFragment;
import app.ui2.DatabaseHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Placing an order: the order page (OrderActivityV2) as links and menus open it and the product details'
 * buy button, through OrderFlow's steps to the new transaction; contact pick and scan into the page's fields.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaceOrderTest extends ServerTest {

    /** Signs in and lets the start-up screen store config, products and payments, as the app does. */
    void startApp() throws Exception {
        // Signs in against the test server before the start-up screen loads anything.
        signIn("budi", "rahasia123");
        // The start-up screen fetches the config, products and payments that the order page reads
        // later through config().
        Robolectric.buildActivity(StartupActivity.class).setup();
        // Reading the start record also removes it, so openedTransaction later sees only
        // activities started after start-up.
        waitFor("start-up to open the home screen", () -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null);
    }

    /**
     * Reads the balance from the server's generic get endpoint, under balance.results.balance, so
     * each test measures its change exactly.
     */
    long balance() throws Exception {
        JSONObject answer = post("api/v2/get", "auth_username=budi&auth_token=" + config().getToken() + "&requests[0]=balance");
        return answer.getJSONObject("balance").getJSONObject("results").getLong("balance");
    }

    /**
     * The wait ends when the pager becomes visible, which is the page's sign that the provider
     * tabs have loaded.
     */
    OrderActivityV2 openOrderPage(String product, String phone) {
        Intent intent = config().newOrderIntent().putExtra("product_id", product).putExtra("phone", phone);
        OrderActivityV2 page = Robolectric.buildActivity(OrderActivityV2.class, intent).setup().get();
        waitFor("provider tabs", () -> page.findViewById(R.id.pager).getVisibility() == View.VISIBLE);
        return page;
    }

    /** The first voucher of the provider tab (the page's own recyclerView holds the recent numbers). */
    static View firstVoucher(OrderActivityV2 page) {
        // A one-element array lets the lambda hand its result back out, because a lambda can
        // capture only effectively final locals.
        RecyclerView[] list = new RecyclerView[1];
        waitFor("vouchers", () -> {
            for (Fragment f : page.getSupportFragmentManager().getFragments()) {
                // The search looks only inside OrderListFragment views, because the page's own
                // recyclerView holds the recent numbers; if several such fragments exist, the last
                // one with a view wins.
                if (f instanceof OrderListFragment && f.getView() != null) list[0] = f.getView().findViewById(R.id.recyclerView);
            }
            // Requiring a laid-out child, not just adapter items, makes sure getChildAt(0) returns
            // a clickable row.
            return list[0] != null && list[0].getChildCount() > 0;
        });
        return list[0].getChildAt(0);
    }

    /** Opens the order sheet for the first voucher, buys it and types the PIN. */
    static void buyFirstVoucher(OrderActivityV2 page, String pin) {
        firstVoucher(page).performClick();
        Dialog summary = ShadowDialog.getLatestDialog();
        // The buy button on the summary dialog opens the PIN sheet, which enterPin waits for as a
        // new latest dialog.
        summary.findViewById(R.id.buttonBuy).performClick();
        enterPin(summary, pin);
    }

    /** Types the PIN into the sheet that follows the summary's buy button. */
    static void enterPin(Dialog summary, String pin) {
        // The sheet is recognised only as a dialog different from the summary, so a nested dialog
        // opened before it would be taken for it.
        waitFor("PIN sheet", () -> ShadowDialog.getLatestDialog() != summary);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.otp_view)).setText(pin);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // the sheet hands the PIN on after 300 ms
    }

    /** The transaction id of the details screen that the order ends in. */
    static int openedTransaction() {
        Intent[] next = new Intent[1];
        // The assignment inside the condition keeps the intent that ended the wait, because
        // reading it a second time would return the next start or null.
        waitFor("transaction details", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(TransactionDetailsActivity.class.getName(), next[0].getComponent().getClassName());
        // A missing id extra gives 0, which the later transaction lookup would not find.
        return next[0].getIntExtra("id", 0);
    }

    JSONObject transaction(int id) throws Exception {
        // Asks for one transaction by id through the bracketed request key and returns its results
        // object.
        return post("api/v2/get", "auth_username=budi&auth_token=" + config().getToken()
                + "&requests[transaction_details][id]=" + id).getJSONObject("transaction_details").getJSONObject("results");
    }

    @Test
    public void orderFromTheOrderPageBecomesATransaction() throws Exception {
        startApp();
        long before = balance();
        OrderActivityV2 page = openOrderPage("pulsa", "081234567890");
        buyFirstVoucher(page, "123456"); // sorted by price: Telkomsel 5.000
        int id = openedTransaction();
        // The balance must fall by exactly 6500 for the one voucher and by nothing more.
        assertEquals(before - 6500, balance());
        JSONObject details = transaction(id);
        assertEquals("081234567890", details.getString("phone"));
        assertEquals("Telkomsel 5.000", details.getJSONObject("voucher").getString("name"));

        // The next visit offers the number among the recent ones; a tap fills the field.
        OrderActivityV2 again = Robolectric.buildActivity(OrderActivityV2.class, config().newOrderIntent().putExtra("product_id", "pulsa")).setup().get();
        // Running the main looper's queued work binds the recent-number list before its visibility
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, again.findViewById(R.id.lastNumbers).getVisibility());
        View recent = ((RecyclerView) again.findViewById(R.id.lastNumbers).findViewById(R.id.recyclerView)).getChildAt(0);
        assertEquals("081234567890", ((TextView) recent.findViewById(R.id.name)).getText().toString());
        recent.performClick();
        assertEquals("081234567890", ((TextView) again.findViewById(R.id.phoneNumber)).getText().toString());
    }

    @Test
    public void shippedOrderWithCouponAddressAndCourier() throws Exception {
        startApp();
        long before = balance();
        ContentValues address = new ContentValues(); // as ShippingAddressActivity saves one
        address.put("name", "Rina");
        address.put("phone", "081398765432");
        address.put("province_id", 32);
        address.put("province", "Jawa Barat");
        address.put("city_id", 3273);
        address.put("city", "Bandung");
        address.put("postal_code", "40111");
        address.put("address", "Jl. Dago 10");
        // The address row is written straight into the app's database before the details page
        // opens, so the address step lists it as the first entry. The try-with-resources block
        // closes the helper afterwards.
        try (DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication())) {
            db.getWritableDatabase().insert("shipping_address", null, address);
        }
        // Opens product 11 directly by id, without going through Home.
        ProductDetailsActivity details = Robolectric.buildActivity(ProductDetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProductDetailsActivity.class).putExtra("id", 11)).setup().get();
        // The hidden progress bar marks the end of loading, which the buy button needs.
        waitFor("product details", () -> details.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        details.findViewById(R.id.buttonBuy).performClick();

        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.quantity)).setText("1");
        ShadowDialog.getLatestDialog().findViewById(R.id.next).performClick();
        RecyclerView addresses = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView);
        // Dialog lists are not laid out unless the test does it, so layout() is called to create
        // the row views before a row is clicked.
        layout(addresses).getChildAt(0).performClick();
        // The estimation view appears only once the courier dialog is showing with its quotes.
        waitFor("courier quotes", () -> ShadowDialog.getLatestDialog().findViewById(R.id.estimation) != null);
        layout(ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView)).getChildAt(0).performClick(); // JNE REG

        ShadowDialog.getLatestDialog().findViewById(R.id.coupon).performClick();
        Dialog coupons = ShadowDialog.getLatestDialog();
        RecyclerView couponList = coupons.findViewById(R.id.recyclerView);
        // At least two rows are needed because the coupon used is the second one.
        waitFor("coupons", () -> layout(couponList).getChildCount() > 1);
        layout(couponList).getChildAt(1).findViewById(R.id.button).performClick(); // AKSESORIS10
        // Idling lets the applied coupon reach the summary before the summary's coupon field is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog summary = ShadowDialog.getLatestDialog();
        assertEquals("AKSESORIS10", ((TextView) summary.findViewById(R.id.coupon)).getText().toString());
        summary.findViewById(R.id.buttonBuy).performClick();
        enterPin(summary, "123456");

        JSONObject trx = transaction(openedTransaction());
        JSONObject shipping = trx.getJSONObject("shipping");
        assertEquals("jne", shipping.getJSONObject("courier").getString("id"));
        assertEquals("Jl. Dago 10", shipping.getJSONObject("to").getString("address"));
        assertEquals(3273, shipping.getJSONObject("to").getInt("city_id"));
        // 150.000 less the 10.000 coupon, plus JNE's 9.000 a kilogram and 6.000 between provinces.
        assertEquals(before - 155000, balance());
    }

    /**
     * Measures the list at an exact width of 720 and a height of at most 2000, then lays it out,
     * so RecyclerView creates views only for the rows that fit. Rows below 2000 px would have no
     * child view. The same list is returned so calls can chain.
     */
    static RecyclerView layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 720, list.getMeasuredHeight());
        return list;
    }

    @Test
    public void wrongPinIsRefusedWithTheServersMessage() throws Exception {
        startApp();
        long before = balance();
        OrderActivityV2 page = openOrderPage("pulsa", "081234567890");
        buyFirstVoucher(page, "000000");

        // The wait ends when the latest dialog carries a standard message view, the form in which
        // the server's refusal is shown.
        waitFor("the server's answer", () -> ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null);
        assertEquals("PIN transaksi salah", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // No screen was started, so no transaction was opened, and the balance below is unchanged.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(before, balance());
    }

    @Test
    public void duplicateOrderGoesThroughOnceConfirmed() throws Exception {
        startApp();
        // An identical order for the same phone number is placed first through the API, so the
        // app's order meets the server's duplicate check.
        post("api/v2/order", "auth_username=budi&auth_token=" + config().getToken()
                + "&voucher_id=1&phone=081234567890&id_plgn=&quantity=1&payment=balance&pin=123456");
        // The balance is read after the first order, so the 6500 below counts only the confirmed
        // duplicate.
        long before = balance();
        OrderActivityV2 page = openOrderPage("pulsa", "081234567890");
        buyFirstVoucher(page, "123456");

        waitFor("the duplicate prompt", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) prompt.findViewById(android.R.id.message)).getText().toString().contains("sudah pernah dilakukan pada"));
        // Clicking the confirm action sends the order again with the duplicate accepted, which
        // must open a transaction for the same number.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // Konfirmasi
        assertEquals("081234567890", transaction(openedTransaction()).getString("phone"));
        assertEquals(before - 6500, balance());
    }

    @Test
    public void summaryShowsTheProvidersAccountCheck() throws Exception {
        startApp();
        // The provider and customer id extras make the summary run the provider's account check
        // for that customer.
        Intent intent = config().newOrderIntent().putExtra("product_id", "game").putExtra("provider_id", 5).putExtra("customer_id", "12345678");
        OrderActivityV2 page = Robolectric.buildActivity(OrderActivityV2.class, intent).setup().get();
        firstVoucher(page).performClick();

        ViewGroup rows = ShadowDialog.getLatestDialog().findViewById(R.id.checkInfoView);
        // Exactly two check rows are expected, and the first row's text2 holds the account name
        // that the server returned.
        waitFor("the account check", () -> rows.getChildCount() == 2);
        assertEquals("BudiGG", ((TextView) rows.getChildAt(0).findViewById(R.id.text2)).getText().toString());
    }

    @Test
    public void contactFromTheInAppListFillsTheNumber() throws Exception {
        startApp();
        // A shop whose config asks for the in-app contact list, on a device with one contact.
        config().getPrefs().edit().putString("config", new JSONObject(config().getPrefs().getString("config", "{}"))
                .put("custom_contact_list", true).toString()).apply();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Contact queries through the content resolver for the contacts authority now reach
        // DeviceContacts instead of a real provider.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new DeviceContacts());

        OrderActivityV2 page = Robolectric.buildActivity(OrderActivityV2.class,
                config().newOrderIntent().putExtra("product_id", "pulsa")).setup().get();
        // With the in-app list enabled, the contact button opens a dialog listing the device
        // contacts.
        page.findViewById(R.id.c2).performClick();
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView);
        waitFor("contacts", () -> list.getAdapter() != null && layout(list).getChildCount() == 1);
        list.getChildAt(0).performClick();

        // The provider returns "+62 813-9876-5432". The field shows it with spaces and dashes
        // removed and +62 replaced by 0, which gives 081398765432.
        assertEquals("081398765432", ((TextView) page.findViewById(R.id.phoneNumber)).getText().toString());
    }

    @Test
    public void scannedCodeFillsTheField() throws Exception {
        startApp();
        // With the camera permission granted, the scan button opens the scanner dialog instead of
        // asking for permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        OrderActivityV2 page = Robolectric.buildActivity(OrderActivityV2.class,
                config().newOrderIntent().putExtra("product_id", "token_pln")).setup().get();
        page.findViewById(R.id.s1).performClick();
        Dialog scanner = ShadowDialog.getLatestDialog();

        // The decoded result is handed straight to the page's callback, so no camera runs.
        page.handleResult(new Result("123456789012", null, null, BarcodeFormat.CODE_128)); // as the camera's decoder hands it
        assertEquals("123456789012", ((TextView) page.findViewById(R.id.customerID)).getText().toString());
        // Accepting a result must also close the scanner dialog.
        assertFalse(scanner.isShowing());
    }

    /** The device's contacts app holding one person with one number. */
    static class DeviceContacts extends ContentProvider {
        /**
         * Any query on the contacts table returns one contact with id "7". Any other URI is
         * treated as the phone lookup, which returns the number only when the first selection
         * argument is "7". Null args return an empty cursor.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor rows;
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                rows = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
                        ContactsContract.Contacts.PHOTO_URI, ContactsContract.Contacts.HAS_PHONE_NUMBER});
                rows.addRow(new Object[]{"7", "Rina", null, 1});
            } else {
                rows = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
                if (args != null && args[0].equals("7")) rows.addRow(new Object[]{"+62 813-9876-5432"});
            }
            return rows;
        }

        /**
         * Returning true marks the provider as loaded; the write operations and getType do
         * nothing, because the test only reads.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
