/*
 * Connects Unity to a billing client. bind sets the client up and queries the inventory, purchase
 * and consume start billing operations, and the listeners report each outcome to the Unity object
 * named at bind through UnitySendMessage, as JSON or product ids. The inventory in a static field
 * is replaced by each successful query, extended by purchases and trimmed by consumes. The getter
 * methods read it under a lock on the inventory object. Purchase results return through the
 * activity result listener that bind registers for request code 1001, the same code purchase
 * passes to launchPurchaseFlow. unbind disposes the client but keeps the inventory.
 */
package dml;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import dml.billing.BillingClient;
import dml.billing.BillingResult;
import dml.billing.Inventory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unity bridge for in-app billing. The inventory from the last successful query, updated by
 * purchases and consumes, is kept in a static field and read under its own lock.
 */
public class IAP {

    /**
     * Non-null from bind until unbind; the query and purchase listeners check it, so their results
     * arriving after unbind are dropped.
     */
    static BillingClient billingClient = null;
    static Inventory inventory = null;
    static String unityObjectName;

    /**
     * Product ids collected by bindAdd; when any are present as setup finishes, the first
     * inventory query also asks for their details.
     */
    static ArrayList<String> pendingSkus = new ArrayList<String>();


    ///////////////////////////////////////////////////////////////////////////////
    // purchase response listeners
    ///////////////////////////////////////////////////////////////////////////////

    static BillingClient.PurchasesUpdateListener purchasesUpdateListener =
            new BillingClient.PurchasesUpdateListener() {
                @Override
                public void onQueryInventoryFinished(BillingResult result, Inventory inv) {
                    if (billingClient != null) {
                        if (result.isSuccess()) {
                            // get iap status
                            inventory = inv;
                            // Unity gets IapReady before IapRefresh, which lists every owned
                            // purchase as a JSON array of purchaseToJson objects.
                            UnityPlayer.UnitySendMessage(unityObjectName, "IapReady", "ok");

                            // restore purchased transactions
                            List<Purchase> list = inventory.getAllPurchases();
                            JSONArray jsonArray = new JSONArray();
                            for (Purchase purchase : list) {
                                jsonArray.put(purchaseToJson(purchase));
                            }
                            UnityPlayer.UnitySendMessage(unityObjectName, "IapRefresh", jsonArray.toString());

                        } else {
                            // Any failed query reports "failed", whatever its cause.
                            UnityPlayer.UnitySendMessage(unityObjectName, "IapReady", "failed");
                        }
                    }
                }
            };


    static BillingClient.PurchaseFinishedListener purchaseFinishedListener =
            new BillingClient.PurchaseFinishedListener() {
                @Override
                public void onPurchaseFinished(BillingResult result, Purchase purchase) {
                    if (billingClient != null) {
                        if (result.isFailure()) {
                            // The failure JSON carries productId, empty when no purchase object
                            // came back, and the error message of the result.
                            JSONObject json = new JSONObject();
                            try {
                                json.put("productId", (purchase != null) ? purchase.getSku() : "");
                                json.put("error", result.getMessage());
                            } catch (JSONException e) {
                            }

                            UnityPlayer.UnitySendMessage(unityObjectName, "IapPurchaseFailed", json.toString());

                        } else {
                            // inventory is null until an inventory query succeeds.
                            if (inventory == null) inventory = new Inventory();
                            // A purchase made before any successful query goes into a new empty
                            // inventory, which a later successful query replaces.
                            synchronized (inventory) {
                                inventory.addPurchase(purchase);
                            }

                            UnityPlayer.UnitySendMessage(unityObjectName, "IapPurchased", purchaseToJsonString(purchase));
                        }
                    }
                }
            };


    static BillingClient.ConsumeListener consumeFinishedListener =
            new BillingClient.ConsumeListener() {
                @Override
                public void onConsumeFinished(Purchase purchase, BillingResult result) {
                    // IapConsumeFailed carries only the product id, empty when the purchase is
                    // null.
                    if (result.isFailure()) {
                        String productId = (purchase != null) ? purchase.getSku() : "";
                        UnityPlayer.UnitySendMessage(unityObjectName, "IapConsumeFailed", productId);
                    } else {
                        // consume starts only for a purchase found in the inventory, so the
                        // inventory exists here; the purchase is removed by SKU before Unity hears
                        // IapConsumed.
                        synchronized (inventory) {
                            inventory.erasePurchase(purchase.getSku());
                        }
                        UnityPlayer.UnitySendMessage(unityObjectName, "IapConsumed", purchaseToJsonString(purchase));
                    }
                }
            };


    ///////////////////////////////////////////////////////////////////////////////
    // convert functions
    ///////////////////////////////////////////////////////////////////////////////

    static String purchaseToJsonString(Purchase p) {
        // Gives Unity an empty string rather than null when the JSON could not be built.
        JSONObject json = purchaseToJson(p);
        return (json == null) ? "" : json.toString();
    }


    /**
     * Maps SKU to productId, order id to transactionId, token, the raw purchase JSON to
     * transaction, and signature; any exception, including from a null purchase, yields null.
     */
    static JSONObject purchaseToJson(Purchase p) {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("productId", p.getSku());
            json.put("transactionId", p.getOrderId());
            json.put("token", p.getToken());
            json.put("transaction", p.getOriginalJson());
            json.put("signature", p.getSignature());
        } catch (Exception e) {
            json = null;
        }

