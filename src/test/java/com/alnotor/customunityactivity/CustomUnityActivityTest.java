/*
 * Checks that the activity places an animated loading frame inside the UnityPlayer, and that
 * HideSplash removes the frame and stops its animation, tolerating repeated calls.
 */
package com.alnotor.customunityactivity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.view.View;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomUnityActivityTest {

    @Test
    public void splashShowsOverUnityUntilHidden() {
        CustomUnityActivity activity = Robolectric.buildActivity(CustomUnityActivity.class).setup().get();
        int frameId = activity.getResources().getIdentifier("loading_frame", "id", "com.norlanex.pianocat");

        View frame = activity.findViewById(frameId);
        assertTrue(frame.getParent() instanceof UnityPlayer);
        AnimationDrawable animation = (AnimationDrawable) frame.getBackground();
        assertTrue(animation.isRunning());

        // Two calls come before the main looper runs and a third after the frame is gone. The
        // frame is only checked after idling, so its removal may be posted there, and extra calls
        // must neither fail nor bring the frame back.
        activity.HideSplash();
        activity.HideSplash();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.findViewById(frameId));
        assertFalse(animation.isRunning());

        activity.HideSplash();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.findViewById(frameId));
    }
}
