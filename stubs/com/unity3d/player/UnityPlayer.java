package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Unity's player (the engine can't be had here). It holds the game's activity and
 * takes the messages that the plug-in sends to Unity's game objects: each is printed and kept in
 * order as {gameObject, methodName, message}.
 */
public class UnityPlayer {

    public static Activity currentActivity;

    public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<String[]>());


    /**
     * Unity's native version calls the game object's method; this one only prints and records.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + methodName + "(" + message + ")");
        messages.add(new String[] {gameObject, methodName, message});
    }

}
