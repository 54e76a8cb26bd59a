/*
 * Tests of the shipping-address list, which add addresses through the add sheet and delete them
 * through each row's menu. add() fills the sheet and picks province and city by list position,
 * calling each item-click listener directly, because setText alone fires no selection. delete()
 * finds the row by its shown name and runs its menu's delete, which removes the row at once and
 * offers an undo. One test lets the undo offer run out and checks that a reopened screen keeps
 * only the other address. The other test taps undo and checks that the address survives.
 */
package com.w38s;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;

import agenpulsa.expay.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShippingAddressTest extends ServerTest {

    /** Fills the add sheet as a user does, picking province and city from their lists. */
    private static void add(ShippingAddressActivity screen, String name, int province, int city) {
        // The floating button opens the add sheet, which becomes the newest dialog.
        screen.findViewById(R.id.fab).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((TextView) sheet.findViewById(R.id.name)).setText(name);
        ((TextView) sheet.findViewById(R.id.phoneNumber)).setText("0812-3456-7890");
        // These two fields are the province and city pickers.
        AutoCompleteTextView provinces = sheet.findViewById(R.id.provinsi), cities = sheet.findViewById(R.id.kota);
        // Shows the chosen item's text, as a pick from the drop-down would.
        provinces.setText(provinces.getAdapter().getItem(province).toString());
        // Calls the listener with the position as both position and id; this is what loads that
        // province's cities into the city list.
        provinces.getOnItemClickListener().onItemClick(null, null, province, province);
        // pick-only: typed text would filter the list away from the positions the screen indexes by
        assertNull(cities.getKeyListener());
        // The city list is only filled after the province pick above, so this must follow it.
        cities.setText(cities.getAdapter().getItem(city).toString());
        cities.getOnItemClickListener().onItemClick(null, null, city, city);
        ((TextView) sheet.findViewById(R.id.kodePos)).setText("40111");
        ((TextView) sheet.findViewById(R.id.alamat)).setText("Jl. Braga 7");
        // Saving sends the address; on the first address the screen restarts itself, so callers
        // look up the next started screen.
        sheet.findViewById(R.id.saveAddress).performClick();
    }

    /** The row's menu: delete, which offers an undo. */
    private static void delete(ShippingAddressActivity screen, String name) {
        // Lets the list lay out its rows before one is looked up by its text.
        shadowOf(Looper.getMainLooper()).idle();
        ((View) withText(screen.findViewById(R.id.recyclerView), name).getParent().getParent()).findViewById(R.id.button).performClick();
        // Runs the popup's menu item with id 0 and no flags.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(0, 0);
        // Advances the clock half a second so the removal and the undo offer appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void addTwoDeleteOneLeavesTheOther() throws Exception {
        // Sign-in stores the regions that fill the province and city pickers.
        signInWithStartupData("budi", "rahasia123");
        ShippingAddressActivity screen = Robolectric.buildActivity(ShippingAddressActivity.class,
                link("/in-app/shipping-address")).setup().get();
        // Adds "Rumah" from province position 1 and city position 0.
        add(screen, "Rumah", 1, 0);
        // the first address rebuilds the screen with its list
        screen = next(ShippingAddressActivity.class);
        // The screen rebuilt after the first save shows both addresses once the second is added.
        add(screen, "Kantor", 0, 1);
        assertEquals(2, screen.adapter.getItemCount());

        // Removes "Rumah" from the list and starts the undo window.
        delete(screen, "Rumah");
        // the row goes once the undo offer is gone
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // Built without the link intent; what it shows comes only from what was saved.
        ShippingAddressActivity reopened = Robolectric.buildActivity(ShippingAddressActivity.class).setup().get();
        assertEquals(1, reopened.adapter.getItemCount());
        assertEquals("Kantor", reopened.adapter.getItem(0).getName());
        // "Kantor" was picked from province position 0 and city position 1, and the saved city
        // must be the one that pick showed.
        assertEquals("Jakarta Pusat", reopened.adapter.getItem(0).getCity());
    }

    @Test
    public void undoKeepsTheAddress() throws Exception {
        signInWithStartupData("budi", "rahasia123");
        // The first screen is built without an intent; saving restarts it, and next() picks up the
        // restarted screen.
        add(Robolectric.buildActivity(ShippingAddressActivity.class).setup().get(), "Rumah", 1, 0);
        ShippingAddressActivity screen = next(ShippingAddressActivity.class);
        delete(screen, "Rumah");
        // The row leaves the adapter at once, before the undo offer ends.
        assertEquals(0, screen.adapter.getItemCount());
        // Taps the snackbar's action view, using the Material library's id.
        screen.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // Runs past the undo window so that any pending deletion would have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // Undo puts the row back on the same screen.
        assertEquals(1, screen.adapter.getItemCount());
        // Reopening proves the address was not deleted on the saved side either.
        ShippingAddressActivity reopened = Robolectric.buildActivity(ShippingAddressActivity.class).setup().get();
        assertEquals("Rumah", reopened.adapter.getItem(0).getName());
    }
}
