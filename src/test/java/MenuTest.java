/*
 * Drives the title menu and its screens in the headless host: list wrap-around, settings kept in
 * record stores across a restart, help topics, credits, the Hall of Fame, exit with and without a
 * career, resuming a saved career, silencing sound and tips, and pausing. Each test starts with
 * empty record stores; start(true) instead passes on the stores of the run before, which is how
 * persistence is checked. Key presses go through the canvas key queue, so each step waits for the
 * screen or selection it expects.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

    private static void openMainMenu() throws Exception {
        // From the title, the right soft key opens the main menu.
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor(() -> Game.shows("Menu"));
    }

    @Test
    public void mainMenuMovesWithWrapAroundAndBackReturnsToTitle() throws Exception {
        Game.start();
        openMainMenu();
        assertArrayEquals(new String[] { "New Game", "Hall of Fame", "Settings", "Help", "Credits", "Exit" }, Game.listItems());
        // UP on the first item wraps to the last (Exit), and DOWN on the last wraps back to New
        // Game.
        Game.press(Game.UP);
        Game.waitFor(() -> "Exit".equals(Game.selectedItem()));
        Game.press(Game.DOWN);
        Game.waitFor(() -> "New Game".equals(Game.selectedItem()));
        Game.press(Game.SOFT_RIGHT);
        // Back returns to layer 0 dialog 1, the title that Game.start waits for.
        Game.waitFor(() -> Game.screen(0) == 1);
    }

    @Test
    public void settingsToggleAndAreReadAtTheNextStart() throws Exception {
        Game.start();
        openMainMenu();
        // Two DOWNs from New Game reach Settings, at index 2.
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitFor(() -> Game.shows("Settings"));
        assertArrayEquals(new String[] { "Tips: on", "Sound: on", "Music: on" }, Game.listItems());
        // FIRE toggles Tips. Two DOWNs reach Music, and the left soft key toggles it as FIRE
        // would. Sound is left untouched and stays on.
        Game.press(Game.FIRE);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.SOFT_LEFT);
        Game.waitFor(() -> "Music: off".equals(Game.listItems()[2]));
        assertEquals("Tips: off", Game.listItems()[0]);
        assertEquals("Sound: on", Game.listItems()[1]);
        Game.press(Game.SOFT_RIGHT);
        // Leaving Settings returns to the menu with Settings still selected.
        Game.waitFor(() -> Game.shows("Menu") && "Settings".equals(Game.selectedItem()));
        // The restart keeps the record stores, so the loaded flags show what the toggles saved.
        Game.start(true);
        assertFalse((Boolean) Game.get("PirateGame", "tipsEnabled"));
        assertTrue((Boolean) Game.get("PirateGame", "soundEnabled"));
        assertFalse((Boolean) Game.get("PirateGame", "musicEnabled"));
    }

    @Test
    public void helpTopicsOpenTheirTextsAndBackReturns() throws Exception {
        Game.start();
        openMainMenu();
        // Three UPs from New Game wrap to Help: index 0 goes to 5, then 4, then 3.
        Game.press(Game.UP);
        Game.press(Game.UP);
        Game.press(Game.UP);
        Game.press(Game.SOFT_LEFT);
        Game.waitFor(() -> Game.shows("Help"));
        assertEquals(9, Game.listItems().length);
        // UP wraps to the last of the nine topics, titled Status; the first back returns to the
        // topic list, the second to the menu with Help selected.
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.waitFor(() -> Game.shows("Status"));
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor(() -> Game.shows("Help"));
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor(() -> Game.shows("Menu") && "Help".equals(Game.selectedItem()));
    }

    @Test
    public void creditsScrollByThemselvesAndBackSelectsCredits() throws Exception {
        Game.start();
        openMainMenu();
        // Two UPs from New Game wrap to Credits, at index 4.
        Game.press(Game.UP);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.waitFor(() -> Game.shows("Credits"));
        // The credits scroll on each tick without key input; the wait needs more than 2560 units
        // of scrolling from the starting position.
        int first = Game.getInt("PirateGame", "textScroll");
        Game.waitFor(() -> Game.getInt("PirateGame", "textScroll") > first + 2560);
        // the text ends with a newline, so its last line is empty; the end of the scroll draws it
        Game.set("PirateGame", "textScroll", Game.getInt("PirateGame", "textHeight") - Game.getInt("PirateGame", "textViewHeight"));
        // Paints the screen on the test thread into a 128 by 128 image, so an error while drawing
        // the final scroll position fails the test.
        Game.call("PirateGame", "paintScreenState", Image.createImage(128, 128).getGraphics());
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor(() -> Game.shows("Menu") && "Credits".equals(Game.selectedItem()));
    }

    @Test
    public void hallOfFameShowsTheDefaultRecord() throws Exception {
        Game.start();
        openMainMenu();
        // With empty record stores, the Hall of Fame shows the default record.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitFor(() -> Game.shows("Hall of Fame"));
        String text = (String) Game.get("PirateGame", "textBody");
        assertTrue(text, text.startsWith("Name: Pirate!\nAge: 28\nRank: Scoundrel"));
        Game.press(Game.SOFT_LEFT);
        Game.waitFor(() -> Game.shows("Menu") && "Hall of Fame".equals(Game.selectedItem()));
    }

    @Test
    public void exitWithNoGameOpenEndsTheMidlet() throws Exception {
        Game.start();
        openMainMenu();
        Game.press(Game.UP);
        // With no career open, Exit ends the MIDlet at once, so the current MIDlet changes.
        Game.press(Game.FIRE);
        Game.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Game.midlet());
        assertNotSame(Game.midlet(), MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void exitWithAGameOpenAsksFirst() throws Exception {
        Game.start();
        Game.newCareer();
        // During a career, the right soft key opens the in-game menu; FIRE then opens a main menu
        // that starts with Resume.
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor(() -> Game.shows("Ingame"));
        Game.closeMessages();
        Game.press(Game.FIRE);
        Game.waitFor(() -> Game.shows("Menu"));
        assertEquals("Resume", Game.listItems()[0]);
        Game.choose("Exit");
        Game.waitFor(() -> Game.shows("Exit"));
        // The right soft key declines the exit question and returns to the menu with Exit
        // selected. The second time, the left soft key confirms and the MIDlet ends.
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor(() -> Game.shows("Menu") && "Exit".equals(Game.selectedItem()));
        Game.press(Game.FIRE);
        Game.waitFor(() -> Game.shows("Exit"));
        Game.press(Game.SOFT_LEFT);
        Game.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Game.midlet());
    }

    @Test
    public void resumeOnTheTitleBringsTheSavedCareerBackToItsTown() throws Exception {
        Game.start();
        Game.newCareer();
        // The same steps as Game.enterPort. The town's title and port index are kept for
        // comparison after the restart.
        Game.press(Game.SOFT_LEFT);
        Game.waitFor(() -> Game.shows("Sea"));
        Game.closeMessages();
        Game.press(Game.FIRE);
        Game.waitFor(() -> Game.getInt("PirateGame2", "currentState") >= 3 && Game.getInt("PirateGame", "state") == 2);
        Game.closeMessages();
        String town = Game.title(0);
        int port = Game.getInt("PirateGame2", "selectedPort");
        Game.start(true);
        // With a saved career in the kept stores, the title's left button reads Resume and leads
        // back to the same town, port and captain name.
        assertEquals("Resume", Game.buttonLabel(0));
        Game.press(Game.SOFT_LEFT);
        Game.waitFor(() -> Game.shows(town) && Game.getInt("PirateGame2", "currentState") >= 3);
        assertEquals(port, Game.getInt("PirateGame2", "selectedPort"));
        assertEquals("INCO", Game.call("PirateGame2", "getCaptainName"));
    }

    @Test
    public void soundMusicAndTipsOffSilenceTheGame() throws Exception {
        Game.start();
        Object[] sounds = (Object[]) Game.get("PirateGame", "sounds");
        // On the title, the first sound is already playing.
        assertTrue((Boolean) Game.field(sounds[0], "playing"));
        openMainMenu();
        Game.choose("Settings");
        Game.waitFor(() -> Game.shows("Settings"));
        // FIRE, DOWN, FIRE, DOWN, FIRE turns off Tips, Sound and Music in turn; turning Music off
        // stops the first sound.
        Game.press(Game.FIRE);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitFor(() -> "Music: off".equals(Game.listItems()[2]));
        assertFalse((Boolean) Game.field(sounds[0], "playing"));
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor(() -> Game.shows("Menu"));
        Game.choose("New Game");
        Game.waitFor(() -> Game.shows("Enter Nick"));
        Game.press(Game.SOFT_LEFT);
        Game.waitFor(() -> Game.shows("Prologue"));
        Game.press(Game.SOFT_LEFT);
        Game.waitFor(Game::atSea);
        // Experience, gold and the week counter are set one tick before a week passes, so the next
        // tick raises the rank and opens a message (state 6).
        Game.set("PirateGame2", "experience", 30);
        Game.set("PirateGame2", "gold", 6000);
        Game.set("PirateGame2", "weekCounter", 6);
        Game.set("PirateGame2", "ticks", 1990);
        Game.waitFor(() -> Game.getInt("PirateGame2", "currentState") == 6);
        assertEquals(1, Game.getInt("PirateGame2", "rankIndex"));
        // The test expects sound slot 5 to remain empty with sound off, and the first tip to stay
        // unshown with tips off.
        assertEquals(null, ((Object[]) Game.get("PirateGame", "sounds"))[5]);
        boolean[] shown = (boolean[]) Game.get("PirateGame2", "helpShown");
        assertFalse(shown[0]);
    }

    @Test
    public void thePausedGameStopsTickingAndGoesOnWhereItWas() throws Exception {
        Game.start();
        Game.newCareer();
        // The 200 ms sleep lets any tick in progress finish. After that, ticks and days must not
        // change for 500 ms, and startApp must start the ticks again.
        MIDletBridge.getMIDletAccess(Game.midlet()).pauseApp();
        Thread.sleep(200);
        int ticks = Game.getInt("PirateGame2", "ticks");
        int days = Game.getInt("PirateGame2", "days");
        Thread.sleep(500);
        assertEquals(ticks, Game.getInt("PirateGame2", "ticks"));
        assertEquals(days, Game.getInt("PirateGame2", "days"));
        MIDletBridge.getMIDletAccess(Game.midlet()).startApp();
        Game.waitFor(() -> Game.getInt("PirateGame2", "ticks") != ticks);
        assertTrue(Game.atSea());
    }

    @Test
    public void settingsDefaultWhenNoneAreStoredAndRoundTrip() throws Exception {
        Game.start();
        // With no stored settings, all three flags start true and reservedSetting starts false.
        for (String flag : new String[] { "soundEnabled", "musicEnabled", "tipsEnabled" }) {
            assertTrue(flag, (Boolean) Game.get("PirateGame", flag));
        }
        assertFalse((Boolean) Game.get("PirateGame", "reservedSetting"));
        // The values are saved, changed back in memory and reloaded. The reloaded values must
        // match the saved ones, while musicEnabled keeps its default.
        Game.set("PirateGame", "soundEnabled", false);
        Game.set("PirateGame", "reservedSetting", true);
        Game.call("PirateGame", "saveSettings");
        Game.set("PirateGame", "soundEnabled", true);
        Game.set("PirateGame", "reservedSetting", false);
        Game.call("PirateGame", "loadSettings");
        assertFalse((Boolean) Game.get("PirateGame", "soundEnabled"));
        assertTrue((Boolean) Game.get("PirateGame", "reservedSetting"));
        assertTrue((Boolean) Game.get("PirateGame", "musicEnabled"));
    }
}
