/*
 * Parses a purchase JSON string once into its product id, order id and token, and keeps the
 * original string beside its signature.
 */
package dml;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase as the billing service reports it: the purchase JSON and its signature.
 */
public class Purchase {

    String sku;
    String orderId;
    String token;
    String originalJson;
    String signature;


    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        // productId is required, and its absence throws JSONException out of the constructor; a
        // missing orderId or purchaseToken becomes an empty string.
        this.sku = json.getString("productId");
        this.orderId = json.optString("orderId");
        this.token = json.optString("purchaseToken");
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
    }


    public String getSku() { return sku; }
    public String getOrderId() { return orderId; }
    public String getToken() { return token; }
    public String getOriginalJson() { return originalJson; }
    public String getSignature() { return signature; }

}
