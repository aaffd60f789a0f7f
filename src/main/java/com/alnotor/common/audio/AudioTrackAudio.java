/*
 * Decodes audio assets into PCM buffers on a thread pool and plays them through a fixed pool of
 * AudioTrack holders. Decoded buffers go into a static map keyed by path. The decoder listener
 * counts finished decodes against the paths that were started. When the two match, it shuts the
 * pool down and notifies Unity and the optional LoadListener. play looks up a buffer and takes an
 * empty slot with a new track, or else reuses the holder that started playing earliest. That
 * holder fades and stops its previous sound on a background thread, then a PlayThread writes the
 * buffer in stream or static mode. Decoded audio, holders, volume limits and the reverb are static
 * and shared by all instances.
 */
package com.alnotor.common.audio;

import android.app.Activity;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.os.Build;
import android.util.Log;

import com.alnotor.common.audio.decoder.MediaDecoder;
import com.alnotor.common.util.JsonUtil;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * AudioTrackAudio 是 AndroidAudio 的 AudioTrack 实现
 */
public class AudioTrackAudio implements AndroidAudio {
    private static String TAG = AudioTrackAudio.class.getName();

    public interface LoadListener {
        void onAllLoaded();
    }

    /**
     * Paths whose decode has started. DecodeRunnable adds to it under the audioMap lock, and its
     * size is the total that count must reach.
     */
    private static List<String> audioList = new ArrayList<String>();
    /**
     * Decoded audio per path. The map object also serves as the lock for the check-and-add in
     * DecodeRunnable and for updates to count.
     */
    private static Map<String, MediaDecoder.Audio> audioMap = Collections.synchronizedMap(new HashMap<String, MediaDecoder.Audio>());
    private AssetManager assetManager;
    private static Integer count = 0;
    private static int maxConcurrentTrack = 24;

    /**
     * Set when creating a track fails. From then on the holder loops stop at realConcurrentTrack
     * instead of maxConcurrentTrack.
     */
    private static boolean audioTrackFull = false;
    /**
     * Number of tracks created before the first failure, lowered again by keepAudiotrack.
     */
    private static int realConcurrentTrack;
    /**
     * Largest decoded buffer length seen, in bytes. Static-mode tracks are sized from it.
     */
    private static int maxBufferSize = 0;
    //阻塞队列
    private static BlockingDeque<Runnable> blockingDeque = new LinkedBlockingDeque<Runnable>();
    //线程池
    private static int maxThread = 16;
    private ThreadPoolExecutor decodeThreadPoolExecutor;
    private MediaDecoder.DecoderListener decoderListener;
    //是否已经初始化
    private static boolean isLoaded = false;
    //AudioTrack 模式，0-static 1-stream
    private int mode = AudioTrack.MODE_STREAM;
    //全部加载完成的回调
    private LoadListener loadListener;
    //容纳 AudioTrackK 的容器
    private static PlayerHolder[] playerHolders;
    //靠 0 为静音，靠 1 为声音最大
    private static float minVolume, maxVolume;
    private static int audioSessionId = 0;
    private static Equalizer equalizer;
    private static PresetReverb presetReverb;

    public AudioTrackAudio(Activity activity, int mode) {
        this(activity.getAssets(), mode);
    }

