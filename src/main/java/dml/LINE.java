/*
 * Wraps a LINE SDK API client for Unity: setup builds the client, restores any stored session and
 * tells Unity when that is finished, and login and logout report their results by message. The
 * session, an access token and profile fields, lives in static fields that clearSession empties,
 * and isLogin treats a stored user id as logged in. Network calls run in AsyncTasks whose results
 * are applied in onPostExecute; the exception is the stored-token read in setup, which runs on the
 * calling thread. setup must run first, because the login result arrives only through the listener
 * setup registers for request code 1002.
 */
package dml;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiResponse;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.LineProfile;
import com.linecorp.linesdk.api.LineApiClient;
import com.linecorp.linesdk.api.LineApiClientBuilder;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;
import com.unity3d.player.UnityPlayer;

public class LINE {

    /**
     * Unity object that receives OnLineSetupCompleted, OnLineLoginCompleted and
     * OnLineLogoutCompleted.
     */
    static String unityObjectName;
    static String channelId;
    static LineApiClient apiClient;

    static String accessToken;
    static String userId;
    static String displayName;
    static String statusMessage;
    static String pictureUrl;


    ///////////////////////////////////////////////////////////////////////////////
    // private methods
    ///////////////////////////////////////////////////////////////////////////////

    // Unityにセットアップ完了メッセージを送信
    static void sendSetupCompleted() {
        UnityPlayer.UnitySendMessage(unityObjectName, "OnLineSetupCompleted", "");
    }


    // ユーザ情報をローカル変数に保存
    static void storeProfile(LineProfile profile) {
        // accessToken is left untouched; pictureUrl becomes null when the profile has no picture
        // URL.
        userId = profile.getUserId();
        displayName = profile.getDisplayName();
        statusMessage = profile.getStatusMessage();
        pictureUrl = (profile.getPictureUrl() != null) ? profile.getPictureUrl().toString() : null;
    }


    // ローカル変数（ユーザセッション情報）を破棄
    static void clearSession() {
        // Only session fields are emptied; channelId, unityObjectName and apiClient stay set.
        accessToken = null;
        userId = null;
        displayName = null;
        statusMessage = null;
        pictureUrl = null;
    }


    // プロフィールを取得してローカル変数に保存
    static void fetchProfile() {
        // Fetches on a background thread and applies the result in onPostExecute; a failure clears
        // the whole session, including the token just stored, and setup completion is sent in both
        // cases.
        new AsyncTask<Void, Void, LineApiResponse<LineProfile>>() {
            protected LineApiResponse<LineProfile> requestProfile(Void... params) {
                return apiClient.getProfile();
            }

            protected void handleProfileResult(LineApiResponse<LineProfile> response) {
                if (!response.isSuccess()) {
                    clearSession();
                } else {
                    storeProfile(response.getResponseData());
                }
                sendSetupCompleted();
            }

            protected LineApiResponse<LineProfile> doInBackground(Void... params) {
                return requestProfile(params);
            }

            protected void onPostExecute(LineApiResponse<LineProfile> result) {
                handleProfileResult(result);
            }
        }.execute();
    }


    ///////////////////////////////////////////////////////////////////////////////
    // public static methods
    ///////////////////////////////////////////////////////////////////////////////

