/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer, so that this plug-in builds and runs
 * without the Unity engine. Unity brings the real class at run time; this one is not packaged.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

    public static Activity currentActivity;

    public UnityPlayer(Context context) {
        super(context);
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
    }

    /**
     * Logs what would reach the game object's method in Unity.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Only logs, where Unity delivers to the game object.
        Log.i("Unity", "UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
    }
}
