/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves: the phone's speaker
 * is not rebuilt. It keeps whether it plays and makes no sound.
 */
package com.nokia.mid.sound;

public class Sound {

    private boolean playing;

    /**
     * Data and type are ignored here.
     */
    public Sound(byte[] data, int type) {
    }

    public void play(int loops) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
