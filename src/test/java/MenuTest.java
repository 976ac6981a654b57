import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

    private static void openMainMenu() throws Exception {
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor(() -> Game.shows("Menu"));
    }

    @Test
    public void mainMenuMovesWithWrapAroundAndBackReturnsToTitle() throws Exception {
        Game.start();
        openMainMenu();
        assertArrayEquals(new String[] { "New Game", "Hall of Fame", "Settings", "Help", "Credits", "Exit" }, Game.listItems());
        Game.press(Game.UP);
        Game.waitFor(() -> "Exit".equals(Game.selectedItem()));
        Game.press(Game.DOWN);
        Game.waitFor(() -> "New Game".equals(Game.selectedItem()));
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor(() -> Game.screen(0) == 1);
    }

    @Test
    public void settingsToggleAndAreReadAtTheNextStart() throws Exception {
        Game.start();
        openMainMenu();
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitFor(() -> Game.shows("Settings"));
        assertArrayEquals(new String[] { "Tips: on", "Sound: on", "Music: on" }, Game.listItems());
        Game.press(Game.FIRE);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.SOFT_LEFT);
        Game.waitFor(() -> "Music: off".equals(Game.listItems()[2]));
        assertEquals("Tips: off", Game.listItems()[0]);
        assertEquals("Sound: on", Game.listItems()[1]);
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor(() -> Game.shows("Menu") && "Settings".equals(Game.selectedItem()));
        Game.start(true);
        assertFalse((Boolean) Game.get("PirateGame", "tipsEnabled"));
        assertTrue((Boolean) Game.get("PirateGame", "soundEnabled"));
        assertFalse((Boolean) Game.get("PirateGame", "musicEnabled"));
    }

    @Test
    public void helpTopicsOpenTheirTextsAndBackReturns() throws Exception {
        Game.start();
        openMainMenu();
        Game.press(Game.UP);
        Game.press(Game.UP);
        Game.press(Game.UP);
        Game.press(Game.SOFT_LEFT);
        Game.waitFor(() -> Game.shows("Help"));
        assertEquals(9, Game.listItems().length);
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
        Game.press(Game.UP);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.waitFor(() -> Game.shows("Credits"));
        int first = Game.getInt("PirateGame", "textScroll");
        Game.waitFor(() -> Game.getInt("PirateGame", "textScroll") > first + 2560);
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor(() -> Game.shows("Menu") && "Credits".equals(Game.selectedItem()));
    }

    @Test
    public void hallOfFameShowsTheDefaultRecord() throws Exception {
        Game.start();
        openMainMenu();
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
        Game.press(Game.FIRE);
        Game.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Game.midlet());
        assertNotSame(Game.midlet(), MIDletBridge.getCurrentMIDlet());
    }
}
