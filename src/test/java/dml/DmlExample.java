/*
 * Drives the plug-in from start to end in one Robolectric run, in the order a Unity script would.
 * It runs the Native helpers, then banner and interstitial ads, then in-app billing against a
 * BillingService bound under the Play Store's component, then LINE login and logout. Results are
 * printed as they come. Where work finishes asynchronously, the step reads the message Unity
 * received with UnityHost.await before going on.
 */
package dml;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.net.Uri;

import com.android.vending.BillingService;
import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineProfile;
import com.linecorp.linesdk.auth.LineLoginApi;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Plays Unity's part: starts the game's activity, calls each job of the plug-in once as a C#
 * script would, and prints what each returns. The stand-ins print each message Unity receives.
 * Run it with: mvn -q test -Dtest=DmlExample
 */
@RunWith(RobolectricTestRunner.class)
public class DmlExample {

    /**
     * Prints one call and its result on a single line, joined by an arrow.
     */
    static void print(String call, Object result) {
        System.out.println(call + " -> " + result);
    }

    @Test
    public void run() throws Exception {
        OverrideActivity activity = UnityHost.start();

        // Native
        print("Native.getApiLevel()", Native.getApiLevel());
        print("Native.getDeviceMemory()", Native.getDeviceMemory());
        print("Native.getSerial()", Native.getSerial());
        print("Native.getSystemLanguage()", Native.getSystemLanguage());
        print("Native.isTv()", Native.isTv());
        print("Native.getInstaller()", Native.getInstaller());
        print("Native.getMetaData(\"unity.build-id\", \"none\")", Native.getMetaData("unity.build-id", "none"));
        print("Native.getVersionString()", Native.getVersionString());
        print("Native.isAppInstalled(\"com.android.vending\")", Native.isAppInstalled("com.android.vending"));
        Native.launch(activity.getPackageName());
        // getNextStartedActivity returns the intent the call started, so each launch or share is
        // printed as that intent.
        print("Native.launch(own package) started", shadowOf(activity).getNextStartedActivity());
        Native.shareText("Play with me", "dml", "Share via");
        print("Native.shareText started", shadowOf(activity).getNextStartedActivity());
        File shot = File.createTempFile("shot", ".png");
        // A few bytes are enough, since only the copy's length is printed below.
        Files.write(shot.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        Native.shareImageFromFile(shot.getPath(), "My score", "dml", "Share via");
        // The image is copied to share.png in the external cache, so the printed length is the 4
        // bytes written above.
        print("Native.shareImageFromFile copied", new File(activity.getExternalCacheDir(), "share.png").length() + " bytes");
        Native.shareLinkToFacebook("https://example.com");
        print("Native.shareLinkToFacebook started", shadowOf(activity).getNextStartedActivity());
        Native.showInputDialog("DIALOG", "Your name?", "name", "OK", "Cancel");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Clicking the positive button sends Unity OnDialogPositive.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        UnityHost.await("OnDialogPositive");
        Native.toast("Hello");
        Native.vibrate();
        Native.checkGooglePlay();

        // Ads
        Ads.setBannerId("banner-unit");
        Ads.setBannerSize(2);
        // Position 4 places the banner at the bottom left.
        Ads.setBannerPos(4);
        Ads.setTestDevice("test-device");
        Ads.showBanner();
        print("Ads.showBanner() banner visible", Ads.banner.isShown());
        Ads.hideBanner();
        // After hideBanner, isShown reports false.
        print("Ads.hideBanner() banner visible", Ads.banner.isShown());
        Ads.setInterstitialId("interstitial-unit");
        Ads.preloadInterstitial();
        print("Ads.showInterstitial()", Ads.showInterstitial());
        // Requests a purchase from the ad, answers it with resolution 0, then closes the
        // interstitial, reading each Unity message that a step sends.
        Ads.interstitial.requestInAppPurchase("gem");
        UnityHost.await("OnIapRequested");
        Ads.recordPlayBillingResolution(0);
        Ads.interstitial.close();
        UnityHost.await("OnInterstitialClosed");

        // IAP, with the Play Store's billing service stand-in bound as Android would
        BillingService store = new BillingService(activity);
        store.addProduct("gem", "Gem", "A shiny gem", "$0.99");
        // The Play Store's billing component is mapped to store, so BillingClient's bindService
        // connects to it.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "com.android.vending.BillingService"), store);
        // bindAdd is called before bind, so gem's product details come with the first inventory.
        IAP.bindAdd("gem");
        IAP.bind(store.getPublicKey(), "IAP");
        UnityHost.await("IapRefresh");
        print("IAP.getProductDetails(\"gem\").getPrice()", IAP.getProductDetails("gem").getPrice());
        IAP.purchase("gem");
        // Request code 1001 routes the purchase screen's result through OverrideActivity to
        // billing; store isn't paying yet, so this purchase fails.
        activity.onActivityResult(1001, Activity.RESULT_OK, store.purchaseResult());
        UnityHost.await("IapPurchaseFailed");
        // With paying on, the same steps end in IapPurchased.
        store.setPaying(true);
        IAP.purchase("gem");
        activity.onActivityResult(1001, Activity.RESULT_OK, store.purchaseResult());
        UnityHost.await("IapPurchased");
        print("IAP.isPurchased(\"gem\")", IAP.isPurchased("gem"));
        print("IAP.hasPurchaseDetails(\"gem\")", IAP.hasPurchaseDetails("gem"));
        print("IAP.getPurchaseDetails(\"gem\").getOrderId()", IAP.getPurchaseDetails("gem").getOrderId());
        print("IAP.hasProductDetails(\"gem\")", IAP.hasProductDetails("gem"));
        IAP.consume("gem");
        UnityHost.await("IapConsumed");
        // Releases the billing service binding before the LINE steps.
        IAP.unbind();

        // LINE
        LINE.setup("LINE", "1234");
        UnityHost.await("OnLineSetupCompleted");
        print("LINE.isSupport()", LINE.isSupport());
        // login starts an activity, and its result is handed back below.
        LINE.login();
        LineProfile profile = new LineProfile("U123", "Taro", Uri.parse("https://example.com/taro.png"), "Hello");
        // 30L keeps the thirty-day arithmetic in long: 30 × 24 × 60 × 60 × 1000 is 2,592,000,000
        // milliseconds, more than an int holds.
        LineAccessToken token = new LineAccessToken("token", System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000);
        // receiveResult returns the login answer to the activity for the intent login started,
        // using the same channel id, 1234, that was passed to setup.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                LineLoginApi.answerLogin(activity, "1234", token, profile));
        UnityHost.await("OnLineLoginCompleted");
        print("LINE.isLogin()", LINE.isLogin());
        print("LINE.getUserId()", LINE.getUserId());
        print("LINE.getDisplayName()", LINE.getDisplayName());
        print("LINE.getStatusMessage()", LINE.getStatusMessage());
        print("LINE.getPictureUrl()", LINE.getPictureUrl());
        print("LINE.getAccessToken()", LINE.getAccessToken());
        // logout ends with OnLineLogoutCompleted.
        LINE.logout();
        UnityHost.await("OnLineLogoutCompleted");
    }

}
