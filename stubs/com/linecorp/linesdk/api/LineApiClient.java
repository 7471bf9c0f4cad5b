package com.linecorp.linesdk.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiResponse;
import com.linecorp.linesdk.LineProfile;

import java.util.UUID;

/**
 * Stand-in for the LINE SDK's API client (LINE's servers can't be had here). It works on the
 * account of its channel that is kept on the device: the access token, its expiry and the profile.
 * Every call answers with an error when no account is kept.
 */
public class LineApiClient {

    /** A refreshed token lasts 30 days. */
    static final long TOKEN_LIFETIME_MILLIS = 30L * 24L * 60L * 60L * 1000L;

    private final SharedPreferences store;


    LineApiClient(Context context, String channelId) {
        // Reads a preferences file kept for each channel, unlike the LINE SDK, whose client is
        // built with LineApiClientBuilder and asks LINE's servers.
        store = context.getSharedPreferences("com.linecorp.linesdk." + channelId, Context.MODE_PRIVATE);
    }


    // The login screen keeps the account that signed in.
    public void saveAccount(LineAccessToken token, LineProfile profile) {
        store.edit()
                .putString("accessToken", token.getAccessToken())
                .putLong("expiresAt", token.getEstimatedExpirationTimeMillis())
                .putString("userId", profile.getUserId())
                .putString("displayName", profile.getDisplayName())
                .putString("pictureUrl", (profile.getPictureUrl() != null) ? profile.getPictureUrl().toString() : null)
                .putString("statusMessage", profile.getStatusMessage())
                .commit();
    }


    public LineApiResponse<LineAccessToken> getCurrentAccessToken() {
        if (!store.contains("accessToken")) return LineApiResponse.error(LineApiResponse.Code.INTERNAL_ERROR);
        return LineApiResponse.success(new LineAccessToken(store.getString("accessToken", null), store.getLong("expiresAt", 0L)));
    }


    public LineApiResponse<LineAccessToken> refreshAccessToken() {
        if (!store.contains("accessToken")) return LineApiResponse.error(LineApiResponse.Code.INTERNAL_ERROR);
        // No server is asked: a random token lasting 30 days from now replaces the stored one, and
        // the stored profile stays as it was.
        LineAccessToken token = new LineAccessToken(UUID.randomUUID().toString(), System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS);
        store.edit()
                .putString("accessToken", token.getAccessToken())
                .putLong("expiresAt", token.getEstimatedExpirationTimeMillis())
                .commit();
        return LineApiResponse.success(token);
    }


    public LineApiResponse<LineProfile> getProfile() {
        if (!store.contains("accessToken")) return LineApiResponse.error(LineApiResponse.Code.INTERNAL_ERROR);
        String pictureUrl = store.getString("pictureUrl", null);
        return LineApiResponse.success(new LineProfile(store.getString("userId", null), store.getString("displayName", null),
                (pictureUrl != null) ? Uri.parse(pictureUrl) : null, store.getString("statusMessage", null)));
    }


    public LineApiResponse<Void> logout() {
        if (!store.contains("accessToken")) return LineApiResponse.error(LineApiResponse.Code.INTERNAL_ERROR);
        store.edit().clear().commit();
        return LineApiResponse.success(null);
    }

}
