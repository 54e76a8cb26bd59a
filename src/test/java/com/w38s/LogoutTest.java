/*
 * Robolectric test of logging out from the account screen: once the account has loaded, the last
 * entry of the menu is taken as exit, its confirmation is accepted, and the login screen must be
 * started with a cleared task and an empty token.
 */
package com.w38s;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import agenpulsa.expay.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest extends ServerTest {

    /** The account menu's exit entry asks first, then clears the session and opens the login screen. */
    @Test
    public void logoutReturnsToLoginAndClearsToken() throws Exception {
        signInWithStartupData("budi", "rahasia123");
        AccountActivity screen = Robolectric.buildActivity(AccountActivity.class).setup().get();
        // The menu is read only after the account has loaded.
        waitFor("the account", () -> screen.account != null);
        Menu menu = ((NavigationView) screen.findViewById(R.id.menu)).getMenu();
        // The last menu item is checked against the exit string before it is used, so a changed
        // menu order fails here.
        MenuItem exit = menu.getItem(menu.size() - 1);
        assertEquals(screen.getString(R.string.exit), exit.getTitle().toString());
        ((MenuBuilder) menu).performItemAction(exit, 0);

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Intent login = started(LoginActivity.class);
        // FLAG_ACTIVITY_CLEAR_TASK removes the earlier screens, so back cannot return to the
        // account.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals("", config().getToken());
    }
}
