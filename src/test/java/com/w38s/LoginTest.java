/*
 * Robolectric test that logs in as budi with a wrong password and checks that the screen shows the
 * server's message in a dialog and that no token is stored.
 */
package com.w38s;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import agenpulsa.expay.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends ServerTest {

    /** A wrong password shows the server's message and leaves the user logged out. */
    @Test
    public void wrongPasswordShowsServerMessage() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.username)).setText("budi");
        ((TextView) login.findViewById(R.id.password)).setText("salah123");
        login.findViewById(R.id.button).performClick();
        // The dialog appears only after the server answers, so its message is awaited before it is
        // compared.
        waitFor("the answer", () -> dialogMessage() != null);
        assertEquals("Username atau password salah", dialogMessage());
        // An empty token shows the user is still logged out.
        assertTrue(config().getToken().isEmpty());
    }
}
