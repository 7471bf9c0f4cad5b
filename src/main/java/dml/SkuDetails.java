/*
 * Parses a product details JSON string into its id, title, description and price text.
 */
package dml;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the billing service reports them: its id, title, description and price.
 */
public class SkuDetails {

    String sku;
    String title;
    String description;
    String price;


    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject json = new JSONObject(jsonSkuDetails);
        // Only productId is required, and its absence throws JSONException; a missing title,
        // description or price becomes an empty string.
        this.sku = json.getString("productId");
        this.title = json.optString("title");
        this.description = json.optString("description");
        this.price = json.optString("price");
    }


    public String getSku() { return sku; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getPrice() { return price; }

}
