// Stand-in for Play services' availability check (com.google.android.gms.common.GoogleApiAvailability),
// which asks the Google Play services app: services are available (SUCCESS) unless a test's own
// code sets another ConnectionResult code.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {
	/** Set by a test's own code only. */
	public static int availability = ConnectionResult.SUCCESS;

	private static final GoogleApiAvailability instance = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() {
		return instance;
	}

	public int isGooglePlayServicesAvailable(Context context) {
		return availability;
	}

	/** Missing, outdated or disabled services the user can install, update or enable. */
	public boolean isUserResolvableError(int errorCode) {
		return errorCode == ConnectionResult.SERVICE_MISSING
				|| errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
				|| errorCode == ConnectionResult.SERVICE_DISABLED;
	}

	public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
		return new AlertDialog.Builder(activity)
				.setMessage("Google Play services are unavailable (" + errorCode + ").")
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
