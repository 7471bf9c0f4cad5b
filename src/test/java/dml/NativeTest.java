/*
 * Checks Native's device, app, sharing and dialog helpers against Robolectric's shadows. Each test
 * starts the game's activity through UnityHost, makes the shadow system services or package
 * manager report what the case needs, then calls Native and inspects the started intents, toasts,
 * dialogs or Unity messages. Started activities are read back with getNextStartedActivity, which
 * removes them from the queue in order, so a test that starts several reads each one right after
 * its call.
 */
package dml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NativeTest {

    OverrideActivity activity;

    @Before
    public void start() {
        activity = UnityHost.start();
    }

    @Test
    public void deviceInfo() {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 3 GiB is 3,221,225,472 bytes, which is past the int limit, so the 3L keeps the product
        // long; the expected 3072 is that total in units of 1024 * 1024 bytes.
        memory.totalMem = 3L * 1024 * 1024 * 1024;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);

        assertEquals(Build.VERSION.SDK_INT, Native.getApiLevel());
        assertEquals(3072, Native.getDeviceMemory());
        assertEquals(Build.SERIAL, Native.getSerial());
        assertEquals(Locale.getDefault().getLanguage(), Native.getSystemLanguage());
        assertFalse(Native.isTv());
        // isTv follows the UI mode manager: false under the default mode, true once the mode type
        // is television.
        shadowOf((UiModeManager) activity.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        assertTrue(Native.isTv());
    }

    @Test
    public void appInfoFromTheManifest() {
        // With no installer recorded, the call gives an empty string, not null.
        assertEquals("", Native.getInstaller());
        activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.android.vending");
        assertEquals("com.android.vending", Native.getInstaller());
        // Relies on the manifest's meta-data giving unity.build-id the value dml-build; a key that
        // is absent returns the default passed in.
        assertEquals("dml-build", Native.getMetaData("unity.build-id", "none"));
        assertEquals("none", Native.getMetaData("missing.key", "none"));
        assertEquals("1.0", Native.getVersionString());
    }

    @Test
    public void otherApps() {
        assertFalse(Native.isAppInstalled("com.example.game"));
        Native.launch("com.example.game");
        // An app that isn't installed is not launched, and nothing is thrown.
        assertNull(shadowOf(activity).getNextStartedActivity());
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        // launch needs both the installed package and an activity answering MAIN with the LAUNCHER
        // category; the next lines add that activity.
        shadowOf(activity.getPackageManager()).installPackage(game);
        ComponentName main = new ComponentName("com.example.game", "com.example.game.Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, launcher);

        assertTrue(Native.isAppInstalled("com.example.game"));
        Native.launch("com.example.game");
        assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void sharing() throws Exception {
        Native.shareText("hello", "subject", "Share via");
        // The started intent is a chooser; the ACTION_SEND intent it offers is held under
        // EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT));

        File image = File.createTempFile("shot", ".png");
        Files.write(image.toPath(), new byte[] {1, 2, 3});
        Native.shareImageFromFile(image.getPath(), "caption", "subject", "Share via");
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        File copy = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The image is copied to share.png in the external cache, and reading back three bytes
        // shows that the content was copied, not just the path.
        assertEquals(new File(activity.getExternalCacheDir(), "share.png"), copy);
        assertEquals(3, Files.readAllBytes(copy.toPath()).length);

        Native.shareImageFromFile("/no/such/file.png", "caption", "subject", "Share via");
        // A source file that can't be read ends in this toast instead of a share.
        assertEquals("Failed to create a temporary file", ShadowToast.getTextOfLatestToast());

        // Registers a Facebook activity for plain-text ACTION_SEND so that shareLinkToFacebook can
        // resolve it and start that handler directly.
        Intent facebook = new Intent(Intent.ACTION_SEND).setPackage("com.facebook.katana").setType("text/plain");
        ResolveInfo share = new ResolveInfo();
        share.activityInfo = shadowOf(activity.getPackageManager())
                .addActivityIfNotPresent(new ComponentName("com.facebook.katana", "com.facebook.ShareHandler"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(facebook, share);
        Native.shareLinkToFacebook("https://example.com");
        assertEquals("com.facebook.ShareHandler", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void inputDialogSendsTheTypedText() throws Exception {
        Native.showInputDialog("DIALOG", "Name?", "name", "OK", "Cancel");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The text field is the first child of the dialog's custom view.
        EditText text = (EditText) ((android.view.ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        text.setText("Taro");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Taro", UnityHost.await("OnDialogPositive"));

        Native.showInputDialog("DIALOG", "Name?", "name", "OK", "Cancel");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Cancelling sends an empty string to Unity rather than the typed text.
        assertEquals("", UnityHost.await("OnDialogNegative"));
    }

    @Test
    public void inputDialogWithoutNegativeText() {
        Native.showInputDialog("DIALOG", "Name?", "name", "OK", "");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // An empty negative text leaves the negative button hidden.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void toastVibrateAndPlayServices() {
        Native.toast("hi");
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
        Native.vibrate();
        // vibrate runs for 500 ms.
        assertEquals(500L, shadowOf((android.os.Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // No Play services package is installed here, so the availability check finds it missing;
        // the test only requires that the call doesn't throw.
        Native.checkGooglePlay();
    }

}
