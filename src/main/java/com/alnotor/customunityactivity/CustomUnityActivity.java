/*
 * Shows an animated loading overlay on top of the Unity player view from onCreate until HideSplash
 * removes it. The layout, image view and animation are looked up by name in a fixed package.
 * HideSplash can be called from any thread because it posts the removal to the main looper, which
 * stops the animation and clears both fields.
 */
package com.alnotor.customunityactivity;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.unity3d.player.UnityPlayerActivity;

public class CustomUnityActivity extends UnityPlayerActivity{
    private View view = null;
    AnimationDrawable animationDrawable = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = LayoutInflater.from(this);
        int layoutID=getResources().getIdentifier("activity_load","layout","com.norlanex.pianocat");
        view=inflater.inflate(layoutID,null);
        int frameID = view.getResources().getIdentifier("loading_frame","id","com.norlanex.pianocat");
        ImageView frameView = view.findViewById(frameID);
        int animID = getResources().getIdentifier("anim_loading","drawable","com.norlanex.pianocat");

        frameView.setBackgroundResource(animID);

        mUnityPlayer.addView(view);
        // The background set just above supplies the frames; the cast requires it to be an
        // animation-list drawable.
        animationDrawable = (AnimationDrawable) frameView.getBackground();
        animationDrawable.start();
    }

    public void HideSplash(){
        // This check runs on the calling thread. The posted task checks again because view is
        // cleared only on the main thread.
        if (view == null){
            Log.d("","HideSplash return, view is null");
            return;
        }
        try {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // An earlier posted task has already removed the overlay.
                    if (view == null) {
                        return;
                    }
                    Log.d("","HideSplash run");
                    animationDrawable.stop();
                    mUnityPlayer.removeView(view);
                    view = null;
                    animationDrawable = null;
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
