/*
 * Callback that OverrideActivity calls with an activity result whose request code it was
 * registered under.
 */
package dml;

import android.content.Intent;

/**
 * Receives the result of an activity that the plug-in started for result. OverrideActivity hands
 * each result to the listener registered for its request code.
 */
public interface ActivityResultListener {

    void handleActivityResult(int requestCode, int resultCode, Intent data);

}