    public AudioTrackAudio(AssetManager assetManager, int mode) {
        //AudioTrack 的模式，0 static 1 stream
        this.mode = mode;
        this.assetManager = assetManager;
        // Core and maximum thread counts are equal, so the 2-second keep-alive does not remove
        // core threads. Every instance feeds the same static queue.
        decodeThreadPoolExecutor = new ThreadPoolExecutor(maxThread, maxThread,
                2, TimeUnit.SECONDS, blockingDeque);

        // These fields are static and shared by every instance, so only the first instance sets
        // them up. Every instance gets its own decoder listener.
        if (!isLoaded) {
            maxVolume = AudioTrack.getMaxVolume();
            minVolume = AudioTrack.getMinVolume();
            playerHolders = new PlayerHolder[maxConcurrentTrack];
            initPresetReverb();
            isLoaded = true;
        }
        decoderListener = new MediaDecoder.DecoderListener() {
            @Override
            public void onDecoded(String srcPath, MediaDecoder.Audio result) {
                // Tracks the largest buffer so that static tracks created afterwards can hold any
                // clip decoded so far.
                if (result.getBuffer().length > maxBufferSize) {
                    maxBufferSize = result.getBuffer().length;
                }
                audioMap.put(srcPath, result);
                synchronized (audioMap) {
                    count++;
                    Log.d(TAG, "audioPath:" + srcPath + " count:" + count);
                    // Loading is complete when every started path has reported back. For example,
                    // loadAll with three new paths finishes on the third onDecoded, when count is
                    // 3 and audioList.size() is 3.
                    if (count == audioList.size()) {
                        // After shutdown the pool rejects new tasks, so later load calls on this
                        // instance throw inside execute and the exception is printed there.
                        decodeThreadPoolExecutor.shutdown();
                        notifyLoaded();
                        if (loadListener != null) {
                            loadListener.onAllLoaded();
                        }
                    }
                }
            }
        };
    }

    private class DecodeRunnable implements Runnable {
        private String srcPath;

        public DecodeRunnable(String srcPath) {
            this.srcPath = srcPath;
        }

        public void run() {
            // Checking and adding under one lock makes concurrent tasks for the same path decode
            // it only once. A path that is already decoded or already listed returns without
            // decoding.
            synchronized (audioMap) {
                if (audioMap.get(srcPath) != null) {
                    Log.w(TAG, srcPath + " has loaded");
                    return;
                } else if (audioList.contains(srcPath)) {
                    Log.w(TAG, srcPath + " is loading");
                    return;
                } else {
                    audioList.add(srcPath);
                }
            }

            // Decoding runs outside the lock so other tasks are not held up. The result reaches
            // this instance's decoderListener.
            MediaDecoder decoder = new MediaDecoder(assetManager);
            decoder.setDecoderListener(decoderListener);
            decoder.decodeMedia(srcPath);
        }
    }

    private void notifyLoaded() {
        Log.d(TAG, "notifyLoaded");
        UnityPlayer.UnitySendMessage("AudioManager", "onAudioLoaded", "true");
    }


    /**
     * Parses a JSON array of paths and queues each one through load. A null or empty list does
     * nothing.
     */
    public void loadAll(String jsonStr) {
        Log.d(TAG, "audioPathList:" + jsonStr);
        List<String> audioPathList = JsonUtil.toList(jsonStr, String.class);
        if (audioPathList == null || audioPathList.size() == 0) {
            return;
        }
        Log.d(TAG, "audioPathList:" + audioPathList.size());
        for (String audioPath : audioPathList) {
            load(audioPath);
        }
    }

    /**
     * 解码音频
     *
     * @param audioPath 音频路径
     */
    public void load(String audioPath) {
        try {
            Log.d(TAG, "load:" + audioPath);
            // Only queues the decode. Completion is reported later through onDecoded.
            decodeThreadPoolExecutor.execute(new DecodeRunnable(audioPath));
        } catch (Exception e) {
            //PRINT EXCEPTION LOG
            e.printStackTrace();
        }
    }

    /**
     * 播放音频
     *
     * @param audioPath 音频路径
     * @param volume    音量 0-1
     */
    public int play(String audioPath, float volume) {
        // Returns -1 for a path that has not finished decoding. A return of 1 means only that a
        // holder was handed the clip, because the holder starts playback asynchronously.
        MediaDecoder.Audio audio = audioMap.get(audioPath);
        if (audio == null) {
            return -1;
        }
        // The sample rate is used only if a new track has to be created for an empty slot.
        PlayerHolder holder = getAvailPlayHolder(audio.getSampleRate());
        // There is no holder when the device has refused every track; the clip is not played.
        if (holder == null) {
            return -1;
        }

        holder.play(audio, volume);

        return 1;
    }

    public int getConcurrentCount() {
        //对于 AudioTrack 暂时不需要控制音频池的最大值
        return -1;
    }

    /**
     * Only initEqualizer assigns this field.
     */
    public static Equalizer getEqualizer() {
        return equalizer;
    }

