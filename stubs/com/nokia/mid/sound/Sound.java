/*
 * Stand-in for the phone's Nokia UI API, which no registry serves: only what the game calls.
 * Nothing is played aloud; a played sound counts as playing for as long as its WAV data lasts.
 */
package com.nokia.mid.sound;

/**
 * A sound made from WAV bytes. States: 0 playing, 1 stopped, 3 released.
 */
public class Sound {
    private byte[] data;
    private int gain, state = 3;
    private long playingUntil;

    /**
     * The type is ignored and data always read as WAV; the real class also plays tones.
     */
    public Sound(byte[] data, int type) {
        init(data, type);
    }

    /**
     * Keeps its own copy of the data, so the caller may refill its buffer.
     */
    public void init(byte[] data, int type) {
        this.data = data.clone();
        state = 1;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public int getState() {
        if (state == 0 && System.currentTimeMillis() >= playingUntil) {
            state = 1;
        }
        return state;
    }

    public void play(int loops) {
        playingUntil = System.currentTimeMillis() + lengthMillis() * loops;
        state = 0;
    }

    public void stop() {
        if (state == 0) {
            state = 1;
        }
    }

    public void release() {
        state = 3;
        data = null;
    }

    /**
     * The WAV's data chunk size over its byte rate.
     */
    private long lengthMillis() {
        long byteRate = readInt(28);
        for (int at = 12; byteRate > 0 && at + 8 <= data.length; at += 8 + readInt(at + 4)) {
            if (data[at] == 'd' && data[at + 1] == 'a' && data[at + 2] == 't' && data[at + 3] == 'a') {
                return readInt(at + 4) * 1000 / byteRate;
            }
        }
        return 0;
    }

    private long readInt(int at) {
        return (data[at] & 0xff) | (data[at + 1] & 0xff) << 8 | (data[at + 2] & 0xff) << 16 | (long) (data[at + 3] & 0xff) << 24;
    }
}
