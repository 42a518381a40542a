/*
 * Shows this empty canvas, which draws nothing, then asks for a garbage collection before it
 * builds and starts a new game canvas or shows a new main menu.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class LauncherCanvas extends Canvas
{
    public final void paint(final Graphics graphics) {
    }
    
    final void startGame() {
        Display.getDisplay(MainMidlet.midlet).setCurrent(this);
        System.gc();
        new MineCanvas().startGame();
    }
    
    final void openMenu() {
        Display.getDisplay(MainMidlet.midlet).setCurrent(this);
        System.gc();
        new MainCanvas().show();
    }
}
