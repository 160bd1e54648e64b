/*
 * Tests the sign-in Plugin. Launch shows the sign-in screen, sends the returned account's id token
 * to Unity and removes the auth fragment. Cancel, sign-out, revoke and missing Play services each
 * have their own messages and fragment handling.
 */
package com.pelmelin.cheauth;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.pelmelin.Player;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class PluginTest extends Player {
	private ShadowActivity unity;

	@Before
	public void signedOut() {
		// Each test starts with Play services available and no signed-in account.
		GoogleApiAvailability.availability = ConnectionResult.SUCCESS;
		GoogleSignIn.getClient(player.get(), GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
		unity = shadowOf(player.get());
	}

	private Object fragment() {
		return UnityPlayer.currentActivity.getFragmentManager().findFragmentByTag("auth_fragment_che");
	}

	/** Opens the sign-in, which shows the screen, and returns what the screen gives back. */
	private void signIn(Intent screenResult) {
		new Plugin().launch();
		idle();
		// The screen is read from the intents started for a result, then answered as if the user
		// came back with screenResult.
		Intent screen = unity.getNextStartedActivityForResult().intent;
		assertEquals(GoogleSignInClient.ACTION_SIGN_IN, screen.getAction());
		unity.receiveResult(screen, Activity.RESULT_OK, screenResult);
		idle();
	}

	private static Intent account(String idToken) {
		return new Intent().putExtra(GoogleSignIn.EXTRA_EMAIL, "player@example.com").putExtra(GoogleSignIn.EXTRA_ID_TOKEN, idToken);
	}

	@Test
	public void launchSignsInThenSendsTheIdTokenAndKeepsTheAccount() {
		signIn(account("token-1"));
		// sign_in comes first, then the token, and on success the fragment is removed.
		assertEquals(asList("Plugins.OnAuthResult sign_in", "Plugins.OnAuthResult token-1"), heard());
		assertNull(fragment());

		new Plugin().launch();
		idle();
		assertNull(unity.getNextStartedActivityForResult());
		// With the account kept, a second launch opens no screen and sends sign_in and then the
		// token again, which is message 3.
		assertEquals("Plugins.OnAuthResult token-1", heard().get(3));
	}

	@Test
	public void cancelledSignInIsABadSignIn() {
		signIn(null);
		assertEquals("Plugins.OnAuthError bad_sign_in", heard().get(1));
		// A null result is bad_sign_in, and the fragment stays until clearFragment removes it.
		assertNotNull(fragment());
		Plugin.clearFragment();
		idle();
		assertNull(fragment());
	}

	@Test
	public void launchAfterACancelledSignInReplacesTheFragment() {
		signIn(null);
		signIn(account("token-2"));
		// Messages 0 and 1 are the cancelled attempt (sign_in, bad_sign_in), and 2 and 3 the
		// second one, which replaces the fragment and removes it.
		assertEquals("Plugins.OnAuthResult token-2", heard().get(3));
		assertNull(fragment());
	}

	@Test
	public void accountWithoutIdTokenShowsTheScreenAgain() {
		signIn(account(null));
		// An account without an id token makes the code open the sign-in screen again.
		assertEquals(GoogleSignInClient.ACTION_SIGN_IN, unity.getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void sigOutSignsOutAndRemovesTheFragment() {
		signIn(account("token-1"));
		Plugin.sigOut();
		idle();
		// Sign-out reports sign_in, forgets the account and removes the fragment.
		assertEquals("Plugins.OnAuthResult sign_in", heard().get(2));
		assertNull(GoogleSignIn.getLastSignedInAccount(player.get()));
		assertNull(fragment());

		signIn(null);
		Plugin.sigOut();
		idle();
		// It does the same after a cancelled attempt: message 5 follows that attempt's sign_in and
		// bad_sign_in.
		assertEquals("Plugins.OnAuthResult sign_in", heard().get(5));
		assertNull(fragment());
	}

	@Test
	public void switchOffRevokesAccess() {
		signIn(account("token-1"));
		Plugin.switchOff();
		idle();
		assertEquals("Plugins.OnAuthResult sign_in", heard().get(2));
		// switchOff also reports sign_in and leaves no signed-in account.
		assertNull(GoogleSignIn.getLastSignedInAccount(player.get()));
	}

	@Test
	public void withoutPlayServicesNothingIsAvailable() {
		GoogleApiAvailability.availability = ConnectionResult.SERVICE_MISSING;
		assertFalse(Plugin.checkPlayServices());
		// Without services the check is false, and not_available is the only message.
		assertEquals(asList("Plugins.OnAuthError not_available"), heard());
	}
}
