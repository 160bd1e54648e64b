/*
 * A headless fragment wraps the Play Billing client for a Unity plugin. It loads product details,
 * launches purchases, reports purchases and cancels, and consumes finished purchases, sending each
 * outcome as a JSON string through the plugin's common channel. On attach it builds the client,
 * connects, and then runs the action named in its arguments. Each operation goes through
 * executeRequest, which runs the work at once when connected or reconnects first. Purchases from
 * the update listener and from purchase queries are gathered in listPurchases, which finish
 * searches by order id to find the token to consume.
 */
package com.pelmelin.billing2;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingManager extends Fragment implements PurchasesUpdatedListener
{
	/**
	 * Built in onAttach and set to null in onDetach once a ready connection is ended; query
	 * callbacks check it for null before replaying results.
	 */
	private BillingClient client;
	private Context currentContext;
	/**
	 * Written only by the connection callbacks; executeRequest reads it to decide whether to
	 * reconnect before running a command.
	 */
	private boolean isConnected;

	/**
	 * Holds the last successful details query; buy looks products up here, so it stays null until
	 * a request has succeeded.
	 */
	private List<SkuDetails> productsDetailsList;
	/**
	 * Purchases seen while this fragment lives; finish matches order ids against it. Entries are
	 * appended, so duplicates can appear, and the list is cleared only in the details callback of
	 * request.
	 */
	private List<Purchase> listPurchases = new ArrayList<>();
	/**
	 * Tokens whose consume call is outstanding; a token stays here until its consume succeeds, so
	 * a repeated finish for the same order returns without a second call.
	 */
	private Set<String> tokensToConsume;

	/**
	 * Values of the "type" field in messages sent to Unity, telling product lists, purchases and
	 * cancels apart.
	 */
	private String TYPE_LIST = "LIST";
	private String TYPE_PURCHASE = "PURCHASE";
	private String TYPE_CANCEL = "CANCEL";

	@Override
	public void onAttach(@NonNull Context context)
	{
		super.onAttach(context);

		currentContext = context;
		client = BillingClient.newBuilder(currentContext)
			.enablePendingPurchases()
			.setListener(this)
			.build();

		// Plugin sets these arguments before adding the fragment; ACTION picks the work to run
		// once connected and DATA is its input.
		final int action = getArguments().getInt(Plugin.ACTION);
		final String data = getArguments().getString(Plugin.DATA);

		// Maps the action code to the first command; any other code gives null, so the client only
		// connects.
		initClient(action == Plugin.ACTION_REQUEST ? new Runnable()
		{
			@Override
			public void run()
			{
				request(data);
			}
		} : (action == Plugin.ACTION_FINISH ? new Runnable()
		{
			@Override
			public void run()
			{
				requestAndFinish(data);
			}
		} : (action == Plugin.ACTION_RESTORE ? new Runnable()
		{
			@Override
			public void run()
			{
				restore();
			}
		} : null)));
	}

	@Override
	public void onDetach()
	{
		super.onDetach();

		// The connection is ended and the field cleared only when the client reports ready.
		if (client != null && client.isReady())
		{
			client.endConnection();
			client = null;
		}
	}

	public void restore()
	{
		executeRequest(new Runnable()
		{
			@Override
			public void run()
			{
				client.queryPurchasesAsync(BillingClient.SkuType.INAPP,
					new PurchasesResponseListener()
				{
					@Override
					public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, final List<Purchase> purchases)
					{
						if (client != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
						{
							// A fresh OK result makes onPurchasesUpdated report every owned
							// purchase as a PURCHASE message, the same path a new buy takes.
							BillingResult result = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
							onPurchasesUpdated(result, purchases);
						}
						else
						{
							Plugin.common.sendError(Plugin.name, "RESTORE_FAIL");
						}
					}
				});
			}
		});
	}

	public void request(final String data)
	{
		// Null or empty input sends EMPTY_LIST and queries nothing.
		if (data == null || data.equals(""))
		{
			Plugin.common.sendError(Plugin.name, "EMPTY_LIST");
			return;
		}

		final ArrayList<String> ids = new ArrayList<>();
		JSONArray jsonArray;
		// Expects an object such as {"ids":["a","b"]}, reading each entry as a string; a parse
		// error is only printed, ids stays empty and the query still runs.
		try
		{
			JSONObject jsonObj = new JSONObject(data);
			jsonArray = jsonObj.optJSONArray("ids");
			for (int i = 0; i < jsonArray.length(); i++)
				ids.add(jsonArray.optString(i));
		}
		catch (JSONException e)
		{e.printStackTrace();}

		executeRequest(new Runnable()
		{
			@Override
			public void run()
			{
				SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
				params.setSkusList(ids).setType(BillingClient.SkuType.INAPP);
				client.querySkuDetailsAsync(params.build(),
					new SkuDetailsResponseListener()
					{
						@Override
						public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list)
						{
							if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || list == null)
								Plugin.common.sendError(Plugin.name, "REQUEST_FAIL", String.valueOf(billingResult));
							else
							{
								// Cached for later buy calls, which find details by product id.
								productsDetailsList = list;

								JSONArray jsonArray = new JSONArray();
								for (SkuDetails details: list)
									jsonArray.put(makeProductData(details));
								JSONObject res = new JSONObject();
								try
								{
									res.put("type", TYPE_LIST);
									res.put("data", jsonArray);
								}
								catch (JSONException e)
								{e.printStackTrace();}
								Plugin.common.sendData(Plugin.name, res.toString());
							}
							// Runs after success and failure alike: the purchase cache is emptied
							// and then refilled by checkNotFinished, which resends every owned
							// purchase so Unity can finish it.
							listPurchases.clear();
							checkNotFinished();
						}
					});
			}
		});
	}

	/**
	 * Builds one entry of the LIST message from the SKU details: id, title, description, formatted
	 * price and currency code.
	 */
	private JSONObject makeProductData(SkuDetails details)
	{
		JSONObject obj = new JSONObject();
		try
		{
			obj.put("id", details.getSku());
			obj.put("title", details.getTitle());
			obj.put("description", details.getDescription());
			obj.put("price", details.getPrice());
			obj.put("currency", details.getPriceCurrencyCode());
		}
		catch (JSONException e)
		{e.printStackTrace();}

		return obj;
	}

	/**
	 * Depends on a prior successful request for the cached details; the outcome arrives later
	 * through onPurchasesUpdated.
	 */
	public void buy(final String productId)
	{
		executeRequest(new Runnable()
		{
			@Override
			public void run()
			{
				SkuDetails productDetails = getProductById(productId);
				BillingFlowParams mParams = BillingFlowParams.newBuilder().setSkuDetails(productDetails).build();
				client.launchBillingFlow((Activity) currentContext, mParams);
			}
		});
	}

	/**
	 * Linear search over the cached details; returns null when no product id matches.
	 */
	private SkuDetails getProductById(String productId)
	{
		for (SkuDetails details: productsDetailsList)
		{
			String sku = details.getSku();
			if (sku.equals(productId))
				return details;
		}
		return null;
	}

	/**
	 * Client listener for purchase updates, also called directly with a built OK result by restore
	 * and checkNotFinished. OK caches and reports each purchase, USER_CANCELED sends a CANCEL
	 * message with data true, and any other code sends BUY_FAIL with the result text.
	 */
	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list)
	{
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
		{
			for (Purchase purchase: list)
			{
				listPurchases.add(purchase);
				sendTransactionReceipt(purchase);
			}
		}
		else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED)
		{
			JSONObject res = new JSONObject();
			try
			{
				res.put("type", TYPE_CANCEL);
				res.put("data", true);
			}
			catch (JSONException e)
			{e.printStackTrace();}
			Plugin.common.sendData(Plugin.name, res.toString());
		}
		else
			Plugin.common.sendError(Plugin.name, "BUY_FAIL", String.valueOf(billingResult));
	}

	/**
	 * The first purchase in listPurchases whose order id matches supplies the token to consume;
	 * with no match FINISH_FAIL is sent.
	 */
	public void finish(final String orderId)
	{
		String token = null;
		for (int i = 0; i < listPurchases.size(); i++)
		{
			Purchase purchase = listPurchases.get(i);
			if (purchase.getOrderId().equals(orderId))
			{
				token = purchase.getPurchaseToken();
				break;
			}
		}

		if (token == null)
		{
			Plugin.common.sendError(Plugin.name, "FINISH_FAIL");
			return;
		}

		// The set is created on first use; a token already in it has a consume pending or failed,
		// so no second call is made.
		if (tokensToConsume == null)
			tokensToConsume = new HashSet<>();
		else if (tokensToConsume.contains(token))
			return;
		tokensToConsume.add(token);

		final ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(token).build();
		executeRequest(new Runnable()
		{
			@Override
			public void run()
			{
				client.consumeAsync(consumeParams, new ConsumeResponseListener()
				{
					@Override
					public void onConsumeResponse(BillingResult billingResult, String purchaseToken)
					{
						// Only success removes the token; after a failure it stays, and later
						// finish calls for that order return early. No message reaches Unity
						// either way.
						if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
							tokensToConsume.remove(purchaseToken);
					}
				});
			}
		});
	}

	/**
	 * True when the id ends in "CO": for "gemsCO" the length is 6 and substring(4) is "CO"; ids
	 * shorter than two characters are compared whole.
	 */
	private boolean isConsumable(String productId)
	{
		int length = productId.length();
		return productId.substring(Math.max(length - 2, 0)).equals("CO");
	}

	/**
	 * Sends one PURCHASE message whose "data" object holds the raw purchase JSON, the first
	 * product id, the order id and the signature.
	 */
	private void sendTransactionReceipt(Purchase purchase)
	{
		JSONObject res = new JSONObject();
		try
		{
			res.put("receipt", purchase.getOriginalJson());
			res.put("product", purchase.getSkus().get(0));
			res.put("transaction", purchase.getOrderId());
			res.put("signature", purchase.getSignature());
		}
		catch (JSONException e)
		{e.printStackTrace();}

		JSONObject data = new JSONObject();
		try
		{
			data.put("type", TYPE_PURCHASE);
			data.put("data", res);
		}
		catch (JSONException e)
		{e.printStackTrace();}

		Plugin.common.sendData(Plugin.name, data.toString());
	}

	/**
	 * Starts an async connection and runs the callback only after a successful setup; a failed
	 * setup sends CANT_BUY and the pending command is dropped.
	 */
	public void initClient(final Runnable callback)
	{
		client.startConnection(new BillingClientStateListener()
		{
			@Override
			public void onBillingSetupFinished(BillingResult result)
			{
				if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
				{
					isConnected = true;
					if (callback != null)
						callback.run();
				}
				else
				{
					isConnected = false;
					Plugin.common.sendError(Plugin.name, "CANT_BUY");
				}
			}

			@Override
			public void onBillingServiceDisconnected()
			{
				// Only marks the state; the next executeRequest reconnects.
				isConnected = false;
			}
		});
	}

	/**
	 * Replays owned in-app purchases through onPurchasesUpdated so each is sent again as PURCHASE;
	 * a failed query sends CHECK_FINISHED_FAIL.
	 */
	private void checkNotFinished()
	{
		executeRequest(new Runnable()
		{
			@Override
			public void run()
			{
				client.queryPurchasesAsync(BillingClient.SkuType.INAPP,
					new PurchasesResponseListener()
					{
						@Override
						public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull final List<Purchase> list)
						{
							if (client != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
							{
								BillingResult result = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
								onPurchasesUpdated(result, list);
							}
							else
							{
								Plugin.common.sendError(Plugin.name, "CHECK_FINISHED_FAIL");
							}
						}
				});
			}
		});
	}

	/**
	 * Runs when finish is asked for with no fragment yet: the purchase cache is empty then, so
	 * owned purchases are queried into it before finish searches for the order id.
	 */
	public void requestAndFinish(final String transactionId)
	{
		executeRequest(new Runnable()
		{
			@Override
			public void run()
			{
				client.queryPurchasesAsync(BillingClient.SkuType.INAPP,
					new PurchasesResponseListener()
					{
						@Override
						public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull final List<Purchase> list)
						{
							if (client != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
							{
								listPurchases.addAll(list);
								finish(transactionId);
							}
							else
							{
								Plugin.common.sendError(Plugin.name, "FINISH_FAIL");
							}
						}
					});
			}
		});
	}

	// Runs the command now if connected, otherwise after the connection is set up
	private void executeRequest(Runnable command)
	{
		if (isConnected)
			command.run();
		else
			initClient(command);
	}
}
