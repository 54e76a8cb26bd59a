/*
 * Two tests feed push data straight into W38sMessagingService and follow what the app starts next.
 * In the first, rina logs in and is held at the center-number dialog. The message the server sent
 * her is then pushed back as a "token" field, which must lead to StartupActivity and a stored
 * token. In the second, budi's order produces a transaction push, and the notification's content
 * intent is replayed through StartupActivity. That start must then open TransactionDetailsActivity
 * for the same order id.
 */
package com.w38s;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.w38s.services.W38sMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import agenpulsa.expay.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends ServerTest {

    @Test
    public void aTokenPushReachesTheLoginWaitingForIt() throws Exception {
        // setup() runs the activity through create, start and resume, so its views exist before
        // the fields are filled.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.username)).setText("rina");
        ((TextView) login.findViewById(R.id.password)).setText("rina12345");
        login.findViewById(R.id.button).performClick();
        // The dialog only appears once the server has answered the login, and that answer arrives
        // on another thread, so the main looper must be run until it shows.
        waitFor("the center-number dialog", () -> login.centerDialog != null && login.centerDialog.isShowing());

        // Reads the newest entry of rina's outbox on the test server; its text is passed on
        // unchanged as the pushed token.
        String token = lastMessage("rina");
        // Builds the service through Robolectric so it has the test application as its context,
        // then calls onMessageReceived directly instead of going through Firebase delivery.
        Robolectric.buildService(W38sMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("app").addData("token", token).build());
        waitFor("the start after login", () -> {
            // peek does not consume the started intent, so each pass of the wait looks at the same
            // first one until it is the start screen.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return next != null && StartupActivity.class.getName().equals(next.getComponent().getClassName());
        });
        assertFalse(config().getToken().isEmpty());
    }

    @Test
    public void aTransactionPushOpensItsDetailsThroughTheStart() throws Exception {
        String token = signIn("budi", "rahasia123").getJSONObject("results").getString("token");
        // Places the order through the server with budi's fresh token; the order's id is what the
        // push and the details screen must agree on.
        int id = post("api/v2/order", "auth_username=budi&auth_token=" + token + "&voucher_id=2&phone=081234567890&pin=123456")
                .getJSONObject("results").getInt("id");
        // Grants POST_NOTIFICATIONS so a notification can be posted where the platform requires
        // that runtime permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Robolectric.buildService(W38sMessagingService.class).create().get().onMessageReceived(new RemoteMessage.Builder("app")
                .addData("title", "Transaksi #" + id).addData("body", "Transaksi berhasil")
                .addData("channel_id", "transactions").addData("transaction_id", String.valueOf(id)).build());

        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Each test has a new application, so the first posted notification is the one this push
        // produced.
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        // The pending intent's saved intent is what a tap on the notification would start.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        Robolectric.buildActivity(StartupActivity.class, tap).setup();
        Intent[] details = new Intent[1];
        waitFor("the transaction details", () -> {
            // get, unlike peek, consumes each started intent, so the loop skips past other screens
            // until the details screen appears; the one-element array lets the lambda keep the
            // match.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && TransactionDetailsActivity.class.getName().equals(next.getComponent().getClassName())) details[0] = next;
            return details[0] != null;
        });
        // The default 0 makes a missing id extra fail the check.
        assertEquals(id, details[0].getIntExtra("id", 0));
    }
}
