/*
 * Records Android lifecycle changes for a Unity-hosted activity and provides two static device
 * queries for code that runs alongside the Unity player. On pause, resume and destroy, the state
 * ("pause", "resume" or "quit") is written to private preferences before the Unity player is told
 * about it. checkIsTablet and checkIsRotateLocked reach the activity through
 * UnityPlayer.currentActivity, so they need a running Unity activity.
 */
package com.pelmelin.base;

import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class Plugin extends UnityPlayerActivity {
	public static final String PREFS = "prefs";
	public static final String PREFS_KEY = "ACTIVITY_STATE";

	static UnityPlayer	player;
	SharedPreferences	sharedPreferences;
	
    @Override
    protected void onPause() {
        try{
        	saveData("pause");
        	// The state is saved before the player call, so the save is kept even if the call
        	// throws into the catch.
        	mUnityPlayer.pause();
        }
        catch ( Exception e ){
        	;
        }
        super.onPause();
    }
    
    @Override
    protected void onResume() {
    	try{
    		saveData("resume");
    		mUnityPlayer.resume();
    	}
    	catch ( Exception e ){
    		;
    	}
        super.onResume();
    }
    

    @Override
    protected void onDestroy() {
    	try{
    		saveData("quit");
    		mUnityPlayer.quit();
    	}
    	catch ( Exception e ){
    		;
    	}
    	
    	try{
    		super.onDestroy();
    	}
    	catch ( Exception e ){
    		;
    	}
    }
    
    /**
     * Every call overwrites the same key, so only the latest state is kept; apply() writes the
     * value in the background without blocking the lifecycle callback.
     */
    private void saveData(String state) {
    	if ( sharedPreferences == null ){
    		sharedPreferences = getSharedPreferences(PREFS, MODE_PRIVATE);
    	}
        SharedPreferences.Editor ed = sharedPreferences.edit();
        ed.putString(PREFS_KEY, state);
        ed.apply();
    }


	static boolean checkIsTablet() {
		Display display = UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay();

		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		// Dividing pixels by dots per inch gives physical inches, e.g. 1080 px / 400 dpi = 2.7 in.
		float width = metrics.widthPixels / metrics.xdpi;
		float height = metrics.heightPixels / metrics.ydpi;

		double diagonalInches = Math.sqrt(Math.pow(width, 2) + Math.pow(height, 2));

		// Continuing the example, 1920 / 400 = 4.8 in, and sqrt(2.7² + 4.8²) ≈ 5.5 in, which is
		// below 6.7, so that screen is not a tablet.
		if ( diagonalInches >= 6.7 ){
			return true;
		}

		return false;
	}


	static boolean checkIsRotateLocked() {
		int status = Settings.System.getInt(UnityPlayer.currentActivity.getContentResolver(),
				Settings.System.ACCELEROMETER_ROTATION, 0);

		// Auto-rotate on is 1, so any other value, including the default 0 when the setting is
		// absent, counts as locked.
		return status != 1;
	}
}
