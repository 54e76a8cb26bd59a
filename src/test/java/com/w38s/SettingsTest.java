/*
 * Tests of the settings screen, each one signing in budi with the start-up data and opening
 * SettingsActivity from its in-app link. A test finds one preference and calls its change listener
 * directly, as a user's choice would, then checks the app's state or the server. Choosing the dark
 * theme needs the stale AppCompat delegates cleared first, because the night-mode switch recreates
 * every listed activity. The PIN switch test drives the PIN dialog through enterPin and relies on
 * the server's refusal and acceptance. The OTP test reads the saved value back from the server's
 * account details.
 */
package com.w38s;

import android.content.res.Configuration;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.SwitchPreferenceCompat;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collection;

import agenpulsa.expay.R;
import app.fragment.SettingsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends ServerTest {

    /** The night mode is process-wide; later tests start from the system's. */
    @After
    public void followSystem() {
        // Without this reset, the dark mode set by darkThemeApplies would leak into every later
        // test in the same JVM.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /**
     * AppCompat keeps every activity's delegate in a static list and a night-mode switch recreates them all; the
     * activities of earlier tests in this JVM are still listed, with windows of a looper that is gone.
     */
    @SuppressWarnings("unchecked")
    private static void forgetEarlierScreens(AppCompatActivity current) throws ReflectiveOperationException {
        // Reads AppCompat's private static field by name; removeIf also drops entries whose
        // activity was already collected, since their null referent never equals the current
        // delegate.
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((Collection<WeakReference<AppCompatDelegate>>) delegates.get(null)).removeIf(d -> d.get() != current.getDelegate());
    }

    private SettingsFragment openSettings(ActivityController<SettingsActivity> controller) {
        // setup() runs the full lifecycle, but the settings fragment may be attached only later,
        // so the lookup is repeated until it succeeds.
        controller.setup();
        waitFor("the settings", () -> controller.get().getSupportFragmentManager().findFragmentById(R.id.settings) != null);
        return (SettingsFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    @Test
    public void darkThemeApplies() throws Exception {
        signInWithStartupData("budi", "rahasia123");
        // link() resolves the path to the app's own intent and resets AppConfig, so the settings
        // screen binds the config to itself.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class,
                link("/in-app/settings"));
        ListPreference theme = openSettings(controller).findPreference("app_theme_name");
        // This must run after the screen exists, since it keeps only that screen's delegate, and
        // before the theme change, which recreates every listed activity.
        forgetEarlierScreens(controller.get());
        // callChangeListener hands the listener the localized "dark" string as the new value
        // without setting it on the preference itself.
        theme.callChangeListener(controller.get().getString(R.string.dark));

        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // The chosen theme is stored as id 2 under app_theme_id; the default 0 makes a missing key
        // fail.
        assertEquals(2, config().getPrefs().getInt("app_theme_id", 0));
        // Runs the posted recreation so the activity's resources carry the new night
        // configuration.
        shadowOf(Looper.getMainLooper()).idle();
        // Masking uiMode leaves only the night bits, which must read UI_MODE_NIGHT_YES.
        int night = controller.get().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        assertEquals(Configuration.UI_MODE_NIGHT_YES, night);
    }

    /** The transaction-PIN switch (on, as the server's pin_required says) changes only with the right PIN. */
    @Test
    public void pinSwitchNeedsTheRightPin() throws Exception {
        signInWithStartupData("budi", "rahasia123");
        SwitchPreferenceCompat usePin = openSettings(Robolectric.buildActivity(SettingsActivity.class,
                link("/in-app/settings"))).findPreference("pref_use_pin_trx");
        // Starts checked because the server reports pin_required for budi.
        assertTrue(usePin.isChecked());

        // Asks to turn the switch off; the app first asks for the PIN, so the switch must not move
        // yet.
        usePin.callChangeListener(false);
        enterPin("111111");
        // The wrong PIN is refused with a toast and the switch stays on.
        waitFor("the refusal", () -> "PIN salah".equals(toast()));
        assertTrue(usePin.isChecked());

        usePin.callChangeListener(false);
        enterPin("123456");
        // Only after the right PIN is accepted does the switch turn off, and the stored config
        // follows.
        waitFor("the change", () -> !usePin.isChecked());
        assertFalse(config().isPinTrxEnabled());
    }

    /** The security section saves the OTP method with the other two security values (update-security). */
    @Test
    public void otpMethodIsSavedOnTheServer() throws Exception {
        String token = signInWithStartupData("budi", "rahasia123");
        ListPreference otp = openSettings(Robolectric.buildActivity(SettingsActivity.class,
                link("/in-app/settings"))).findPreference("pref_otp");
        // Picks SMS as the OTP method; the preference is enabled again once the server has
        // answered, which is what the wait polls.
        otp.callChangeListener("sms");
        waitFor("the answer", otp::isEnabled);

        // Reads the account back from the server, so the check proves the value was saved there
        // and not only on the device.
        JSONObject data = post("api/v2/get", "auth_username=budi&auth_token=" + token + "&requests[0]=account_details")
                .getJSONObject("account_details").getJSONObject("results").getJSONObject("data");
        assertEquals("sms", data.getString("otp"));
    }

    /**
     * Types the PIN into the OtpView of the newest dialog and then advances the main looper 300
     * ms, so work posted with a short delay after the entry can run.
     */
    private static void enterPin(String pin) {
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.otp_view)).setText(pin);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }
}
