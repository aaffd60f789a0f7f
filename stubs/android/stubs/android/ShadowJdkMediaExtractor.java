/*
 * Stand-in for the device's media extractor: a Robolectric shadow of android.media.MediaExtractor
 * (registered in robolectric.properties) with only the members MediaDecoder calls. It hands the
 * descriptor's byte range to the JDK's javax.sound.sampled.AudioSystem, which reads PCM WAV, AIFF
 * and AU, and answers one "audio/raw" track of 16-bit little-endian PCM. A file the JDK cannot read
 * gives no track, as an unsupported file does on a device.
 */
package stubs.android;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.ByteArrayInputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaExtractor.class)
public class ShadowJdkMediaExtractor {

    private MediaFormat format;
    private byte[] pcm;
    private int position;
    private int lastReadSize;

    @Implementation
    protected void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        // A positional read leaves the descriptor, which the caller owns, open and where it was.
        ByteBuffer file = ByteBuffer.allocate((int) length);
        new FileInputStream(fd).getChannel().read(file, offset);
        try (AudioInputStream source = AudioSystem.getAudioInputStream(
                new ByteArrayInputStream(file.array(), 0, file.position()))) {
            AudioFormat in = source.getFormat();
            AudioFormat pcm16 = new AudioFormat(in.getSampleRate(), 16, in.getChannels(), true, false);
            pcm = AudioSystem.getAudioInputStream(pcm16, source).readAllBytes();
            int sampleRate = (int) in.getSampleRate();
            format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, sampleRate, in.getChannels());
            format.setLong(MediaFormat.KEY_DURATION, pcm.length / pcm16.getFrameSize() * 1000000L / sampleRate);
            format.setInteger(MediaFormat.KEY_BIT_RATE, sampleRate * in.getChannels() * 16);
        } catch (UnsupportedAudioFileException e) {
            // An unreadable file here gives zero tracks, whereas Android's MediaExtractor throws
            // IOException from setDataSource.
            format = null;
        }
    }

    @Implementation
    protected int getTrackCount() {
        return format == null ? 0 : 1;
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        return format;
    }

    @Implementation
    protected void selectTrack(int index) {
        position = 0;
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        if (position >= pcm.length) {
            return -1;
        }
        // Android's extractor returns one encoded sample per call, but this fills all the buffer
        // room with raw PCM.
        lastReadSize = Math.min(buffer.capacity() - offset, pcm.length - position);
        buffer.position(offset);
        buffer.put(pcm, position, lastReadSize);
        return lastReadSize;
    }

    @Implementation
    protected boolean advance() {
        position += lastReadSize;
        return position < pcm.length;
    }
}
