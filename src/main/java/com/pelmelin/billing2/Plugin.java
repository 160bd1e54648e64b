/*
 * Static entry points called from Unity route each billing call to the BillingManager fragment
 * tagged with name on the current Unity activity. request, finish and restore use an existing
 * fragment or add a new one whose arguments carry the action and data to run once it connects. buy
 * does nothing without a fragment, and close removes it.
 */
package com.pelmelin.billing2;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import com.pelmelin.common.Common;
import com.unity3d.player.UnityPlayer;

public class Plugin
{
	/**
	 * Used both as the fragment tag and as the plugin name sent with every message and error.
	 */
	public static String name = "billing2";
	public static Common common = new Common();

	/**
	 * Argument keys and action codes that BillingManager.onAttach reads to choose its first
	 * command.
	 */
	public static String DATA = "DATA";
	public static String ACTION = "ACTION";
	public static int ACTION_REQUEST = 0;
	public static int ACTION_FINISH = 1;
	public static int ACTION_RESTORE = 2;

	public static void request(final String ids)
	{
		Activity activity = UnityPlayer.currentActivity;
		Bundle bundle = new Bundle();
		bundle.putInt(ACTION, ACTION_REQUEST);
		bundle.putString(DATA, ids);

		// An existing fragment runs the request directly; otherwise the new fragment runs it from
		// onAttach using the bundle.
		BillingManager fragment = (BillingManager) activity.getFragmentManager().findFragmentByTag(name);
		if (fragment != null)
			fragment.request(ids);
		else
		{
			fragment = new BillingManager();
			fragment.setArguments(bundle);
			activity.getFragmentManager().beginTransaction().add(fragment, name).commit();
		}
	}

	public static void close()
	{
		Activity activity = UnityPlayer.currentActivity;
		Fragment fragment = activity.getFragmentManager().findFragmentByTag(name);
		if (fragment != null)
			activity.getFragmentManager().beginTransaction().remove(fragment).commit();
	}

	public static void buy(final String productId)
	{
		Activity activity = UnityPlayer.currentActivity;

		final BillingManager fragment = (BillingManager) activity.getFragmentManager().findFragmentByTag(name);
		// With no fragment, that is before any request, the call is dropped without a message.
		if (fragment != null)
			fragment.buy(productId);
	}

	public static void finish(final String id)
	{
		Activity activity = UnityPlayer.currentActivity;
		BillingManager fragment = (BillingManager) activity.getFragmentManager().findFragmentByTag(name);

		if (fragment != null)
			fragment.finish(id);
		else
		{
			Bundle bundle = new Bundle();
			bundle.putInt(ACTION, ACTION_FINISH);
			bundle.putString(DATA, id);
			fragment = new BillingManager();
			fragment.setArguments(bundle);
			activity.getFragmentManager().beginTransaction().add(fragment, name).commit();
		}
	}

	public static void restore()
	{
		Activity activity = UnityPlayer.currentActivity;
		BillingManager fragment = (BillingManager) activity.getFragmentManager().findFragmentByTag(name);

		if (fragment != null)
			fragment.restore();
		else
		{
			// Restore takes no data, so only the action code is stored.
			Bundle bundle = new Bundle();
			bundle.putInt(ACTION, ACTION_RESTORE);
			fragment = new BillingManager();
			fragment.setArguments(bundle);
			activity.getFragmentManager().beginTransaction().add(fragment, name).commit();
		}
	}
}
