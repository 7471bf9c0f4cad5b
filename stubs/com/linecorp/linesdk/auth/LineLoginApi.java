package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.LineProfile;
import com.linecorp.linesdk.api.LineApiClientBuilder;

/**
 * Stand-in for the LINE SDK's login screen (LINE's app and servers can't be had here). The user's
 * part, signing in on the screen, is answerLogin(): it keeps the account on the device and makes
 * the screen's result data.
 */
public class LineLoginApi {

    /**
     * The SDK's login intent opens its own authentication activity; this one names an action in
     * the app's own package.
     */
    public static Intent getLoginIntent(Context context, String channelId) {
        return new Intent("com.linecorp.linesdk.LOGIN").setPackage(context.getPackageName()).putExtra("channelId", channelId);
    }


    // The user signs in on the login screen of the channel.
    public static Intent answerLogin(Context context, String channelId, LineAccessToken token, LineProfile profile) {
        new LineApiClientBuilder(context, channelId).build().saveAccount(token, profile);
        return new Intent()
                .putExtra("accessToken", token.getAccessToken())
                .putExtra("expiresAt", token.getEstimatedExpirationTimeMillis())
                .putExtra("userId", profile.getUserId())
                .putExtra("displayName", profile.getDisplayName())
                .putExtra("pictureUrl", (profile.getPictureUrl() != null) ? profile.getPictureUrl().toString() : null)
                .putExtra("statusMessage", profile.getStatusMessage());
    }


    // A cancelled or empty result is a failed login.
    public static LineLoginResult getLoginResultFromIntent(Intent data) {
        if (data == null || data.getStringExtra("accessToken") == null) {
            return new LineLoginResult(null, null);
        }
        String pictureUrl = data.getStringExtra("pictureUrl");
        LineProfile profile = new LineProfile(data.getStringExtra("userId"), data.getStringExtra("displayName"),
                (pictureUrl != null) ? Uri.parse(pictureUrl) : null, data.getStringExtra("statusMessage"));
        LineAccessToken token = new LineAccessToken(data.getStringExtra("accessToken"), data.getLongExtra("expiresAt", 0L));
        return new LineLoginResult(new LineCredential(token), profile);
    }

}
