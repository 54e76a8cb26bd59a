/*
 * Places three orders through the API and cancels one. It then opens the transactions screen and
 * checks which voucher names each status tab lists, and that a phone-number search narrows the
 * list. Each tab's page is a fragment found by the tag that ViewPager2's fragment adapter gives
 * it: f plus the position.
 */
package com.w38s;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import agenpulsa.expay.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The transactions list, its status tabs and its search. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "h1600dp")
public class TransactionsTest extends ServerTest {

    /**
     * Pays with PIN 123456. The test fails, with the server's whole answer as its message, unless
     * status is true; otherwise the new order's id is returned.
     */
    int order(String token, int voucherId, String phone, String payment) throws Exception {
        JSONObject answer = post("api/v2/order", "auth_username=budi&auth_token=" + token + "&voucher_id=" + voucherId
                + "&phone=" + phone + "&pin=123456&payment=" + payment);
        assertTrue(answer.toString(), answer.optBoolean("status"));
        return answer.getJSONObject("results").getInt("id");
    }

    /** The rows that a tab's list shows, as their voucher names. */
    static String rows(TransactionsActivity activity, int tab) {
        // A tab's page fragment exists only once the pager has created it.
        waitFor("page " + tab, () -> activity.getSupportFragmentManager().findFragmentByTag("f" + tab) != null);
        Fragment page = activity.getSupportFragmentManager().findFragmentByTag("f" + tab);
        RecyclerView list = page.requireView().findViewById(R.id.recyclerView);
        // Both counts are needed, because items can be in the adapter before any row is laid out.
        waitFor("tab " + tab, () -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
        StringBuilder names = new StringBuilder();
        // Only laid-out rows are read, so the tall screen set in @Config keeps all three orders
        // visible. Each name is followed by a semicolon.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.append(((TextView) list.getChildAt(i).findViewById(R.id.voucher)).getText()).append(';');
        }
        return names.toString();
    }

    @Test
    public void statusTabsAndSearchShowTheMatchingTransactions() throws Exception {
        String token = signIn("budi", "rahasia123").getJSONObject("results").getString("token");
        order(token, 2, "081234567890", "balance");
        order(token, 4, "085712345678", "bank_bca");
        int cancelled = order(token, 5, "081799887766", "bank_bri");
        // After this cancellation, each tab checked below shows a different single row.
        post("api/v2/cancel_transaction", "auth_username=budi&auth_token=" + token + "&id=" + cancelled);
        TransactionsActivity activity = Robolectric.buildActivity(TransactionsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TransactionsActivity.class)).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals("Indosat 25.000;Indosat 10.000;Telkomsel 10.000;", rows(activity, 0));
        tabs.getTabAt(1).select();
        assertEquals("Telkomsel 10.000;", rows(activity, 1));
        tabs.getTabAt(3).select();
        assertEquals("Indosat 10.000;", rows(activity, 3));
        tabs.getTabAt(4).select();
        assertEquals("Indosat 25.000;", rows(activity, 4));

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The first toolbar item's action view opens the search sheet. Idling the main looper lets
        // the sheet show before dialogWith looks for the number field.
        toolbar.getMenu().getItem(0).getActionView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog sheet = BalanceTest.dialogWith(R.id.sNomor);
        ((TextView) sheet.findViewById(R.id.sNomor)).setText("0857");
        sheet.findViewById(R.id.sButton1).performClick();
        // Robolectric only records an activity that is started, so the test builds the searching
        // TransactionsActivity from the recorded intent itself.
        Intent search = shadowOf(activity).getNextStartedActivity();
        TransactionsActivity found = Robolectric.buildActivity(TransactionsActivity.class, search).setup().get();
        assertEquals("Indosat 10.000;", rows(found, 0));
    }
}
