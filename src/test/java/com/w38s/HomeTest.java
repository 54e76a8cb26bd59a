/*
 * Robolectric tests for the home screen as budi, opened with the startup extra. One checks the
 * main page's texts, the bottom bar titles, the drawer entries in the custom group and the first
 * popup's button. The others tap the Pulsa category, follow the started intent to the sub-category
 * list, and either open the order page for Indosat or filter the list with the search box. Each
 * test first waits for the main page's products to show.
 */
package com.w38s;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import agenpulsa.expay.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home and its catalog: the seeded main page, and a category down to the order page. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends ServerTest {

    private HomeActivity openHome() throws Exception {
        signIn("budi", "rahasia123");
        // The startup extra opens home as it is opened after login, which is when the popup
        // checked below is shown.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("startup", true);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, start).setup().get();
        View pages = home.findViewById(R.id.pages);
        // The powerbank is one of the products on the main page, so its text marks the page and
        // its products as loaded.
        waitFor("the main page and its products", () -> texts(pages).contains("Powerbank 10.000 mAh"));
        return home;
    }

    private static List<String> titles(Menu menu) {
        List<String> titles = new ArrayList<>();
        // Only visible items are collected, so hidden menu entries do not count toward the
        // expected titles.
        for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).isVisible()) titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    @Test
    public void homeShowsTheMainPageSectionsAndMenus() throws Exception {
        HomeActivity home = openHome();

        List<String> texts = texts(home.findViewById(R.id.pages));
        for (String seen : Arrays.asList("Selamat datang di Toko Contoh, Budi Santoso!", "Kategori", "Pulsa", "Token PLN",
                "Voucher Game", "Aksesoris", "Promo akhir pekan", "Pulsa terlaris", "Telkomsel 10.000", "Rp 11.500",
                "Kabel Data USB-C 1 m", "Rp 500.000")) {
            assertTrue(seen + " in " + texts, texts.contains(seen));
        }
        assertEquals(Arrays.asList("Beranda", "Transaksi", "Saldo", "Favorit", "Akun"),
                titles(((BottomNavigationView) home.findViewById(R.id.navigation_bottom)).getMenu()));
        Menu drawer = ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();
        List<String> served = new ArrayList<>();
        // Only items in the custom group are collected, so the drawer's fixed entries are left out
        // of the comparison.
        for (int i = 0; i < drawer.size(); i++) if (drawer.getItem(i).getGroupId() == R.id.custom) served.add(drawer.getItem(i).getTitle().toString());
        assertEquals(Arrays.asList("Layanan", "Produk Digital"), served);
        // The first AlertDialog among those shown is the popup; other dialog types are skipped.
        AlertDialog popup = (AlertDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog).findFirst().get();
        assertEquals("Beli pulsa", popup.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void aCategoryLeadsToItsSubCategoriesAndOnToTheOrderPage() throws Exception {
        HomeActivity home = openHome();

        tap(home.findViewById(R.id.pages), "Pulsa");
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SubcategoryActivity.class.getName(), next.getComponent().getClassName());
        Activity sub = Robolectric.buildActivity(SubcategoryActivity.class, next).setup().get();
        View list = sub.findViewById(R.id.recyclerView);
        // The Pulsa category lists exactly two sub-categories, in this order.
        assertEquals(Arrays.asList("Telkomsel", "Indosat"), texts(list));

        tap(list, "Indosat");
        Intent order = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(OrderActivityV2.class.getName(), order.getComponent().getClassName());
        // Indosat opens the order page for product "pulsa" with provider 2; the default 0 would
        // show a missing extra.
        assertEquals("pulsa", order.getStringExtra("product_id"));
        assertEquals(2, order.getIntExtra("provider_id", 0));
    }

    @Test
    public void theSubCategorySearchKeepsOnlyMatchingNames() throws Exception {
        HomeActivity home = openHome();
        tap(home.findViewById(R.id.pages), "Pulsa");
        Activity sub = Robolectric.buildActivity(SubcategoryActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();

        ((EditText) sub.findViewById(R.id.search)).setText("indo");
        // Idling the looper lets the search filter run before the list is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // "indo" keeps only Indosat, so the match does not depend on letter case.
        assertEquals(Arrays.asList("Indosat"), texts(sub.findViewById(R.id.recyclerView)));
        // The close button shows once the search box holds text.
        assertEquals(View.VISIBLE, sub.findViewById(R.id.close).getVisibility());
    }
}
