// Stand-in for Google Play's billing client (com.android.billingclient.api), whose service is the
// Play Store app. It keeps the store's products and the user's owned purchases, both empty at
// first, and answers on the main looper. It answers unpaid: a billing flow ends USER_CANCELED and
// the user owns nothing, unless a test's own code sets payNextFlow.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingClient {
	public static final class SkuType {
		public static final String INAPP = "inapp";
	}

	public static final class BillingResponseCode {
		public static final int SERVICE_DISCONNECTED = -1;
		public static final int OK = 0;
		public static final int USER_CANCELED = 1;
		public static final int ITEM_UNAVAILABLE = 4;
		public static final int DEVELOPER_ERROR = 5;
		public static final int ITEM_NOT_OWNED = 8;
	}

	/** The store's products by id, as its console lists them. */
	private static final Map<String, SkuDetails> products = new LinkedHashMap<String, SkuDetails>();
	private static final List<Purchase> owned = new ArrayList<Purchase>();
	private static int orders;
	/** Set by a test's own code only: the next billing flow is paid. */
	public static boolean payNextFlow;
	/** Set by a test's own code only: the response a connection gets. */
	public static int connectionResponse = BillingResponseCode.OK;

	private final Context context;
	private final PurchasesUpdatedListener listener;
	private final Handler main = new Handler(Looper.getMainLooper());
	private boolean ready;

	private BillingClient(Context context, PurchasesUpdatedListener listener) {
		this.context = context;
		this.listener = listener;
	}

	/** Lists a product in the store, from its details JSON (productId, title, description, price, price_currency_code). */
	public static void addProduct(String skuDetailsJson) throws JSONException {
		SkuDetails details = new SkuDetails(skuDetailsJson);
		products.put(details.getSku(), details);
	}

	/** Empties the store and the user's purchases. */
	public static void clear() {
		products.clear();
		owned.clear();
		payNextFlow = false;
		connectionResponse = BillingResponseCode.OK;
	}

	public static Builder newBuilder(Context context) {
		return new Builder(context);
	}

	public static final class Builder {
		private final Context context;
		private PurchasesUpdatedListener listener;

		private Builder(Context context) {
			this.context = context;
		}

		public Builder enablePendingPurchases() {
			return this;
		}

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		public BillingClient build() {
			return new BillingClient(context, listener);
		}
	}

	private static BillingResult result(int responseCode, String debugMessage) {
		return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build();
	}

	private BillingResult connectedResult() {
		return ready ? result(BillingResponseCode.OK, "") : result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected.");
	}

	public void startConnection(final BillingClientStateListener stateListener) {
		main.post(new Runnable() {
			public void run() {
				ready = connectionResponse == BillingResponseCode.OK;
				stateListener.onBillingSetupFinished(result(connectionResponse, ready ? "" : "Billing service unavailable."));
			}
		});
	}

	public void endConnection() {
		ready = false;
	}

	public boolean isReady() {
		return ready;
	}

	public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
		main.post(new Runnable() {
			public void run() {
				List<SkuDetails> found = new ArrayList<SkuDetails>();
				for (String sku : params.getSkusList())
					if (products.containsKey(sku))
						found.add(products.get(sku));
				responseListener.onSkuDetailsResponse(connectedResult(), ready ? found : null);
			}
		});
	}

	public void queryPurchasesAsync(String skuType, final PurchasesResponseListener responseListener) {
		main.post(new Runnable() {
			public void run() {
				responseListener.onQueryPurchasesResponse(connectedResult(),
						ready ? new ArrayList<Purchase>(owned) : new ArrayList<Purchase>());
			}
		});
	}

	/** The flow's outcome reaches the PurchasesUpdatedListener; a paid flow makes the user own the product. */
	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		final BillingResult launch = params.skuDetails == null ? result(BillingResponseCode.DEVELOPER_ERROR, "No product details.") : connectedResult();
		final boolean paid = payNextFlow;
		payNextFlow = false;
		final String sku = launch.getResponseCode() == BillingResponseCode.OK ? params.skuDetails.getSku() : null;
		main.post(new Runnable() {
			public void run() {
				if (sku == null)
					listener.onPurchasesUpdated(launch, null);
				else if (!paid)
					listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "User canceled."), null);
				else {
					Purchase purchase;
					try {
						purchase = new Purchase(new JSONObject()
								.put("orderId", "GPA.0000-" + (++orders))
								.put("packageName", context.getPackageName())
								.put("productId", sku)
								.put("purchaseTime", System.currentTimeMillis())
								.put("purchaseState", 0)
								.put("purchaseToken", UUID.randomUUID().toString())
								.toString(), "");
					} catch (JSONException e) {
						throw new IllegalStateException(e);
					}
					owned.add(purchase);
					listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), Collections.singletonList(purchase));
				}
			}
		});
		return launch;
	}

	public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
		main.post(new Runnable() {
			public void run() {
				BillingResult consumed = result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user.");
				Iterator<Purchase> purchases = owned.iterator();
				while (ready && purchases.hasNext())
					if (purchases.next().getPurchaseToken().equals(params.getPurchaseToken())) {
						purchases.remove();
						consumed = result(BillingResponseCode.OK, "");
					}
				responseListener.onConsumeResponse(ready ? consumed : connectedResult(), params.getPurchaseToken());
			}
		});
	}
}
