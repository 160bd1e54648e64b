/*
 * Drives the billing Plugin's static entry points against BillingClient, cleared and stocked with
 * the gems product before each test, and checks the messages Unity hears: the price list on setup,
 * verification of owned purchases, cancels, errors and finishing.
 */
package com.pelmelin.billing;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.pelmelin.Player;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PluginTest extends Player {
	private static final String GEMS = "{\"productId\":\"gems_CO\",\"title\":\"Gems\",\"price\":\"$0.99\"}";

	@Before
	public void openStore() throws Exception {
		BillingClient.clear();
		BillingClient.addProduct(GEMS);
	}

	/** Sets billing up for gems, buys them with a paid flow and returns the order id. */
	private String buyPaid() throws Exception {
		Plugin.init("gems_CO");
		idle();
		BillingClient.payNextFlow = true;
		Plugin.makePurchase("gems_CO", "ticket");
		idle();
		// Message 0 is the price list from setup, so the purchase's verify request is message 1.
		assertTrue(heard().get(1).startsWith("Plugins.OnVerifyPurchase "));
		// purchase_data holds the purchase JSON as a string, so it is parsed again to read
		// orderId.
		return new JSONObject(heardJson(1).getString("purchase_data")).getString("orderId");
	}

	@Test
	public void setupSendsThePriceListThenOwnedPurchases() throws Exception {
		Plugin.init("gems_CO;coins_CO");
		idle();
		assertEquals(1, heard().size());
		// Only gems_CO is stocked, so coins_CO is left out and the list has one entry, equal to
		// the stocked JSON.
		JSONArray list = new JSONArray(heard().get(0).substring("Plugins.OnUpdatePurchasesList ".length()));
		assertEquals(GEMS, list.get(0).toString());
		assertEquals(1, list.length());

		BillingClient.payNextFlow = true;
		Plugin.makePurchase("gems_CO", "ticket");
		idle();
		player.pause().stop().destroy();
		heard().clear();
		// A fresh activity and init stand for the next launch; the unfinished purchase comes back
		// for verification after the price list.
		Robolectric.buildActivity(com.pelmelin.base.Plugin.class).setup();
		Plugin.init("gems_CO");
		idle();
		assertEquals(2, heard().size());
		assertTrue(heard().get(1).startsWith("Plugins.OnVerifyPurchase "));
		assertEquals("", heardJson(1).getString("signature"));
	}

	@Test
	public void noIdsSetNothingUp() {
		Plugin.init("");
		idle();
		// An empty id string adds no ids, so nothing is set up and nothing is heard.
		assertEquals(0, heard().size());
	}

	@Test
	public void failedSetupIsReportedAndTheFragmentRemoved() {
		BillingClient.connectionResponse = BillingClient.BillingResponseCode.SERVICE_DISCONNECTED;
		Plugin.init("gems_CO");
		idle();
		assertTrue(heard().get(0).startsWith("Plugins.OnErrorInitBilling "));
		assertNull(UnityPlayer.currentActivity.getFragmentManager().findFragmentByTag(Plugin.name));
	}

	@Test
	public void unpaidPurchaseIsCancelledAndUnknownOneFails() {
		Plugin.init("gems_CO");
		idle();
		Plugin.makePurchase("gems_CO", "ticket");
		idle();
		Plugin.makePurchase("unknown", "ticket");
		idle();
		// Without payNextFlow the flow is cancelled; the unknown id gives an empty details list,
		// which IabHelper reports as ITEM_UNAVAILABLE, code 4.
		assertEquals(asList("Plugins.OnCancelBilling ", "Plugins.OnErrorPurchase 4"), heard().subList(1, 3));
	}

	@Test
	public void paidPurchaseIsVerifiedAgainUntilFinished() throws Exception {
		String order = buyPaid();
		Plugin.sendToVerify();
		idle();
		// Until it is finished, sendToVerify repeats the same verify message.
		assertEquals(heard().get(1), heard().get(2));

		Plugin.finishPurchase(order);
		Plugin.finishPurchase(order);
		idle();
		// The second finish of the same order is expected to fail with code 8, and after
		// finishing, sendToVerify sends nothing more.
		assertEquals("Plugins.OnErrorConsume 8", heard().get(3));
		Plugin.sendToVerify();
		idle();
		assertEquals(4, heard().size());
	}
}
