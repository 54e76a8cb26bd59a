/*
 * Checks product details as they are reached from a Home product row and from a product link,
 * together with the favourite toggle as the Favourites screen shows it. An unknown product id must
 * close its screen with the server's message. Two list adapters must clear a guest row's look when
 * the same row is bound again to a user, and they must report each added review as an insert at
 * its own position. The Favourites helper goes through Home's bottom menu each time, so every
 * check sees a freshly loaded list.
 */
package com.w38s;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import adapters.ProductTransactionAdapter;
import adapters.TestimonialAdapter;
import agenpulsa.expay.R;
import app.account.ReviewItem;
import app.account.TransactionItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Product details from a Home product row, and its favourite toggle seen in Favourites. */
@RunWith(RobolectricTestRunner.class)
public class ProductDetailsTest extends ServerTest {

    /**
     * Each call removes the start record it returns, so consecutive calls return consecutive
     * screens.
     */
    private static Intent nextScreen() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Opens Favourites from Home's bottom menu and returns what it lists once loaded. */
    private static List<String> favourites(HomeActivity home) {
        // The bottom menu's favourite item must start FavoritesActivity, which is asserted before
        // the screen is built.
        home.findViewById(R.id.navb_favorite).performClick();
        Intent next = nextScreen();
        assertEquals(FavoritesActivity.class.getName(), next.getComponent().getClassName());
        Activity favourites = Robolectric.buildActivity(FavoritesActivity.class, next).setup().get();
        View list = favourites.findViewById(R.id.recyclerView);
        // Either outcome ends the wait: the empty view shown, or at least one listed text.
        waitFor("the favourites", () -> favourites.findViewById(R.id.empty).getVisibility() == View.VISIBLE
                || !texts(list).isEmpty());
        // isShown also needs every parent to be visible, so an empty result must be really on
        // screen, not just marked visible.
        assertTrue(!texts(list).isEmpty() || favourites.findViewById(R.id.empty).isShown());
        return texts(list);
    }

    @Test
    public void detailsShowTheProductAndTheFavouriteToggleListsAndUnlistsIt() throws Exception {
        signIn("budi", "rahasia123");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View pages = home.findViewById(R.id.pages);
        // Home's product rows arrive from the server, so the screen waits for the product name
        // before tapping it.
        waitFor("Home's products", () -> texts(pages).contains("Kabel Data USB-C 1 m"));

        tap(pages, "Kabel Data USB-C 1 m");
        Intent next = nextScreen();
        assertEquals(ProductDetailsActivity.class.getName(), next.getComponent().getClassName());
        ProductDetailsActivity details = Robolectric.buildActivity(ProductDetailsActivity.class, next).setup().get();
        waitFor("the product's details", () -> details.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        // Comparing the four fields as one list makes a failure show all of them at once.
        assertEquals(Arrays.asList("Kabel Data USB-C 1 m", "Rp 35.000", "Aksesoris", "Kabel"), Arrays.asList(
                ((TextView) details.findViewById(R.id.voucher)).getText().toString(),
                ((TextView) details.findViewById(R.id.price)).getText().toString(),
                ((TextView) details.findViewById(R.id.productName)).getText().toString(),
                ((TextView) details.findViewById(R.id.providerName)).getText().toString()));

        // The same details screen stays open, so the second click below toggles the favourite off
        // again.
        details.findViewById(R.id.buttonFavorite).performClick();
        assertEquals("Ditambahkan ke favorit", toast());
        List<String> listed = favourites(home);
        assertTrue(listed.toString(), listed.contains("Kabel Data USB-C 1 m"));

        details.findViewById(R.id.buttonFavorite).performClick();
        assertEquals("Dihapus dari favorit", toast());
        // An empty list here means that the empty view was shown, following the helper's two
        // outcomes.
        assertEquals(Collections.emptyList(), favourites(home));
    }

    @Test
    public void aProductLinkOpensTheDetailsByIdAndAnUnknownProductClosesWithTheServersMessage() throws Exception {
        signIn("budi", "rahasia123");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The wait makes sure Home has stored the product named in the link's path before the link
        // is opened.
        waitFor("Home's products stored", () -> home.settings.getProduct("aksesoris") != null);

        // The number at the end of the slug is the product id; 11 is the powerbank that the
        // assertions expect.
        home.settings.openLink("/produk/aksesoris/powerbank/powerbank-10000-mah-11");
        ProductDetailsActivity details = Robolectric.buildActivity(ProductDetailsActivity.class, nextScreen()).setup().get();
        TextView voucher = details.findViewById(R.id.voucher);
        waitFor("the product's details", () -> voucher.getText().length() > 0);
        assertEquals("Powerbank 10.000 mAh", voucher.getText().toString());
        assertEquals("Rp 150.000", ((TextView) details.findViewById(R.id.price)).getText().toString());

        // Id 99 is unknown to the server, so the details screen finishes and shows the server's
        // message as a toast.
        home.settings.openLink("/produk/aksesoris/powerbank/barang-lain-99");
        ProductDetailsActivity unknown = Robolectric.buildActivity(ProductDetailsActivity.class, nextScreen()).setup().get();
        waitFor("the screen to close", unknown::isFinishing);
        assertEquals("Produk tidak ditemukan", toast());
    }

    /** Binds a row to a guest, then the same row to a user, as the lists do when they recycle it. */
    private static View rebound(RecyclerView.Adapter adapter) {
        // Wrapping the application context in the app theme lets the inflated row resolve its
        // theme attributes.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        // The FrameLayout only serves as a parent for inflation; view type 0 is used for both
        // bindings.
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(context), 0);
        adapter.onBindViewHolder(row, 0);
        // Binding position 0 (a guest) and then 1 (a user) on one holder imitates recycling, so
        // any guest styling that the user binding fails to reset stays visible.
        adapter.onBindViewHolder(row, 1);
        // The icon is checked by the resource it was created from, which must be user_circle.
        assertEquals(R.drawable.user_circle, shadowOf(((ImageView) row.itemView.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
        return row.itemView.findViewById(R.id.left);
    }

    @Test
    public void aUsersRowShowsNoGuestLookLeftFromARecycledGuestRowAndAddedReviewsAreInserted() {
        // A new item counts as a guest; only setUser(true) makes this one the user.
        TransactionItem buyer = new TransactionItem();
        buyer.setUser(true);
        ProductTransactionAdapter orders = new ProductTransactionAdapter();
        orders.addItem(new TransactionItem());
        orders.addItem(buyer);
        // A null tint on the left view means that the guest tint from the first binding was
        // cleared.
        assertNull(rebound(orders).getBackgroundTintList());

        List<Integer> inserted = new ArrayList<>();
        TestimonialAdapter reviews = new TestimonialAdapter();
        // The observer records the start position of each reported insertion.
        reviews.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted.add(positionStart);
            }
        });
        ReviewItem reviewer = new ReviewItem();
        reviewer.setUser(true);
        reviews.addItem(new ReviewItem());
        reviews.addItem(reviewer);
        // Each addItem must report an insertion at its own position, 0 and then 1, and not a full
        // data change.
        assertEquals(Arrays.asList(0, 1), inserted);
        assertNull(rebound(reviews).getBackgroundTintList());
    }
}
