package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.purchase.InAppPurchase;
import com.google.android.gms.ads.purchase.InAppPurchaseListener;

/**
 * Stand-in for the ads SDK's interstitial ad (the ads service can't be had here). No ad network
 * exists: a load succeeds when an ad unit id is set. close() and requestInAppPurchase() play the
 * user's part on the shown ad.
 */
public class InterstitialAd {

    /** The ads SDK's error code for an invalid request. */
    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    private String adUnitId;
    private AdListener adListener;
    private InAppPurchaseListener inAppPurchaseListener;
    private boolean loaded;
    private boolean showing;


    public InterstitialAd(Context context) {
    }


    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }


    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }


    public void setInAppPurchaseListener(InAppPurchaseListener inAppPurchaseListener) {
        this.inAppPurchaseListener = inAppPurchaseListener;
    }


    /**
     * Finishes at once, calling the listener before it returns, and succeeds exactly when an ad
     * unit id is set, unlike the ads SDK, which loads from the network and answers later.
     */
    public void loadAd(AdRequest request) {
        loaded = adUnitId != null;
        if (adListener == null) return;
        if (loaded) {
            adListener.onAdLoaded();
        } else {
            adListener.onAdFailedToLoad(ERROR_CODE_INVALID_REQUEST);
        }
    }


    public void show() {
        if (loaded) {
            loaded = false;
            showing = true;
        }
    }


    public boolean isShowing() {
        return showing;
    }


    // The user closes the shown ad.
    public void close() {
        if (showing) {
            showing = false;
            if (adListener != null) adListener.onAdClosed();
        }
    }


    // The user taps the in-app purchase offer of the shown ad.
    public InAppPurchase requestInAppPurchase(String productId) {
        InAppPurchase purchase = new InAppPurchase(productId);
        if (showing && inAppPurchaseListener != null) inAppPurchaseListener.onInAppPurchaseRequested(purchase);
        return purchase;
    }

}
