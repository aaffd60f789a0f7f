package com.alnotor.common.audio;

/**
 * The calls Unity makes on a sound back end: load asset paths, then play them by path.
 */
public interface AndroidAudio {

    /**
     * @param jsonStr JSON array of asset paths, e.g. ["sounds/a.wav","sounds/b.wav"]
     */
    void loadAll(String jsonStr);

    /**
     * One asset path, in the same form as each entry of the loadAll array.
     */
    void load(String audioPath);

    /**
     * @return 1 when the clip was started, -1 when the path has not been decoded
     */
    int play(String audioPath, float volume);

    /**
     * @return the most clips that may play at once, or -1 for no limit
     */
    int getConcurrentCount();
}
