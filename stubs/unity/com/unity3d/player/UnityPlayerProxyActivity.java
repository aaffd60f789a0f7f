/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayerProxyActivity, the activity a tapped
 * notification opens. Unity brings the real class at run time; this one is not packaged.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerProxyActivity extends Activity {
}
