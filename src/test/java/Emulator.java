import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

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

/** MicroEmulator without a window, a fresh memory record store, and the game started in it. */
final class Emulator {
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
        RecordSettingsStore.soundLevel = 0;
        RecordSettingsStore.lastScreen = 0;
        RecordSettingsStore.cacheBuffer = new byte[RecordSettingsStore.chunkSize];
    }

    /** Makes MainMidlet and starts it as the emulator does. */
    static MainMidlet launch() throws Exception {
        midlet = new MainMidlet();
        MIDletBridge.setCurrentMIDlet(midlet);
        MIDletBridge.getMIDletAccess(midlet).startApp();
        return midlet;
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Presses and releases a key the way the device sends it. */
    static void key(int code) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(code);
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