        return json;
    }


    ///////////////////////////////////////////////////////////////////////////////
    // public methods
    ///////////////////////////////////////////////////////////////////////////////

    // billing clientをバインドする
    public static void bind(String publicKey, String objectName) {
        // Runs only while no client exists; calling again before unbind does nothing and keeps the
        // first public key and object name.
        if (billingClient == null) {
            unityObjectName = objectName;
            billingClient = new BillingClient(UnityPlayer.currentActivity, publicKey);

            // setup billing
            billingClient.startSetup(new BillingClient.BillingSetupListener() {
                @Override
                public void onSetupFinished(BillingResult result) {
                    if (billingClient != null) {
                        if (result.isSuccess()) {
                            // With no ids from bindAdd a plain inventory query runs, otherwise the
                            // query also fetches details for those ids; pendingSkus is read only
                            // when setup finishes, so bindAdd must be called before that.
                            if (pendingSkus.isEmpty()) {
                                billingClient.queryInventoryAsync(purchasesUpdateListener);
                            } else {
                                billingClient.queryInventoryWithDetailsAsync(true, pendingSkus, purchasesUpdateListener);
                            }

                        } else {
                            String reason = "failed";
                            // Billing unavailable is reported as "not available"; every other
                            // failure is reported as "failed".
                            if (result.getResponse() == BillingClient.RESULT_BILLING_UNAVAILABLE) {
                                reason = "not available";
                            }
                            UnityPlayer.UnitySendMessage(unityObjectName, "IapReady", reason);
                        }
                    }
                }
            });

            // set activity result listener for purchace
            OverrideActivity activity = (OverrideActivity) UnityPlayer.currentActivity;
            // The current activity is cast to OverrideActivity, so it has to be one; the listener
            // forwards results for code 1001 to the client only while it is bound.
            if (activity != null) {
                activity.registerResultListener(1001,
                        new ActivityResultListener() {
                            @Override
                            public void handleActivityResult(int requestCode, int responseCode, Intent data) {
                                if (billingClient != null) {
                                    billingClient.handleActivityResult(requestCode, responseCode, data);
                                }
                            }
                        });
            }
        }
    }


    // バインドする製品IDを追加する（ダイアログ非表示）
    public static void bindAdd(String productId) {
        // The same id can be added more than once; ids added after setup has finished are not
        // queried.
        pendingSkus.add(productId);
    }


    // 未消費商品を消費する
    public static void consume(final String productId) {
        // Needs bind. Before the inventory is loaded, or for a product that is not owned, it reports
        // IapConsumeFailed with the given id.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Purchase purchase = getPurchaseDetails(productId);

                if (purchase != null) {
                    billingClient.consumeAsync(purchase, consumeFinishedListener);
                } else {
                    UnityPlayer.UnitySendMessage(unityObjectName, "IapConsumeFailed", productId);
                }
            }
        });
    }


    // 商品の詳細を取得する
    public static SkuDetails getProductDetails(String productId) {
        // Returns null while there is no inventory or when it holds no details for the id.
        SkuDetails detail = null;
        if (inventory != null) {
            synchronized (inventory) {
                detail = inventory.getSkuDetails(productId);
            }
        }
        return detail;
    }


    // 購入された商品の詳細を取得する
    public static Purchase getPurchaseDetails(String productId) {
        // Null while there is no inventory or when no purchase is stored for the id; purchases
        // made in this session are included because purchaseFinishedListener adds them.
        Purchase purchase = null;
        if (inventory != null) {
            synchronized (inventory) {
                purchase = inventory.getPurchase(productId);
            }
        }
        return purchase;
    }


    // 商品の詳細が有るかどうか
    public static boolean hasProductDetails(String productId) {
        boolean has = false;
        if (inventory != null) {
            synchronized (inventory) {
                has = inventory.hasDetails(productId);
            }
        }
        return has;
    }


    // 購入された商品の詳細が有るかどうか
    public static boolean hasPurchaseDetails(String productId) {
        boolean has = false;
        if (inventory != null) {
            synchronized (inventory) {
                has = inventory.hasPurchase(productId);
            }
        }
        return has;
    }


    // 商品を購入済みかどうか
    public static boolean isPurchased(String productId) {
        // Same check as hasPurchaseDetails, and false while there is no inventory.
        boolean purchased = false;
        if (inventory != null) {
            synchronized (inventory) {
                purchased = inventory.hasPurchase(productId);
            }
        }
        return purchased;
    }


    // 購入（ダイアログ表示）
    public static void purchase(final String productId) {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Needs bind, since billingClient is used without a check; code 1001 routes the
                // activity result to the listener bind registered, and purchaseFinishedListener
                // reports the outcome.
                billingClient.launchPurchaseFlow(activity, productId, 1001, purchaseFinishedListener);
            }
        });
    }


    // 解放
    public static void unbind() {
        // Clearing the client lets a later bind set up again; the inventory and pendingSkus are
        // left as they are.
        if (billingClient != null) {
            billingClient.dispose();
            billingClient = null;
        }
    }

}
