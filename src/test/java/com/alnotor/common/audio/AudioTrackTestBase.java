/*
 * Shared fixture for the audio tests: loadedAudio waits for both test clips to load and then
 * records every byte the AudioTrack shadow receives, and awaitTrack blocks on that record until a
 * given track holds enough data. Writes arrive from other threads, so written is read and changed
 * only under its own monitor, and each write wakes the waiters.
 */
package com.alnotor.common.audio;

import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;

import com.alnotor.customunityactivity.CustomUnityActivity;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Loads the test sounds through AudioTrackAudio and records what each AudioTrack receives.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AudioTrackTestBase {

    /** What each AudioTrack received, in the order the tracks first wrote. */
    protected final Map<AudioTrack, ByteArrayOutputStream> written = new LinkedHashMap<>();

    protected AudioTrackAudio loadedAudio(int mode) throws Exception {
        CustomUnityActivity activity = Robolectric.buildActivity(CustomUnityActivity.class).setup().get();
        AudioTrackAudio audio = new AudioTrackAudio(activity, mode);
        CountDownLatch loaded = new CountDownLatch(1);
        audio.setLoadListener(loaded::countDown);
        audio.loadAll("[\"tone_8000.wav\",\"tone_11025.wav\"]");
        // Recording starts only after loading has been reported, and the test fails if that takes
        // over 20 seconds.
        assertTrue(loaded.await(20, TimeUnit.SECONDS));
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            synchronized (written) {
                written.computeIfAbsent(track, t -> new ByteArrayOutputStream()).write(data, 0, data.length);
                written.notifyAll();
            }
        });
        return audio;
    }

    protected static byte[] pcmOf(String wav) throws Exception {
        byte[] file = Files.readAllBytes(Paths.get("src/test/assets", wav));
        // Expects the decoded PCM to equal each file's bytes from offset 44 on, so the test files
        // must hold samples already in the decoder's output format after a 44-byte header.
        return Arrays.copyOfRange(file, 44, file.length);
    }

    /** Waits until the n-th track to write has received length bytes, and answers that track. */
    protected AudioTrack awaitTrack(int n, int length) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        synchronized (written) {
            while (System.currentTimeMillis() < end) {
                // size() > n means at least n + 1 tracks have written; e.g. n = 1 needs two, and
                // skip(1) picks the second in first-write order.
                if (written.size() > n) {
                    Map.Entry<AudioTrack, ByteArrayOutputStream> e = written.entrySet().stream().skip(n).findFirst().get();
                    if (e.getValue().size() >= length) {
                        return e.getKey();
                    }
                }
                // The timed wait re-checks the deadline even when no write comes to notify.
                written.wait(100);
            }
        }
        throw new AssertionError("track " + n + " did not receive " + length + " bytes");
    }
}
