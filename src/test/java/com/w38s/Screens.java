package com.w38s;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The start's tests follow the screens the app opens, read what they show and what the stand-in "sent". */
final class Screens {
    private Screens() {
    }

    /** The screen the app starts next, started with the app's own intent. */
    static <T extends Activity> T next(Class<T> type) {
        return Robolectric.buildActivity(type, started(type)).setup().get();
    }

    /** The intent of the screen the app starts next, which must be of the given class. */
    static Intent started(Class<? extends Activity> type) {
        Intent[] next = new Intent[1];
        ServerTest.waitFor(type.getSimpleName(), () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** The first visible view in the tree whose text is the given one. */
    static View withText(View view, String text) {
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The message of the dialog on top, as the user reads it. */
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** The text of the last toast (the app's toasts carry their own TextView). */
    static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView()).getText().toString();
    }

    /** The last message the stand-in "sent" to a user by SMS or e-mail. */
    static String lastMessage(ServerTest test, String username) throws Exception {
        try (Scanner in = new Scanner(new URL(test.server.baseUrl() + "/outbox/" + username).openStream(), "UTF-8")) {
            JSONArray outbox = new JSONArray(in.useDelimiter("\\A").next());
            return outbox.getJSONObject(outbox.length() - 1).getString("text");
        }
    }
}
