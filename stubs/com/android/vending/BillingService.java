package com.android.vending;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Play Store's in-app billing service, version 3 (the store can't be had here).
 * It keeps a product catalogue and the purchases owned, and signs purchase data with an RSA key pair
 * of its own, whose public key is getPublicKey(). It answers unpaid: the purchase screen's result is
 * "user cancelled" unless setPaying(true) was called.
 */
public class BillingService extends IInAppBillingService.Stub {

    static final int OK = 0;
    static final int USER_CANCELED = 1;
    static final int ITEM_UNAVAILABLE = 4;
    static final int ITEM_ALREADY_OWNED = 7;
    static final int ITEM_NOT_OWNED = 8;

    private final Context context;
    private final KeyPair keyPair;
    private final Map<String, String> catalogue = new LinkedHashMap<String, String>();
    /** Owned purchases by product id: {purchase JSON, signature, token}. */
    private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
    private String pendingSku;
    private boolean paying = false;


    /**
     * Each instance makes its own 2048-bit RSA pair, so purchases are signed with a key known only
     * here, unlike the Play Store, which signs with the app's licensing key; verification must use
     * getPublicKey() of the same instance.
     */
    public BillingService(Context context) throws GeneralSecurityException {
        this.context = context;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
    }


    public String getPublicKey() {
        return Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP);
    }


    public synchronized void addProduct(String sku, String title, String description, String price) throws JSONException {
        catalogue.put(sku, new JSONObject().put("productId", sku).put("type", "inapp")
                .put("title", title).put("description", description).put("price", price).toString());
    }


    // Only a test's own call makes purchases paid.
    public synchronized void setPaying(boolean paying) {
        this.paying = paying;
    }


    // The purchase screen's result for the pending purchase: the data that it returns to the app.
    public synchronized Intent purchaseResult() throws GeneralSecurityException, JSONException {
        Intent data = new Intent();
        if (!paying || pendingSku == null) {
            return data.putExtra("RESPONSE_CODE", USER_CANCELED);
        }

        String token = UUID.randomUUID().toString();
        String json = new JSONObject().put("orderId", "GPA." + token.substring(0, 8))
                .put("packageName", context.getPackageName()).put("productId", pendingSku)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("purchaseToken", token).toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keyPair.getPrivate());
        signer.update(json.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);

        owned.put(pendingSku, new String[] {json, signature, token});
        pendingSku = null;
        return data.putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", json)
                .putExtra("INAPP_DATA_SIGNATURE", signature);
    }


    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return (apiVersion >= 3 && "inapp".equals(type)) ? OK : 3;
    }


    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (catalogue.containsKey(sku)) details.add(catalogue.get(sku));
        }
        Bundle bundle = response(OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }


    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        // developerPayload is ignored and never appears in the purchase data, unlike the Play
        // Store, which returns it in the purchase JSON.
        if (!catalogue.containsKey(sku)) return response(ITEM_UNAVAILABLE);
        if (owned.containsKey(sku)) return response(ITEM_ALREADY_OWNED);

        pendingSku = sku;
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("productId", sku);
        Bundle bundle = response(OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }


    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // Every owned purchase comes back at once and no continuation token is ever set; type and
        // continuationToken are ignored.
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (Map.Entry<String, String[]> purchase : owned.entrySet()) {
            skus.add(purchase.getKey());
            data.add(purchase.getValue()[0]);
            signatures.add(purchase.getValue()[1]);
        }
        Bundle bundle = response(OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }


    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String[]> purchase : owned.entrySet()) {
            if (purchase.getValue()[2].equals(purchaseToken)) {
                owned.remove(purchase.getKey());
                return OK;
            }
        }
        return ITEM_NOT_OWNED;
    }


    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

}
