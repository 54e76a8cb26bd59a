package com.w38s;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import androidx.startup.InitializationProvider;

import com.squareup.picasso.PicassoProvider;

import app.account.AppConfig;
import stubserver.ShopServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Base of the app's tests: a fresh stand-in shop server on a free port, with the app pointed at it. */
public abstract class ServerTest {
    protected ShopServer server;

    @Before
    public void startServer() throws Exception {
        server = ShopServer.start(0);
        System.setProperty("agenpulsa.expay.base_url", server.baseUrl());
        resetConfig();
        // Robolectric creates a manifest's providers only when they are queried; the app's libraries need theirs at once.
        Robolectric.setupContentProvider(PicassoProvider.class, "agenpulsa.expay.com.squareup.picasso");
        Robolectric.setupContentProvider(InitializationProvider.class, "agenpulsa.expay.androidx-startup");
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("agenpulsa.expay.base_url");
    }

    /**
     * AppConfig is a process-wide singleton bound to the first context that asks for it (in the app, the
     * first activity, whose context later starts activities); each test has a new application.
     */
    protected static void resetConfig() throws ReflectiveOperationException {
        Field instance = AppConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The app's AppConfig; bound to the application when no activity has asked for it yet. */
    protected static AppConfig config() {
        return AppConfig.getInstance(RuntimeEnvironment.getApplication());
    }

    /** A seeded user's session, stored as LoginActivity stores it after the server's login. */
    protected JSONObject signIn(String username, String password) throws Exception {
        JSONObject answer = post("api/v2/login", "username=" + URLEncoder.encode(username, "UTF-8")
                + "&password=" + URLEncoder.encode(password, "UTF-8"));
        config().setUsername(username);
        config().setToken(answer.getJSONObject("results").getString("token"));
        resetConfig();
        return answer;
    }

    /** A form post straight to the stand-in, for a test's own setup or checks. */
    protected JSONObject post(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/" + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            return new JSONObject(in.useDelimiter("\\A").next());
        }
    }

    /** The texts a user sees under a view, in layout order. */
    protected static List<String> texts(View root) {
        List<String> into = new ArrayList<>();
        collectTexts(root, into);
        return into;
    }

    private static void collectTexts(View view, List<String> into) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            into.add(((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), into);
        }
    }

    /**
     * Runs the main looper, its clock keeping pace with real time (so the app's short delays pass), until the
     * condition holds: the app's requests answer on other threads.
     */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
