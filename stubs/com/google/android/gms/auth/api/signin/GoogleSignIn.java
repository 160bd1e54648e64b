// Stand-in for Google sign-in (com.google.android.gms.auth.api.signin), which needs the Google
// Play services app: it keeps the signed-in account, none at first. The sign-in screen is the
// host's part: whoever plays it returns a result intent that carries the account's email
// (EXTRA_EMAIL) and ID token (EXTRA_ID_TOKEN).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
	public static final String EXTRA_EMAIL = "email";
	public static final String EXTRA_ID_TOKEN = "id_token";

	static GoogleSignInAccount signedIn;

	public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
		return new GoogleSignInClient(options);
	}

	public static GoogleSignInAccount getLastSignedInAccount(Context context) {
		return signedIn;
	}

	/** The account that the sign-in screen returned, kept as signed in; a result without one fails. */
	public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
		if (data == null || data.getStringExtra(EXTRA_EMAIL) == null)
			return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED, "Sign-in cancelled")));
		signedIn = new GoogleSignInAccount(data.getStringExtra(EXTRA_ID_TOKEN));
		return Tasks.forResult(signedIn);
	}
}
