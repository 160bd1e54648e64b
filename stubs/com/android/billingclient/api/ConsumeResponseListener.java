// Part of the stand-in for Google Play's billing client (see BillingClient.java).
package com.android.billingclient.api;

public interface ConsumeResponseListener {
	void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
