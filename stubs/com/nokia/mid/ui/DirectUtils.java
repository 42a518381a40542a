/*
 * Stand-in for the Nokia UI API's DirectUtils (a device API that no registry serves).
 * Only what the game calls. MicroEmulator's mutable images are opaque RGB, so the alpha of
 * the fill colour is dropped.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {
    /** A mutable image of the given size, filled with the colour. */
    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        Graphics graphics = image.getGraphics();
        graphics.setColor(argb & 0xffffff);
        graphics.fillRect(0, 0, width, height);
        return image;
    }

    public static DirectGraphics getDirectGraphics(Graphics graphics) {
        return new DirectGraphics(graphics);
    }
}
