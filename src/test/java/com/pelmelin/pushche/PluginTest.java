/*
 * Tests the push Plugin and MessagingService. The token and each push are passed to Unity, and
 * push types get their own notifications. Replies go over a socket to a chat server on this
 * machine, a tapped push is kept until cleared, local notifications go through the alarm manager,
 * and disable stops delivery.
 */
package com.pelmelin.pushche;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.pelmelin.Player;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

public class PluginTest extends Player {
	private Context context;
	private ShadowNotificationManager notifications;

	@Before
	public void setUp() {
		// Firebase instances and both classes' cached preferences are reset, so no state carries
		// over between tests.
		FirebaseInstanceId.clearInstancesForTest();
		FirebaseApp.clearInstancesForTest();
		Plugin.sharedPreferences = null;
		MessagingService.sharedPreferences = null;
		context = UnityPlayer.currentActivity;
		notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/**
	 * Builds a message from key and value pairs, delivers it to a new MessagingService, then runs
	 * the queued main-thread work.
	 */
	private static void push(String... data) {
		RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com");
		// Pairs are read two at a time, so data needs an even count.
		for (int i = 0; i < data.length; i += 2)
			message.addData(data[i], data[i + 1]);
		Robolectric.setupService(MessagingService.class).onMessageReceived(message.build());
		idle();
	}

	/** The line that the chat server, on this machine, gets from the code. */
	private static String serverLine(ServerSocket server) throws Exception {
		// Waits at most ten seconds for the connection, so a reply that never comes fails the test
		// instead of hanging it.
		server.setSoTimeout(10000);
		try (Socket client = server.accept()) {
			return new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
		}
	}

	@Test
	public void launchSendsTheTokenThenPassesPushesAndNewTokens() {
		Plugin.launch("a;b");
		idle();
		push("type", "invite_to_game", "alert", "Play?");
		Robolectric.setupService(MessagingService.class).onNewToken("token-2");
		idle();
		// Launch reports push availability, then the current token, empty here. The push is passed
		// on as its data JSON, and the new token is sent too.
		assertEquals(asList("Plugins.OnPushChecked true", "Plugins.OnTokenReceived ",
				"Plugins.OnPushReceived {\"type\":\"invite_to_game\",\"alert\":\"Play?\"}",
				"Plugins.OnTokenReceived token-2"), heard());
	}

	@Test
	public void eachPushTypeGetsItsNotificationAndPresentPinNone() {
		Plugin.launch("");
		idle();
		push("type", "user_msg", "alert", "Hi", "code", "c1");
		push("type", "invite_to_game", "alert", "Play?");
		push("type", "friendship_request", "alert", "Friends?");
		push("type", "tour_start_not", "alert", "Go");
		push("type", "present_pin", "alert", "Pin");
		// Four types get notifications and present_pin gets none; Unity hears launch's two
		// messages and all five pushes, seven in all.
		assertEquals(4, notifications.size());
		assertEquals(7, heard().size());
		assertEquals("Plugins.OnPushReceived {\"type\":\"present_pin\",\"alert\":\"Pin\"}", heard().get(6));
		String[] titles = {"New message", "Invitation to a game", "Friendship request", "The tournament starts"};
		// Ids go with the type: user_msg 101, invite 102, friendship 103, tournament 104.
		for (int i = 0; i < 4; i++)
			assertEquals(titles[i], notifications.getNotification(101 + i).extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Reply", notifications.getNotification(101).actions[0].title.toString());
		// Only the message notification has a Reply action.
		assertNull(notifications.getNotification(102).actions);
	}

	@Test
	public void pushWithoutAlertOrWithAnUnknownTypeIsShownAsNone() {
		Plugin.launch("");
		idle();
		push("type", "badge", "gcm.n.e", "1", "gcm.n.body", "Hi");
		assertEquals("", notifications.getNotification(101).extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Hi", notifications.getNotification(101).extras.getString(Notification.EXTRA_TEXT));
		// An unknown type without an alert still gets a notification, with an empty title and the
		// gcm.n.body text, while Unity gets only the type.
		assertEquals("Plugins.OnPushReceived {\"type\":\"badge\"}", heard().get(2));
	}

	@Test
	public void inlineReplyIsSentToTheServerThenTheNotificationCancelled() throws Exception {
		// A loopback server on a free port, with a backlog of 1, that replyPushData points the
		// code at.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			Plugin.replyPushData("127.0.0.1", server.getLocalPort());
			push("type", "user_msg", "alert", "Hi", "code", "c1");
			Notification.Action reply = notifications.getNotification(101).actions[0];
			Bundle text = new Bundle();
			// The quotes check that the reply text is escaped in the JSON sent.
			text.putCharSequence(MessagingService.KEY_REPLY, "Hello \"you\"");
			Intent results = new Intent();
			RemoteInput.addResultsToIntent(reply.getRemoteInputs(), results, text);
			// Fills the reply action's remote inputs with the text and fires its intent, as the
			// notification would.
			reply.actionIntent.send(context, 0, results);
			idle();
			// While sending, the notification's text turns to "...".
			assertEquals("...", notifications.getNotification(101).extras.getString(Notification.EXTRA_TEXT));
			// The line is the command followed by JSON with code and msg, with the reply's quotes
			// escaped.
			assertEquals("send_user_msg_code{\"code\":\"c1\", \"msg\":\"Hello \\\"you\\\"\"}", serverLine(server));
			// After 600 ms of clock the delayed cancel has run and no notification is left.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
			assertEquals(0, notifications.size());
		}
	}

	@Test
	public void replyScreenSendsTheTypedTextAndCloses() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			Plugin.replyPushData("127.0.0.1", server.getLocalPort());
			push("type", "user_msg", "alert", "Hi", "code", "c2");
			// Opens the reply screen with the intent the code builds for notification 101 and code
			// c2.
			ReplyActivity screen = Robolectric.buildActivity(ReplyActivity.class,
					ReplyActivity.getReplyMessageIntent(context, 101, "c2")).setup().get();
			((EditText) screen.findViewById(R.id.edit_reply)).setText(" See you ");
			screen.findViewById(R.id.button_send).performClick();
			// Spaces around the typed text are trimmed; sending also cancels the notification and
			// finishes the screen.
			assertEquals("send_user_msg_code{\"code\":\"c2\", \"msg\":\"See you\"}", serverLine(server));
			assertEquals(0, notifications.size());
			assertTrue(screen.isFinishing());
		}
	}

