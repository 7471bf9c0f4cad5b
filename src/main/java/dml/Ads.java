/*
 * Shows one banner ad and one interstitial ad inside the Unity activity and reports interstitial
 * events back to Unity. Unit ids, the test device, banner size and banner position live in static
 * fields. showBanner and preloadInterstitial read the unit ids and size only when they create
 * their view, so those must be set first. Every view change is posted to the UI thread of
 * UnityPlayer.currentActivity. The banner is created once and afterwards only hidden and shown
 * again, while the interstitial reloads itself after each close and is rebuilt after a failed
 * load. Interstitial close and in-app purchase requests reach Unity through UnitySendMessage to
 * the DML_ADS object.
 */
package dml;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.purchase.InAppPurchase;
import com.google.android.gms.ads.purchase.InAppPurchaseListener;
import com.unity3d.player.UnityPlayer;

public class Ads {

    /**
     * When set, every request built by createAdRequest marks this device as a test device.
     */
    static String testDeviceId = null;

    static String bannerId = null;
    /**
     * Created by the first showBanner on the UI thread and then kept; hideBanner and later
     * showBanner calls only toggle and pause or resume it.
     */
    static AdView banner = null;
    static AdSize bannerSize = AdSize.BANNER;
    /**
     * Position code read by updateBannerPos: values below 3 place the banner at the top and 3 or
     * more at the bottom, and the remainder by 3 picks centre, left or right.
     */
    static int bannerPosition = 0;

    static String interstitialId = null;
    static InterstitialAd interstitial = null;
    /**
     * True from onAdLoaded until onAdClosed; showInterstitial shows the ad only while it is true.
     */
    static boolean interstitialLoaded = false;

    /**
     * Purchase handed over by the interstitial, held until recordPlayBillingResolution passes it
     * the billing result.
     */
    static InAppPurchase iapPurchase = null;


