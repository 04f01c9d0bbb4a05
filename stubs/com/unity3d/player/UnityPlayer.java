package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's player: no engine runs here. It holds the running game activity
 * and prints each message that the game's scripts would receive.
 */
public class UnityPlayer {

    public static Activity currentActivity;

    /**
     * Only prints, unlike Unity, which calls the named GameObject's method.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        System.out.println("Unity " + gameObject + "." + methodName + " " + message);
    }
}