    public static PresetReverb getPresetReverb() {
        return presetReverb;
    }

    public void setLoadListener(LoadListener loadListener) {
        this.loadListener = loadListener;
    }

    private AudioTrack newAudioTrack(int sampleRate) {
        // Static mode rounds the buffer up to a whole multiple of the minimum size that exceeds
        // maxBufferSize. With a minimum of 4096 and a maximum of 10000, 10000/4096 = 2, plus 1
        // gives 3, so the buffer is 12288 bytes. With maxBufferSize 0 the buffer stays at 4096.
        // Stream mode uses twice the minimum.
        int bufSize = getMinBuffSize(sampleRate);

        //如果使用 MODE_STATIC 模式，这里我们需要设置成最大 buffer
        if (mode == AudioTrack.MODE_STATIC) {
            bufSize *= (maxBufferSize / bufSize + 1);//向上取整
        } else if (mode == AudioTrack.MODE_STREAM) {
            bufSize *= 2;
        }

        AudioAttributes.Builder attributesBuilder = new AudioAttributes.Builder();
        //设置播放音效属性
        attributesBuilder.setUsage(AudioAttributes.USAGE_GAME);
        attributesBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);

        AudioAttributes audioAttributes = attributesBuilder.build();

        // Bytes written to the track are interpreted as 16-bit stereo PCM at the given rate.
        AudioFormat.Builder audioFormatBuilder = new AudioFormat.Builder();
        //设置音频采样大小
        audioFormatBuilder.setEncoding(AudioFormat.ENCODING_PCM_16BIT);
        //设置播放音频的采样率
        audioFormatBuilder.setSampleRate(sampleRate);
        //设置播放音频的声道
        audioFormatBuilder.setChannelMask(AudioFormat.CHANNEL_OUT_STEREO);
        AudioFormat audioFormat = audioFormatBuilder.build();

        AudioTrack audioTrack = new AudioTrack(audioAttributes, audioFormat, bufSize,
                mode, audioSessionId);

        audioTrack.setPlaybackRate(sampleRate);

        //创建失败说明已达到可用 AudioTrack 上限
        if (audioTrack == null || audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
            if (audioTrack != null) {
                audioTrack.release();
            }
            audioTrackFull = true;
            keepAudiotrack(1);
            return null;
        }

        // The count grows only until the first failure, so it records how many tracks the device
        // allowed.
        if (!audioTrackFull) {
            realConcurrentTrack++;
        }

