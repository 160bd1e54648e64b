/*
 * Connects an in-app billing helper to Unity, and reports every result as a message to the Unity
 * object "Plugins". contentForSale must be filled before the fragment is attached, because
 * onAttach builds the helper and calls startSetup, which does nothing for an empty list. After
 * setup, an inventory query reports product details and then any owned purchases. makePurchase
 * starts a purchase, whose result comes back through onActivityResult, and finishPurchase consumes
 * it. The fields inventory and purchaseForConsume are shared by these steps, and sendToVerify
 * restarts the helper to report purchases again.
 */
package com.pelmelin.billing;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingFragment extends Fragment{
	public ArrayList<String> contentForSale = new ArrayList<String>();
	Context context;

	Inventory inventory;
	IabHelper helper;
	JSONArray purchaseIds = null;
	Purchase purchaseForConsume = null;
	
	static final int RC_REQUEST = 101021;
	
	
	public void startSetup(){
		if (contentForSale.size() == 0){
			return;
		}
		
		helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					// A failed setup is reported and the fragment is removed, so no later query
					// runs.
					UnityPlayer.UnitySendMessage("Plugins", "OnErrorInitBilling", "Problem setting up in-app billing:" + (result.getMessage()!=null?result.getMessage():"unknown"));
					exitBilling();
					return;
				}

				try {
					// The query gets its own copy of the product ids.
					List<String> resultQuery = new ArrayList<String>();
					for( int i=0; i<contentForSale.size(); i++){
						resultQuery.add(contentForSale.get(i));
					}

					helper.queryInventoryAsync(true, resultQuery, onInventoryFinishLoad);
				}
				catch ( Exception e ){
					// An exception from starting the query is sent to Unity rather than thrown out
					// of the listener.
					UnityPlayer.UnitySendMessage("Plugins", "OnErrorInitQuery", (e.getMessage()!=null?e.getMessage():"unknown"));
				}
			}
		});
	}
	IabHelper.QueryInventoryFinishedListener onInventoryFinishLoad = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			if (result.isFailure()) {
				UnityPlayer.UnitySendMessage("Plugins", "OnErrorInitBilling", "Failed to query inventory:" + (result.getMessage()!=null?result.getMessage():"unknown"));
				exitBilling();
				return;
			}
			
			// The inventory is kept for later verifyPurchase and finishPurchase calls.
			inventory = inv;
			updatePurchasesList();
			verifyPurchase();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// A helper left from an earlier attach is disposed before it is replaced.
		if ( helper != null ){
			helper.dispose();
		}
		
		helper = new IabHelper(activity);
		helper.enableDebugLogging(false);
		startSetup();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ( helper == null ) {
			return;
		}

		// The helper handles results for its own purchase request; any other result goes to the
		// default handling.
		if (!helper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		
		if ( helper != null ){
			helper.dispose();
		}
		// Setting helper to null makes onActivityResult ignore results that arrive after detach.
		helper = null;
	}

	/**
	 * Sends one OnVerifyPurchase message per owned product, in list order. The last owned product
	 * found becomes purchaseForConsume; for example, with [a, b] both owned, two messages are sent
	 * and b is kept.
	 */
	private void verifyPurchase(){
		for( int i=0; i<contentForSale.size(); i++){
			Purchase purchase = inventory.getPurchase(contentForSale.get(i));
			
			if ( purchase != null  ) {
				purchaseForConsume = purchase;
			}
			
			if ( purchase != null ){
				JSONObject data = new JSONObject();
				try {
					data.put("purchase_data", purchase.getOriginalJson());
					data.put("signature", purchase.getSignature());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				UnityPlayer.UnitySendMessage("Plugins", "OnVerifyPurchase", data.toString());
			}
		}
	}
	
	/**
	 * Only products that have details are included, in list order; if none have details, Unity
	 * receives "[]".
	 */
	void updatePurchasesList() {
		JSONArray purchasesArray = new JSONArray();

		for( int i=0; i<contentForSale.size(); i++){
			if( inventory.hasDetails(contentForSale.get(i)) ) {
				purchasesArray.put(inventory.getSkuDetails(contentForSale.get(i)).getJSONObject());
			}
		}

		UnityPlayer.UnitySendMessage("Plugins", "OnUpdatePurchasesList", purchasesArray.toString());
	}
	
	
	IabHelper.OnIabPurchaseFinishedListener onPurchaseFinished = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (result.isFailure()) {
				// A user cancel is reported as a cancel with an empty payload. Other failures
				// send the numeric response code.
				if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
					UnityPlayer.UnitySendMessage("Plugins", "OnCancelBilling", "");
				}
				else {
					UnityPlayer.UnitySendMessage("Plugins", "OnErrorPurchase", String.valueOf(result.getResponse()));
				}
				return;
			}
			else
			{
				// The purchase is kept so that finishPurchase can consume it, and Unity gets the
				// same JSON shape as verifyPurchase sends.
				purchaseForConsume = purchase;
				JSONObject data = new JSONObject();

				try {
					data.put("purchase_data", purchase.getOriginalJson());
					data.put("signature", purchase.getSignature());
				} catch (JSONException e) {
					e.printStackTrace();
				}

				UnityPlayer.UnitySendMessage("Plugins", "OnVerifyPurchase", data.toString());
			}
		}
	};
	
	
	IabHelper.OnConsumeFinishedListener onConsumeFinished = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			if (result.isFailure()) {
				// Only failures are reported; a successful consume sends no message.
				UnityPlayer.UnitySendMessage("Plugins", "OnErrorConsume", String.valueOf(result.getResponse()));
			}
		}
	};
	
	
	void exitBilling(){
		Activity activity = UnityPlayer.currentActivity;
		// commitAllowingStateLoss lets the removal go ahead even after the activity has saved its
		// state.
		activity.getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
	}
	
	
	/**
	 * The ticket is passed as the purchase's extra payload, and the result goes to
	 * onPurchaseFinished.
	 */
	public void makePurchase( String content, String ticket ){
		helper.launchPurchaseFlow( getActivity(), content, RC_REQUEST, onPurchaseFinished, ticket);
	}
	
	
	/**
	 * Finds the owned product whose order id equals content. If none matches, finishing stays
	 * empty, and that lookup is used only when no purchase is already pending. Passing null skips
	 * the lookup and consumes any pending purchase.
	 */
	public void finishPurchase( String content ){
		if ( content != null ){
			String finishing = "";
			for( int i=0; i<contentForSale.size(); i++){
				if (inventory.hasPurchase(contentForSale.get(i))) {
					if ( inventory.getPurchase(contentForSale.get(i)).getOrderId().equals(content) ) {
						finishing = contentForSale.get(i);
					}
				}
			}
			
			if ( purchaseForConsume == null && inventory.hasPurchase(finishing) ) {
				purchaseForConsume = inventory.getPurchase(finishing);	
			}
		}
		
		if ( purchaseForConsume != null ){
			helper.consumeAsync(purchaseForConsume, onConsumeFinished);
			// The pending purchase is cleared right after the consume is requested, so a second
			// call does not consume it again.
			purchaseForConsume = null;
		}
	}
	
	
	public void sendToVerify(){
		// The pending async flag is cleared before dispose, so the new setup is not blocked by an
		// unfinished operation.
		helper.flagEndAsync();
		helper.dispose();
		
		if (contentForSale.size() == 0){
			return;
		}
		
		try {
			helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					if (!result.isSuccess()) {
						UnityPlayer.UnitySendMessage("Plugins", "OnErrorInitBilling", "Problem setting up in-app billing:" + (result.getMessage()!=null?result.getMessage():"unknown"));
						exitBilling();
						return;
					}
					
					List<String> resultQuery = new ArrayList<String>();
					for( int i=0; i<contentForSale.size(); i++){
						resultQuery.add(contentForSale.get(i));
					}
					// The query uses onInventoryUpdated, which reports only purchases and does not
					// resend the product list.
					helper.queryInventoryAsync(true, resultQuery, onInventoryUpdated);
				}
			});	
		}
		catch (Exception e){
			UnityPlayer.UnitySendMessage("Plugins", "OnErrorVerify", (e.getMessage()!=null?e.getMessage():"unknown"));
		}	
	}
	
	
	IabHelper.QueryInventoryFinishedListener onInventoryUpdated = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			// The stored inventory is replaced before the owned purchases are reported again.
			inventory = inv;
			verifyPurchase();
		}
	};
}
