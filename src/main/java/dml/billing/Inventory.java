/*
 * Holds the results of one inventory query in two maps keyed by product id: owned purchases and
 * product details. BillingClient fills them on its query thread, and callers read them once the
 * listener runs. Adding an entry whose product id is already present replaces the earlier one.
 */
package dml.billing;

import dml.Purchase;
import dml.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The owned purchases and the product details that an inventory query found, by product id.
 */
public class Inventory {

    Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
    Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();


    public List<Purchase> getAllPurchases() {
        // Returns a copy, so callers may change the list without changing the inventory.
        return new ArrayList<Purchase>(purchaseMap.values());
    }


    public void addPurchase(Purchase purchase) {
        purchaseMap.put(purchase.getSku(), purchase);
    }


    public void erasePurchase(String sku) {
        purchaseMap.remove(sku);
    }


    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }


    public boolean hasPurchase(String sku) {
        return purchaseMap.containsKey(sku);
    }


    void addSkuDetails(SkuDetails details) {
        skuMap.put(details.getSku(), details);
    }


    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }


    public boolean hasDetails(String sku) {
        return skuMap.containsKey(sku);
    }

}
