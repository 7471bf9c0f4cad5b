/*
 * Extends Unity's player activity so that other code can receive activity results. Callers
 * register a listener under a request code, and onActivityResult passes a matching result to that
 * listener instead of to Unity.
 */
package dml;

import android.content.Intent;
import android.util.SparseArray;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's activity: Unity's player activity, with activity results routed to the listener
 * registered for each request code (1001 billing, 1002 LINE login).
 */
public class OverrideActivity extends UnityPlayerActivity {

    private final SparseArray<ActivityResultListener> resultListeners = new SparseArray<ActivityResultListener>();


    // リクエストコードごとの結果リスナーを登録する
    public void registerResultListener(int requestCode, ActivityResultListener listener) {
        // A second registration for the same code replaces the first.
        resultListeners.put(requestCode, listener);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ActivityResultListener listener = resultListeners.get(requestCode);
        if (listener != null) {
            listener.handleActivityResult(requestCode, resultCode, data);
        } else {
            // Codes with no registered listener keep Unity's own handling.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
