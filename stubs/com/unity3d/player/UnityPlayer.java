// Stands in for Unity's player (com.unity3d.player.UnityPlayer), which is not served: only what the plug-in calls.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Logs the message under the tag "Unity", naming the game object and the method it would reach. */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + ": " + message);
    }
}
