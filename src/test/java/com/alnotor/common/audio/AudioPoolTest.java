/*
 * Plays one clip 24 times, expecting that to use up the pool, then checks three things: the next
 * play of that clip takes the oldest track back, a clip at another sample rate gets a new track,
 * and releaseAudioPlayer leaves both uninitialized.
 */
package com.alnotor.common.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.media.AudioTrack;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

public class AudioPoolTest extends AudioTrackTestBase {

    @Test
    public void fullPoolTakesTheOldestHolderAndReleaseFreesTheTracks() throws Exception {
        AudioTrackAudio audio = loadedAudio(AudioTrack.MODE_STATIC);
        int length8000 = pcmOf("tone_8000.wav").length;
        for (int i = 0; i < 24; i++) {
            assertEquals(1, audio.play("tone_8000.wav", 1f));
            awaitTrack(i, length8000);
            Thread.sleep(2);
        }
        // written keeps first-write order, so its first key is the first play's track.
        AudioTrack oldest = written.keySet().iterator().next();
        Set<AudioTrack> earlier = new HashSet<>(written.keySet());
        // Cleared under the listener's lock, so awaitTrack counts from 0 again for the plays
        // below.
        synchronized (written) {
            written.clear();
        }

        audio.play("tone_8000.wav", 1f);
        assertSame(oldest, awaitTrack(0, length8000));

        audio.play("tone_11025.wav", 1f);
        AudioTrack newTrack = awaitTrack(1, pcmOf("tone_11025.wav").length);
        assertFalse(earlier.contains(newTrack));
        assertEquals(11025, newTrack.getSampleRate());

        audio.releaseAudioPlayer();
        assertEquals(AudioTrack.STATE_UNINITIALIZED, oldest.getState());
        assertEquals(AudioTrack.STATE_UNINITIALIZED, newTrack.getState());
    }
}
