/*
 * Receives Firebase pushes, copies their data map into a JSON object, and picks a notification
 * channel, id, title and ticker from the "type" key. For every type except present_pin it posts a
 * notification; tapping it opens com.pelmelin.base.Plugin with the JSON as the "notify" extra. A
 * user_msg push also gets an inline reply action. Its reply intent is built by
 * NotificationPublisher on API 24 and later, or by ReplyActivity on older versions. After that,
 * each push, whether posted or not, is broadcast inside the app package as MESSAGE_INTENT with the
 * same JSON. A new token is broadcast as TOKEN_INTENT.
 */
package com.pelmelin.pushche;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Each of the four channel ids pairs with one of the four NOTIFY_ID values below. A new push
     * of a given type therefore replaces the earlier notification of that type instead of adding
     * another.
     */
    public static String NOTIFICATION_CHANNEL_ID = "NOTIFICATION_CHANNEL_ID_01";
    public static String NOTIFICATION_CHANNEL_ID_2 = "NOTIFICATION_CHANNEL_ID_02";
    public static String NOTIFICATION_CHANNEL_ID_3 = "NOTIFICATION_CHANNEL_ID_03";
    public static String NOTIFICATION_CHANNEL_ID_4 = "NOTIFICATION_CHANNEL_ID_04";
    /**
     * Set as the action on reply intents; NotificationPublisher.onReceive checks it to tell
     * replies apart from scheduled notifications.
     */
    public static String REPLY_ACTION = "com.pelmelin.che.REPLY_ACTION";
    public static final int NOTIFY_ID = 101;
    public static final int NOTIFY_ID_2 = 102;
    public static final int NOTIFY_ID_3 = 103;
    public static final int NOTIFY_ID_4 = 104;
    public static final String MESSAGE_INTENT = "MESSAGE_INTENT";
    public static final String TOKEN_INTENT = "TOKEN_INTENT";
    /**
     * The same key is used when building the RemoteInput and when reading the typed text back in
     * getReplyMessage.
     */
    public static String KEY_REPLY = "KEY_REPLY";
    /**
     * Static, so it is loaded once per process from NotificationPublisher.PREFS and reused for
     * later messages.
     */
    static SharedPreferences sharedPreferences;
    public static String[] translate;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Both checks end up holding getData(). A push that carries only a notification part gets
        // an empty map here.
        Map<String, String> data = null;
        if (remoteMessage.getData().size() > 0) {
            data = remoteMessage.getData();
        }

        if (remoteMessage.getNotification() != null) {
            data = remoteMessage.getData();
        }

        // Every data entry is copied as a string. The resulting JSON text is the payload of both
        // the tap intent and the MESSAGE_INTENT broadcast.
        JSONObject jData = new JSONObject();
        for (String key : data.keySet()) {
            try {
                jData.put(key, data.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Resources resources = getResources();
        MessageType type = MessageType.none;
        // The type string must match an enum constant name exactly; any other value, like a
        // missing type, means none.
        if (data.get("type") != null) {
            try {
                type = MessageType.valueOf(data.get("type"));
            } catch (IllegalArgumentException e) {
                type = MessageType.none;
            }
        }
        // The alert text becomes the content text of the posted notification; a push without one
        // shows the body of its notification part, if any.
        String message = data.get("alert");
        if (message == null && remoteMessage.getNotification() != null) {
            message = remoteMessage.getNotification().getBody();
        }

        // The packaged icon_notification drawable is the default large icon. It stays when there
        // is no from_avatar, and it is loaded again if the download throws.
        Bitmap bitmap;
        String avatarUrl = data.get("from_avatar");
        bitmap = BitmapFactory.decodeResource(resources, resources.getIdentifier("icon_notification", "drawable", getPackageName()));
        if (avatarUrl != null) {
            try {
                URL avatar = new URL(avatarUrl);
                // The avatar is fetched synchronously on the thread running onMessageReceived.
                // try-with-resources closes the stream before the finally block disconnects,
                // whether decoding succeeds or not.
                HttpURLConnection conn = (HttpURLConnection) avatar.openConnection();
                conn.setDoInput(true);
                conn.connect();
                try (InputStream input = conn.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(input);
                } finally {
                    conn.disconnect();
                }
            } catch(Exception e) {
                bitmap = BitmapFactory.decodeResource(resources, resources.getIdentifier("icon_notification", "drawable", getPackageName()));
            }
        }


        // Types without a case keep these defaults. For example, "none" still posts under channel
        // NOTIFICATION_CHANNEL_ID_01 with id 101 and an empty title and ticker.
        String ticker = "";
        String title = "";
        String pushCode = "";
        String channel = NOTIFICATION_CHANNEL_ID;
        int id = NOTIFY_ID;

        // Strings are resolved by name with getIdentifier in the app's own package, so each named
        // string resource must exist there.
        switch (type) {
            case user_msg:
                channel = NOTIFICATION_CHANNEL_ID;
                ticker = resources.getString(resources.getIdentifier("new_msg", "string", getPackageName()));
                title = resources.getString(resources.getIdentifier("new_msg", "string", getPackageName()));
                id = NOTIFY_ID;

                // Only user_msg reads "code". It identifies the message the inline reply answers
                // and travels in the reply intent.
                pushCode = data.get("code").toString();
                break;
            case invite_to_game:
                channel = NOTIFICATION_CHANNEL_ID_2;
                ticker = resources.getString(resources.getIdentifier("invite_to_game", "string", getPackageName()));
                title = resources.getString(resources.getIdentifier("invite_to_game", "string", getPackageName()));
                id = NOTIFY_ID_2;
                break;
            case friendship_request:
                channel = NOTIFICATION_CHANNEL_ID_3;
                ticker = resources.getString(resources.getIdentifier("invite_friend", "string", getPackageName()));
                title = resources.getString(resources.getIdentifier("invite_friend", "string", getPackageName()));
                id = NOTIFY_ID_3;
                break;
            case tour_start_not:
                channel = NOTIFICATION_CHANNEL_ID_4;
                ticker = resources.getString(resources.getIdentifier("tour", "string", getPackageName()));
                title = resources.getString(resources.getIdentifier("tour", "string", getPackageName()));
                id = NOTIFY_ID_4;
                break;
        }

        // A present_pin push posts nothing here but still reaches the broadcast at the end.
        if (type != MessageType.present_pin) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Create the channel for the notification
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // This runs on every posted push and names the channel after the current title. On
                // API 26 and later the channel has to exist before notify, or the notification is
                // not shown.
                NotificationChannel mChannel = new NotificationChannel(channel, title, NotificationManager.IMPORTANCE_HIGH);
                mChannel.enableLights(true);
                mChannel.setLightColor(Color.GREEN);
                mChannel.setVibrationPattern(new long[]{0, 500, 500});
                mChannel.enableVibration(true);
                notificationManager.createNotificationChannel(mChannel);
            }

            Intent resultIntent = new Intent(this, com.pelmelin.base.Plugin.class);
            // NEW_TASK is required to start an activity from a service context. SINGLE_TOP with
            // CLEAR_TOP reuses a running Plugin instance instead of stacking a new one.
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            resultIntent.putExtra("notify", jData.toString());
            // The notification id is the request code, so each type keeps its own PendingIntent
            // and a new payload replaces only the "notify" extra of the same type.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, id, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, channel);
            mBuilder.setContentIntent(resultPendingIntent)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setSmallIcon(resources.getIdentifier("icon_action_bar", "drawable", getPackageName()))
                    .setLargeIcon(bitmap)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setLights(Color.GREEN, 3000, 3000)
                    .setTicker(ticker)
                    .setContentTitle(title)
                    .setContentText(message);

            // The reply string is looked up before the type check, so it must exist even for types
            // that show no reply action.
            String replyLabel = resources.getString(resources.getIdentifier("reply", "string", getPackageName()));
            Notification notification;
            if (type == MessageType.user_msg) {
                // The typed text is stored under KEY_REPLY in the extras of the reply
                // PendingIntent when the user sends it.
                RemoteInput remoteInput = new RemoteInput.Builder(KEY_REPLY)
                        .setLabel(replyLabel)
                        .build();
                mBuilder.addAction(new NotificationCompat.Action.Builder(
                        android.R.drawable.ic_menu_send,
                        replyLabel, getReplyPendingIntent(id, pushCode))
                        .addRemoteInput(remoteInput)
                        .build());
            }

            // Default lights and the auto-cancel and show-lights flags are added on top of the
            // builder settings before posting.
            notification = mBuilder.getNotification();
            notification.defaults |= Notification.DEFAULT_LIGHTS;
            notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
            notificationManager.notify(id, notification);
        }

        Log.i("PUSH", "onMessageReceived---------------------> " + jData.toString());

        // The "push1" preference, which defaults to true, is only logged; it does not affect
        // posting or broadcasting.
        if (sharedPreferences == null) {
            sharedPreferences = this.getSharedPreferences(NotificationPublisher.PREFS, 0);
        }

        if (sharedPreferences != null) {
            boolean pushState = sharedPreferences.getBoolean("push1", true);
            Log.i("PUSH", "pushState---------------------> " + pushState);
        }

        // setPackage limits delivery to receivers in this app. The broadcast goes out for every
        // type, including present_pin and none.
        Intent intent = new Intent(MESSAGE_INTENT);
        intent.setPackage(getPackageName());
        intent.putExtra("notify", jData.toString());
        sendBroadcast(intent);

    }

    /**
     * On API 24 (N) and later the reply goes to the NotificationPublisher receiver without opening
     * any UI; older versions open ReplyActivity instead. Both use request code 0 with
     * FLAG_UPDATE_CURRENT, so a newer reply intent overwrites the notification id and code extras
     * of the previous one.
     */
    private PendingIntent getReplyPendingIntent(int id, String pushCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Intent intent = NotificationPublisher.getReplyMessageIntent(this, id, pushCode);
            return PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            Intent intent = ReplyActivity.getReplyMessageIntent(this, id, pushCode);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return PendingIntent.getActivity(
                    this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }


    /**
     * Returns the text typed under KEY_REPLY, or null when the intent carries no RemoteInput
     * results.
     */
    public static CharSequence getReplyMessage(Intent intent) {
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        if (remoteInput != null) {
            return remoteInput.getCharSequence(KEY_REPLY);
        }
        return null;
    }

    /**
     * The token is not stored here; it is only forwarded under the "token" extra to receivers in
     * this package.
     */
    @Override
    public void onNewToken(String s) {
        Intent intent = new Intent(TOKEN_INTENT);
        intent.setPackage(getPackageName());
        intent.putExtra("token", s);
        sendBroadcast(intent);
    }

    /**
     * Constant names are the exact values expected in the "type" key of the push data.
     */
    private enum MessageType {
        user_msg,
        invite_to_game,
        present_pin,
        friendship_request,
        tour_start_not,
        none
    }
}
