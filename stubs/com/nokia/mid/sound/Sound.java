/*
 * Stand-in for the Nokia UI API's Sound (a device API that no registry serves).
 * The emulated phone has no sound device, so a sound is kept but not heard.
 */
package com.nokia.mid.sound;

public class Sound {
    private final byte[] data;
    private final int type;

    public Sound(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    public void play(int loop) {
    }

    public void stop() {
    }
}
