package com.w38s;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.mukesh.OtpView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import agenpulsa.expay.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PinLockTest extends ServerTest {

    /** More than 300 s in the background raises one PIN screen, whatever is open; a wrong PIN is refused, the app PIN closes it. */
    @Test
    public void lockAfterBackgroundAsksForAppPin() throws Exception {
        signIn("budi", "rahasia123");
        config().setPinApp("1234");
        // ProcessLifecycleOwner is bound to the first application of this JVM, so the test moves the process itself.
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        process.setCurrentState(Lifecycle.State.RESUMED);
        ActivityController<ContactUsActivity> behind = Robolectric.buildActivity(ContactUsActivity.class).setup();
        behind.pause().stop();
        ActivityController<FaqActivity> screen = Robolectric.buildActivity(FaqActivity.class).setup();
        screen.pause().stop();
        process.setCurrentState(Lifecycle.State.CREATED);
        // The observer compares whole seconds of the wall clock against the time of the stop.
        behind.get().lastStopTime -= 301;
        screen.get().lastStopTime -= 301;
        screen.restart().resume();
        process.setCurrentState(Lifecycle.State.RESUMED);
        PinActivity pin = next(PinActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("1234", pin.getIntent().getStringExtra("pin"));
        OtpView otp = pin.findViewById(R.id.otp_view);
        otp.setText("9999");
        assertEquals(View.VISIBLE, pin.findViewById(R.id.error).getVisibility());
        assertEquals("PIN salah", ((TextView) pin.findViewById(R.id.error)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(pin.isFinishing());
        otp.setText("1234");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(pin.isFinishing());
    }
}
