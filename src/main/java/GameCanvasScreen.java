/*
 * A blank full-screen canvas shown during switches: it becomes current and garbage collection runs
 * before a new game or menu canvas is built and started.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class GameCanvasScreen extends FullCanvas {
    public final void paint(Graphics g) {
    }

    final void openGame() {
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
