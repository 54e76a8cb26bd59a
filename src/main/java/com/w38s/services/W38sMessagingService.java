/*
 * Receives Firebase Cloud Messaging pushes and registration tokens. On creation it makes three
 * notification channels on Android O and later, and onNewToken stores each new token through
 * AppConfig. onMessageReceived first copies the notification block's title, body and channel id
 * into the data map. It then either broadcasts a "token" value to receivers inside this app's
 * package, or builds a notification whose tap opens StartupActivity with an "action" and "data"
 * extra picked from the payload keys. A notification is posted only when POST_NOTIFICATIONS is
 * granted.
 */
package com.w38s.services;

import agenpulsa.expay.R;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import app.account.AppConfig;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.w38s.StartupActivity;

import java.util.Map;

public class W38sMessagingService extends FirebaseMessagingService {
    /**
     * Each channel is created only when no channel with that id exists yet, so running this on
     * every service creation leaves existing channels alone. A message's channel_id must name one
     * of "transactions", "promo" or "info" to land on a channel made here.
     */
    private void createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create channel to show notifications.
            NotificationManager notificationManager
                    = getSystemService(NotificationManager.class);
            if (notificationManager.getNotificationChannel("transactions") == null) {
                NotificationChannel channel = new NotificationChannel("transactions",
                        getString(R.string.transactions_status),
                        NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(channel);
            }
            if (notificationManager.getNotificationChannel("promo") == null) {
                NotificationChannel channel = new NotificationChannel("promo",
                        getString(R.string.promotions),
                        NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(channel);
            }
            if (notificationManager.getNotificationChannel("info") == null) {
                NotificationChannel channel = new NotificationChannel("info",
                        getString(R.string.information),
                        NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * On API 24 and later this returns the compat importance constant, otherwise the compat
     * priority constant; the value goes to setPriority, which on O and later is superseded by the
     * channel's importance.
     */
    private int getNotificationPriority() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? NotificationManagerCompat.IMPORTANCE_HIGH : NotificationCompat.PRIORITY_HIGH;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Channels are made here so they already exist before any message reaches
        // onMessageReceived.
        createNotificationChannels();
    }

    @Override
    public void onNewToken(String token) {
        // Stores the new token so other code can read it later through AppConfig.
        AppConfig.getInstance(getApplicationContext()).saveFcmToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // channelId starts as null, so a message that never supplies channel_id is dropped at the
        // null check below.
        String title, body, channelId = null;
        Intent activityIntent;
        PendingIntent pendingIntent;
        int notificationId;

        Map<String, String> data = remoteMessage.getData();

        // Fields read from the object returned by getNotification() overwrite same-named keys in data. Every
        // later check therefore reads only the map.
        if (remoteMessage.getNotification() != null) {
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            if (notification.getTitle() != null) {
                data.put("title", notification.getTitle());
            }
            if (notification.getBody() != null) {
                data.put("body", notification.getBody());
            }
            if (notification.getChannelId() != null) {
                data.put("channel_id", notification.getChannelId());
            }
        }

        // A message carrying "token" never produces a notification, even when it also has a title
        // and body; setPackage keeps the broadcast inside this app.
        if (data.containsKey("token")) {
            // Broadcast the received token.
            Intent intent = new Intent();
            intent.setAction("com.w38s.TOKEN_RECEIVER");
            intent.setPackage(getPackageName());
            intent.putExtra("token", data.get("token"));
            sendBroadcast(intent);
        }
        else {
            // containsKey only proves the key exists, so the values are checked for null again
            // below, and channel_id is required there too.
            if (!data.containsKey("title") || !data.containsKey("body")) {
                return;
            }

            title = data.get("title");
            body = data.get("body");
            if (data.containsKey("channel_id")) channelId = data.get("channel_id");

            if (title == null || body == null || channelId == null) {
                return;
            }

            // The millisecond clock cast to int serves as the PendingIntent request code, so each
            // notification gets its own PendingIntent and its extras are not merged into an
            // earlier one with the same intent.
            notificationId = (int) System.currentTimeMillis();
            activityIntent = new Intent(this, StartupActivity.class);
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            // The first matching key wins, in this order: transaction_id, trxID, deposit_id,
            // webview, popup_webview, popup. With none of them, StartupActivity opens with no
            // action extra.
            if (data.containsKey("transaction_id")) {
                activityIntent.putExtra("action", "transaction_details");
                activityIntent.putExtra("data", data.get("transaction_id"));
            }
            else if (data.containsKey("trxID")) {
                activityIntent.putExtra("action", "transaction_details");
                activityIntent.putExtra("data", data.get("trxID"));
            }
            else if (data.containsKey("deposit_id")) {
                activityIntent.putExtra("action", "deposit_details");
                activityIntent.putExtra("data", data.get("deposit_id"));
            }
            else if (data.containsKey("webview")) {
                activityIntent.putExtra("action", "webview");
                activityIntent.putExtra("data", data.get("webview"));
            }
            else if (data.containsKey("popup_webview")) {
                activityIntent.putExtra("action", "popup_webview");
                activityIntent.putExtra("data", data.get("popup_webview"));
            }
            else if (data.containsKey("popup")) {
                activityIntent.putExtra("action", "popup");
                activityIntent.putExtra("data", data.get("popup"));
            }
            // Android 12 (API 31) and later require an explicit mutability flag on a
            // PendingIntent, so FLAG_IMMUTABLE is passed there and no flags earlier.
            pendingIntent = PendingIntent.getActivity(
                    this,
                    notificationId,
                    activityIntent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0
            );

            // setAutoCancel removes the notification once it is tapped and its content intent is
            // sent.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setStyle(new NotificationCompat.BigTextStyle())
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setPriority(getNotificationPriority());

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            // Without the permission, the message is dropped silently after all the work above.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                // The notification id counts seconds, unlike the request code above; two messages
                // within the same second share an id, so the later one replaces the earlier on
                // screen.
                notificationManager.notify((int) (System.currentTimeMillis() / 1000), notificationBuilder.build());
            }
        }
    }
}
