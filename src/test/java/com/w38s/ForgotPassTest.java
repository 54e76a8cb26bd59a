/*
 * Robolectric test of password reset: from the login screen the user opens the reset form, enters
 * budi, and is sent back to login with a toast naming the masked e-mail address. The new password
 * is taken from the last message to budi, and logins on the server show that the old password
 * fails and the new one works.
 */
package com.w38s;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import agenpulsa.expay.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ForgotPassTest extends ServerTest {

    /** A forgotten password is reset by the server and the new one, sent by e-mail, logs in. */
    @Test
    public void forgottenPasswordIsReplaced() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.pwdButton).performClick();
        ForgotPassActivity forgot = next(ForgotPassActivity.class);
        ((TextView) forgot.findViewById(R.id.username)).setText("budi");
        forgot.findViewById(R.id.button).performClick();
        // The reset sends the user back to the login screen.
        started(LoginActivity.class);
        assertEquals("Password baru telah dikirim ke b***@contoh.id", toast());
        // The message reads "Password baru kamu: " followed by the password, so removing that
        // prefix leaves the password itself.
        String sent = lastMessage("budi").replace("Password baru kamu: ", "");
        // The old password no longer logs in, so the reset replaced it rather than adding a second
        // one.
        assertFalse(post("api/v2/login", "username=budi&password=rahasia123").getBoolean("success"));
        assertTrue(post("api/v2/login", "username=budi&password=" + sent).getBoolean("success"));
    }
}
