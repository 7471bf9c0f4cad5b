package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for Unity's player activity: an Activity that becomes UnityPlayer.currentActivity when
 * it is created, as Unity's does. It runs no engine.
 */
public class UnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }

}
