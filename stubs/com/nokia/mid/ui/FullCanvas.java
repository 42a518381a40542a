/*
 * Stand-in for the Nokia UI API's FullCanvas (a device API that no registry serves):
 * a Canvas that takes the whole screen. Only what the game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
