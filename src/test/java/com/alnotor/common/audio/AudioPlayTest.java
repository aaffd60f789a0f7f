/*
 * Checks that play hands a loaded clip's PCM unchanged, at the clip's own sample rate, to an
 * AudioTrack in static and stream mode, and answers -1 for a path never loaded.
 */
package com.alnotor.common.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;

import com.alnotor.customunityactivity.CustomUnityActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AudioPlayTest extends AudioTrackTestBase {

    @Test
    public void playWritesTheClipsPcmAtItsRateInStaticAndStreamMode() throws Exception {
        AudioTrackAudio staticAudio = loadedAudio(AudioTrack.MODE_STATIC);
        byte[] pcm8000 = pcmOf("tone_8000.wav");
        byte[] pcm11025 = pcmOf("tone_11025.wav");

        assertEquals(1, staticAudio.play("tone_8000.wav", 1f));
        AudioTrack track = awaitTrack(0, pcm8000.length);
        assertArrayEquals(pcm8000, written.get(track).toByteArray());
        assertEquals(8000, track.getSampleRate());

        // This instance never calls loadAll, yet it must play tone_11025.wav, so decoded clips are
        // expected to outlive the instance that loaded them.
        AudioTrackAudio streamAudio = new AudioTrackAudio(Robolectric.buildActivity(CustomUnityActivity.class).setup().get(), AudioTrack.MODE_STREAM);
        assertEquals(1, streamAudio.play("tone_11025.wav", 0.5f));
        // Index 1, because the static-mode track from the first play stays first in written.
        track = awaitTrack(1, pcm11025.length);
        assertArrayEquals(pcm11025, written.get(track).toByteArray());
        assertEquals(11025, track.getSampleRate());

        assertEquals(-1, streamAudio.play("missing.wav", 1f));
        assertTrue(AudioTrackAudio.getPresetReverb().getEnabled());
    }
}
