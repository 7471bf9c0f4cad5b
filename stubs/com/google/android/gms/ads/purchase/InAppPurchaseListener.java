package com.google.android.gms.ads.purchase;

/**
 * Stand-in for the ads SDK's listener for in-app purchases offered by an ad.
 */
public interface InAppPurchaseListener {

    void onInAppPurchaseRequested(InAppPurchase inAppPurchase);

}
