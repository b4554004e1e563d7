package com.nokia.mid.sound;

/**
 * Clone mínimo da API que os jogos Nokia usavam. Sem som — o jogo roda mudo.
 */
public class Sound {
    public static final int FORMAT_TONE = 1;
    public static final int FORMAT_WAV = 5;
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;
    public static final int SOUND_UNINITIALIZED = 3;

    /**
     * Starts as SOUND_STOPPED, and play and stop never touch it, so getState reports stopped until
     * release sets SOUND_UNINITIALIZED.
     */
    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type) {
    }

    public Sound(int note, long duration) {
    }

    public void init(byte[] data, int type) {
    }

    public void play(int loop) {
    }

    public void stop() {
    }

    public void release() {
        state = SOUND_UNINITIALIZED;
    }

    public int getState() {
        return state;
    }

    public void setGain(int gain) {
    }

    public int getGain() {
        // Always reports 255, whatever setGain was given.
        return 255;
    }

    public static int getConcurrentSoundCount(int type) {
        return 1;
    }

    public static int[] getSupportedFormats() {
        // Only the tone format is advertised, although the byte-array constructors accept any type
        // and ignore it.
        return new int[]{FORMAT_TONE};
    }
}
