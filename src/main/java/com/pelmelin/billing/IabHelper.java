/*
 * Wraps the Play billing client in the callback style of the older helper. startSetup builds and
 * connects a client whose purchase updates come back to this object, and queryInventoryAsync,
 * launchPurchaseFlow and consumeAsync then work through that client. An inventory query chains a
 * purchases lookup into an optional product-details lookup, and both fill one Inventory. A
 * purchase flow parks its listener in mPurchaseListener, and onPurchasesUpdated takes it and
 * clears it, so each update reaches at most the listener of the latest launch, and only once.
 */
package com.pelmelin.billing;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;

/**
 * In-app billing for BillingFragment, handed to the Play billing client. Every listener is called
 * on the main thread with an IabResult that carries the client's response code.
 */
public class IabHelper implements PurchasesUpdatedListener {
    /**
     * Equal to the client's OK code, so IabResult.isSuccess can compare client codes directly.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = BillingClient.BillingResponseCode.OK;
    /**
     * The helper's own codes. This one marks product details whose JSON failed to parse, and the
     * next replaces the client's USER_CANCELED in onPurchasesUpdated.
     */
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    /**
     * Used to build the client; the billing flow itself opens on the activity passed to
     * launchPurchaseFlow.
     */
    Activity mActivity;
    /**
     * Null until startSetup. Queries, launches and consumes dereference it, so they need setup
     * first, and each new setup replaces it.
     */
    BillingClient mClient;
    boolean mDebugLog = false;
    // Waits for the outcome of the purchase flow in progress
    OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * Note the argument order: the purchase comes first, then the result, the reverse of the
     * purchase listener.
     */
    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Activity activity) {
        mActivity = activity;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    void logDebug(String msg) {
        if (mDebugLog) Log.d("IabHelper", msg);
    }

    /**
     * Keeps the client's code and debug message unchanged; only onPurchasesUpdated rewrites a
     * code, the cancel one.
     */
    static IabResult result(BillingResult billingResult) {
        return new IabResult(billingResult.getResponseCode(), billingResult.getDebugMessage());
    }

    /**
     * Connects a new billing client, so a disposed helper can be set up again.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        // setListener(this) sends every purchase update from this client to onPurchasesUpdated.
        mClient = BillingClient.newBuilder(mActivity).enablePendingPurchases().setListener(this).build();
        mClient.startConnection(new BillingClientStateListener() {
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Called with the setup result whether it succeeded or failed; callers check
                // isSuccess.
                listener.onIabSetupFinished(result(billingResult));
            }

            public void onBillingServiceDisconnected() {
                // A lost connection is only logged: no listener is told and nothing reconnects
                // here.
                logDebug("Billing service disconnected.");
            }
        });
    }

    /**
     * Loads the owned purchases, then, if querySkuDetails is set, the details of moreSkus.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        // Captured now, so if startSetup replaces mClient later, the details query still goes to
        // the same client.
        final BillingClient client = mClient;
        // One Inventory, filled by both steps and handed to the listener whatever the outcome.
        final Inventory inv = new Inventory();
        client.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            public void onQueryPurchasesResponse(BillingResult billingResult, List<com.android.billingclient.api.Purchase> purchases) {
                // Keyed by the purchase's first product id only; a second purchase with that id
                // overwrites the first.
                for (com.android.billingclient.api.Purchase p : purchases)
                    inv.mPurchaseMap.put(p.getSkus().get(0), new Purchase(p));
                // A failed purchases query, or querySkuDetails false, ends here with the purchases
                // found; moreSkus are then never queried.
                if (billingResult.getResponseCode() != BILLING_RESPONSE_RESULT_OK || !querySkuDetails) {
                    listener.onQueryInventoryFinished(result(billingResult), inv);
                    return;
                }
                // Reached only on success; the result the listener gets is then the details
                // query's, not the purchases query's.
                querySkuDetails(client, moreSkus, new SkuDetailsResponseListener() {
                    public void onSkuDetailsResponse(BillingResult billingResult, List<com.android.billingclient.api.SkuDetails> list) {
                        IabResult r = result(billingResult);
                        try {
                            // A null list adds nothing, but the listener is still called with the
                            // query's result.
                            for (int i = 0; list != null && i < list.size(); i++)
                                inv.mSkuMap.put(list.get(i).getSku(), new SkuDetails(list.get(i).getOriginalJson()));
                        } catch (JSONException e) {
                            // Entries added before the bad one stay in the inventory; only the
                            // result changes.
                            r = new IabResult(IABHELPER_BAD_RESPONSE, e.getMessage());
                        }
                        listener.onQueryInventoryFinished(r, inv);
                    }
                });
            }
        });
    }

    /**
     * Shared by inventory queries and purchase flows, and always asks for in-app products.
     */
    static void querySkuDetails(BillingClient client, List<String> skus, SkuDetailsResponseListener listener) {
        client.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(skus)
                .setType(BillingClient.SkuType.INAPP).build(), listener);
    }

    /**
     * Fetches the product's details and opens the billing flow for it. Play billing's flow has no
     * developer payload, so extraData is not sent.
     */
    public void launchPurchaseFlow(final Activity act, String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData) {
        logDebug("Launching purchase flow for " + sku + ", request code " + requestCode);
        final BillingClient client = mClient;
        // The details come first because the flow parameters need a SkuDetails object, not just
        // the id.
        querySkuDetails(client, Collections.singletonList(sku), new SkuDetailsResponseListener() {
            public void onSkuDetailsResponse(BillingResult billingResult, List<com.android.billingclient.api.SkuDetails> list) {
                if (billingResult.getResponseCode() != BILLING_RESPONSE_RESULT_OK) {
                    listener.onIabPurchaseFinished(result(billingResult), null);
                } else if (list.isEmpty()) {
                    // A successful query with no details means the store doesn't know the id; it
                    // is reported as ITEM_UNAVAILABLE with no purchase.
                    listener.onIabPurchaseFinished(new IabResult(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "Unknown product."), null);
                } else {
                    // The outcome, a failed launch too, reaches onPurchasesUpdated.
                    mPurchaseListener = listener;
                    // The listener is stored before launching, so an update during launch finds
                    // it; a second launch before the outcome replaces the first listener.
                    client.launchBillingFlow(act, BillingFlowParams.newBuilder().setSkuDetails(list.get(0)).build());
                }
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<com.android.billingclient.api.Purchase> purchases) {
        // Taking the listener and clearing it before any call means each flow is reported once;
        // updates with no flow waiting, or after flagEndAsync, are dropped.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        if (listener == null) return;

        // Cancel becomes IABHELPER_USER_CANCELLED, other failures keep the client's code, and on
        // success the listener is called once per purchase with the same OK result, so an empty
        // list calls it not at all.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED)
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        else if (billingResult.getResponseCode() != BILLING_RESPONSE_RESULT_OK)
            listener.onIabPurchaseFinished(result(billingResult), null);
        else
            for (com.android.billingclient.api.Purchase p : purchases)
                listener.onIabPurchaseFinished(result(billingResult), new Purchase(p));
    }

    /**
     * The billing client delivers purchases through onPurchasesUpdated, so no activity result is
     * the helper's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Always false, so callers handle every activity result themselves.
        return false;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        // The token comes from the wrapped purchase; the listener gets the same Purchase back with
        // the consume result.
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.mPurchase.getPurchaseToken()).build();
        mClient.consumeAsync(params, new ConsumeResponseListener() {
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                listener.onConsumeFinished(purchase, result(billingResult));
            }
        });
    }

    /**
     * Stops waiting for the purchase flow in progress; a purchase it made is found by the next
     * inventory query.
     */
    public void flagEndAsync() {
        // Clearing it makes onPurchasesUpdated ignore the outcome of the flow that was waiting.
        mPurchaseListener = null;
    }

    public void dispose() {
        logDebug("Disposing.");
        // Only ends the connection; mClient still holds the ended client, so later calls need
        // startSetup first.
        if (mClient != null) mClient.endConnection();
    }
}
