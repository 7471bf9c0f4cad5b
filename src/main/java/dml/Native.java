/*
 * Static helpers that Unity calls for device facts, package queries, sharing, input dialogs,
 * toasts and vibration, each working through UnityPlayer.currentActivity. Most query methods catch
 * their failures and return a default such as 0, an empty string, the caller's default or
 * "unknown". Methods that build views, show toasts or vibrate post their work to the activity's UI
 * thread. The share and launch methods start activities from the calling thread. Input dialog
 * results return to Unity by UnitySendMessage to the object the caller names.
 */
package dml;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.util.Log;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.Locale;

public class Native {

    ///////////////////////////////////////////////////////////////////////////////
    // public static methods
    ///////////////////////////////////////////////////////////////////////////////

    // OS APIレベルを返す
    public static int getApiLevel()
    {
        return Build.VERSION.SDK_INT;
    }


    // デバイスのメモリ容量を返す（MB）
    public static int getDeviceMemory()
    {
        // Returns 0 below API 16, where totalMem is not read, or when the lookup throws. totalMem
        // is in bytes and dividing by 0x100000 (1,048,576) gives whole megabytes rounded down,
        // e.g. 3,221,225,472 bytes gives 3072.
        int memory = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
            try
			{
                ActivityManager manager = (ActivityManager) UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
                manager.getMemoryInfo(info);
                memory = (int) (info.totalMem / 0x100000L);
            }
			catch (Exception e)
			{
            }
        }
        return memory;
    }


    // アプリのインストール元を取得する
    public static String getInstaller()
    {
        // Empty string rather than null when no installer is recorded or the lookup throws.
        String store = null;
        try
		{
            Activity activity = UnityPlayer.currentActivity;
            store = activity.getPackageManager().getInstallerPackageName(activity.getPackageName());

        }
		catch (Throwable e)
		{
        }

        return (store != null) ? store : "";
    }


    // メタデータを取得する
    public static String getMetaData(String name, String defaultValue)
    {
        // Falls back to defaultValue when the key is absent or not a string, when the app has no
        // meta-data bundle (the resulting exception is caught) or when the package lookup fails.
        String value = defaultValue;
        try
		{
            Activity activity = UnityPlayer.currentActivity;
            ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            String str = ai.metaData.getString(name);
            if (str != null)
			{
                value = str;
            }
        }
		catch (Exception e)
		{
        }

        return value;
    }


    // 自分のシリアル番号を取得する
    public static String getSerial()
    {
        return Build.SERIAL;	
    }


    // システムの言語を取得する
    public static String getSystemLanguage()
    {
        // Language code of the default locale, e.g. "en".
        return Locale.getDefault().getLanguage();	
    }


    // バージョンを取得する
    public static String getVersionString()
    {
        // "unknown" only when the app's own package cannot be found; otherwise versionName is
        // returned as read.
        String version = "unknown";
        try {
            Activity activity = UnityPlayer.currentActivity;
            PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            version = pi.versionName;
        }
		catch (PackageManager.NameNotFoundException e)
        {
        }

        return version;
    }


    // 指定したパッケージのアプリがインストールされているか？
    public static boolean isAppInstalled(String packageName)
    {
        PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
        boolean installed = false;

        // Any installed package counts, launchable or not; NameNotFoundException means it is
        // absent.
        try
		{
            pm.getApplicationInfo(packageName, 0);
            installed = true;

        } catch (PackageManager.NameNotFoundException e)
		{
            installed = false;
        }
        return installed;
    }


    // TVデバイスか？
    public static boolean isTv()
    {
        boolean tv = false;
        // Returns false below API 13 without asking UiModeManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
		{
            Activity activity = UnityPlayer.currentActivity;
            UiModeManager uimm = (UiModeManager) activity.getSystemService(Context.UI_MODE_SERVICE);
            tv = uimm.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;

        }
        return tv;
    }


    // 指定したパッケージのアプリを起動する
    public static void launch(String packageName)
    {
        Activity activity = UnityPlayer.currentActivity;
        Intent appIntent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        // Does nothing when the package has no launch intent, which includes a package that is not
        // installed.
        if (appIntent != null) activity.startActivity(appIntent);
    }


    // Share an image file by copying it to the external cache directory
    public static void shareImageFromFile(String imageFile, String caption, String extraSubject, String chooserTitle)
    {
        final Activity activity = UnityPlayer.currentActivity;
        // Every call writes the same share.png in the external cache directory, overwriting the
        // previous copy.
        File shareFile = new File(activity.getExternalCacheDir(), "share.png");

        FileChannel in = null;
        FileChannel out = null;
        try {
            in = new FileInputStream(imageFile).getChannel();
            out = new FileOutputStream(shareFile).getChannel();
            // Copies the whole source file from position 0. A failure shows a toast and nothing is
            // shared.
            out.transferFrom(in, 0, in.size());
        } catch (Exception e) {
            // The finally block still closes both channels after this early return.
            toast("Failed to create a temporary file");
            return;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignore) {}
            }

            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignore) {}
            }
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/png");
        intent.putExtra(Intent.EXTRA_SUBJECT, extraSubject);
        intent.putExtra(Intent.EXTRA_TEXT, caption);
        // The chooser gets a file URI to the copy, with read permission granted on the intent.
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shareFile));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        activity.startActivity(Intent.createChooser(intent, chooserTitle));
    }


    // Share link via the Facebook app
    public static void shareLinkToFacebook(String link)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage("com.facebook.katana");
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, link);

        Activity activity = UnityPlayer.currentActivity;
        List<ResolveInfo> list = activity.getPackageManager().queryIntentActivities(intent, 0);
        // Takes the first Facebook activity whose class name contains "share" in any case; if none
        // matches, the intent still names the package and the system resolves among its
        // activities.
        for (ResolveInfo i : list)
        {
            String name = i.activityInfo.name;
            if (name.toLowerCase().contains("share"))
            {
                intent.setClassName("com.facebook.katana", name);
                break;
            }
        }

        activity.startActivity(intent);
    }


    // Share text
    public static void shareText(String text, String extraSubject, String chooserTitle)
    {
        final Activity activity = UnityPlayer.currentActivity;

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, extraSubject);
        intent.putExtra(Intent.EXTRA_TEXT, text);

        activity.startActivity(Intent.createChooser(intent, chooserTitle));
    }


    // show input dialog
    public static void showInputDialog(final String objectName, final String message, final String hint,
                                       final String positiveText, final String negativeText) {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 20 dp converted to pixels; at density 2.0 this is 40 px, used as the side
                // margins with 20 px above the field.
                int gap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, activity.getResources().getDisplayMetrics());
                RelativeLayout layout = new RelativeLayout(activity);
                RelativeLayout.LayoutParams textInputLayout = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                textInputLayout.setMargins(gap, gap / 2, gap, 0);
                final EditText text = new EditText(activity);
                text.setHint(hint);
                layout.addView(text, textInputLayout);

                DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        UnityPlayer.UnitySendMessage(objectName, "OnDialogPositive", text.getText().toString());
                    }
                };

                DialogInterface.OnClickListener negative = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        UnityPlayer.UnitySendMessage(objectName, "OnDialogNegative", text.getText().toString());
                    }
                };

                // Not cancelable, so back and outside touches do nothing and the dialog closes
                // only through a button; both buttons send the current text to Unity.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setView(layout)
                        .setCancelable(false)
                        .setPositiveButton(positiveText, positive);
                // An empty negativeText leaves only the positive button.
                if (negativeText.length() > 0) {
                    builder.setNegativeButton(negativeText, negative);
                }
                builder.show();
            }
        });
    }


    // トースト
    public static void toast(final String message) {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }


    // 振動させる
    public static void vibrate()
    {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Vibrator vbr = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                try {
                    // Vibrates for 500 ms; a thrown exception is only logged.
                    vbr.vibrate(500L);
                } catch (Exception ignore) {
                    Log.w("dml.native", "Vibrator.vibrate() failed");
                }
            }
        });
    }


    // Google Play Serviceが使用可能か
    public static void checkGooglePlay()
    {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity)
                        != ConnectionResult.SUCCESS) {
                    // nothing is done when the services are unavailable
                }
            }
        });
    }

}
