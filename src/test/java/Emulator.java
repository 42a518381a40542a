import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/** MicroEmulator without a window, a fresh memory record store, and the game driven by keys. */
final class Emulator {
    // Key codes of MicroEmulator's default device
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static MainMidlet midlet;

    /** A fresh emulator and record store, then MainMidlet started in it. */
    static MainMidlet start() throws Exception {
        boot();
        return launch();
    }

    /** A fresh emulator and memory record store, and the statics the game keeps reset. */
    static void boot() {
        EmulatorContext context = new EmulatorContext() {
            final DisplayComponent displayComponent = new NoUiDisplayComponent();
            final InputMethod inputMethod = new J2SEInputMethod();
            final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                return Emulator.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        Common common = new Common(context);
        common.setRecordStoreManager(new MemoryRecordStoreManager());
        J2SEDevice device = new J2SEDevice();
        device.init(context);
        DeviceFactory.setDevice(device);

        MainCanvas.firstLaunch = false;
        MainCanvas.showHint = false;
        MineCanvas.detailLevel = 3;
        MineCanvas.speedLevel = 1;
        MineCanvas.cheatMode = false;
        MineCanvas.godMode = false;
        MineCanvas.currentSound = null;
        RecordSettingsStore.savedGame = 0;
        RecordSettingsStore.savedLevel = 0;
        RecordSettingsStore.cacheBuffer = new byte[RecordSettingsStore.chunkSize];
    }

    /** Makes MainMidlet and starts it as the emulator does; returns once the menu takes keys. */
    static MainMidlet launch() throws Exception {
        midlet = new MainMidlet();
        MIDletBridge.setCurrentMIDlet(midlet);
        MIDletBridge.getMIDletAccess(midlet).startApp();
        waitFor("the main menu", () -> current() instanceof MainCanvas && !menu().gameThread.isAlive());
        return midlet;
    }

    /** True once the MIDlet has told the emulator it is destroyed. */
    static boolean destroyed(MIDlet midlet) throws Exception {
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        return destroyed.getBoolean(midlet);
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    static MainCanvas menu() {
        return (MainCanvas) current();
    }

    /**
     * Presses and releases a key. The game takes it as a tap in one pass of the event thread: its
     * game thread steps again for a key that is still held when it looks, as between two queued
     * events. The menu's key is queued, and MicroEmulator's event thread handles it later.
     */
    static void send(int code) throws Exception {
        if (current() instanceof MineCanvas) {
            MineCanvas game = (MineCanvas) current();
            onEventThread(() -> {
                game.keyPressed(code);
                game.keyReleased(code);
            });
        } else {
            DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
            display.keyPressed(code);
            display.keyReleased(code);
        }
    }

    /** Presses and releases keys, each once the event thread has handled the one before. */
    static void press(int... codes) throws Exception {
        for (int code : codes) {
            send(code);
            onEventThread(() -> { });
            // The game takes the same key again only after 100 ms.
            Thread.sleep(110);
        }
    }

    /** Runs a task on the event thread after the events already queued, and waits for it. */
    static void onEventThread(Runnable task) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(() -> {
            task.run();
            done.countDown();
        });
        if (!done.await(20, TimeUnit.SECONDS)) {
            throw new AssertionError("the event thread is stuck");
        }
    }

    /** The game canvas, once its level is loaded and the first frame is drawn. */
    static MineCanvas game() throws Exception {
        waitFor("the game board", () -> current() instanceof MineCanvas && ((MineCanvas) current()).drawState == 1
                && ((MineCanvas) current()).inputBusy);
        return (MineCanvas) current();
    }

    /** From the main menu: NEW GAME, through the introduction, to the loaded board of sector 1. */
    static MineCanvas newGame() throws Exception {
        press(LEFT, FIRE);
        waitFor("the introduction", () -> menu().screenKind == 2);
        press(FIRE);
        return game();
    }

    /**
     * Sets a plain board: no walls or items, the player at (x, y) facing right with full energy,
     * the listed units (index, x, y) standing still where given, and every other enemy gone.
     */
    static void scene(MineCanvas g, int x, int y, int... units) throws Exception {
        g.menuOpen = true; // the game loop leaves the board alone while its menu is open
        Thread.sleep(100);
        for (int i = 0; i <= g.maxX; i++) {
            for (int j = 0; j <= g.maxY; j++) {
                g.cellData[i][j] = 0;
                g.terrain[i][j] = 0;
            }
        }
        for (int i = 1; i < g.maxUnits; i++) {
            g.unitData[0][i] = 0;
        }
        for (int k = 0; k < units.length; k += 3) {
            int i = units[k];
            g.unitData[0][i] = 2;
            g.unitData[8][i] = 2;
            g.unitData[10][i] = 2;
            g.unitData[6][i] = 1;
            g.unitData[9][i] = 0;
            g.unitData[3][i] = 0;
            g.unitData[4][i] = 0;
            g.unitData[1][i] = units[k + 1];
            g.unitData[2][i] = units[k + 2];
            g.cellData[units[k + 1]][units[k + 2]] = (byte) (i + 1);
        }
        g.unitData[9][0] = 1;
        g.unitData[1][0] = x;
        g.unitData[2][0] = y;
        g.selX = g.prevSelX = x;
        g.selY = g.prevSelY = y;
        g.cellData[x][y] = 1;
        g.energy = 100;
        g.menuOpen = false;
    }

    /** Counts the pixels of one colour in a part of an image. */
    static int pixels(Image image, int x, int y, int width, int height, int rgb) {
        int[] area = new int[width * height];
        image.getRGB(area, 0, width, x, y, width, height);
        int count = 0;
        for (int pixel : area) {
            if ((pixel & 0xffffff) == rgb) {
                count++;
            }
        }
        return count;
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Polls until the condition holds; fails after the time limit. */
    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }
}
