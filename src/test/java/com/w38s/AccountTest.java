/*
 * Signs a user in through the shared server test base and opens AccountActivity. The tests check
 * the profile texts, the counts and balance shown as menu badges, and that a menu entry supplied
 * by the server starts SettingsActivity with its action.
 */
package com.w38s;

import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import agenpulsa.expay.R;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends ServerTest {

    /**
     * The badge is the text of the TextView set as the item's action view; an item without one
     * fails the cast or throws on null.
     */
    private static String badge(Menu menu, int id) {
        return ((TextView) menu.findItem(id).getActionView()).getText().toString();
    }

    @Test
    public void showsProfileAndMenuBadges() throws Exception {
        String token = signInWithStartupData("budi", "rahasia123");
        // One order is placed first, so the transaction badge expects a count of 1.
        post("api/v2/order", "auth_username=budi&auth_token=" + token + "&voucher_id=2&phone=081234567890&pin=123456");

        AccountActivity screen = Robolectric.buildActivity(AccountActivity.class).setup().get();
        // The account loads asynchronously, so the views are read only after the field is set.
        waitFor("the account", () -> screen.account != null);

        assertEquals("Budi Santoso", ((TextView) screen.findViewById(R.id.header)).getText().toString());
        assertEquals("budi@contoh.id", ((TextView) screen.findViewById(R.id.email)).getText().toString());
        assertEquals("081234567890", ((TextView) screen.findViewById(R.id.nomorHP)).getText().toString());
        Menu menu = ((NavigationView) screen.findViewById(R.id.menu)).getMenu();
        assertEquals("1", badge(menu, R.id.transaction));
        assertEquals("1", badge(menu, R.id.notification));
        // The balance badge is expected with the "Rp " prefix and a dot as the thousands
        // separator.
        assertEquals("Rp 488.500", badge(menu, R.id.balance));
    }

    /** A server-defined entry (seed account_menu "PIN aplikasi") opens its link. */
    @Test
    public void serverMenuEntryOpensItsLink() throws Exception {
        signInWithStartupData("budi", "rahasia123");
        AccountActivity screen = Robolectric.buildActivity(AccountActivity.class).setup().get();
        waitFor("the account", () -> screen.account != null);
        Menu menu = ((NavigationView) screen.findViewById(R.id.menu)).getMenu();
        ((MenuBuilder) menu).performItemAction(findTitle(menu, "PIN aplikasi"), 0);
        // The entry's link must start SettingsActivity with action "pin-app".
        assertEquals("pin-app", started(SettingsActivity.class).getStringExtra("action"));
    }

    /**
     * Scans only top-level items and returns the first exact title match, or null when nothing
     * matches.
     */
    private static MenuItem findTitle(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) return menu.getItem(i);
        }
        return null;
    }
}
