/*
 * Checks, under Robolectric, that loading reports to Unity only for a non-empty list and only once
 * per batch, and that MediaDecoder hands each decoded file to its listener. Reports are counted in
 * Robolectric's captured log, where UnityPlayer.UnitySendMessage writes each message.
 */
package com.alnotor.common.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alnotor.common.audio.decoder.MediaDecoder;
import com.alnotor.customunityactivity.CustomUnityActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioLoadTest {

    /**
     * The line UnitySendMessage logs for AudioManager.onAudioLoaded with the message "true".
     */
    private static final String LOADED = "UnitySendMessage AudioManager.onAudioLoaded(true)";

    private static long loadedMessages() {
        return ShadowLog.getLogs().stream().filter(log -> log.msg.equals(LOADED)).count();
    }

    @Test
    public void loadAllDecodesEveryPathAndReportsOnce() throws Exception {
        CustomUnityActivity activity = Robolectric.buildActivity(CustomUnityActivity.class).setup().get();
        new AudioTrackAudio(activity, 0);
        // Loading goes through an instance created after the first.
        AudioTrackAudio audio = new AudioTrackAudio(activity, 0);
        AtomicInteger calls = new AtomicInteger();
        CountDownLatch loaded = new CountDownLatch(1);
        audio.setLoadListener(() -> {
            calls.incrementAndGet();
            loaded.countDown();
        });

        // Neither an empty array nor an empty string may produce a report, and this is checked
        // before the real batch so that a later report cannot hide one.
        audio.loadAll("[]");
        audio.loadAll("");
        assertEquals(0, loadedMessages());

        // tone_8000.wav is listed twice, yet the listener and the log must each see exactly one
        // report.
        audio.loadAll("[\"tone_8000.wav\",\"tone_11025.wav\",\"tone_8000.wav\"]");
        assertTrue(loaded.await(20, TimeUnit.SECONDS));
        // Gives a duplicate report time to arrive, so the counts below catch it instead of racing
        // it.
        Thread.sleep(500);
        assertEquals(1, calls.get());
        assertEquals(1, loadedMessages());
        assertEquals(1, audio.play("tone_11025.wav", 1f));
    }

    @Test
    public void decoderDecodesEachFileItIsGiven() {
        // The list is read right after the calls without waiting, so this relies on decodeMedia
        // calling the listener before it returns.
        MediaDecoder decoder = new MediaDecoder(RuntimeEnvironment.getApplication().getAssets());
        List<MediaDecoder.Audio> decoded = new ArrayList<>();
        decoder.setDecoderListener((path, result) -> decoded.add(result));
        decoder.decodeMedia("tone_8000.wav");
        decoder.decodeMedia("tone_11025.wav");
        assertEquals(6400, decoded.get(0).getBuffer().length);
        assertEquals(11025, decoded.get(1).getSampleRate());
        assertEquals(11024, decoded.get(1).getBuffer().length);
    }
}
