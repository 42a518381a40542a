import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Application entry point: creates the launcher and opens the menu on start.
 */
public final class MainMidlet extends MIDlet {

    static MainMidlet midlet;

    static MainMidlet currentMidlet;

    static GameCanvasScreen launcher;

    public MainMidlet() {
        super();
        currentMidlet = this;
        MainMidlet.midlet = this;
        launcher = new GameCanvasScreen();
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public void pauseApp() {
    }

    public static void shutdown() {
        currentMidlet.destroyApp(true);
        currentMidlet.notifyDestroyed();
        currentMidlet = null;
    }

    public void startApp() {
        // On a resume after pauseApp the screen shown before the pause stays.
        if (Display.getDisplay(this).getCurrent() == null) {
            launcher.openMenu();
        }
    }
}
