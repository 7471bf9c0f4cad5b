package com.google.android.gms.ads.purchase;

/**
 * Stand-in for the ads SDK's in-app purchase offered by an ad: it keeps the billing resolution
 * that the app records for it.
 */
public class InAppPurchase {

    /** No resolution recorded yet. */
    public static final int RESOLUTION_NONE = -1;

    private final String productId;
    private int resolution = RESOLUTION_NONE;


    public InAppPurchase(String productId) {
        this.productId = productId;
    }


    public String getProductId() {
        return productId;
    }


    public void recordPlayBillingResolution(int billingResponseCode) {
        resolution = billingResponseCode;
    }


    public int getResolution() {
        return resolution;
    }

}
