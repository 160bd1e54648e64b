/*
 * Handles two kinds of broadcast. A reply intent carrying REPLY_ACTION, built by
 * getReplyMessageIntent, holds the notification id and the message code. onReceive reads the
 * inline reply text and sends it with the code through SocketClient.sendMessage. It then shows a
 * low-priority "..." notification under NOTIFY_ID and cancels it 600 ms later. Any other intent
 * should carry a ready Notification and its id, which are posted only when the stored activity
 * state reads "pause".
 */
package com.pelmelin.pushche;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;

import androidx.core.app.NotificationCompat;

public class NotificationPublisher extends BroadcastReceiver {
    public static String NOTIFICATION_ID = "notification-id";
    public static String NOTIFICATION = "notification";
    private static String KEY_NOTIFICATION_ID = "KEY_NOTIFICATION_ID";
    private static String KEY_MESSAGE_ID = "KEY_MESSAGE_ID";
    public static final String PREFS = "prefs";
    /**
     * Key of the stored activity state in the PREFS file. Only the value "pause" lets scheduled
     * notifications post.
     */
    public static final String PREFS_KEY = "ACTIVITY_STATE";
    SharedPreferences sharedPreferences;

    public static Intent getReplyMessageIntent(Context context, int notificationId, String messageId) {
        Intent intent = new Intent(context, NotificationPublisher.class);
        intent.setAction(MessagingService.REPLY_ACTION);
        intent.putExtra(KEY_NOTIFICATION_ID, notificationId);
        intent.putExtra(KEY_MESSAGE_ID, messageId);
        return intent;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {

        if (MessagingService.REPLY_ACTION.equals(intent.getAction())) {
            // The result is null when the intent holds no RemoteInput results.
            String messageBody = (String) MessagingService.getReplyMessage(intent);

            SocketClient.sendMessage(context, intent.getStringExtra(KEY_MESSAGE_ID), messageBody);

            final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification repliedNotification = new NotificationCompat.Builder(context, MessagingService.NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.icon_notification)
                    .setContentText("...")
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setOnlyAlertOnce(true)
                    .build();
            // Using NOTIFY_ID replaces the user_msg notification that held the reply action with
            // this placeholder.
            notificationManager.notify(MessagingService.NOTIFY_ID, repliedNotification);

            // new Handler() binds to the looper of the calling thread; onReceive runs on the main
            // thread, so the cancel is posted there.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    notificationManager.cancel(MessagingService.NOTIFY_ID);
                }
            }, 600);
        } else {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // If the extras are missing, the notification is null and the id falls back to 0.
            Notification notification = intent.getParcelableExtra(NOTIFICATION);
            int notificationId = intent.getIntExtra(NOTIFICATION_ID, 0);

            try {
                if (sharedPreferences == null) {
                    sharedPreferences = context.getSharedPreferences(PREFS, 0);
                }
                if (sharedPreferences != null) {
                    String state = sharedPreferences.getString(PREFS_KEY, "resume");
                    // With no stored state the default "resume" applies, so nothing is posted.
                    if (state != null && state.equals("pause")) {
                        notificationManager.notify(notificationId, notification);
                    }
                } else {
                    notificationManager.notify(notificationId, notification);
                }
            } catch (Exception e) {

            }

        }
    }
}
