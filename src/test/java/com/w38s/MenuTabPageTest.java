/*
 * Checks menu pages that are reached through the app's in-app link routing from the home screen. A
 * tab page must show its title, its tabs and each tab's menus, and must keep the list layout. A
 * list page must show its menus. An unknown page id must close its screen with the server's
 * message as a toast. Each test signs in against the test server, builds Home, opens the link,
 * captures the started intent and builds the target activity from it.
 */
package com.w38s;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import agenpulsa.expay.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A menu tab page, reached by its /in-app/menu-tab-page/{id} link through the app's link routing. */
@RunWith(RobolectricTestRunner.class)
public class MenuTabPageTest extends ServerTest {

    /**
     * The helper asserts that the link started MenuTabPageActivity before building the screen from
     * that same intent, so any extras the routing put on it reach the page. A link routed to a
     * different screen fails here, not at a later view lookup.
     */
    private MenuTabPageActivity open(String id) throws Exception {
        signIn("budi", "rahasia123");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.settings.openLink("/in-app/menu-tab-page/" + id);
        // getNextStartedActivity takes the recorded start off the queue, so this call sees the
        // activity the link just launched.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MenuTabPageActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MenuTabPageActivity.class, next).setup().get();
    }

    @Test
    public void aMenuTabPageShowsItsTabsAndTheirMenus() throws Exception {
        MenuTabPageActivity page = open("produk-digital");
        TabLayout tabs = page.findViewById(R.id.tabs);
        // The tabs come from the server after setup, so the count is waited on rather than read at
        // once; this page id must yield exactly two.
        waitFor("the tabs", () -> tabs.getTabCount() == 2);

        List<String> captions = new ArrayList<>();
        // getText returns a CharSequence; converting each caption to a String lets the list
        // compare equal to the expected captions.
        for (int i = 0; i < tabs.getTabCount(); i++) captions.add(tabs.getTabAt(i).getText().toString());
        assertEquals(Arrays.asList("Pulsa", "Token PLN"), captions);
        assertEquals("Produk Digital", page.getSupportActionBar().getTitle().toString());
        // The page names neither grid nor toggle, so it lists its menus and keeps that choice.
        assertEquals("list", config().getPrefs().getString("list_mode", ""));
        View pager = page.findViewById(R.id.pager);
        // Containment is checked instead of equality because the pager may hold other text besides
        // the menu names.
        waitFor("the first tab's menus", () -> texts(pager).containsAll(Arrays.asList("Telkomsel", "Indosat")));

        // Switching to the second tab must bring up that tab's own menu, which the first tab did
        // not show.
        tabs.selectTab(tabs.getTabAt(1));
        waitFor("the second tab's menu", () -> texts(pager).contains("PLN Prabayar"));
    }

    @Test
    public void aMenuListPageShowsItsMenus() throws Exception {
        signIn("budi", "rahasia123");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.settings.openLink("/in-app/menu-list-page/layanan");
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MenuListPageActivity page = Robolectric.buildActivity(MenuListPageActivity.class, next).setup().get();
        View root = page.getWindow().getDecorView();
        waitFor("the page's menus", () -> texts(root).containsAll(Arrays.asList("Kirim saldo", "Pulsa", "Token listrik prabayar")));
    }

    @Test
    public void anUnknownPageIsClosedWithTheServersMessage() throws Exception {
        MenuTabPageActivity page = open("tidak-ada");
        // The wait ends once the page has called finish after the server's not-found answer, and
        // only then is the toast read.
        waitFor("the page to close", page::isFinishing);
        assertEquals("Halaman tidak ditemukan", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
    }
}
