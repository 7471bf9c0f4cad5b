/*
 * Exercises the LINE plug-in under Robolectric: each test starts the game's activity afresh
 * through UnityHost, calls LINE's static methods, and waits with UnityHost.await for the answer
 * Unity would receive before it checks the token, the login state and the profile. signIn plays
 * the login screen and leaves an account that a later setup finds, so tests that call it first
 * begin signed in. The token's lifetime picks the path setup takes: thirty days keeps the stored
 * token, while two days makes setup replace it.
 */
package dml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineProfile;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LINETest {

    /**
     * One day in milliseconds, 86,400,000; it is a long so that days * DAY stays exact, since 30
     * days is 2,592,000,000, past the int limit of 2,147,483,647.
     */
    static final long DAY = 24L * 60L * 60L * 1000L;
    static final LineProfile TARO = new LineProfile("U123", "Taro", Uri.parse("https://example.com/taro.png"), "Hello");

    OverrideActivity activity;

    @Before
    public void start() {
        activity = UnityHost.start();
    }

    // The user signs in on LINE's login screen with a token that lasts the given days.
    Intent signIn(String token, long days) {
        // The expiry is counted from now, so 2 days ends far sooner than 30. The returned intent
        // is the login screen's result data; only loginThroughTheGameActivity uses it, while the
        // other tests call signIn for the account it leaves behind.
        return LineLoginApi.answerLogin(activity, "1234", new LineAccessToken(token, System.currentTimeMillis() + days * DAY), TARO);
    }

    @Test
    public void setupWithoutAccount() throws Exception {
        LINE.setup("LINE", "1234");
        UnityHost.await("OnLineSetupCompleted");
        assertFalse(LINE.isLogin());
        assertNull(LINE.getAccessToken());
        assertTrue(LINE.isSupport());
    }

    @Test
    public void setupWithStoredTokenFetchesProfile() throws Exception {
        signIn("token-1", 30);
        LINE.setup("LINE", "1234");
        UnityHost.await("OnLineSetupCompleted");
        assertEquals("token-1", LINE.getAccessToken());
        assertEquals("U123", LINE.getUserId());
        assertEquals("Taro", LINE.getDisplayName());
        assertEquals("Hello", LINE.getStatusMessage());
        assertEquals("https://example.com/taro.png", LINE.getPictureUrl());
    }

    @Test
    public void setupRefreshesTokenNearItsExpiry() throws Exception {
        signIn("token-1", 2);
        LINE.setup("LINE", "1234");
        UnityHost.await("OnLineSetupCompleted");
        assertNotEquals("token-1", LINE.getAccessToken());
        assertTrue(LINE.isLogin());
    }

    @Test
    public void loginThroughTheGameActivity() throws Exception {
        LINE.setup("LINE", "1234");
        LINE.login();
        Intent loginScreen = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(loginScreen, Activity.RESULT_OK, signIn("token-2", 30));
        assertEquals("ok", UnityHost.await("OnLineLoginCompleted"));
        assertEquals("token-2", LINE.getAccessToken());
        assertEquals("Taro", LINE.getDisplayName());

        // Clears the earlier ok so that await waits for this login's answer instead of returning
        // the old message at once.
        UnityPlayer.messages.clear();
        LINE.login();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals("error", UnityHost.await("OnLineLoginCompleted"));
        assertFalse(LINE.isLogin());
    }

    @Test
    public void logout() throws Exception {
        signIn("token-1", 30);
        LINE.setup("LINE", "1234");
        UnityHost.await("OnLineSetupCompleted");
        LINE.logout();
        assertEquals("ok", UnityHost.await("OnLineLogoutCompleted"));
        assertFalse(LINE.isLogin());

        // With the account gone, a second logout must answer error.
        UnityPlayer.messages.clear();
        LINE.logout();
        assertEquals("error", UnityHost.await("OnLineLogoutCompleted"));
    }

}
