/*
 * Runs Google sign-in, sign-out or access revocation for a Unity game from a fragment with no
 * view, and reports the outcome back through UnityPlayer messages. On attach it checks Play
 * Services and builds a sign-in client that asks for an ID token and email. It then picks its
 * action from the static ACTION field, so callers must set ACTION before adding the fragment.
 * Sign-in reuses the last signed-in account when that account holds a token; otherwise it launches
 * the sign-in screen, whose result comes back through onActivityResult. A sent token or a
 * completed sign-out or revoke removes the fragment, while errors leave it attached.
 */
package com.pelmelin.cheauth;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.unity3d.player.UnityPlayer;

public class AuthFragment extends Fragment {
    /**
     * Passed to requestIdToken, so the ID token returned to Unity is issued for this client ID.
     */
    String clientId = "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com";
    // Action run on attach: 1 = sign out, 2 = revoke access, anything else = sign in
    public static int ACTION;
    /**
     * Tags the sign-in activity so onActivityResult can pick its result out from others delivered
     * to this fragment.
     */
    private final int REQUEST_SIGN_IN = 9001;
    /**
     * Set only in onAttach after Play Services passes, so the public actions depend on attach
     * having completed that far.
     */
    private GoogleSignInClient client;

    private Activity activity;

    public void signIn() {
        UnityPlayer.UnitySendMessage(Plugin.RECEIVER, Plugin.RECEIVE_DATA , Plugin.SIGN_IN);
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        // With no cached account, the interactive sign-in screen is shown and its result returns
        // to onActivityResult under REQUEST_SIGN_IN.
        if (account == null)
            startActivityForResult(client.getSignInIntent(), REQUEST_SIGN_IN);
        else
            sendIdToken(account);
    }

    public void signOut() {
        // Binding the listener to the activity scopes the callback to that activity's lifetime.
        client.signOut().addOnCompleteListener(activity, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // The task result is not checked, so Unity gets this message and the fragment is
                // removed whether the task succeeded or failed.
                UnityPlayer.UnitySendMessage(Plugin.RECEIVER, Plugin.RECEIVE_DATA , Plugin.SIGN_IN);
                finish();
            }
        });
    }

    public void switchOff() {
        client.revokeAccess().addOnCompleteListener(activity, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                UnityPlayer.UnitySendMessage(Plugin.RECEIVER, Plugin.RECEIVE_DATA , Plugin.SIGN_IN);
                finish();
            }
        });
    }

    private void sendIdToken(GoogleSignInAccount account) {
        String idToken = account.getIdToken();
        // A cached account with a null or empty token can't be reported, so the interactive flow
        // runs again to obtain one.
        if (idToken == null || idToken.equals("")) {
            startActivityForResult(client.getSignInIntent(), REQUEST_SIGN_IN);
        } else {
            UnityPlayer.UnitySendMessage(Plugin.RECEIVER, Plugin.RECEIVE_DATA, idToken);
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int code, Intent data){
        super.onActivityResult(requestCode, code, data);
        // Results with any other request code are passed to super and otherwise ignored.
        if (requestCode == REQUEST_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    private void handleSignInResult(@NonNull Task<GoogleSignInAccount> completeTask) {
        try {
            // getResult throws ApiException when sign-in failed or was cancelled, and its status
            // code is logged below.
            GoogleSignInAccount account = completeTask.getResult(ApiException.class);
            sendIdToken(account);
        } catch (ApiException e) {
            Log.w(Plugin.TAG, "signInResult:failed code=" + e.getStatusCode());
            Log.w(Plugin.TAG, "signInResult:failed message=" + e.getMessage());
            // The fragment is not removed here, and Plugin.launch clears it before the next
            // attempt.
            UnityPlayer.UnitySendMessage(Plugin.RECEIVER, Plugin.RECEIVE_ERROR, Plugin.ERROR_BAD_SIGNER);
        }
    }

    private void finish() {
        try {
            // commit can throw once the activity has saved its state, and such failures are only
            // logged, leaving the fragment attached.
            getFragmentManager().beginTransaction().remove(this).commit();
        } catch (Exception e) {
            Log.d(Plugin.TAG, "error finish --------> ");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // When this check fails, activity and client stay unset, so no action runs.
            if (!Plugin.checkPlayServices()) {
                UnityPlayer.UnitySendMessage(Plugin.RECEIVER, Plugin.RECEIVE_ERROR, Plugin.ERROR_NOT_AVAILABLE);
                return;
            }
            this.activity = activity;
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(clientId)
                    .requestEmail()
                    .build();
            client = GoogleSignIn.getClient(this.activity, gso);

            // For example, Plugin.sigOut sets ACTION to 1 before adding the fragment, so signOut
            // runs here.
            switch (ACTION) {
                case 1:
                    signOut();
                    break;
                case 2:
                    switchOff();
                    break;
                default:
                    signIn();
                    break;
            }
        } catch (Exception e) {
            // Any exception during client setup or the chosen action reaches Unity as the same
            // not_available error.
            UnityPlayer.UnitySendMessage(Plugin.RECEIVER, Plugin.RECEIVE_ERROR, Plugin.ERROR_NOT_AVAILABLE);
        }
    }
}
