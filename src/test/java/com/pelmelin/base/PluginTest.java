/*
 * Checks the base player activity: each lifecycle step is stored in the "prefs" preferences and
 * passed to the Unity view, and the tablet and rotation-lock checks.
 */
package com.pelmelin.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;
import android.view.ViewGroup;

import com.pelmelin.Player;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PluginTest extends Player {
	private String stored() {
		return UnityPlayer.currentActivity.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("ACTIVITY_STATE", null);
	}

	@Test
	public void lifecycleStateIsStoredAndPassedToThePlayer() {
		// The Unity view is expected as the first child of the content view.
		UnityPlayer unity = (UnityPlayer) ((ViewGroup) player.get().findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("resume", stored());
		player.pause();
		assertEquals("pause", stored());
		assertEquals("pause", unity.state);
		player.resume();
		assertEquals("resume", stored());
		assertEquals("resume", unity.state);
		// Destroy is expected to store and pass "quit", with no state of its own for stop.
		player.pause().stop().destroy();
		assertEquals("quit", stored());
		assertEquals("quit", unity.state);
	}

	@Test
	public void tabletFromADiagonalOf6Point7Inches() {
		// At 160 dp per inch, 800x1280 dp is 5 by 8 inches, about 9.4 inches across, above 6.7;
		// 360x640 dp is 2.25 by 4 inches, about 4.6 across, below it.
		RuntimeEnvironment.setQualifiers("w800dp-h1280dp-mdpi");
		assertTrue(Plugin.checkIsTablet());
		RuntimeEnvironment.setQualifiers("w360dp-h640dp-xxhdpi");
		assertFalse(Plugin.checkIsTablet());
	}

	@Test
	public void rotationIsLockedUnlessAutoRotateIsOn() {
		assertTrue(Plugin.checkIsRotateLocked());
		// With the setting unset rotation counts as locked; setting it to 1 turns auto-rotate on.
		Settings.System.putInt(UnityPlayer.currentActivity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
		assertFalse(Plugin.checkIsRotateLocked());
	}
}
