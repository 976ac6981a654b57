/*
 * Plays the game through the Game harness, pressing keys and polling fields of PirateGame and
 * PirateGame2 until the expected screen or value appears. Each test begins with Game.start and,
 * apart from the nickname test, Game.newCareer. It then walks the menus: nickname entry, the sea
 * list, status pages, the ingame menu, steering, and the weekly wage run. Screens are identified
 * by title, list items and text body. Changes are awaited with Game.waitFor rather than read
 * straight after a press.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SeaTest {

    @Test
    public void enterNickTypesMultiTapAndSavesOnlyAName() throws Exception {
        Game.start();
        Game.press(Game.SOFT_LEFT);
        Game.waitFor(() -> Game.shows("Enter Nick"));
        // Four right soft-key presses are expected to leave the name buffer empty.
        for (int i = 0; i < 4; i++) {
            Game.press(Game.SOFT_RIGHT);
        }
        Game.waitFor(() -> Game.get("PirateGame", "nameBuffer").toString().isEmpty());
        Game.press(Game.SOFT_LEFT);
        // Two taps on 2 step from A to B, following the usual phone multi-tap order.
        Game.press('2');
        Game.press('2');
        Game.waitFor(() -> "B".equals(Game.get("PirateGame", "nameBuffer").toString()));
        assertEquals("Enter Nick", Game.title(0));
        // Waiting alone commits the letter: the cursor moves to 1 with no further key.
        Game.waitFor(() -> Game.getInt("PirateGame", "nameCursor") == 1);
        // Each new key commits the previous letter and starts its own group's first letter: D, G,
        // J, M, P, T, W. The expected buffer holds six letters, so the presses of 8 and 9 must add
        // nothing.
        for (char key : "3456789".toCharArray()) {
            Game.press(key);
        }
        Game.waitFor(() -> "BDGJMP".equals(Game.get("PirateGame", "nameBuffer").toString()));
        Game.press(Game.SOFT_LEFT);
        Game.waitFor(() -> Game.shows("Prologue"));
        // The saved name is used in the prologue's greeting.
        assertTrue(((String) Game.get("PirateGame", "textBody")).startsWith("Welcome BDGJMP rookie pirate!"));
    }

    @Test
    public void prologueStartsACareerAtTheOneKnownPort() throws Exception {
        Game.start();
        Game.newCareer();
        // A new career starts in state 2 with 1000 gold, ship type 0 and exactly one visited port.
        // No save has been written yet.
        assertEquals(2, Game.getInt("PirateGame2", "currentState"));
        assertEquals(1000, Game.getInt("PirateGame2", "gold"));
        Object ship = Game.get("PirateGame2", "playerShip");
        assertEquals(0, Game.field(ship, "shipTypeIndex"));
        Object[] ports = (Object[]) Game.get("PirateGame2", "ports");
        int known = 0;
        for (Object port : ports) {
            if ((Boolean) Game.field(port, "visited")) {
                known++;
            }
        }
        assertEquals(1, known);
        assertFalse((Boolean) Game.call("PirateGame2", "hasSavedGame"));
    }

    /**
     * Reads an int field of the player ship, fetching the ship again on each call.
     */
    private static int shipField(String name) throws Exception {
        return (Integer) Game.field(Game.get("PirateGame2", "playerShip"), name);
    }

    @Test
    public void theShipSailsForwardTurnsAnEighthATickAndStopsAtLand() throws Exception {
        Game.start();
        Game.newCareer();
        int x = shipField("posX");
        int y = shipField("posY");
        Game.hold(Game.RIGHT);
        // Holding right turns in steps. The loop waits for a nonzero heading no larger than 46080,
        // four steps of 11520. The later remainder check shows the turn stops on a whole step.
        Game.waitFor(() -> shipField("heading") != 0 && shipField("heading") <= 46080);
        Game.release(Game.RIGHT);
        int heading = shipField("heading");
        assertEquals(0, heading % 11520);
        // The ship must have sailed more than 256 units, one tile, before the second turn.
        Game.waitFor(() -> Math.abs(shipField("posY") - y) + Math.abs(shipField("posX") - x) > 256);
        Game.hold(Game.LEFT);
        // Holding left must take at least one step back from the recorded heading.
        Game.waitFor(() -> shipField("heading") <= heading - 11520);
        Game.release(Game.LEFT);
        assertEquals(0, shipField("heading") % 11520);
        // it runs on until the coast holds it
        Game.waitFor(() -> {
            int stillX = shipField("posX");
            int before = shipField("posY");
            Thread.sleep(300);
            return stillX == shipField("posX") && before == shipField("posY");
        });
        // Shifting by 8 turns units into tile coordinates. The tile under the stopped ship must be
        // 0.
        int column = shipField("posX") >> 8;
        int row = shipField("posY") >> 8;
        assertEquals(0, Game.call("PirateGame2", "tileAt", column, row));
    }

    @Test
    public void theSeaListEntersOnlyNearAPortAndSailsToAKnownPort() throws Exception {
        Game.start();
        Game.newCareer();
        Game.press(Game.SOFT_LEFT);
        Game.waitFor(() -> Game.shows("Sea"));
        Game.closeMessages();
        // Near the starting port the sea list opens with Enter port as its first entry.
        assertEquals("Enter port", Game.listItems()[0]);
        Object[] ports = (Object[]) Game.get("PirateGame2", "ports");
        int here = (Integer) Game.get("PirateGame2", "selectedPort") == -1 ? -1 : 0;
        int target = -1;
        // The first unvisited port is marked visited so that it appears in the sail list.
        for (int i = 0; i < ports.length && target == -1; i++) {
            if (!(Boolean) Game.field(ports[i], "visited")) {
                target = i;
            }
        }
        Game.setField(ports[target], "visited", true);
        // The second entry opens the port list, whose title gives the days to the selected port.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitFor(() -> Game.title(0) != null && Game.title(0).endsWith(" days"));
        String name = (String) Game.field(ports[target], "portName");
        // Steps down one entry at a time, pausing 100 ms so the selection can update, until the
        // target port is selected.
        while (!name.equals(Game.selectedItem())) {
            Game.press(Game.DOWN);
            Thread.sleep(100);
        }
        // The title must show the same count that daysToPort returns.
        int days = (Integer) Game.call("PirateGame2", "daysToPort", target);
        Game.waitFor(() -> Game.title(0).equals(days + " days"));
        int homeX = (Integer) Game.field(ports[target], "homeX");
        // Sailing sets gameMode to 2 while travelling and back to 1 on arrival, with the ship at
        // the port's x.
        Game.press(Game.FIRE);
        Game.waitFor(() -> Game.getInt("PirateGame2", "gameMode") == 2);
        Game.waitFor(() -> Game.getInt("PirateGame2", "gameMode") == 1);
        assertEquals(homeX, shipField("posX"));
        assertTrue(here <= 0);
    }

    @Test
    public void theHostPaintsTheSeaWhileTheSeaListOpensAndCloses() throws Exception {
        Game.start();
        Game.newCareer();
        Object canvas = Game.get("PirateGame", "canvas");
        // The host's paint is called directly so it can run on a second thread.
        Method paint = Game.type("GameCanvas").getDeclaredMethod("paint", Graphics.class);
        paint.setAccessible(true);
        MethodHandle painting = MethodHandles.lookup().unreflect(paint);
        Graphics g = Image.createImage(128, 128).getGraphics();
        AtomicBoolean done = new AtomicBoolean();
        AtomicReference<Throwable> failure = new AtomicReference<>();
        // Paints into a 128 by 128 image repeatedly until the main thread is done or a paint
        // throws. The first throwable is kept and ends the loop.
        Thread host = new Thread(() -> {
            while (!done.get() && failure.get() == null) {
                try {
                    painting.invoke(canvas, g);
                } catch (Throwable e) {
                    failure.set(e);
                }
            }
        });
        host.start();
        // Ten open-and-close cycles of the sea list, so each state switch happens while painting
        // is in progress.
        for (int i = 0; i < 10; i++) {
            Game.press(Game.SOFT_LEFT);
            Game.waitFor(() -> Game.shows("Sea"));
            Game.closeMessages();
            Game.press(Game.SOFT_RIGHT);
            Game.waitFor(Game::atSea);
        }
        done.set(true);
        // Joining first ensures no paint is still running when the failure is read.
        host.join();
        assertNull(failure.get());
    }

    @Test
    public void statusShowsThePirateTheHoldAndTheMission() throws Exception {
        Game.start();
        Game.newCareer();
        Game.press(Game.SOFT_LEFT);
        Game.waitFor(() -> Game.shows("Sea"));
        Game.closeMessages();
        // One UP from the list's first entry selects Status.
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.waitFor(() -> Game.shows("Status"));
        Game.closeMessages();
        Game.press(Game.FIRE);
        // The first status page opens with a title that must start with "INCO, 18".
        Game.waitFor(() -> Game.title(0) != null && Game.title(0).startsWith("INCO, 18"));
        String pirate = (String) Game.get("PirateGame", "textBody");
        // The pirate page must begin with Scoundrel, 1000 gold, the Pinnace and 50 (50), each line
        // behind its %i|n| prefix.
        assertTrue(pirate, pirate.startsWith("%i|17|Scoundrel\n%i|7|1000\n%i|16|Pinnace\n%i|10|50 (50)"));
        Game.press(Game.SOFT_LEFT);
        Game.waitFor(() -> Game.shows("Status"));
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.waitFor(() -> Game.shows("Mission"));
        // With no mission taken, the mission page points the player to a tavern.
        assertEquals("Visit a tavern in a nearby city to receive your next mission.", Game.get("PirateGame", "textBody"));
        Game.press(Game.SOFT_LEFT);
        Game.waitFor(() -> Game.shows("Status"));
        // Two right soft-key presses back out from Status to the sea list and then to the sea.
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor(() -> Game.shows("Sea"));
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor(Game::atSea);
    }

    @Test
    public void theIngameMenuOpensHelpAndSettingsAndResumesTheSea() throws Exception {
        Game.start();
        Game.newCareer();
        // The # key opens a message in state 6 whose text starts with the help greeting. Closing
        // it and pressing the right soft key opens the ingame menu in state 5.
        Game.press('#');
        Game.waitFor(() -> Game.getInt("PirateGame2", "currentState") == 6);
        assertTrue(((String) Game.get("PirateGame", "textBody")).startsWith("The Caribbean awaits!"));
        Game.closeMessages();
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor(() -> Game.shows("Ingame"));
        Game.closeMessages();
        assertEquals(5, Game.getInt("PirateGame2", "currentState"));
        // Two UPs from the start select Help.
        Game.press(Game.UP);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.waitFor(() -> Game.shows("Help"));
        Game.press(Game.SOFT_RIGHT);
        // Leaving Help returns to the ingame menu with Main menu selected, so one DOWN reaches
        // Settings.
        Game.waitFor(() -> Game.shows("Ingame") && "Main menu".equals(Game.selectedItem()));
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitFor(() -> Game.shows("Settings"));
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor(() -> Game.shows("Ingame"));
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor(Game::atSea);
        // After the menus the sea resumes in gameMode 1, with the ship and ports still in place.
        int x = (Integer) Game.field(Game.get("PirateGame2", "playerShip"), "posX");
        int y = (Integer) Game.field(Game.get("PirateGame2", "playerShip"), "posY");
        Object[] ports = (Object[]) Game.get("PirateGame2", "ports");
        assertEquals(1, Game.getInt("PirateGame2", "gameMode"));
        assertTrue(x > 0 && y > 0 && ports.length > 1);
    }

    @Test
    public void aWeekPaysTheWagesAndAPromotionIsAnnounced() throws Exception {
        Game.start();
        Game.newCareer();
        int crew = (Integer) Game.field(Game.get("PirateGame2", "playerShip"), "crewCount");
        // 30 experience with 6000 gold left after wages must be enough for rank 1. With the week
        // counter at 6 and ticks at 1990, the wage run is expected within the wait.
        Game.set("PirateGame2", "experience", 30);
        Game.set("PirateGame2", "gold", 6000 + crew);
        Game.set("PirateGame2", "weekCounter", 6);
        Game.set("PirateGame2", "ticks", 1990);
        Game.waitFor(() -> Game.getInt("PirateGame2", "currentState") == 6);
        // Wages cost one gold per crew member, so 6000+crew falls to exactly 6000.
        assertEquals(6000, Game.getInt("PirateGame2", "gold"));
        assertEquals(1, Game.getInt("PirateGame2", "rankIndex"));
        assertEquals("Congratulations on your promotion! Your new rank:\n%i|17|Deck-hand", Game.get("PirateGame", "textBody"));
    }

    @Test
    public void unpaidWagesCostDesertersAtTheNextPort() throws Exception {
        Game.start();
        Game.newCareer();
        int crew = (Integer) Game.field(Game.get("PirateGame2", "playerShip"), "crewCount");
        // One gold short of the wages: the purse is emptied and the payment stays due.
        Game.set("PirateGame2", "gold", crew - 1);
        Game.set("PirateGame2", "weekCounter", 6);
        Game.set("PirateGame2", "ticks", 1990);
        Game.waitFor(() -> (Boolean) Game.get("PirateGame2", "paymentDue"));
        assertEquals(0, Game.getInt("PirateGame2", "gold"));
        Game.press(Game.SOFT_LEFT);
        Game.waitFor(() -> Game.shows("Sea"));
        Game.closeMessages();
        // Entering a port with wages due must show Desertion! and cost some crew, while keeping at
        // least 5.
        Game.press(Game.FIRE);
        Game.waitFor(() -> "Desertion!".equals(Game.title(1)));
        int left = (Integer) Game.field(Game.get("PirateGame2", "playerShip"), "crewCount");
        assertTrue(left >= 5 && left < crew);
        Game.press(Game.SOFT_LEFT);
        // Closing the message continues into the town, and the debt is cleared.
        Game.waitFor(() -> Game.getInt("PirateGame2", "currentState") >= 3 && Game.getInt("PirateGame", "state") == 2);
        assertFalse((Boolean) Game.get("PirateGame2", "paymentDue"));
    }
}
