/*
 * Every setting comes from a system property with a default, so another sound list, track mode or
 * notification can be tried without editing code. The activity is whatever the manifest launches,
 * cast to CustomUnityActivity. Loading is detected by polling Robolectric's captured log for the
 * message sent to Unity, and playback by counting the bytes the AudioTrack shadow receives; the
 * notification's alarm is fired at once instead of waiting out its delay.
 */
package com.alnotor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.view.View;

import com.alnotor.common.audio.AndroidAudio;
import com.alnotor.common.audio.AudioTrackAudio;
import com.alnotor.common.notification.AndroidNotificator;
import com.alnotor.common.util.JsonUtil;
import com.alnotor.customunityactivity.CustomUnityActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Does the Unity game's part, under Robolectric: starts the launcher activity, loads and plays the
 * sounds, schedules and clears a notification, and hides the splash. It prints what happened and
 * asserts nothing; run it with -Dtest=UnityGameExample (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

    /**
     * Log line that marks the load report sent to Unity.
     */
    private static final String AUDIO_LOADED = "UnitySendMessage AudioManager.onAudioLoaded(true)";
    /**
     * Upper bound for each wait: the loading, and the writes of each played clip.
     */
    private static final long WAIT_MILLIS = 10000;

    @Test
    public void run() throws Exception {
        // The defaults are the two test clips and mode 0, which is AudioTrack.MODE_STATIC;
        // -Dsounds and -Dmode override them.
        String sounds = System.getProperty("sounds", "[\"tone_8000.wav\",\"tone_11025.wav\"]");
        int mode = Integer.parseInt(System.getProperty("mode", "0"));
        int id = Integer.parseInt(System.getProperty("notification.id", "1"));
        String title = System.getProperty("notification.title", "Piano Cat");
        String content = System.getProperty("notification.content", "Time to practise!");
        // The delay is in seconds; a negative value makes ShowNotification throw, and
        // showNotification reports that instead of failing the run.
        int delay = Integer.parseInt(System.getProperty("notification.delay", "5"));

        Context app = RuntimeEnvironment.getApplication();
        // Taking the activity from the manifest's launch intent starts what a device would start,
        // and the cast fails if that activity is not a CustomUnityActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        CustomUnityActivity activity = (CustomUnityActivity) Robolectric.buildActivity(launcher, launch).setup().get();
        int frameId = activity.getResources().getIdentifier("loading_frame", "id", "com.norlanex.pianocat");
        View frame = activity.findViewById(frameId);
        System.out.println("splash: " + launcher.getSimpleName() + " started, overlay shown: " + (frame != null)
                + ", animation running: " + ((AnimationDrawable) frame.getBackground()).isRunning());

        playSounds(new AudioTrackAudio(activity, mode), sounds);
        showNotification(activity, id, title, content, delay);

        activity.HideSplash();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("splash: HideSplash() called, overlay gone: " + (activity.findViewById(frameId) == null));
    }

    private static void playSounds(AndroidAudio audio, String sounds) throws InterruptedException {
        AtomicInteger bytes = new AtomicInteger();
        AtomicInteger sampleRate = new AtomicInteger();
        // The listener keeps the sample rate of the last track that wrote and adds up every
        // write's length; the total is reset before each clip.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            sampleRate.set(track.getSampleRate());
            bytes.addAndGet(data.length);
        });

        audio.loadAll(sounds);
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        // Polls every 100 ms until the load report appears or WAIT_MILLIS passes; either way, the
        // clips are then played and their answers printed.
        while (!audioLoaded() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        System.out.println(audioLoaded()
                ? "audio: all sounds loaded, Unity got AudioManager.onAudioLoaded(true)"
                : "audio: not all sounds loaded within " + WAIT_MILLIS / 1000 + " s");

        // Plays the paths from the same JSON list, so a path listed twice is played twice.
        for (String path : JsonUtil.toList(sounds, String.class)) {
            bytes.set(0);
            int answer = audio.play(path, 1f);
            // Only a started clip (answer 1) is waited for; any other answer is printed at once
            // with no sample rate.
            if (answer == 1) {
                awaitWrites(bytes);
            }
            System.out.println("audio: play(\"" + path + "\") answered " + answer + ", " + bytes.get()
                    + " bytes of PCM reached the AudioTrack" + (answer == 1 ? " at " + sampleRate.get() + " Hz" : ""));
        }
    }

    /** Waits until data has reached the AudioTrack and then stopped coming, for at most WAIT_MILLIS. */
    private static void awaitWrites(AtomicInteger bytes) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        int seen = -1;
        // Loops while nothing has arrived or the count has changed since the last look, so it
        // stops on two equal non-zero readings 200 ms apart; e.g. readings 0, 1000, 2000, 2000
        // stop on the fourth.
        while ((bytes.get() == 0 || bytes.get() != seen) && System.currentTimeMillis() < end) {
            seen = bytes.get();
            Thread.sleep(200);
        }
    }

    private static boolean audioLoaded() {
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals(AUDIO_LOADED));
    }

    private static void showNotification(Activity activity, int id, String title, String content, int delay)
            throws Exception {
        try {
            // Neither repeat flag is set, so the alarm fires only once.
            AndroidNotificator.ShowNotification(id, title, content, delay, false, false);
        } catch (IllegalArgumentException e) {
            System.out.println("notification: ShowNotification failed: " + e.getMessage());
            return;
        }
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        System.out.println("notification: alarm set " + delay + " s ahead; firing it");
        // Fires the alarm now instead of after delay seconds, and idling the main looper runs the
        // posted work before the notification is read.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(manager).getNotification(id);
        System.out.println("notification: posted id " + id + ", title \"" + posted.extras.getString(Notification.EXTRA_TITLE)
                + "\", content \"" + posted.extras.getString(Notification.EXTRA_TEXT) + "\"");
        // Clearing all lets the last line report how many notifications are still shown.
        AndroidNotificator.ClearAllNotification();
        System.out.println("notification: ClearAllNotification() called, " + shadowOf(manager).size() + " still shown");
    }
}