        return audioTrack;
    }


    /**
     * 预创建 AudioTrack 以节省时间
     *
     * @param sampleRate，AudioTrack参数
     */
    public void preloadAudioPlayer(int sampleRate) {
        Log.d(TAG, "preloadAudioPlayer");
        PlayerHolder holder;
        int size = maxConcurrentTrack;
        if (audioTrackFull) {
            size = realConcurrentTrack;
        }
        AudioTrack audioTrack;
        for (int i = 0; i < size; i++) {
            if (playerHolders[i] == null) {
                holder = new PlayerHolder();
                audioTrack = newAudioTrack(sampleRate);
                if (audioTrack != null) {
                    holder.init(audioTrack);
                    holder.playTime = System.currentTimeMillis();
                    playerHolders[i] = holder;
                }
            }
        }
    }

    /**
     * 释放末尾的 AudioTrack 并减少 realConcurrentTrack
     *
     * @param keepNum
     */
    private void keepAudiotrack(int keepNum) {
        PlayerHolder holder = null;
        // The range is fixed before realConcurrentTrack is decremented inside the loop. With
        // realConcurrentTrack = 10 and keepNum = 1, slots 8 and 9 are released and the count
        // drops to 8; the range starts no lower than slot 0.
        int end = realConcurrentTrack;
        for (int i = Math.max(0, realConcurrentTrack - keepNum - 1); i < end; i++) {
            if (playerHolders[i] == null) {
                continue;
            }
            holder = playerHolders[i];
            if (holder != null) {
                if (holder.audioTrack != null) {
                    holder.audioTrack.release();
                }
                playerHolders[i] = null;
            }
            // Only occupied slots lower the count, because empty ones are skipped above.
            realConcurrentTrack--;
        }
        Log.d(TAG, "realConcurrentTrack:" + realConcurrentTrack);
    }

    /**
     * 初始化均衡器，暂时不用
     */
    private void initEqualizer() {
        // Priority 1 on the shared session. Nothing in this class calls this method.
        equalizer = new Equalizer(1, audioSessionId);
        equalizer.setEnabled(true);
    }

    /**
     * 初始化混响器
     */
    private void initPresetReverb() {
        // Created once by the first constructor on the same session id that the tracks use.
        presetReverb = new PresetReverb(1, audioSessionId);
        presetReverb.setEnabled(true);
    }

    /**
     * 释放 AudioTrack 回收资源
     */
    public void releaseAudioPlayer() {
        Log.d(TAG, "releaseAudioPlayer");
        PlayerHolder holder = null;
        for (int i = 0; i < maxConcurrentTrack; i++) {
            holder = playerHolders[i];
            if (holder != null) {
                if (holder.audioTrack != null) {
                    holder.audioTrack.release();
                }
                playerHolders[i] = null;
            }
        }
    }


    /**
     * 查找可用的 AudioTrack
     *
     * @param sampleRate
     * @return
     */
    private PlayerHolder getAvailPlayHolder(int sampleRate) {
        // Only an empty slot gets a new track. Occupied holders are skipped whether or not they
        // are idle. For example, with slots 0–4 filled and a limit of 24, slot 5 receives a new
        // track. If no slot is empty or creation fails, the earliest-started holder is reused.
        PlayerHolder holder = null;
        int size = maxConcurrentTrack;
        PlayerHolder newHolder;
        if (audioTrackFull) {
            size = realConcurrentTrack;
        }
        for (int i = 0; i < size; i++) {
            if (playerHolders[i] == null) {
                newHolder = new PlayerHolder();
                AudioTrack audioTrack = newAudioTrack(sampleRate);
                if (audioTrack != null) {
                    newHolder.init(audioTrack);
                    newHolder.playTime = System.currentTimeMillis();
                    playerHolders[i] = newHolder;
                    holder = playerHolders[i];
                } else {
                    return getOldestPlayHolder();
                }

            } else {
                continue;
            }
            break;
        }
        if (holder == null) {
            return getOldestPlayHolder();
        } else {
            return holder;
        }
    }

    /**
     * 获取最早开始播放的 Track，准备覆盖
     *
     * @return
     */
    private PlayerHolder getOldestPlayHolder() {
        // Picks the non-null holder with the smallest playTime within the limit. The strict
        // comparison keeps the lower index on ties. If every slot is empty it returns null, and
        // play then returns -1.
        int size = maxConcurrentTrack;
        PlayerHolder holder = playerHolders[0];
        if (audioTrackFull) {
            size = realConcurrentTrack;
        }
        PlayerHolder candidate;
        for (int i = 0; i < size; i++) {
            candidate = playerHolders[i];
            if (candidate != null) {
                if (holder == null) {
                    holder = playerHolders[i];
                }
                if (candidate.playTime < holder.playTime) {
                    holder = playerHolders[i];
                }
            }
        }
        return holder;
    }

    /**
     * 获取 buffer 大小
     *
     * @param samplerate
     * @return
     */
    public int getMinBuffSize(int samplerate) {
        // Minimum buffer for 16-bit stereo output at the given rate, as reported by AudioTrack.
        return AudioTrack.getMinBufferSize(samplerate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
    }

    /**
     * One pool slot. It holds the track, the time of its last start, and isFirst, which stays true
     * until the first play so that nothing is stopped on that play.
     */
    private class PlayerHolder {
        private boolean isFirst = true;
        private long playTime;
        private AudioTrack audioTrack;

        public void init(AudioTrack audioTrack) {
            this.audioTrack = audioTrack;

        }

        /**
         * 转换音量
         *
         * @param volume
         * @return
         */
        private float getVolume(float volume) {
            // Scales a 0–1 volume to the track range and clamps it. With maxVolume 1.0, an input
            // of 1.5 becomes 1.0, and -0.2 becomes minVolume.
            volume *= maxVolume;
            if (volume > maxVolume) {
                volume = maxVolume;
            }
            if (volume < minVolume) {
                volume = minVolume;
            }
            return volume;
        }

        /**
         * 播放音频
         *
         * @param audio
         * @param volume
         */
        public void play(final MediaDecoder.Audio audio, float volume) {
            final float finalVolume = getVolume(volume);
            // Set on the caller's thread before the background work starts, so getOldestPlayHolder
            // sees the reuse at once.
            playTime = System.currentTimeMillis();//获取开始播放时间
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Locking on the holder serialises the fade and stop with a new start on the
                    // same holder, so two plays on one holder do not interleave.
                    synchronized (PlayerHolder.this) {
                        try {
                            if (!isFirst) {
                                //逐步降低音量后停止上一次播放

                                float fadeLevel = 2f;
                                while (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                                    if (fadeLevel <= 0) {
                                        break;
                                    }
                                    fadeLevel -= 1;
                                    float fadeVolume = maxVolume * (fadeLevel / 10);
                                    if (fadeVolume < minVolume) {
                                        fadeVolume = minVolume;
                                    }
                                    audioTrack.setStereoVolume(fadeVolume, fadeVolume);
                                    Thread.sleep(20);
                                }

                                // Stream mode flushes the queued data, while static mode rewinds
                                // the head so the buffer can be rewritten from the start.
                                audioTrack.pause();//暂停播放
                                audioTrack.stop();//停止播放
                                if (mode == AudioTrack.MODE_STREAM) {
                                    audioTrack.flush();//清空播放队列
                                } else if (mode == AudioTrack.MODE_STATIC) {
                                    audioTrack.setPlaybackHeadPosition(0);//复位
                                }

                                if (mode == AudioTrack.MODE_STATIC) {
                                    //按新音频的长度设置 buffer 大小
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        // Only on API level N and above.
                                        audioTrack.setBufferSizeInFrames(audio.getBuffer().length);
                                    }
                                }

                                /**
                                 * 采样率不同时，这里我们需要重新创建 audioTrack 对象
                                 */
                                if (audioTrack.getSampleRate() != audio.getSampleRate()) {
                                    audioTrack.release();

                                    audioTrack = newAudioTrack(audio.getSampleRate());
                                    // Without a new track the holder leaves the pool, so a later
                                    // play fills its slot again; this clip is not played.
                                    if (audioTrack == null) {
                                        for (int i = 0; i < maxConcurrentTrack; i++) {
                                            if (playerHolders[i] == PlayerHolder.this) {
                                                playerHolders[i] = null;
                                            }
                                        }
                                        return;
                                    }
                                }
                            }
                            // From now on every play on this holder stops the previous sound
                            // first.
                            isFirst = false;
                            // PlayThread runs outside this lock. A later play on the same holder
                            // pauses the track, which ends the write loop of the earlier
                            // PlayThread.
                            new PlayThread(audioTrack, audio, finalVolume).start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Writes one clip to a track. Stream mode starts the track and then feeds it, while static
     * mode loads the whole buffer first and then starts it.
     */
    private class PlayThread extends Thread {
        private MediaDecoder.Audio audio;
        private AudioTrack audioTrack;
        private float volume;

        public PlayThread(AudioTrack audioTrack, MediaDecoder.Audio audio, float volume) {
            this.audio = audio;
            this.audioTrack = audioTrack;
            this.volume = volume;
        }

        @Override
        public void run() {
            try {
                byte data[] = audio.getBuffer();
                audioTrack.setStereoVolume(this.volume, this.volume);
                if (mode == AudioTrack.MODE_STREAM) {
                    audioTrack.play();
                    int written = 0;
                    // Writing stops early once the track leaves the playing state, for example
                    // when another play on this holder has paused it. write returns the number of
                    // bytes accepted, so written advances by partial writes.
                    while (written < data.length && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                        written += audioTrack.write(data, written, data.length - written);
                    }
                } else if (mode == AudioTrack.MODE_STATIC) {
                    // The whole clip must fit in the static buffer sized in newAudioTrack.
                    audioTrack.write(data, 0, data.length);
                    audioTrack.play();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
