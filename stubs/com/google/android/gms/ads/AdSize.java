package com.google.android.gms.ads;

/**
 * Stand-in for the ads SDK's banner sizes (the ads service can't be had here).
 */
public class AdSize {

    /**
     * These sizes carry no width or height, unlike the ads SDK's, where BANNER is 320 by 50 dp.
     */
    public static final AdSize BANNER = new AdSize();
    public static final AdSize SMART_BANNER = new AdSize();

}
