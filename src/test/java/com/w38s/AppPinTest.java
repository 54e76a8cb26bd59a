/*
 * Robolectric test that sets an app PIN through the settings link, sends the process to the
 * background for longer than the lock's limit, and checks that coming back opens the PIN lock with
 * that PIN. It drives the process lifecycle and the settings screen by hand in a fixed order:
 * foreground, stop, background, age the stop time, restart, foreground. Typing the saved PIN into
 * the lock then closes it.
 */
package com.w38s;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import agenpulsa.expay.R;
import com.w38s.settings.PinAppActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppPinTest extends ServerTest {

    /** The link /in-app/settings/pin-app (the account menu's "PIN aplikasi") sets the PIN the lock asks for. */
    @Test
    public void lockAsksForThePinSetInSettings() throws Exception {
        // Signing in with startup data gives the settings screen an account to work on before the
        // link is opened.
        signInWithStartupData("budi", "rahasia123");
        ActivityController<SettingsActivity> settingsScreen = Robolectric.buildActivity(SettingsActivity.class,
                link("/in-app/settings/pin-app")).setup();
        // The settings link starts PinAppActivity, so the test builds that screen from the intent
        // it started.
        ActivityController<PinAppActivity> pinScreen = Robolectric.buildActivity(PinAppActivity.class,
                started(PinAppActivity.class)).setup();
        ((TextView) pinScreen.get().findViewById(R.id.otp_view)).setText("2468");
        pinScreen.get().findViewById(R.id.button).performClick();
        // A finishing PIN screen after the button press is the sign that the new PIN "2468" was
        // accepted.
        assertTrue(pinScreen.get().isFinishing());
        pinScreen.pause().stop().destroy();

        // more than 300 s in the background (ProcessLifecycleOwner is bound to the JVM's first application: moved by hand)
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        // The registry is raised to RESUMED first, so the later drop to CREATED is a real move
        // from the foreground to the background.
        process.setCurrentState(Lifecycle.State.RESUMED);
        settingsScreen.pause().stop();
        process.setCurrentState(Lifecycle.State.CREATED);
        // Moving the recorded stop time back by 301 makes the gap one more than the 300 s limit,
        // without waiting for real time to pass.
        settingsScreen.get().lastStopTime -= 301;
        settingsScreen.restart().resume();
        // Bringing the process back to RESUMED after the screen resumes is the return to the
        // foreground that should start the lock.
        process.setCurrentState(Lifecycle.State.RESUMED);
        Intent lock = started(PinActivity.class);
        // The lock receives the PIN through its "pin" extra, so this proves the value saved in
        // settings is the one it checks.
        assertEquals("2468", lock.getStringExtra("pin"));
        PinActivity pin = Robolectric.buildActivity(PinActivity.class, lock).setup().get();
        ((TextView) pin.findViewById(R.id.otp_view)).setText("2468");
        // Advancing the looper clock by one second lets any delayed check of the typed PIN run
        // before finishing is asserted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(pin.isFinishing());
    }
}
