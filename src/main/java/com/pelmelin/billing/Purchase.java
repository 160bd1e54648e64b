package com.pelmelin.billing;

/**
 * An owned product: the store's purchase JSON and its signature, for the game to verify.
 */
public class Purchase {
    com.android.billingclient.api.Purchase mPurchase;

    Purchase(com.android.billingclient.api.Purchase purchase) {
        mPurchase = purchase;
    }

    public String getOriginalJson() { return mPurchase.getOriginalJson(); }
    public String getSignature() { return mPurchase.getSignature(); }
    public String getOrderId() { return mPurchase.getOrderId(); }
}
