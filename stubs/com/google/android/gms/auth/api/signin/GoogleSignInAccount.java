// Part of the stand-in for Google sign-in (see GoogleSignIn.java): a signed-in account.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
	final String email;
	private final String idToken;

	GoogleSignInAccount(String email, String idToken) {
		this.email = email;
		this.idToken = idToken;
	}

	public String getIdToken() {
		return idToken;
	}
}
