/*
 * Tests the second billing Plugin, whose requests take JSON and whose messages to Unity wrap a
 * typed data object: product lists, purchases, cancels and error codes, with finish, close and
 * restore.
 */
package com.pelmelin.billing2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.android.billingclient.api.BillingClient;
import com.pelmelin.Player;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class PluginTest extends Player {
	@Before
	public void openStore() throws Exception {
		BillingClient.clear();
		BillingClient.addProduct("{\"productId\":\"gems_CO\",\"title\":\"Gems\",\"description\":\"100 gems\",\"price\":\"$0.99\",\"price_currency_code\":\"USD\"}");
	}

	private JSONObject data(int i) throws Exception {
		// The data field is itself a JSON string, so it is parsed a second time.
		return new JSONObject(heardJson(i).getString("data"));
	}

	private String error(int i) throws Exception {
		return heardJson(i).getJSONObject("error").getString("code");
	}

	/** Buys gems with a paid flow and returns the order id. */
	private String buyPaid() throws Exception {
		Plugin.request("{\"ids\":[\"gems_CO\"]}");
		idle();
		BillingClient.payNextFlow = true;
		Plugin.buy("gems_CO");
		idle();
		// The purchase is the last message, after the product list.
		JSONObject purchase = data(heard().size() - 1);
		assertEquals("PURCHASE", purchase.getString("type"));
		return purchase.getJSONObject("data").getString("transaction");
	}

	@Test
	public void requestListsTheStoreProductsThenOwnedPurchases() throws Exception {
		Plugin.request("{\"ids\":[\"gems_CO\",\"unknown\"]}");
		idle();
		// The unknown id isn't stocked, so only gems is listed. The store's productId and
		// price_currency_code are renamed to id and currency, and fields such as description pass
		// through.
		assertEquals(1, heard().size());
		JSONObject list = data(0);
		assertEquals("LIST", list.getString("type"));
		JSONArray products = list.getJSONArray("data");
		assertEquals(1, products.length());
		assertEquals("{\"id\":\"gems_CO\",\"title\":\"Gems\",\"description\":\"100 gems\",\"price\":\"$0.99\",\"currency\":\"USD\"}", products.get(0).toString());

		BillingClient.payNextFlow = true;
		Plugin.buy("gems_CO");
		idle();
		heard().clear();
		Plugin.request("{\"ids\":[\"gems_CO\"]}");
		idle();
		// The second request lists products again, then reports the owned, unfinished gems
		// purchase as message 1.
		assertEquals(2, heard().size());
		assertEquals("PURCHASE", data(1).getString("type"));
		assertEquals("gems_CO", data(1).getJSONObject("data").getString("product"));
	}

	@Test
	public void emptyRequestAndFailedConnectionAreErrors() throws Exception {
		Plugin.request("");
		idle();
		// An empty request string is an EMPTY_LIST error; closing first lets the next request
		// start afresh.
		assertEquals("EMPTY_LIST", error(0));
		Plugin.close();
		idle();
		BillingClient.connectionResponse = BillingClient.BillingResponseCode.SERVICE_DISCONNECTED;
		Plugin.request("{\"ids\":[\"gems_CO\"]}");
		idle();
		// The failed connection is reported as CANT_BUY, the second message.
		assertEquals("CANT_BUY", error(1));
	}

	@Test
	public void unpaidBuyIsCancelled() throws Exception {
		Plugin.request("{\"ids\":[\"gems_CO\"]}");
		idle();
		Plugin.buy("gems_CO");
		idle();
		// An unpaid flow is a CANCEL whose data is true.
		assertEquals("{\"type\":\"CANCEL\",\"data\":true}", heardJson(1).getString("data"));
	}

	@Test
	public void paidBuyIsFinishedOnce() throws Exception {
		String order = buyPaid();
		JSONObject purchase = data(1).getJSONObject("data");
		// The receipt is the purchase JSON, whose orderId equals the transaction.
		assertEquals(order, new JSONObject(purchase.getString("receipt")).getString("orderId"));
		assertEquals("", purchase.getString("signature"));

		Plugin.finish("unknown");
		// An unknown id fails at once, before idle runs any queued work.
		assertEquals("FINISH_FAIL", error(2));
		Plugin.finish(order);
		Plugin.finish(order);
		idle();
		// Finishing the same order twice adds no message, and restore after finishing finds
		// nothing to send.
		assertEquals(3, heard().size());
		Plugin.restore();
		idle();
		assertEquals(3, heard().size());
	}

	@Test
	public void finishBeforeAnyFragmentLoadsOwnedPurchasesFirst() throws Exception {
		String order = buyPaid();
		Plugin.close();
		idle();
		assertNull(UnityPlayer.currentActivity.getFragmentManager().findFragmentByTag(Plugin.name));

		// With no fragment left, finish still consumes the order, so restore then adds nothing to
		// buyPaid's two messages.
		Plugin.finish(order);
		idle();
		Plugin.restore();
		idle();
		assertEquals(2, heard().size());
	}

	@Test
	public void restoreSendsEachOwnedPurchase() throws Exception {
		String order = buyPaid();
		Plugin.close();
		idle();
		Plugin.restore();
		idle();
		// After close, restore reports the one owned purchase as message 2, with the same
		// transaction.
		assertEquals(3, heard().size());
		assertEquals(order, data(2).getJSONObject("data").getString("transaction"));
	}
}
