package com.w38s;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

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

import static org.junit.Assert.assertEquals;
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

    /** The screen the app starts next, started with the app's own intent. */
    protected static <T extends Activity> T next(Class<T> type) {
        return Robolectric.buildActivity(type, started(type)).setup().get();
    }

    /** The intent of the screen the app starts next, which must be of the given class. */
    protected static Intent started(Class<? extends Activity> type) {
        Intent[] next = new Intent[1];
        waitFor(type.getSimpleName(), () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** The first visible view under root whose text is the given one. */
    protected static View withText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps the first visible view showing text, or its nearest clickable parent. */
    protected static void tap(View root, String text) {
        View view = withText(root, text);
        if (view == null) throw new AssertionError("no view shows \"" + text + "\" in " + texts(root));
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
    }

    /** The message of the dialog on top, as the user reads it. */
    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** The text of the last toast (the app's toasts carry their own TextView). */
    protected static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView()).getText().toString();
    }

    /** The last message the stand-in "sent" to a user (SMS, e-mail or push). */
    protected String lastMessage(String username) throws Exception {
        try (Scanner in = new Scanner(new URL(server.baseUrl() + "/outbox/" + username).openStream(), "UTF-8")) {
            JSONArray outbox = new JSONArray(in.useDelimiter("\\A").next());
            return outbox.getJSONObject(outbox.length() - 1).getString("text");
        }
    }

    /** A seeded user signed in, with the config and regions that the start stores; returns the token. */
    protected String signInWithStartupData(String username, String password) throws Exception {
        String token = signIn(username, password).getJSONObject("results").getString("token");
        JSONObject parts = post("api/v2/get", "requests[0]=config&requests[1]=regional");
        config().saveConfig(parts);
        config().saveRegional(parts.getJSONObject("regional").getJSONArray("results"));
        resetConfig();
        return token;
    }

    /** The screen the app opens for an in-app link; AppConfig is left for the screen to bind. */
    protected static Intent link(String path) throws Exception {
        Intent intent = config().resolveIntent(path, path);
        resetConfig();
        return intent;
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
