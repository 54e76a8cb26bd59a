/*
 * Robolectric tests for the balance screen, run against the test server as user budi. The history
 * tests place an order so the debit tab has an entry, read each tab's rows as "info amount;" text,
 * and narrow the list with the date filter. The transfer tests fill in the transfer sheet and
 * check both users' balances on the server afterwards. One test turns on the transaction PIN and
 * expects the server's refusal. Dialogs are looked up newest first, because a dialog from an
 * earlier answer may still be among those shown.
 */
package com.w38s;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import agenpulsa.expay.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Balance history with its tabs and date filter, and the balance transfer. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "h1600dp")
public class BalanceTest extends ServerTest {
    /**
     * Set by the first call to open or by a test that signs in itself; once it is set, later opens
     * reuse the same session.
     */
    String token;

    /**
     * Signs in only when no token is held yet, so the filtered screen in the history test opens on
     * the session the test already has.
     */
    BalanceActivity open(Intent intent) throws Exception {
        if (token == null) token = signIn("budi", "rahasia123").getJSONObject("results").getString("token");
        return Robolectric.buildActivity(BalanceActivity.class, intent).setup().get();
    }

    /** A user's balance as the server holds it, through a session of its own. */
    long balance(String user, String password) throws Exception {
        // Logs in by the API and reads the number at balance.results.balance from the get request;
        // the new token serves only this one read.
        String auth = post("api/v2/login", "username=" + user + "&password=" + password).getJSONObject("results").getString("token");
        return post("api/v2/get", "auth_username=" + user + "&auth_token=" + auth + "&requests[0]=balance")
                .getJSONObject("balance").getJSONObject("results").getLong("balance");
    }

    /** The entries that a tab's list shows, once its page has loaded. */
    static String rows(BalanceActivity activity, int tab) {
        // ViewPager2 tags its fragments "f" plus the item id, so "f1" is the debit page and "f2"
        // the credit page.
        waitFor("page " + tab, () -> activity.getSupportFragmentManager().findFragmentByTag("f" + tab) != null);
        Fragment page = activity.getSupportFragmentManager().findFragmentByTag("f" + tab);
        RecyclerView list = page.requireView().findViewById(R.id.recyclerView);
        View empty = page.requireView().findViewById(R.id.layoutInfo);
        // Waiting for either rows or the visible empty notice lets an empty tab return "" instead
        // of waiting for ever.
        waitFor("tab " + tab, () -> list.getChildCount() > 0 || empty.getVisibility() == View.VISIBLE);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Each row becomes "info amount;", for example "Saldo awal +500.000;" for the opening
            // credit.
            rows.append(((TextView) row.findViewById(R.id.info)).getText()).append(' ')
                    .append(((TextView) row.findViewById(R.id.amount)).getText()).append(';');
        }
        return rows.toString();
    }

    @Test
    public void historyTabsShowDebitAndCreditAndTheDateFilterNarrowsThem() throws Exception {
        token = signIn("budi", "rahasia123").getJSONObject("results").getString("token");
        // Buying voucher 2 for budi puts a debit of 11.500 into the history that the debit tab
        // must show.
        post("api/v2/order", "auth_username=budi&auth_token=" + token + "&voucher_id=2&phone=081234567890&pin=123456");
        BalanceActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), BalanceActivity.class));
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        String debit = rows(activity, 1);
        // The order number changes from run to run, so the pattern accepts any digits after "#".
        assertTrue(debit, debit.matches("Pembelian Telkomsel 10.000 #\\d+ -11.500;"));
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(2).select();
        assertEquals("Saldo awal +500.000;", rows(activity, 2));

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The toolbar's first item opens the date filter through its action view, so the click
        // goes to that view.
        toolbar.getMenu().getItem(0).getActionView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog filter = dialogWith(R.id.sDate1);
        // Yesterday, taken as now minus 86400000 ms (one day), set as both start and end of the
        // range leaves out today's order and opening balance.
        String yesterday = new SimpleDateFormat("dd-MM-yyyy", Locale.ROOT).format(new Date(System.currentTimeMillis() - 86400000L));
        ((TextView) filter.findViewById(R.id.sDate1)).setText(yesterday);
        ((TextView) filter.findViewById(R.id.sDate2)).setText(yesterday);
        filter.findViewById(R.id.sButton1).performClick();
        // Applying the filter starts a new balance screen that carries the range in its intent.
        BalanceActivity filtered = open(shadowOf(activity).getNextStartedActivity());
        // Tab 0 of the filtered screen lists nothing, since every entry was made today.
        assertEquals("", rows(filtered, 0));
    }

    @Test
    public void transferMovesTheAmountToTheOtherUser() throws Exception {
        // The "transfer" extra makes the screen open the transfer sheet as soon as it starts.
        BalanceActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), BalanceActivity.class).putExtra("transfer", true));
        // Sari's balance is read before the transfer, so the check below is relative and does not
        // depend on her starting amount.
        long sari = balance("sari", "sari12345");
        shadowOf(Looper.getMainLooper()).idle();
        Dialog sheet = dialogWith(R.id.user);
        ((TextView) sheet.findViewById(R.id.user)).setText("sari");
        ((TextView) sheet.findViewById(R.id.amount)).setText("25000");
        ((TextView) sheet.findViewById(R.id.password)).setText("rahasia123");
        sheet.findViewById(R.id.button).performClick();
        waitFor("the transfer", activity::isFinishing);
        // 500000 opening balance minus 25000 sent gives 475000.
        assertEquals(475000, balance("budi", "rahasia123"));
        assertEquals(sari + 25000, balance("sari", "sari12345"));
    }

    /** The last dialog shown that holds the view: a late answer to an earlier test may show one of its own. */
    static Dialog dialogWith(int id) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Searching from the end of the shown list returns the newest dialog that holds the view.
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).findViewById(id) != null) return shown.get(i);
        throw new AssertionError("no dialog shows view " + id);
    }

    @Test
    public void transferWithAWrongPinIsRefusedWithTheServersMessage() throws Exception {
        // With pref_use_pin_trx on, the sheet hides its password field and asks for the
        // transaction PIN after the button instead.
        config().getPrefs().edit().putBoolean("pref_use_pin_trx", true).apply();
        BalanceActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), BalanceActivity.class).putExtra("transfer", true));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog sheet = dialogWith(R.id.user);
        ((TextView) sheet.findViewById(R.id.user)).setText("sari");
        ((TextView) sheet.findViewById(R.id.amount)).setText("25000");
        // The password field's grandparent, the layout around it, is the view that is hidden.
        assertEquals(View.GONE, ((View) sheet.findViewById(R.id.password).getParent().getParent()).getVisibility());
        sheet.findViewById(R.id.button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView pin = dialogWith(R.id.otp_view).findViewById(R.id.otp_view);
        pin.setText("1111");
        // The IME done action submits the PIN, so no button press is needed on the PIN dialog.
        pin.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor("the server's answer", () -> ShadowDialog.getShownDialogs().stream()
                .anyMatch(d -> texts(d.getWindow().getDecorView()).contains("PIN salah")));
        // The refused transfer leaves budi's balance at its starting 500000.
        assertEquals(500000, balance("budi", "rahasia123"));
    }
}
