/*
 * Stands in for Unity during tests. start wipes the plug-in's static state and launches
 * OverrideActivity through Robolectric; await pumps the main looper and polls the recorded
 * UnityPlayer messages until one arrives for a method. Tests call start in @Before and call await
 * after each plug-in call whose answer comes back as a message.
 */
package dml;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;

/**
 * Plays Unity's part for the tests and the example: starts the game's activity as Unity's player
 * does and reads the messages that Unity receives.
 */
class UnityHost {

    // Starts OverrideActivity with the plug-in's static state as a new process has it.
    static OverrideActivity start() {
        // Static fields can outlive a test, so each one is reset here; a new static field that
        // keeps state needs its own line.
        UnityPlayer.messages.clear();
        Ads.testDeviceId = null;
        Ads.bannerId = null;
        Ads.banner = null;
        Ads.bannerPosition = 0;
        Ads.interstitialId = null;
        Ads.interstitial = null;
        Ads.interstitialLoaded = false;
        Ads.iapPurchase = null;
        IAP.billingClient = null;
        IAP.inventory = null;
        IAP.pendingSkus.clear();
        return Robolectric.buildActivity(OverrideActivity.class).setup().get();
    }


    // The last message that Unity received for the method, or null.
    static String received(String method) {
        synchronized (UnityPlayer.messages) {
            // Entries hold the method name at index 1 and the message at index 2; scanning from
            // the end returns the newest match.
            for (int i = UnityPlayer.messages.size() - 1; i >= 0; i--) {
                if (UnityPlayer.messages.get(i)[1].equals(method)) return UnityPlayer.messages.get(i)[2];
            }
        }
        return null;
    }


    // Lets background work finish and runs the main looper until Unity receives the method.
    static String await(String method) throws InterruptedException {
        // Up to 1000 rounds with a 10 ms sleep each, so at least ten seconds pass before the
        // assertion fails.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String message = received(method);
            if (message != null) return message;
            Thread.sleep(10);
        }
        throw new AssertionError("Unity received no " + method);
    }

}