	@Test
	public void pushSettingIsStored() {
		Plugin.savePushSettings("push1", false);
		// Reading with a default of true shows that false was written.
		assertFalse(context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("push1", true));
	}

	@Test
	public void tappedPushIsCheckedUntilCleared() {
		Plugin.checkNotify();
		push("type", "invite_to_game", "alert", "Play?");
		push("type", "tour_start_not", "alert", "Go");
		// The invite was pushed first yet has id 102; its saved content intent reaches the
		// activity as a new intent.
		player.newIntent(shadowOf(notifications.getNotification(102).contentIntent).getSavedIntent());
		Plugin.checkNotify();
		// Without launch the pushes don't reach Unity, the first checkNotify sends nothing, and
		// after the tap checkNotify sends the invite.
		assertEquals(asList("Plugins.OnPushReceived {\"type\":\"invite_to_game\",\"alert\":\"Play?\"}"), heard());

		Plugin.clear();
		Plugin.checkNotify();
		assertEquals(1, heard().size());
		// After clear, checkNotify doesn't send the push again, and all notifications are gone.
		assertEquals(0, notifications.size());
	}

	@Test
	public void localNotificationShowsOnlyWhileTheGameIsPaused() throws Exception {
		Plugin.setLocalNotification("Come back", "Your move", 90);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// 90 seconds ahead on the elapsed-realtime clock: 90 × 1000 = 90000 ms.
		assertEquals(90000, alarm.getTriggerAtMs() - android.os.SystemClock.elapsedRealtime());
		alarm.operation.send();
		idle();
		// While the game is in front, the alarm shows nothing.
		assertEquals(0, notifications.size());

		player.pause();
		alarm.operation.send();
		idle();
		// After pause the alarm shows notification 1 with the given title.
		assertEquals("Come back", notifications.getNotification(1).extras.getString(Notification.EXTRA_TITLE));

		Plugin.clearScheduledNotification();
		assertEquals(0, notifications.size());
		// Clearing removes both the shown notification and the alarm.
		assertNull(alarms.getNextScheduledAlarm());
	}

	@Test
	public void disableUnregistersTheReceiver() throws Exception {
		Plugin.launch("");
		idle();
		Set<Thread> running = Thread.getAllStackTraces().keySet();
		Plugin.disable();
		// Threads that disable started are joined for up to five seconds each, so the
		// unregistering is done before the next push.
		for (Thread deleting : Thread.getAllStackTraces().keySet())
			if (!running.contains(deleting))
				deleting.join(5000);
		push("type", "present_pin", "alert", "Pin");
		// After disable the push adds nothing to launch's two messages.
		assertEquals(2, heard().size());
	}
}
