// Part of the stand-in for Google sign-in (see GoogleSignIn.java).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
	/** The sign-in screen's action; its extras say what the game asks for. */
	public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

	private final GoogleSignInOptions options;

	GoogleSignInClient(GoogleSignInOptions options) {
		this.options = options;
	}

	public Intent getSignInIntent() {
		return new Intent(ACTION_SIGN_IN)
				.putExtra("server_client_id", options.serverClientId)
				.putExtra("request_email", options.email);
	}

	public Task<Void> signOut() {
		GoogleSignIn.signedIn = null;
		return Tasks.forResult(null);
	}

	/** Signs out and takes back what the game was granted. */
	public Task<Void> revokeAccess() {
		GoogleSignIn.signedIn = null;
		return Tasks.forResult(null);
	}
}
