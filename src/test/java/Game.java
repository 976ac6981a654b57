import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in the headless host, presses keys into its canvas and reads the
 * game's static fields through the host's MIDlet class loader.
 */
final class Game {

    /**
     * The host's key codes for the game actions and the two soft keys. They match the codes
     * GameCanvas tests for.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    private static MIDlet midlet;

    private Game() {
    }

    /** Starts a new game, as a new start of the phone: the record stores are empty. */
    static void start() throws Exception {
        start(false);
    }

    /**
     * Starts a new game and waits for the title. The game running before is stopped; with
     * keepStores its record stores are handed to the new start.
     */
    static void start(boolean keepStores) throws Exception {
        // The record stores are taken before destroyApp, then handed to the new start's emulator
        // when keepStores is set.
        RecordStoreManager stores = null;
        if (midlet != null) {
            stores = MIDletBridge.getRecordStoreManager();
            midlet.getClass().getMethod("destroyApp", boolean.class).invoke(midlet, true);
        }
        Headless.main(new String[] { "--appclasspath", "target/classes", "PirateGame" });
        // Waits for a new MIDlet instance, not the one just destroyed.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getCurrentMIDlet() != midlet);
        midlet = MIDletBridge.getCurrentMIDlet();
        if (keepStores) {
            ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(stores);
        }
        // State 1 with dialog 1 on layer 0 is the title.
        waitFor(() -> getInt("PirateGame2", "currentState") == 1 && screen(0) == 1);
    }

    /**
     * From the title: Start, Save with the name shown, Ok on the prologue; then closes messages
     * at sea. No ship comes on the horizon unless a test sets the five-day counter again.
     */
    static void newCareer() throws Exception {
        press(SOFT_LEFT);
        waitFor(() -> shows("Enter Nick"));
        press(SOFT_LEFT);
        waitFor(() -> shows("Prologue"));
        press(SOFT_LEFT);
        waitFor(() -> getInt("PirateGame", "state") == 2 && getInt("PirateGame2", "currentState") >= 2);
        set("PirateGame2", "fiveDayCounter", -1000000);
        closeMessages();
    }

    /** From the sea at a port: the Sea list's Enter port; then closes messages in the town. */
    static void enterPort() throws Exception {
        press(SOFT_LEFT);
        waitFor(() -> shows("Sea"));
        closeMessages();
        press(FIRE);
        waitFor(() -> getInt("PirateGame2", "currentState") >= 3 && getInt("PirateGame", "state") == 2);
        closeMessages();
    }

    /** Chooses the item of the list on screen. */
    static void choose(String item) throws Exception {
        // The item must be in the list: the loop ends only when it is selected. The 100 ms pause
        // lets a tick take each DOWN.
        while (!item.equals(selectedItem())) {
            press(DOWN);
            Thread.sleep(100);
        }
        press(FIRE);
    }

    /** Closes each open message (state 6) with the left soft key. */
    static void closeMessages() throws Exception {
        while (getInt("PirateGame2", "currentState") == 6) {
            press(SOFT_LEFT);
            // A message closes either by leaving state 6 or by emptying the overlay. The next
            // check waits until no load is pending.
            waitFor(() -> getInt("PirateGame2", "currentState") != 6 || screen(1) == -1);
            waitFor(() -> getInt("PirateGame", "state") == 2);
        }
    }

    /** A field of an object of the game, such as a ship. */
    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** Sets a field of an object of the game, such as a ship or a port. */
    static void setField(Object owner, String name, Object value) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    static MIDlet midlet() {
        return midlet;
    }

    static Class<?> type(String name) throws Exception {
        // The class is loaded through the MIDlet's loader, so its statics are those of the running
        // game. A class loaded by the test's own loader is a separate class.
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
            // Matches by name and argument count only, and the first such method found is called.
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
        // A layer slot of -1 means the layer is empty.
        return slot == -1 ? null : (String) Array.get(get("PirateGame", "dialogTitles"), slot);
    }

    /** Whether the screen on layer 0 has this title and no load is pending. */
    static boolean shows(String title) throws Exception {
        return title.equals(title(0)) && getInt("PirateGame", "state") == 2;
    }

    /** Whether the sea view is on layer 0, in sea state, and no load is pending. */
    static boolean atSea() throws Exception {
        int slot = Array.getInt(get("PirateGame", "layerScreens"), 0);
        return slot != -1 && Array.getInt(get("PirateGame", "slotTypes"), slot) == 7
                && getInt("PirateGame", "state") == 2 && getInt("PirateGame2", "currentState") == 2;
    }

    /** The dialog id given to createMenuSlot of the screen on a layer, or -1. */
    static int screen(int layer) throws Exception {
        int slot = Array.getInt(get("PirateGame", "layerScreens"), layer);
        return slot == -1 ? -1 : Array.getInt(get("PirateGame", "slotIds"), slot);
    }

    static String[] listItems() throws Exception {
        return (String[]) get("PirateGame", "listItems");
    }

    static String selectedItem() throws Exception {
        return listItems()[getInt("PirateGame", "listSelection")];
    }

    /** The label of a soft-key button (0 left, 1 right) of the dialog on layer 0. */
    static String buttonLabel(int button) throws Exception {
        return buttonLabel(0, button);
    }

    static String buttonLabel(int layer, int button) throws Exception {
        int slot = Array.getInt(get("PirateGame", "layerScreens"), layer);
        return ((String[][]) get("PirateGame", "dialogButtonLabels"))[slot][button];
    }

    /** Holds a key down until release. */
    static void hold(int keyCode) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
    }

    static void release(int keyCode) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(keyCode);
    }

    /**
     * The press and release arrive before any tick. The queued press still reaches the game, but
     * the held bit is set and cleared at once, so hold() is needed for held keys.
     */
    static void press(int keyCode) {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms and fails after 20 s.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the game");
            }
            Thread.sleep(20);
        }
    }
}
