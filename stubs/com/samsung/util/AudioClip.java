package com.samsung.util;

/**
 * Stand-in for the phone maker's sound device API, which no registry serves: it takes the clip it is
 * given and plays nothing. Only the members SoundPlayer calls exist.
 */
public class AudioClip {

    public AudioClip(int type, byte[] data, int offset, int length) {
    }

    public void play(int loop, int volume) {
    }

    public void stop() {
    }
}
