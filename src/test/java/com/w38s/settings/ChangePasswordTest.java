/*
 * Changes the password on the change-password screen and checks the result by logging in against
 * the server. After a right change, only the new password works. After a refused one, the screen
 * stays open and the old password still works.
 */
package com.w38s.settings;

import android.widget.TextView;

import com.w38s.ServerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import agenpulsa.expay.R;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest extends ServerTest {

    /**
     * Signs in again on each call. The field ids do not follow screen order: password3 takes the
     * current password, password1 the new one, and password2 the confirmation.
     */
    private PasswordActivity submit(String current, String next, String confirm) throws Exception {
        signIn("budi", "rahasia123");
        PasswordActivity screen = Robolectric.buildActivity(PasswordActivity.class,
                link("/in-app/settings/change-password")).setup().get();
        ((TextView) screen.findViewById(R.id.password3)).setText(current);
        ((TextView) screen.findViewById(R.id.password1)).setText(next);
        ((TextView) screen.findViewById(R.id.password2)).setText(confirm);
        screen.findViewById(R.id.button).performClick();
        return screen;
    }

    private boolean logsIn(String password) throws Exception {
        // A fresh login request whose success flag shows which password the server now holds.
        return post("api/v2/login", "username=budi&password=" + password).getBoolean("success");
    }

    @Test
    public void newPasswordOnlyLogsIn() throws Exception {
        PasswordActivity screen = submit("rahasia123", "baru45678", "baru45678");
        waitFor("the change", screen::isFinishing);
        assertEquals(true, logsIn("baru45678"));
        assertEquals(false, logsIn("rahasia123"));
    }

    @Test
    public void wrongCurrentPasswordIsRefusedWithTheServersMessage() throws Exception {
        PasswordActivity screen = submit("salah9999", "baru45678", "baru45678");
        waitFor("the refusal", () -> "Password saat ini salah".equals(dialogMessage()));
        assertEquals(false, screen.isFinishing());
        assertEquals(true, logsIn("rahasia123"));
    }
}
