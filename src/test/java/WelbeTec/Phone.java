package WelbeTec;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * MicroEmulator's device in the test JVM, set up as its Headless runner does (a J2SE device, records in
 * memory); the game's start on it, and its screens run as GameCanvas runs them.
 */
final class Phone {

    /**
     * This size goes to GameCore.init and to the off-screen images the tests paint on.
     */
    static final int WIDTH = 176;
    static final int HEIGHT = 220;

    /**
     * The device is built once per JVM, and later starts only reset the game.
     */
    private static boolean ready;

    /**
     * Sets up the device once, then starts the game afresh, with no saved bytes: the pack index, the icon
     * sheet and the core.
     */
    static synchronized void start() {
        if (!ready) {
            EmulatorContext context = new EmulatorContext() {
                private final DisplayComponent display = new NoUiDisplayComponent();
                private final InputMethod input = new J2SEInputMethod();
                private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                private final FontManager fonts = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() {
                    return display;
                }

                public InputMethod getDeviceInputMethod() {
                    return input;
                }

                public DeviceDisplay getDeviceDisplay() {
                    return deviceDisplay;
                }

                public FontManager getDeviceFontManager() {
                    return fonts;
                }

                public InputStream getResourceAsStream(String name) {
                    return Phone.class.getResourceAsStream(name);
                }

                public boolean platformRequest(String url) {
                    return false;
                }
            };
            List<String> params = new ArrayList<String>();
            // "--rms memory" keeps record stores in memory, so no files are left behind between
            // runs.
            params.add("--rms");
            params.add("memory");
            new Common(context).initParams(params,
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
            ready = true;
        }
        try {
            // The store is deleted so each test starts with no saved bytes. On the first start it
            // does not exist, so the exception is ignored.
            RecordStore.deleteRecordStore("WelbeTec");
        } catch (RecordStoreException none) {
        }
        // packDir must be set before loadIndex reads the index, and the index must be loaded
        // before init loads the icon sheet.
        ResourcePack.packDir = "WelbeTec";
        ResourcePack.loadIndex();
        GameCore.init(WIDTH, HEIGHT);
        // A value of -1 means no screen has asked to hand on yet.
        GameCore.selectedIndex = -1;
    }

    /**
     * Creates the screen of a state and prepares it, as GameCanvas.updateScreen does.
     */
    static GameCore open(int state) {
        // Only state 30 is a Battle, and every other state is a StageScreen.
        GameCore screen = state == 30 ? new Battle() : new StageScreen();
        screen.setScreen(state);
        assertEquals(-1, prepare(screen));
        return screen;
    }

    /**
     * Prepares a screen: -1 once it runs, or the state it hands on to.
     */
    static int prepare(GameCore screen) {
        int result;
        // A result of -2 means still preparing. The loop spins until another value comes back.
        while ((result = screen.getResult()) == -2) {
        }
        if (result == -1) {
            // Reset only happens when the screen will run, not when it hands on.
            GameCore.reset();
        }
        return result;
    }

    /**
     * One tick of GameCanvas's thread on a running screen.
     */
    static void tick(GameCore screen) {
        // frameTick goes up before update, so the screen sees the new tick.
        GameCore.frameTick++;
        screen.update();
    }

    static void tick(GameCore screen, int ticks) {
        for (int i = 0; i < ticks; i++) {
            tick(screen);
        }
    }

    /**
     * A key pressed for one tick, as GameCanvas hands it on (its game action where it has one).
     */
    static void press(GameCore screen, int key) {
        // The key counts as held for exactly one tick.
        screen.onKey(key);
        tick(screen);
        screen.onKeyReleased();
    }

}
