/*
 * Decodes one audio asset into a single PCM byte array with MediaExtractor and MediaCodec,
 * synchronously on the calling thread. decodeMedia opens the asset, and initMediaDecode selects
 * the first track whose MIME starts with "audio" and starts a decoder for it. startDecode then
 * calls srcAudioFormatToPCM repeatedly; each call feeds samples in and collects decoded chunks
 * into pcmDataList. When output ends, the codec and extractor are released, the chunks are joined
 * in order, and the listener, if set, receives an Audio holding the format values and the bytes.
 */
package com.alnotor.common.audio.decoder;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class MediaDecoder {

    private static String TAG = MediaDecoder.class.getName();

    /**
     * decodeOver is set on the output side when the end-of-stream buffer comes out. inputOver is
     * set on the input side once the extractor has run dry and the end-of-stream flag has been
     * queued.
     */
    private boolean decodeOver = false;
    private boolean inputOver = false;
    private int decodeSize = 0;
    private DecoderListener decoderListener;
    private String srcPath;
    private long duration;
    private int bitRate;
    private AssetManager assetManager;
    private MediaExtractor mediaExtractor;
    private MediaCodec mediaDecode;

    private int sampleRate;
    private int channelCount;

    private ByteBuffer[] decodeInputBuffers;
    private ByteBuffer[] decodeOutputBuffers;
    private MediaCodec.BufferInfo decodeBufferInfo;
    /**
     * Holds the decoded chunks in output order. It stays null until the first chunk arrives, and
     * startDecode reads null as nothing decoded.
     */
    private ArrayList<byte[]> pcmDataList;

    private MediaDecoder() {
    }

    public MediaDecoder(AssetManager assetManager) {
        this.assetManager = assetManager;
    }

    /**
     * Blocks until decoding ends, and calls the listener on this same thread before returning. If
     * openFd fails, the descriptor stays null and initMediaDecode ends without a codec, so the
     * loop never runs and no callback happens.
     */
    public void decodeMedia(String assetsFilePath) {
        srcPath = assetsFilePath;
        // A second call on the same decoder starts from nothing, as the first did.
        decodeOver = false;
        inputOver = false;
        pcmDataList = null;
        decodeInputBuffers = null;
        AssetFileDescriptor fileDescriptor = null;
        try {
            fileDescriptor = assetManager.openFd(srcPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        initMediaDecode(fileDescriptor);
        // The extractor no longer needs the descriptor once setDataSource has returned.
        if (fileDescriptor != null) {
            try {
                fileDescriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        startDecode();
    }

    /**
     * The fields are overwritten for each track examined, so after the loop they describe the
     * first audio track, or the last track if none is audio. A failure before the codec is
     * created, including a null descriptor, is printed and leaves mediaDecode null.
     */
    private void initMediaDecode(AssetFileDescriptor fileDescriptor) {
        try {
            mediaExtractor = new MediaExtractor();
            mediaExtractor.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
            for (int i = 0; i < mediaExtractor.getTrackCount(); i++) {
                MediaFormat format = mediaExtractor.getTrackFormat(i);
                // The helpers below give -1 for a missing numeric key and null for a missing MIME,
                // so those values reach Audio as they are.
                sampleRate = getInteger(format, MediaFormat.KEY_SAMPLE_RATE);
                duration = getLong(format, MediaFormat.KEY_DURATION);
                channelCount = getInteger(format, MediaFormat.KEY_CHANNEL_COUNT);
                bitRate = getInteger(format, MediaFormat.KEY_BIT_RATE);
                String mime = getString(format, MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio")) {
                    mediaExtractor.selectTrack(i);
                    mediaDecode = MediaCodec.createDecoderByType(mime);
                    mediaDecode.configure(format, null, null, 0);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mediaDecode == null) {
            Log.e(TAG, "create mediaDecode failed");
            return;
        }
        // A non-null decodeInputBuffers is what lets startDecode's loop run at all, so it is
        // assigned only after the codec has started.
        mediaDecode.start();
        decodeInputBuffers = mediaDecode.getInputBuffers();
        decodeOutputBuffers = mediaDecode.getOutputBuffers();
        decodeBufferInfo = new MediaCodec.BufferInfo();
    }

    /**
     * getInteger, getLong and getString all return a default (-1 or null) instead of throwing when
     * the key is absent or holds another type.
     */
    private int getInteger(MediaFormat mediaFormat, String keyString) {
        int value = -1;
        try {
            value = mediaFormat.getInteger(keyString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    private long getLong(MediaFormat mediaFormat, String keyString) {
        long value = -1;
        try {
            value = mediaFormat.getLong(keyString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    private String getString(MediaFormat mediaFormat, String keyString) {
        String value = null;
        try {
            value = mediaFormat.getString(keyString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    private void startDecode() {
        // decodeOver turns true only once the codec hands out the end-of-stream buffer queued
        // after the last sample, so output still pending in the codec is drained first.
        while (!decodeOver && decodeInputBuffers != null) {
            srcAudioFormatToPCM();
        }
        release();
        if (pcmDataList == null) {
            return;
        }
        // Two passes: the first sizes the result and the second copies the chunks in order. For
        // example, chunks of 4096 and 2048 bytes give a 6144-byte buffer, with the second chunk
        // starting at offset 4096.
        int totalLength = 0;
        for (byte[] data : pcmDataList) {
            totalLength += data.length;
        }
        byte[] buffer = new byte[totalLength];
        int srcPos = 0;
        for (byte[] data : pcmDataList) {
            System.arraycopy(data, 0, buffer, srcPos, data.length);
            srcPos += data.length;
        }

        if(decoderListener != null) {
            Audio audio = new Audio(srcPath, sampleRate, channelCount, duration, bitRate, buffer);
            decoderListener.onDecoded(srcPath, audio);
        }
    }

    /**
     * Each call first tries up to decodeInputBuffers.length - 1 times to get a free input slot
     * without waiting (timeout 0), skipping tries where none is free, then drains output. Every
     * sample is queued with presentation time 0.
     */
    private void srcAudioFormatToPCM() {
        if (decodeInputBuffers != null) {
            for (int i = 0; i < decodeInputBuffers.length - 1 && !inputOver; i++) {

                int inputIndex = mediaDecode.dequeueInputBuffer(0);

                if (inputIndex >= 0) {
                    ByteBuffer inputBuffer = decodeInputBuffers[inputIndex];
                    inputBuffer.clear();
                    // readSampleData returns a negative size when no samples remain. That case
                    // queues an empty buffer flagged end-of-stream and sets inputOver, which stops
                    // the loop for this and every later call.
                    int sampleSize = mediaExtractor.readSampleData(inputBuffer, 0);
                    if (sampleSize < 0) {
                        mediaDecode.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputOver = true;
                    } else {
                        mediaDecode.queueInputBuffer(inputIndex, 0, sampleSize, 0, 0);
                        mediaExtractor.advance();
                        decodeSize += sampleSize;
                    }
                }
            }
            // Waits up to 10 ms for each output buffer and keeps draining until none is ready;
            // negative results such as format or buffer changes just end the drain. The output
            // array is fetched again for each buffer, as a buffer change replaces it.
            int outputIndex = mediaDecode.dequeueOutputBuffer(decodeBufferInfo, 10000);

            while (outputIndex >= 0) {
                decodeOutputBuffers = mediaDecode.getOutputBuffers();
                ByteBuffer outBuffer = decodeOutputBuffers[outputIndex];
                // The chunk length comes from BufferInfo.size; for example, a size of 4096 copies
                // 4096 bytes starting at the buffer's current position.
                byte[] chunkPCM = new byte[decodeBufferInfo.size];
                outBuffer.get(chunkPCM);
                outBuffer.clear();
                putPCMData(chunkPCM);

                // The buffer goes back to the codec only after its bytes are copied, because the
                // codec may refill it as soon as it is released.
                mediaDecode.releaseOutputBuffer(outputIndex, false);
                if ((decodeBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    decodeOver = true;
                    break;
                }
                outputIndex = mediaDecode.dequeueOutputBuffer(decodeBufferInfo, 10000);
            }
        }
    }

    private void putPCMData(byte[] chunkPCMDataContainer) {
        if (pcmDataList == null) {
            pcmDataList = new ArrayList<byte[]>();
        }
        pcmDataList.add(chunkPCMDataContainer);
    }

    /**
     * Each resource is released once and set to null, so a second call does nothing. startDecode
     * calls this before it joins the chunks.
     */
    public void release() {
        if (mediaDecode != null) {
            mediaDecode.stop();
            mediaDecode.release();
            mediaDecode = null;
        }

        if (mediaExtractor != null) {
            mediaExtractor.release();
            mediaExtractor = null;
        }
    }

    public void setDecoderListener(DecoderListener decoderListener) {
        this.decoderListener = decoderListener;
    }

    public interface DecoderListener {
        void onDecoded(String mediaName, Audio audio);
    }

    /**
     * Keeps the track values, each -1 when the format lacked the key, together with the joined PCM
     * bytes. getBuffer hands out this same array.
     */
    public class Audio {
        private String audioName;
        private int sampleRate, channelCount;
        private long duration;
        private int bitRate;
        private byte[] buffer;

        public Audio(String name, int sampleRate, int channelCount, long duration,int bitRate, byte[] buffer) {
            audioName = name;
            this.sampleRate = sampleRate;
            this.channelCount = channelCount;
            this.duration = duration;
            this.buffer = buffer;
            this.bitRate = bitRate;
        }

        public String getAudioName() {
            return audioName;
        }

        public int getBitRate() {
            return bitRate;
        }

        public long getDuration() {
            return duration;
        }

        public int getChannelCount() {
            return channelCount;
        }

        public int getSampleRate() {
            return sampleRate;
        }

        public byte[] getBuffer() {
            return buffer;
        }
    }
}
