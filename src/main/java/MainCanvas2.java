import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class MainCanvas2 extends Canvas
{
    public final void paint(final Graphics graphics) {
    }
    
    final void startGame() {
        Display.getDisplay(MainMidlet.midlet).setCurrent(this);
        System.gc();
        final MineCanvas gameCanvas = new MineCanvas();
        gameCanvas.startGame();
    }
    
    final void openMenu() {
        Display.getDisplay(MainMidlet.midlet).setCurrent(this);
        System.gc();
        final MainCanvas mainCanvas = new MainCanvas();
        mainCanvas.show();
    }
}