    public static String getAccessToken() { return accessToken; }
    public static String getDisplayName() { return displayName; }
    public static String getPictureUrl() { return pictureUrl; }
    public static String getStatusMessage() { return statusMessage; }
    public static String getUserId() { return userId; }
    /**
     * The access token alone does not count; only a stored user id makes this true.
     */
    public static boolean isLogin() { return userId != null; }
    /**
     * True from API level 15 upward.
     */
    public static boolean isSupport() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1; }


    // ログイン（ダイアログ表示）
    public static void login() {
        // The result comes back with request code 1002 to the listener registered in setup, so
        // setup must have run first.
        final Activity activity = UnityPlayer.currentActivity;
        Intent intent = LineLoginApi.getLoginIntent(activity, channelId);
        activity.startActivityForResult(intent, 1002);
    }


    // ログアウト
    public static void logout() {
        // Only success clears the session; network, server and other errors keep it and report
        // "network", "server" or "error".
        new AsyncTask<Void, Void, LineApiResponse>() {
            protected LineApiResponse requestLogout(Void... params) {
                return apiClient.logout();
            }

            protected void handleLogoutResult(LineApiResponse response) {
                String result;
                if (response.isSuccess()) {
                    result = "ok";
                    clearSession();
                } else if (response.isNetworkError()) {
                    result = "network";
                } else if (response.isServerError()) {
                    result = "server";
                } else {
                    result = "error";
                }
                UnityPlayer.UnitySendMessage(unityObjectName, "OnLineLogoutCompleted", result);
            }

            protected LineApiResponse doInBackground(Void... params) {
                return requestLogout(params);
            }

            protected void onPostExecute(LineApiResponse result) {
                handleLogoutResult(result);
            }
        }.execute();
    }


    // LINE SDKのセットアップ
    public static void setup(String objectName, String id) {
        unityObjectName = objectName;
        channelId = id;
        // Clearing first means any failed restore below leaves the user logged out.
        clearSession();

        // create api client from builder
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        apiClient = new LineApiClientBuilder(context, id).build();

        // set activity result listener for login
        OverrideActivity activity = (OverrideActivity) UnityPlayer.currentActivity;
        if (activity != null) {
            // On success the token and profile from the login result are stored and "ok" is sent;
            // any other result clears the session and sends "error".
            activity.registerResultListener(1002,
                    new ActivityResultListener() {
                        @Override
                        public void handleActivityResult(int requestCode, int resultCode, Intent data) {
                            LineLoginResult result = LineLoginApi.getLoginResultFromIntent(data);
                            String response = "error";
                            if (result.isSuccess())
							{
                                // login success
                                LineCredential credential = result.getLineCredential();
                                LineProfile profile = result.getLineProfile();
                                accessToken = credential.getAccessToken().getAccessToken();
                                storeProfile(profile);
                                response = "ok";

                            } else
							{
                                // login error
                                clearSession();
                            }

                            UnityPlayer.UnitySendMessage(unityObjectName, "OnLineLoginCompleted", response);
                        }
                    });
        }

        // do refresh token if expires in 7 days.
        // and fetch profile if token is valid.
        // or call setup completed
        LineApiResponse<LineAccessToken> response = apiClient.getCurrentAccessToken();
        // With no stored token, setup completes at once with an empty session.
        if (!response.isSuccess())
        {
            sendSetupCompleted();

        }
        else
        {
            LineAccessToken token = response.getResponseData();
            // Remaining lifetime in milliseconds, negative once the estimated expiry has passed.
            long expires = token.getEstimatedExpirationTimeMillis() - System.currentTimeMillis();

            // The limit is seven days, 604,800,000 ms. A token with three days left has
            // 259,200,000 ms, below the limit, so it is refreshed before the profile fetch; one
            // with ten days left is used as is.
            if (expires < 1000L * 60L * 60L * 24L * 7L)
			{
                new AsyncTask<Void, Void, LineApiResponse<LineAccessToken>>() {
                    protected LineApiResponse<LineAccessToken> refreshToken(Void... params) {
                        return apiClient.refreshAccessToken();
                    }

                    protected void handleRefreshResult(LineApiResponse<LineAccessToken> response) {
                        if (!response.isSuccess())
						{
                            // The session is still empty from the clearSession above, so isLogin
                            // returns false.
                            sendSetupCompleted();

                        } else 
						{
                            accessToken = response.getResponseData().getAccessToken();
                            fetchProfile();
                        }
                    }

                    protected LineApiResponse<LineAccessToken> doInBackground(Void... params) {
                        return refreshToken(params);
                    }

                    protected void onPostExecute(LineApiResponse<LineAccessToken> result)
					{
                        handleRefreshResult(result);
                    }

                }.execute();
            } else
			{
                accessToken = token.getAccessToken();
                fetchProfile();
            }
        }
    }

}
