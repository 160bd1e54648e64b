/*
 * Entry points called from Unity that manage one AuthFragment, kept under the tag
 * "auth_fragment_che" on Unity's current activity. Each entry point reuses the tagged fragment if
 * there is one. Otherwise it sets AuthFragment.ACTION and then adds a new fragment, which reads
 * that static when attached. Outcomes reach Unity as messages to the RECEIVER object's
 * OnAuthResult or OnAuthError methods, and the strings here name the methods and the payload
 * codes.
 */
package com.pelmelin.cheauth;

import android.app.Activity;
import android.app.FragmentManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.unity3d.player.UnityPlayer;

public class Plugin {
    public static String ACTION = "ACTION";
    public static final String TAG = "AUTH";

    public static final String RECEIVE_DATA = "OnAuthResult";
    public static final String RECEIVE_ERROR = "OnAuthError";
    public static final String SIGN_IN = "sign_in";

    public static final String ERROR_BAD_SIGNER = "bad_sign_in";
    public static final String ERROR_NOT_AVAILABLE = "not_available";

    /**
     * Name of the Unity GameObject that every UnitySendMessage call in this package targets.
     */
    public static final String RECEIVER = "Plugins";

    public void launch() {
        Activity activity = UnityPlayer.currentActivity;
        AuthFragment fragment = new AuthFragment();
        // Reset to 0 so sign-in runs even when an earlier sign-out or revoke left ACTION at 1 or
        // 2.
        AuthFragment.ACTION = 0;
        // An earlier fragment, such as one kept after a failed sign-in, is removed first.
        clearFragment();
        // A fragment with no view is enough, because all of its work starts in onAttach.
        activity.getFragmentManager().beginTransaction().add(fragment, "auth_fragment_che").commit();
    }

    public static void clearFragment() {
        Activity activity = UnityPlayer.currentActivity;

        FragmentManager fm = activity.getFragmentManager();
        AuthFragment fragment = (AuthFragment) fm.findFragmentByTag("auth_fragment_che");

        // commitAllowingStateLoss lets the removal go through even after the activity has saved
        // its state, where plain commit would throw.
        if (fragment != null) fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
    }

    public static void sigOut() {
        Activity activity = UnityPlayer.currentActivity;

        FragmentManager fm = activity.getFragmentManager();
        AuthFragment fragment = (AuthFragment) fm.findFragmentByTag("auth_fragment_che");

        // An attached fragment already holds its client, so the action is called directly instead
        // of going through ACTION.
        if (fragment != null)
            fragment.signOut();
        else {
            fragment = new AuthFragment();
            // Set before the commit so the new fragment reads 1 when it attaches and signs out.
            AuthFragment.ACTION = 1;
            activity.getFragmentManager().beginTransaction().add(fragment, "auth_fragment_che").commit();
        }
    }

    public static void switchOff() {
        Activity activity = UnityPlayer.currentActivity;

        FragmentManager fm = activity.getFragmentManager();
        AuthFragment fragment = (AuthFragment) fm.findFragmentByTag("auth_fragment_che");

        if (fragment != null)
            fragment.switchOff();
        else {
            fragment = new AuthFragment();
            AuthFragment.ACTION = 2;
            activity.getFragmentManager().beginTransaction().add(fragment, "auth_fragment_che").commit();
        }
    }

    public static boolean checkPlayServices() {
        Activity activity = UnityPlayer.currentActivity;
        final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(activity);
        // Any result other than SUCCESS returns false. A user-resolvable result, such as an
        // outdated Play Services, first shows the Play Services dialog under request code 9000.
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(activity, result, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            UnityPlayer.UnitySendMessage(Plugin.RECEIVER, Plugin.RECEIVE_ERROR, Plugin.ERROR_NOT_AVAILABLE);
            return false;
        }
        return true;
    }
}
