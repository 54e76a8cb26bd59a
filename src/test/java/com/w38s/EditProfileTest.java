/*
 * Robolectric tests for the profile editor opened by the /in-app/edit-profile link as budi. The
 * first fills name, country, province, city, postal code and address, waiting each time for the
 * server to load the choices the next field needs, then reads the saved profile back from the
 * server. The second enters a four-digit postal code and checks that the field shows its error
 * while the stored name stays unchanged.
 */
package com.w38s;

import android.os.Looper;
import android.widget.AutoCompleteTextView;

import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;

import agenpulsa.expay.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditProfileTest extends ServerTest {

    @Test
    public void savesNameAndCityOnTheServer() throws Exception {
        String token = signInWithStartupData("budi", "rahasia123");
        // the link /in-app/edit-profile opens the editor without an account: it loads the profile first
        EditProfileActivity screen = Robolectric.buildActivity(EditProfileActivity.class,
                link("/in-app/edit-profile")).setup().get();
        // The inputs are set only once the profile has loaded, so a non-null name field marks the
        // screen as ready.
        waitFor("the profile", () -> screen.nameInput != null);

        screen.nameInput.setText("Budi Setiawan");
        screen.countryInput.setText("Indonesia");
        // Choosing the country loads its provinces; the province field has no adapter until they
        // arrive.
        waitFor("the provinces", () -> screen.provinceInput.getAdapter() != null);
        screen.provinceInput.setText("Jawa Barat");
        AutoCompleteTextView city = screen.cityInput;
        waitFor("the cities of Jawa Barat", () -> city.getAdapter() != null);
        // Setting the province loads its cities, and Bandung is the first one served for Jawa
        // Barat.
        assertEquals("Bandung", city.getAdapter().getItem(0));
        city.setText("Bandung");
        screen.postalCodeInput.setText("40111");
        screen.addressInput.setText("Jl. Braga 7");
        screen.findViewById(R.id.button).performClick();
        waitFor("the save", screen::isFinishing);

        JSONObject profile = post("api/v2/get", "auth_username=budi&auth_token=" + token + "&requests[0]=account_details")
                .getJSONObject("account_details").getJSONObject("results");
        assertEquals("Budi Setiawan", profile.getString("name"));
        // The server joins the fields as "address, city, province postal - country".
        assertEquals("Jl. Braga 7, Bandung, Jawa Barat 40111 - Indonesia", profile.getString("address"));
    }

    @Test
    public void shortPostalCodeIsMarkedAndNothingIsSent() throws Exception {
        String token = signInWithStartupData("budi", "rahasia123");
        EditProfileActivity screen = Robolectric.buildActivity(EditProfileActivity.class,
                link("/in-app/edit-profile")).setup().get();
        waitFor("the profile", () -> screen.nameInput != null);
        screen.nameInput.setText("Budi Setiawan");
        // Four digits is too short, so the save is stopped before any request.
        screen.postalCodeInput.setText("4011");
        screen.findViewById(R.id.button).performClick();

        // The error sits on the TextInputLayout two levels above the input.
        assertEquals(screen.getString(R.string.error_postal_code_length),
                ((TextInputLayout) screen.postalCodeInput.getParent().getParent()).getError().toString());
        // Idling the looper lets any queued request run before the server is asked, so an
        // unchanged "Budi Santoso" shows nothing was saved.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Budi Santoso", post("api/v2/get", "auth_username=budi&auth_token=" + token + "&requests[0]=account_details")
                .getJSONObject("account_details").getJSONObject("results").getString("name"));
    }
}
