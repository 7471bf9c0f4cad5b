/*
 * Checks the Ads class with the game's activity under Robolectric. It covers banner placement,
 * size, visibility and pausing, and banner moves from a non-UI thread. It also covers when an
 * interstitial may show, what Unity hears when it closes, and purchase offers raised by an ad. The
 * activity is started through UnityHost before each test, and Ads' static fields are read
 * directly.
 */
package dml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.purchase.InAppPurchase;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    OverrideActivity activity;

    @Before
    public void start() {
        activity = UnityHost.start();
    }

    @Test
    public void bannerIsAddedLoadedHiddenAndShownAgain() {
        Ads.setBannerId("banner-unit");
        // Size 2 selects SMART_BANNER and position 5 gives bottom-right, as the assertions below
        // check.
        Ads.setBannerSize(2);
        Ads.setBannerPos(5);
        Ads.setTestDevice("device-1");
        Ads.showBanner();

        assertSame(activity.findViewById(android.R.id.content), Ads.banner.getParent());
        assertEquals("banner-unit", Ads.banner.getAdUnitId());
        assertSame(AdSize.SMART_BANNER, Ads.banner.getAdSize());
        assertEquals(Gravity.BOTTOM | Gravity.RIGHT, ((FrameLayout.LayoutParams) Ads.banner.getLayoutParams()).gravity);
        // The test device id set before showing must reach the ad request.
        assertTrue(Ads.banner.getRequest().isTestDevice("device-1"));

        Ads.hideBanner();
        assertEquals(View.GONE, Ads.banner.getVisibility());
        // Hiding also pauses the banner, and showing it again resumes it.
        assertTrue(Ads.banner.isPaused());
        Ads.showBanner();
        assertEquals(View.VISIBLE, Ads.banner.getVisibility());
        assertFalse(Ads.banner.isPaused());
    }

    @Test
    public void bannerPositionAndSizeRules() throws Exception {
        Ads.showBanner();
        // The index is the position code: 0 to 2 are top centre, left and right, and 3 to 5 are
        // the same along the bottom.
        int[] gravities = {
                Gravity.TOP | Gravity.CENTER_HORIZONTAL, Gravity.TOP | Gravity.LEFT, Gravity.TOP | Gravity.RIGHT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, Gravity.BOTTOM | Gravity.LEFT, Gravity.BOTTOM | Gravity.RIGHT};
        for (int pos = 0; pos < gravities.length; pos++) {
            Ads.setBannerPos(pos);
            assertEquals(gravities[pos], ((FrameLayout.LayoutParams) Ads.banner.getLayoutParams()).gravity);
        }
        // Unity calls from its own thread once the banner is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        final Throwable[] thrown = new Throwable[1];
        // Called from a plain thread, as Unity would call it; any throwable is kept in thrown so
        // the assertion runs on the test thread.
        Thread unity = new Thread(() -> {
            try {
                Ads.setBannerPos(1);
            } catch (Throwable t) {
                thrown[0] = t;
            }
        });
        unity.start();
        unity.join();
        // Running the main looper lets the change posted from the other thread take effect before
        // the gravity is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(thrown[0]);
        assertEquals(Gravity.TOP | Gravity.LEFT, ((FrameLayout.LayoutParams) Ads.banner.getLayoutParams()).gravity);

        // Size 3 also gives SMART_BANNER, while 1 selects BANNER.
        Ads.setBannerSize(3);
        assertSame(AdSize.SMART_BANNER, Ads.bannerSize);
        Ads.setBannerSize(1);
        assertSame(AdSize.BANNER, Ads.bannerSize);
    }

    @Test
    public void interstitialShowsOnlyOnceLoadedAndReportsClosing() throws Exception {
        Ads.setInterstitialId("interstitial-unit");
        // The first show finds no loaded ad and returns false; by the second call the ad has
        // loaded.
        assertFalse(Ads.showInterstitial());
        assertTrue(Ads.showInterstitial());
        assertTrue(Ads.interstitial.isShowing());

        Ads.interstitial.close();
        // Closing sends Unity OnInterstitialClosed with an empty message, and an interstitial
        // counts as loaded again afterwards.
        assertEquals("", UnityHost.await("OnInterstitialClosed"));
        assertTrue(Ads.interstitialLoaded);
    }

    @Test
    public void failedLoadDropsTheInterstitial() {
        // No interstitial id is set in this test, so the load fails and the interstitial is
        // dropped rather than kept for showing.
        Ads.preloadInterstitial();
        assertNull(Ads.interstitial);
        assertFalse(Ads.showInterstitial());
        assertNull(Ads.interstitial);
    }

    @Test
    public void purchaseOfferedByAnAd() throws Exception {
        Ads.setInterstitialId("interstitial-unit");
        Ads.preloadInterstitial();
        Ads.showInterstitial();
        InAppPurchase offer = Ads.interstitial.requestInAppPurchase("coins");
        // The ad's purchase request reaches Unity as OnIapRequested, carrying the product id.
        assertEquals("coins", UnityHost.await("OnIapRequested"));

        // Only the first recorded resolution reaches the offer; the later 1 leaves it at 0.
        Ads.recordPlayBillingResolution(0);
        Ads.recordPlayBillingResolution(1);
        assertEquals(0, offer.getResolution());
    }

}
