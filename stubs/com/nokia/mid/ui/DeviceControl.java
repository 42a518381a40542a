/*
 * Stand-in for the Nokia UI API's DeviceControl (a device API that no registry serves).
 * The emulated phone has no vibrator or lights, so these do nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    public static void startVibra(int frequency, long duration) {
    }

    public static void stopVibra() {
    }

    public static void setLights(int light, int level) {
    }
}
