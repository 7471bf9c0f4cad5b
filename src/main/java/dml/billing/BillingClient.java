/*
 * Talks to Google Play's in-app billing service through its AIDL interface. startSetup binds to
 * the service and checks v3 support; after that, queries, purchases and consumes call the bound
 * IInAppBillingService held in the shared service field. Inventory queries and consumes each run
 * on a new thread and post their listener call to a main-looper handler. A purchase is split in
 * two: launchPurchaseFlow stores the listener and request code and starts the store's screen, and
 * handleActivityResult, fed by the activity's result, finishes it. Purchase data, whether from a
 * query or a purchase screen, counts only when its signature verifies against the constructor's
 * public key.
 */
package dml.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import dml.Purchase;
import dml.SkuDetails;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Client of Google Play's in-app billing service, version 3. Queries and consumes run off the UI
 * thread, and every listener is called on the UI thread.
 */
public class BillingClient {

    // billing service response codes
    public static final int RESULT_OK = 0;
    /**
     * These codes are compared with the RESPONSE_CODE ints the service returns, so their values
     * must match the service's; RESULT_ERROR also labels local failures such as a RemoteException.
     */
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ERROR = 6;

    /**
     * Passed as the API version on every service call, and it is the version isBillingSupported is
     * asked about during setup.
     */
    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";


    public interface BillingSetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface PurchasesUpdateListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public interface ConsumeListener {
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }


    final Context context;
    final String publicKey;
    /**
     * Bound to the main looper, so runnables posted from the query and consume threads reach their
     * listeners on the UI thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null until onServiceConnected runs, and null again after a disconnect or dispose; every call
     * through it assumes setup has finished.
     */
    IInAppBillingService service;
    /**
     * Kept so dispose can unbind; it stays null when bindService refuses the binding.
     */
    ServiceConnection connection;

    /** The purchase flow waiting for its activity result, and its request code. */
    PurchaseFinishedListener purchaseListener;
    int purchaseRequestCode;


    /**
     * Nothing is bound here; startSetup must run before any query, purchase or consume.
     */
    public BillingClient(Context context, String base64PublicKey) {
        this.context = context;
        this.publicKey = base64PublicKey;
    }


    // 課金サービスにバインドし、in-app課金v3に対応しているか確認する
    public void startSetup(final BillingSetupListener listener) {
        // onServiceConnected runs later, once Android delivers the binder, so when binding
        // succeeds the setup listener hears the result asynchronously.
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                BillingResult result;
                // asInterface returns null for a null binder, and that case is reported as billing
                // unavailable.
                if (service == null) {
                    result = new BillingResult(RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device");
                } else {
                    try {
                        // Any code other than RESULT_OK is passed through unchanged; for example,
                        // a response of 3 gives a BillingResult with response 3 and the "not
                        // supported" message.
                        int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                        result = new BillingResult(response, (response == RESULT_OK) ? "Setup successful" : "In-app billing v3 not supported");
                    } catch (RemoteException e) {
                        result = new BillingResult(RESULT_ERROR, "Billing service failed: " + e);
                    }
                }
                listener.onSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the service reference is dropped; connection is kept so dispose can still
                // unbind.
                service = null;
            }
        };

        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // When Android refuses the binding, the listener is called at once on the caller's thread,
        // and connection is cleared so dispose won't try to unbind it.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            connection = null;
            listener.onSetupFinished(new BillingResult(RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device"));
        }
    }


    /**
     * Clearing purchaseListener means a purchase screen result that arrives after dispose is
     * ignored by handleActivityResult.
     */
    public void dispose() {
        if (connection != null) {
            context.unbindService(connection);
            connection = null;
        }
        service = null;
        purchaseListener = null;
    }


    public void queryInventoryAsync(PurchasesUpdateListener listener) {
        queryInventoryWithDetailsAsync(false, null, listener);
    }


