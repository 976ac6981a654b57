import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in the headless host, presses keys into its canvas and reads the
 * game's static fields through the host's MIDlet class loader.
 */
final class Game {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    private static MIDlet midlet;

    private Game() {
    }

    /** Starts the game once per test JVM and waits for the title screen. */
    static synchronized void start() throws Exception {
        if (midlet == null) {
            Headless.main(new String[] { "--appclasspath", "target/classes", "PirateGame" });
            waitFor(() -> MIDletBridge.getCurrentMIDlet() != null);
            midlet = MIDletBridge.getCurrentMIDlet();
        }
    }

    static Class<?> type(String name) throws Exception {
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    static Object get(String owner, String field) throws Exception {
        Field f = type(owner).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    static int getInt(String owner, String field) throws Exception {
        return ((Number) get(owner, field)).intValue();
    }

    static void set(String owner, String field, Object value) throws Exception {
        Field f = type(owner).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    static Object call(String owner, String method, Object... args) throws Exception {
        for (java.lang.reflect.Method m : type(owner).getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** The title of the dialog on a layer (0 screen, 1 overlay), or null. */
    static String title(int layer) throws Exception {
        int slot = Array.getInt(get("PirateGame", "layerScreens"), layer);
        return slot == -1 ? null : (String) Array.get(get("PirateGame", "dialogTitles"), slot);
    }

    /** The dialog id given to createMenuSlot of the screen on a layer, or -1. */
    static int screen(int layer) throws Exception {
        int slot = Array.getInt(get("PirateGame", "layerScreens"), layer);
        return slot == -1 ? -1 : Array.getInt(get("PirateGame", "slotIds"), slot);
    }

    static void press(int keyCode) {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the game");
            }
            Thread.sleep(20);
        }
    }
}
