/*
 * Tests the IAP class end to end against a BillingService bound under the Play Store's billing
 * component. It covers binding and the IapReady and IapRefresh messages, product details, paid and
 * unpaid purchases, consuming, signature checks and unbinding. Purchases come back through the
 * game's activity with request code 1001, as Android would return them. Outcomes are read from the
 * messages Unity receives.
 */
package dml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Looper;

import com.android.vending.BillingService;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IAPTest {

    OverrideActivity activity;
    BillingService store;

    /**
     * Each test gets the activity, a store with gem and coin products, and the binding map that
     * lets bindService reach the store.
     */
    @Before
    public void start() throws Exception {
        activity = UnityHost.start();
        store = new BillingService(activity);
        store.addProduct("gem", "Gem", "A shiny gem", "$0.99");
        store.addProduct("coin", "Coin", "A gold coin", "$1.99");
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "com.android.vending.BillingService"), store);
    }

    // Binds as Unity does and waits for the owned purchases.
    String bind(String publicKey) throws Exception {
        IAP.bind(publicKey, "IAP");
        return UnityHost.await("IapRefresh");
    }

    // Buys the product and returns the purchase screen's result to the game's activity.
    void buy(String productId) throws Exception {
        IAP.purchase(productId);
        // The purchase screen must have been started with request code 1001, or OverrideActivity
        // wouldn't route the result to billing.
        assertEquals(1001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        activity.onActivityResult(1001, Activity.RESULT_OK, store.purchaseResult());
    }

    @Test
    public void bindReportsReadyAndOwnedPurchasesWithDetails() throws Exception {
        IAP.bindAdd("coin");
        // Nothing is owned yet, so IapRefresh carries an empty JSON array.
        assertEquals("[]", bind(store.getPublicKey()));
        assertEquals("ok", UnityHost.received("IapReady"));
        // coin's details are present only because bindAdd asked for them; gem is neither owned nor
        // added.
        assertTrue(IAP.hasProductDetails("coin"));
        assertEquals("Coin", IAP.getProductDetails("coin").getTitle());
        assertEquals("$1.99", IAP.getProductDetails("coin").getPrice());
        assertFalse(IAP.hasProductDetails("gem"));

        store.setPaying(true);
        buy("gem");
        IAP.unbind();
        // Clearing the received messages makes the next await read a new IapRefresh rather than
        // the first one.
        UnityPlayer.messages.clear();
        JSONArray owned = new JSONArray(bind(store.getPublicKey()));
        assertEquals("gem", owned.getJSONObject(0).getString("productId"));
        // gem is owned now, so its details come with the inventory even though it was never passed
        // to bindAdd.
        assertTrue(IAP.hasProductDetails("gem"));
    }

    @Test
    public void bindWithoutBillingService() throws Exception {
        // Refusing the bind action makes bindService fail, so setup reports billing unavailable
        // and Unity gets "not available".
        shadowOf(activity.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        IAP.bind(store.getPublicKey(), "IAP");
        assertEquals("not available", UnityHost.await("IapReady"));
    }

    @Test
    public void paidPurchaseIsOwnedAndConsumed() throws Exception {
        bind(store.getPublicKey());
        store.setPaying(true);
        buy("gem");
        JSONObject purchased = new JSONObject(UnityHost.await("IapPurchased"));
        assertEquals("gem", purchased.getString("productId"));
        assertTrue(IAP.isPurchased("gem"));
        assertTrue(IAP.hasPurchaseDetails("gem"));
        // The token Unity received is the one stored with the owned purchase, which consume uses.
        assertEquals(purchased.getString("token"), IAP.getPurchaseDetails("gem").getToken());

        IAP.consume("gem");
        assertEquals("gem", new JSONObject(UnityHost.await("IapConsumed")).getString("productId"));
        assertFalse(IAP.isPurchased("gem"));
        // coin was never bought, so consuming it fails, and Unity gets only the product id.
        IAP.consume("coin");
        assertEquals("coin", UnityHost.await("IapConsumeFailed"));
    }

    @Test
    public void purchaseAndConsumeBeforeTheInventoryArrives() throws Exception {
        // Holding the store's lock keeps the inventory query waiting on its thread.
        synchronized (store) {
            IAP.bind(store.getPublicKey(), "IAP");
            shadowOf(Looper.getMainLooper()).idle();
            // Before the inventory arrives, consuming gem fails because nothing is owned yet.
            IAP.consume("gem");
            assertEquals("gem", UnityHost.received("IapConsumeFailed"));

            store.setPaying(true);
            // A purchase still completes while the query is held, and no IapRefresh has been sent
            // yet.
            buy("gem");
            assertEquals("gem", new JSONObject(UnityHost.received("IapPurchased")).getString("productId"));
            assertNull(UnityHost.received("IapRefresh"));
        }
        // Once the lock is released the query finishes, and its inventory includes the gem just
        // bought.
        assertEquals("gem", new JSONArray(UnityHost.await("IapRefresh")).getJSONObject(0).getString("productId"));
    }

    @Test
    public void unpaidPurchaseFails() throws Exception {
        bind(store.getPublicKey());
        // The store isn't paying, so the purchase screen reports a user cancel.
        buy("gem");
        JSONObject failed = new JSONObject(UnityHost.await("IapPurchaseFailed"));
        assertEquals("User canceled", failed.getString("error"));
        assertFalse(IAP.isPurchased("gem"));
    }

    @Test
    public void signatureThatDoesNotVerifyIsRefused() throws Exception {
        // A key from a second BillingService instance doesn't match the signatures store makes, so
        // nothing verifies.
        String otherKey = new BillingService(activity).getPublicKey();
        bind(otherKey);
        store.setPaying(true);
        buy("gem");
        JSONObject failed = new JSONObject(UnityHost.await("IapPurchaseFailed"));
        // The failure still names the product, since the parsed purchase reaches the listener
        // along with the error.
        assertEquals("gem", failed.getString("productId"));
        assertEquals("Signature verification failed", failed.getString("error"));

        IAP.unbind();
        UnityPlayer.messages.clear();
        // Every purchase the store reports fails verification under this key and is dropped, so a
        // rebind reports an empty array.
        assertEquals("[]", bind(otherKey));
    }

    @Test
    public void unbindReleasesTheService() throws Exception {
        bind(store.getPublicKey());
        IAP.unbind();
        // unbind drops IAP's client and unbinds exactly one service connection.
        assertNull(IAP.billingClient);
        assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
    }

}
