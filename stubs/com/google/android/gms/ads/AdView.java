package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the ads SDK's banner view (the ads service can't be had here): a plain View that
 * takes its ad unit, size and request and shows no ad.
 */
public class AdView extends View {

    private String adUnitId;
    private AdSize adSize;
    private AdRequest request;
    private boolean paused;


    public AdView(Context context) {
        super(context);
    }


    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }


    public String getAdUnitId() {
        return adUnitId;
    }


    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }


    public AdSize getAdSize() {
        return adSize;
    }


    /**
     * Only keeps the request: no ad is fetched and no listener is told, unlike the ads SDK, which
     * loads an ad over the network.
     */
    public void loadAd(AdRequest request) {
        this.request = request;
    }


    /** The request of the last load, or null before the first. */
    public AdRequest getRequest() {
        return request;
    }


    public void pause() {
        paused = true;
    }


    public void resume() {
        paused = false;
    }


    public boolean isPaused() {
        return paused;
    }

}
