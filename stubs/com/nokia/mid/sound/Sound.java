/*
 * Stand-in for the Nokia UI API's Sound (a device API that no registry serves).
 * The emulated phone has no sound device, so a sound is made but not heard.
 */
package com.nokia.mid.sound;

public class Sound {
    public Sound(byte[] data, int type) {
    }

    public void play(int loop) {
    }

    public void stop() {
    }
}
