/*
 * Checks the section's "more" screen, which pages through a fixed list of voucher ids. With eleven
 * ids, the first page must hold ten vouchers. Scrolling to the bottom must show the progress bar,
 * add the eleventh voucher and hide the bar again. With the server stopped, the shimmer
 * placeholder must be hidden and the connection error shown as a dialog message.
 */
package com.w38s;

import android.content.Intent;
import android.view.View;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import agenpulsa.expay.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Product choices: a section's "more" list, fetched ten vouchers a page as the user scrolls. */
@RunWith(RobolectricTestRunner.class)
public class ProductChoicesTest extends ServerTest {

    @Test
    public void productChoicesPagesThroughItsVouchers() throws Exception {
        signIn("budi", "rahasia123");
        // As a Home product section builds it: the title and every voucher id of the section, printed as a list.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductChoicesActivity.class)
                .putExtra("title", "Semua produk").putExtra("product", "[1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11]");
        // The activity reads both the title and the id list from the intent extras on setup.
        ProductChoicesActivity choices = Robolectric.buildActivity(ProductChoicesActivity.class, intent).setup().get();
        RecyclerView list = choices.findViewById(R.id.recyclerView);
        // Ten is the page size, so one id of the eleven is left for the second page.
        waitFor("the first page", () -> list.getAdapter().getItemCount() == 10);
        assertTrue(texts(list).contains("Telkomsel 5.000"));

        NestedScrollView scroll = choices.findViewById(R.id.nestedScrollView);
        // A scroll can reach the bottom only once the content is taller than the viewport; before
        // layout both heights are 0 and scrollTo would do nothing.
        waitFor("the page laid out", () -> scroll.getChildAt(0).getMeasuredHeight() > scroll.getMeasuredHeight());
        // The largest scroll offset is the content height minus the viewport height; for content
        // of 2400 and a viewport of 1600 that is 800, which lands exactly at the bottom.
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight() - scroll.getMeasuredHeight());
        // The bar is checked at once, before the next page's answer arrives, so it shows the fetch
        // in progress.
        assertEquals(View.VISIBLE, choices.findViewById(R.id.progressBar).getVisibility());
        // 10 + 1 = 11: the second page adds only the one remaining id.
        waitFor("the second page", () -> list.getAdapter().getItemCount() == 11);
        waitFor("the last voucher shown", () -> texts(list).contains("Powerbank 10.000 mAh"));
        assertEquals(View.GONE, choices.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void aFailedFirstPageHidesThePlaceholder() throws Exception {
        signIn("budi", "rahasia123");
        // Stopping the server makes the first page's request fail.
        server.stop();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductChoicesActivity.class)
                .putExtra("title", "Semua produk").putExtra("product", "[1, 2]");
        ProductChoicesActivity choices = Robolectric.buildActivity(ProductChoicesActivity.class, intent).setup().get();
        waitFor("the placeholder hidden", () -> choices.findViewById(R.id.shimmer).getVisibility() == View.GONE);
        // The error text is compared against the app's own string resource, not a literal.
        assertEquals(choices.getString(R.string.error_connecting), dialogMessage());
    }
}
