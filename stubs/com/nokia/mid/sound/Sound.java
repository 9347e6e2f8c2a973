// Stand-in for Nokia's sound API (com.nokia.mid.sound): no registry serves the real one, and this host has no
// tone player. It takes the tune and makes no sound.
package com.nokia.mid.sound;

/**
 * Silent here, unlike Nokia's Sound.
 */
public class Sound {

    /**
     * A sound from bytes in the given format (1: Nokia's tone format).
     */
    public Sound(byte[] data, int type) {
    }

    /**
     * Starts playing, the given number of times.
     */
    public void play(int loop) {
    }

    public void stop() {
    }

    public void release() {
    }

}