    /**
     * Builds a fresh request for each load; the test device is added only when setTestDevice has
     * given a non-null id.
     */
    static AdRequest createAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        if (testDeviceId != null) builder.addTestDevice(testDeviceId);
        return builder.build();
    }


    ///////////////////////////////////////////////////////////////////////////////
    // public methods
    ///////////////////////////////////////////////////////////////////////////////

    // バナー広告を非表示にする
    public static void hideBanner() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Before the first showBanner there is no banner and nothing happens; pausing
                // after hiding stops the hidden banner until showBanner makes it visible and
                // resumes it.
                if (banner != null)
				{
                    banner.setVisibility(View.GONE);
                    banner.pause();
                }
            }
        });
    }


    // インタースティシャル広告をあらかじめロードしておく
    public static void preloadInterstitial() {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Does nothing while an interstitial object exists, so repeated calls do not start
                // parallel loads; the unit id is read only here, at creation.
                if (interstitial == null) {
                    interstitial = new InterstitialAd(activity);
                    interstitial.setAdUnitId(interstitialId);

                    interstitial.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            interstitialLoaded = true;
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            // Dropping the object lets the next preloadInterstitial or
                            // showInterstitial build a new one and retry the load.
                            interstitial = null;
                        }

                        @Override
                        public void onAdClosed() {
                            // Clearing the flag first makes showInterstitial return false until
                            // the reload succeeds; load errors are swallowed and Unity is told of
                            // the close either way.
                            interstitialLoaded = false;
                            try {
                                interstitial.loadAd(createAdRequest());
                            } catch (Throwable e) {
                            }
                            UnityPlayer.UnitySendMessage("DML_ADS", "OnInterstitialClosed", "");
                        }
                    });

                    interstitial.setInAppPurchaseListener(new InAppPurchaseListener() {
                        @Override
                        public void onInAppPurchaseRequested(InAppPurchase inAppPurchase) {
                            // Unity receives the product id, and the purchase stays stored until
                            // recordPlayBillingResolution reports its outcome.
                            iapPurchase = inAppPurchase;
                            UnityPlayer.UnitySendMessage("DML_ADS", "OnIapRequested", iapPurchase.getProductId());
                        }
                    });

                    interstitialLoaded = false;
                    try {
                        interstitial.loadAd(createAdRequest());
                    } catch (Throwable t) {
                    }
                }
            }
        });
    }


    // リソースコードを渡して購入処理を復帰させる
    public static void recordPlayBillingResolution(int resultCode) {
        if (iapPurchase != null) {
            // Clearing after recording means a second call, or a call with no stored purchase,
            // does nothing.
            iapPurchase.recordPlayBillingResolution(resultCode);
            iapPurchase = null;
        }
    }


    // バナーIDを設定する（実際にバナーを出すにはshowBanner()を呼ばなければならない）
    public static void setBannerId(String id) {
        bannerId = id;
    }


    // バナーの位置を設定
    public static void setBannerPos(int pos) {
        bannerPosition = pos;
        // Re-lays out only an existing banner, on the UI thread. Otherwise showBanner applies the
        // position when it creates the banner.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (banner != null) updateBannerPos();
            }
        });
    }


    // バナーのサイズを設定
    public static void setBannerSize(int type/* int.Enum */) {
        // Codes 2 and 3 select the smart size and every other value the standard banner; the size
        // is read only when showBanner creates the banner, so a change afterwards does not resize
        // an existing view.
        switch (type) {
            case 2: // BANNER_SMART_PORTRAIT
            case 3: // BANNER_SMART_LANDSCAPE
                bannerSize = AdSize.SMART_BANNER;
                break;

            default:
                bannerSize = AdSize.BANNER;
                break;
        }
    }


    // インタースティシャルIDを設定する
    public static void setInterstitialId(String id) {
        interstitialId = id;
    }


    // テスト端末のIDを設定する
    public static void setTestDevice(String id) {
        testDeviceId = id;
    }


    // バナー広告を表示する
    public static void showBanner() {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The first call creates, adds, positions and loads the banner; later calls only
                // show and resume it, so a new unit id or size set afterwards is not applied.
                if (banner == null) {
                    banner = new AdView(activity);
                    banner.setBackgroundColor(Color.TRANSPARENT);
                    banner.setAdUnitId(bannerId);
                    banner.setAdSize(bannerSize);
                    activity.addContentView(banner, new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    // Runs after addContentView, whose layout params carry no gravity, so the
                    // gravity chosen here is the one that stays applied.
                    updateBannerPos();

                    try {
                        banner.loadAd(createAdRequest());
                    } catch (Throwable t) {
                    }
                } else {
                    banner.setVisibility(View.VISIBLE);
                    banner.resume();
                }
            }
        });
    }


    // インタースティシャル広告を表示する
    public static boolean showInterstitial() {
        // Returns true only when a loaded ad is posted for showing. With no interstitial it starts
        // a preload and returns false, and while a load is still running it returns false without
        // starting another.
        boolean ready = false;
        if (interstitial == null) {
            preloadInterstitial();
        } else if (interstitialLoaded) {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    interstitial.show();
                }
            });
            ready = true;
        }
        return ready;
    }


    // バナーの位置を更新する
    public static void updateBannerPos() {
        // Needs a non-null banner and the UI thread. Example: position 4 is not below 3, so
        // gravity starts as BOTTOM, and 4 % 3 = 1 adds LEFT, giving bottom-left; position 0 gives
        // top centre.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        int gravity;
        if (bannerPosition < 3) {
            gravity = Gravity.TOP;
        } else {
            gravity = Gravity.BOTTOM;
        }

        switch (bannerPosition % 3) {
            case 1:
                gravity |= Gravity.LEFT;
                break;

            case 2:
                gravity |= Gravity.RIGHT;
                break;

            default:
                gravity |= Gravity.CENTER_HORIZONTAL;
                break;
        }

        params.gravity = gravity;
        banner.setLayoutParams(params);
    }

}
