/*
 * Stand-in for the Nokia UI API's DirectGraphics (a device API that no registry serves).
 * Only what the game calls; the alpha of a colour is dropped.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {
    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void setARGBColor(int argb) {
        graphics.setColor(argb & 0xffffff);
    }
}
