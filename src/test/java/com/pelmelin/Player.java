/*
 * Base for the Robolectric tests. Before each test it empties the recorded Unity messages and
 * starts the game activity, and it gives subclasses helpers to run queued main-thread work and to
 * read what Unity heard.
 */
package com.pelmelin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts the game's player activity, as Unity does, and reads what Unity hears. */
@RunWith(RobolectricTestRunner.class)
public abstract class Player {
	protected ActivityController<com.pelmelin.base.Plugin> player;

	@Before
	public void startPlayer() {
		UnityPlayer.messages.clear();
		player = Robolectric.buildActivity(com.pelmelin.base.Plugin.class).setup();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static List<String> heard() {
		return UnityPlayer.messages;
	}

	/** The JSON that the i-th message carries. */
	protected static JSONObject heardJson(int i) throws JSONException {
		String message = heard().get(i);
		// A message is a method name, a space, then the payload, so the JSON starts after the
		// first space.
		return new JSONObject(message.substring(message.indexOf(' ') + 1));
	}
}
