package com.google.android.gms.ads;

/**
 * Stand-in for the ads SDK's ad listener (the ads service can't be had here).
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }


    public void onAdFailedToLoad(int errorCode) {
    }


    public void onAdClosed() {
    }

}
