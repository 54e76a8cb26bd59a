package com.w38s;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import agenpulsa.expay.R;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's host on this machine (README "Start the app"): launches StartupActivity under Robolectric against
 * the stand-in server, follows the screens the app opens (logging in with -Dapp.user/-Dapp.password when
 * given), then prints the screen reached and writes a PNG of it (-Dapp.png, default target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class AppHost extends ServerTest {

    @Test
    public void start() throws Exception {
        String user = System.getProperty("app.user", ""), password = System.getProperty("app.password", "");
        Activity screen = Robolectric.buildActivity(StartupActivity.class).setup().get();
        for (Intent next; (next = settle()) != null; ) {
            if (next.getComponent() == null) continue; // a system screen, e.g. the permission prompt
            screen = open(next);
            if (screen instanceof IntroActivity && !user.isEmpty()) {
                ((IntroActivity) screen).onSkipPressed(null);
            } else if (screen instanceof LoginActivity && !user.isEmpty()) {
                ((TextView) screen.findViewById(R.id.username)).setText(user);
                ((TextView) screen.findViewById(R.id.password)).setText(password);
                screen.findViewById(R.id.button).performClick();
                user = "";
            }
        }
        View root = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getName());
        for (String text : texts(root)) System.out.println("  " + text);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String png = System.getProperty("app.png", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("PNG: " + png);
    }

    /** Runs the looper until the app starts another screen (returned) or stays quiet for two seconds (null). */
    private static Intent settle() {
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 2000) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) return next;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return null;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }
}