    // 所有している購入（と商品の詳細）をバックグラウンドで取得する
    public void queryInventoryWithDetailsAsync(final boolean querySkuDetails, List<String> moreSkus,
                                               final PurchasesUpdateListener listener) {
        // The list is copied on the caller's thread, so later changes by the caller can't reach
        // the worker thread; null becomes an empty list.
        final List<String> skus = (moreSkus != null) ? new ArrayList<String>(moreSkus) : new ArrayList<String>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                BillingResult result;
                try {
                    // Product details are fetched only after the owned purchases succeed, because
                    // querySkuDetails adds the owned products' ids to its query; a failed purchase
                    // query ends the work with that failure.
                    result = queryPurchases(inventory);
                    if (result.isSuccess() && querySkuDetails) {
                        result = querySkuDetails(inventory, skus);
                    }
                } catch (RemoteException | JSONException | RuntimeException e) {
                    // RuntimeException is caught too, so a null service or a reply without its
                    // lists also ends as RESULT_ERROR instead of ending the thread.
                    result = new BillingResult(RESULT_ERROR, "Error refreshing inventory: " + e);
                }

                final BillingResult finalResult = result;
                // The inventory is filled before this post. The listener gets it with the result
                // even on failure, when it may hold only some of the purchases.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inventory);
                    }
                });
            }
        }).start();
    }


    BillingResult queryPurchases(Inventory inventory) throws RemoteException, JSONException {
        String continuationToken = null;
        // Owned purchases may come in pages: each reply may carry a continuation token that is
        // passed to the next call, and the loop ends when the token is null or empty.
        do {
            Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
            int response = owned.getInt(RESPONSE_CODE);
            if (response != RESULT_OK) {
                return new BillingResult(response, "Error querying owned items");
            }

            // The two lists are index-aligned: the signature at position i belongs to the purchase
            // data at position i.
            ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            for (int i = 0; i < dataList.size(); i++) {
                // A purchase whose signature doesn't verify is refused.
                if (verifyPurchase(dataList.get(i), signatureList.get(i))) {
                    // Inventory keys purchases by product id, so a later entry for the same
                    // product replaces an earlier one.
                    inventory.addPurchase(new Purchase(dataList.get(i), signatureList.get(i)));
                }
            }
            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continuationToken));

        return new BillingResult(RESULT_OK, "Inventory refresh successful");
    }


    BillingResult querySkuDetails(Inventory inventory, List<String> moreSkus) throws RemoteException, JSONException {
        // The query covers each owned product, followed by each extra id not already present; for
        // example, owned gem with extra ids coin and gem gives gem, coin.
        ArrayList<String> skus = new ArrayList<String>();
        for (Purchase purchase : inventory.getAllPurchases()) {
            skus.add(purchase.getSku());
        }
        for (String sku : moreSkus) {
            if (!skus.contains(sku)) skus.add(sku);
        }
        // With nothing to ask about, the service isn't called and the query counts as a success.
        if (skus.isEmpty()) {
            return new BillingResult(RESULT_OK, "No products to query");
        }

        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", skus);
        Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, query);
        int response = details.getInt(RESPONSE_CODE);
        if (response != RESULT_OK) {
            return new BillingResult(response, "Error querying product details");
        }

        // Each details entry is a JSON object that SkuDetails parses; an entry without productId
        // throws JSONException, which the calling thread turns into RESULT_ERROR.
        for (String json : details.getStringArrayList("DETAILS_LIST")) {
            inventory.addSkuDetails(new SkuDetails(json));
        }
        return new BillingResult(RESULT_OK, "Inventory refresh successful");
    }


    // 購入画面を開く。結果はhandleActivityResultで受け取る
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseFinishedListener listener) {
        try {
            // The empty last argument is sent as the developer payload.
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, "");
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            // On an error response the listener is called at once with a null purchase, and the
            // stored listener and request code are left as they were.
            if (response != RESULT_OK) {
                listener.onPurchaseFinished(new BillingResult(response, "Unable to buy item"), null);
                return;
            }

            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // The listener and code are stored before the screen starts, so handleActivityResult
            // can match the result whenever it arrives.
            purchaseListener = listener;
            purchaseRequestCode = requestCode;
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            // Clearing the listener here keeps a failed launch from being completed a second time
            // through handleActivityResult.
            purchaseListener = null;
            listener.onPurchaseFinished(new BillingResult(RESULT_ERROR, "Failed to start the purchase flow: " + e), null);
        }
    }


    // 購入画面の結果を処理する
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Read into a local before the field is cleared, so the listener can still be called after
        // purchaseListener is set to null.
        PurchaseFinishedListener listener = purchaseListener;
        // Results with another request code, or with no purchase waiting, are ignored, so the
        // activity may pass any result here.
        if (requestCode != purchaseRequestCode || listener == null) return;
        // Cleared before any listener call, so a repeated result for the same code is ignored, and
        // a listener that starts a new purchase keeps its new listener.
        purchaseListener = null;

        // A missing RESPONSE_CODE extra counts as RESULT_OK, while missing data counts as
        // RESULT_ERROR.
        int response = (data != null) ? data.getIntExtra(RESPONSE_CODE, RESULT_OK) : RESULT_ERROR;
        // Cancellation is checked first: a RESULT_CANCELED screen, or response 1 with any result
        // code, is reported as RESULT_USER_CANCELED.
        if (resultCode == Activity.RESULT_CANCELED || response == RESULT_USER_CANCELED) {
            listener.onPurchaseFinished(new BillingResult(RESULT_USER_CANCELED, "User canceled"), null);
            return;
        }
        // Otherwise the service's code wins when it isn't RESULT_OK. For example, result code
        // RESULT_OK with null data reports response 6, while a non-OK result code with response 0
        // reports RESULT_ERROR.
        if (resultCode != Activity.RESULT_OK || response != RESULT_OK) {
            listener.onPurchaseFinished(new BillingResult((response != RESULT_OK) ? response : RESULT_ERROR, "Purchase failed"), null);
            return;
        }

        String purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
        String signature = data.getStringExtra(INAPP_DATA_SIGNATURE);
        Purchase purchase = null;
        try {
            // A JSONException leaves purchase null, which is reported below as missing data.
            if (purchaseData != null && signature != null) purchase = new Purchase(purchaseData, signature);
        } catch (JSONException e) {
        }

        if (purchase == null) {
            listener.onPurchaseFinished(new BillingResult(RESULT_ERROR, "Purchase data missing"), null);
        } else if (!verifyPurchase(purchaseData, signature)) {
            // The parsed purchase still goes to the listener, so the caller can tell which product
            // failed, but the result is RESULT_ERROR.
            listener.onPurchaseFinished(new BillingResult(RESULT_ERROR, "Signature verification failed"), purchase);
        } else {
            listener.onPurchaseFinished(new BillingResult(RESULT_OK, "Success"), purchase);
        }
    }


    // 購入を消費する
    public void consumeAsync(final Purchase purchase, final ConsumeListener listener) {
        // Runs on its own thread because consumePurchase is a blocking service call; the listener
        // call is posted to the main looper.
        new Thread(new Runnable() {
            @Override
            public void run() {
                BillingResult result;
                try {
                    // The purchase token identifies what is consumed; no Inventory is changed
                    // here.
                    int response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
                    // Any code from the service is passed through unchanged, with a message naming
                    // the product when it isn't RESULT_OK.
                    result = new BillingResult(response, (response == RESULT_OK) ? "Consumed" : "Error consuming " + purchase.getSku());
                } catch (RemoteException | RuntimeException e) {
                    result = new BillingResult(RESULT_ERROR, "Error consuming " + purchase.getSku() + ": " + e);
                }

                final BillingResult finalResult = result;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }


    // 購入データの署名を公開鍵で検証する（SHA1withRSA）
    boolean verifyPurchase(String signedData, String signature) {
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            Signature verifier = Signature.getInstance("SHA1withRSA");
            // The key is an X.509-encoded public key in Base64, and the signature covers the exact
            // UTF-8 bytes of the purchase JSON string.
            verifier.initVerify(keyFactory.generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            // Any failure counts as not verified: Base64 that doesn't decode, a key that doesn't
            // parse, or a null argument.
            return false;
        }
    }

}
