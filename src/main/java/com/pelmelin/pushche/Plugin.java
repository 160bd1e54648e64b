/*
 * Bridges Firebase push messaging, locally scheduled notifications and notification cleanup to a
 * Unity game, reporting events to the Unity object "Plugins" through UnitySendMessage. launch must
 * run first: it sets up Firebase, sends the current token and registers the receiver that later
 * forwards push payloads and token updates, and disable undoes that registration. Two static
 * fields carry state between calls: sharedPreferences holds the "prefs" file that SocketClient
 * reads server settings from, and pendingIntent holds the alarm that clearScheduledNotification
 * cancels.
 */
package com.pelmelin.pushche;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

public final class Plugin
{
    public static String[] translate;
    /**
     * Created by launch and unregistered by disable, so disable needs launch to have run first.
     */
    private static BroadcastReceiver receiver = null;
    static SharedPreferences sharedPreferences = null;
    /**
     * Latest alarm from setLocalNotification, kept so clearScheduledNotification can cancel it;
     * null until one is scheduled.
     */
    static PendingIntent pendingIntent = null;

    static void launch(final String trans)
    {
        checkPlayServices();

        // Split on semicolons, e.g. "Yes;No" gives {"Yes","No"}, and an empty string gives one
        // empty element.
        MessagingService.translate = trans.split(";");

        FirebaseApp.initializeApp(UnityPlayer.currentActivity);

        FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
        // Null before Firebase has issued a token; Unity then gets an empty string, and a token
        // sent later in a TOKEN_INTENT broadcast reaches the same handler below.
        final String token = instanceId.getToken();

        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                UnityPlayer.UnitySendMessage("Plugins", "OnTokenReceived", (token == null ? "" : token));
            }
        });

        receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // A broadcast with a "notify" extra is forwarded as a push even if it also has
                // "token"; null values become empty strings.
                if (intent.hasExtra("notify"))
                {
                    final String notify = intent.getStringExtra("notify");
                    UnityPlayer.UnitySendMessage("Plugins", "OnPushReceived", (notify == null ? "" : notify));
                }
                else if (intent.hasExtra("token"))
                {
                    final String token = intent.getStringExtra("token");
                    UnityPlayer.UnitySendMessage("Plugins", "OnTokenReceived", (token == null ? "" : token));
                }
            }
        };
        // One receiver is registered for both actions; RECEIVER_NOT_EXPORTED stops other apps from
        // sending to it.
        ContextCompat.registerReceiver(UnityPlayer.currentActivity, receiver, new IntentFilter("MESSAGE_INTENT"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(UnityPlayer.currentActivity, receiver, new IntentFilter("TOKEN_INTENT"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Saves the server address under SocketClient's keys, which its background request reads back
     * before connecting.
     */
    static void replyPushData(final String host, final int port)
    {
        Context appContext = UnityPlayer.currentActivity.getApplicationContext();

        if (sharedPreferences == null)
            sharedPreferences = appContext.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor ed = sharedPreferences.edit();
            ed.putString(SocketClient.HOST, host);
            ed.putInt(SocketClient.PORT, port);
            ed.apply();
        }
    }

    static void savePushSettings(String key, boolean val)
    {
        Context appContext = UnityPlayer.currentActivity.getApplicationContext();

        if (sharedPreferences == null)
            sharedPreferences = appContext.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor ed = sharedPreferences.edit();
            ed.putBoolean(key, val);
            ed.apply();
        }
    }

    /**
     * Forwards a non-empty "notify" extra from the activity's intent; clear removes that extra so
     * a later call does not resend it.
     */
    static void checkNotify()
    {
        String data = UnityPlayer.currentActivity.getIntent().getStringExtra("notify");
        if (data != null && !data.isEmpty())
            UnityPlayer.UnitySendMessage("Plugins", "OnPushReceived", data);
    }

    static void clear()
    {
        Intent intent = UnityPlayer.currentActivity.getIntent();
        if (intent != null)
        {
            if (intent.hasExtra("notify"))
                intent.removeExtra("notify");
            if (intent.hasExtra("token"))
                intent.removeExtra("token");
        }

        Context appContext = UnityPlayer.currentActivity.getApplicationContext();
        NotificationManager manager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
    }

    static void clearScheduledNotification()
    {
        Context appContext = UnityPlayer.currentActivity.getApplicationContext();
        NotificationManager manager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();

        Activity activity = UnityPlayer.currentActivity;
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

        if (pendingIntent != null)
            alarmManager.cancel(pendingIntent);
    }

    static void setLocalNotification(String title, String msg, int min)
    {
        Activity activity = UnityPlayer.currentActivity;

        Notification.Builder builder = new Notification.Builder(activity);
        Resources resources = activity.getResources();

        // Tapping the notification opens the com.pelmelin.base.Plugin activity, clearing
        // activities above it if it is already in the task.
        Intent notifyIntent = new Intent(activity, com.pelmelin.base.Plugin.class);
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent intent = PendingIntent.getActivity(activity, 0, notifyIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
        Bitmap bitmap = BitmapFactory.decodeResource(resources, resources.getIdentifier("icon_notification", "drawable", activity.getPackageName()));
        builder.setContentIntent(intent).setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).setSmallIcon(resources.getIdentifier("icon_action_bar", "drawable", activity.getPackageName())).setLargeIcon(bitmap).setWhen(System.currentTimeMillis()).setAutoCancel(true).setLights(Color.GREEN, 3000, 3000);

        builder.setContentTitle(title);
        builder.setContentText(msg);

        Notification notification = builder.getNotification();

        Intent notificationIntent = new Intent(activity, NotificationPublisher.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, 1);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, notification);

        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call with
        // its extras replaced, and AlarmManager.set replaces an alarm for an equal PendingIntent,
        // so only the latest notification stays scheduled.
        pendingIntent = PendingIntent.getBroadcast(activity, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The delay is min times 1000 milliseconds, so min counts seconds: min = 90 fires 90000 ms
        // later on the boot-relative clock that ELAPSED_REALTIME_WAKEUP uses, waking the device.
        long futureInMillis = SystemClock.elapsedRealtime() + (min * 1000);
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);
    }

    /**
     * The Firebase instance ID is deleted on a new thread because deleteInstanceId blocks on
     * network I/O, while the receiver is unregistered at once without waiting for that deletion.
     */
    static void disable()
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
                    instanceId.deleteInstanceId();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }).start();

        UnityPlayer.currentActivity.unregisterReceiver(receiver);
    }

    private static void checkPlayServices()
    {
        // Reports "true" without querying Play services.
        UnityPlayer.UnitySendMessage("Plugins", "OnPushChecked", "true");
    }
}
