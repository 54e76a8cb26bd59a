/*
 * Tests of the app's start screen. The first follows a fresh start through the intro and the
 * login, back to the start screen and on to Home. It then checks the username, token, regions and
 * config values that the start stored. The second signs in dewi, whom the start asks for a
 * one-time code. A code the server refuses shows an error, and the digits of the message the
 * server sent her lead to Home.
 */
package com.w38s;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.mukesh.OtpView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import agenpulsa.expay.R;
import app.account.Region;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartupTest extends ServerTest {

    /** First start: intro, log in as budi, then the start-up data is stored and Home opens. */
    @Test
    public void firstStartLogsInAndStoresStartupData() {
        Robolectric.buildActivity(StartupActivity.class).setup();
        // With no stored session, the start opens the intro first.
        IntroActivity intro = next(IntroActivity.class);
        // Finds the "Done" label anywhere in the intro's window and taps it.
        withText(intro.getWindow().getDecorView(), "Done").performClick();
        LoginActivity login = next(LoginActivity.class);
        ((TextView) login.findViewById(R.id.username)).setText("budi");
        ((TextView) login.findViewById(R.id.password)).setText("rahasia123");
        login.findViewById(R.id.button).performClick();
        // After the login the app returns to the start screen, which loads the start-up data
        // before Home.
        next(StartupActivity.class);
        // started() waits up to 15 seconds for the next start and fails unless it is HomeActivity.
        int flags = started(HomeActivity.class).getFlags();
        // Home starts a fresh task: back from Home does not return to the intro or login.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                flags & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertEquals("budi", config().getUsername());
        assertFalse(config().getToken().isEmpty());
        // The first stored region must be the first one the server lists.
        assertEquals("DKI Jakarta", ((Region) config().getRegional().get(0)).getName());
        // The default 4 is returned only when the key is missing, so 6 proves the server's value
        // was stored.
        assertEquals(6, config().getConfigValue("max_pin_length", 4));
        // The null default tells a missing key apart from the empty value the server sends.
        assertEquals("", config().getAppConfigValue("login_help_wa", null));
    }

    /** A device flagged for the start-up OTP goes on to Home only with the code the server sent. */
    @Test
    public void startupOtpNeedsTheSentCode() throws Exception {
        signIn("dewi", "dewi12345");
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        // The code entry only becomes visible after the server flags the device.
        waitFor("the OTP step", () -> startup.otpLayout.getVisibility() == View.VISIBLE);
        OtpView otp = startup.findViewById(R.id.otp_view);
        // No button is pressed, so typing into the OtpView is what must submit the code.
        otp.setText("00000");
        TextView error = startup.findViewById(R.id.error);
        waitFor("the server's refusal", () -> error.getVisibility() == View.VISIBLE);
        assertEquals("Kode verifikasi salah", error.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Strips every non-digit from the sent message, so a text such as "Kode: 12 34" becomes
        // "1234".
        otp.setText(lastMessage("dewi").replaceAll("\\D", ""));
        started(HomeActivity.class);
    }
}
