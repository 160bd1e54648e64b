// Stand-in for the Unity player (com.unity3d.player.UnityPlayer), which the Unity engine provides:
// it holds the player activity, keeps every message sent to the game so a test can read it, and
// prints each one for a run.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends FrameLayout {
	public static Activity currentActivity;
	/** Every message sent to the game, in order, as "object.method message". */
	public static final List<String> messages = new ArrayList<String>();

	/** The player's last lifecycle call: "pause", "resume" or "quit". */
	public String state = "";

	public UnityPlayer(Context context) {
		super(context);
	}

	public static void UnitySendMessage(String object, String method, String message) {
		String line = object + "." + method + " " + message;
		messages.add(line);
		System.out.println(line);
	}

	public void pause() {
		state = "pause";
	}

	public void resume() {
		state = "resume";
	}

	public void quit() {
		state = "quit";
	}
}
