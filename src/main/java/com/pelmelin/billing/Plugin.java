package com.pelmelin.billing;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

/**
 * Static entry points called from Unity. They share one BillingFragment, found by the tag in name.
 */
public class Plugin
{
	public static String name = "billing";

	/**
	 * Adds the fragment with the product ids, separated by ';'. It sets billing up once attached;
	 * with no ids it does nothing.
	 */
	public static void init(final String ids)
	{
		Activity activity = UnityPlayer.currentActivity;
		BillingFragment fragment = new BillingFragment();
		for (String id : ids.split(";"))
			if (!id.isEmpty())
				fragment.contentForSale.add(id);
		activity.getFragmentManager().beginTransaction().add(fragment, name).commit();
	}

	private static BillingFragment getFragment()
	{
		return (BillingFragment) UnityPlayer.currentActivity.getFragmentManager().findFragmentByTag(name);
	}

	// With no fragment each call below is dropped.
	public static void makePurchase(final String productId, final String ticket)
	{
		BillingFragment fragment = getFragment();
		if (fragment != null)
			fragment.makePurchase(productId, ticket);
	}

	public static void finishPurchase(final String orderId)
	{
		BillingFragment fragment = getFragment();
		if (fragment != null)
			fragment.finishPurchase(orderId);
	}

	public static void sendToVerify()
	{
		BillingFragment fragment = getFragment();
		if (fragment != null)
			fragment.sendToVerify();
	}
}
