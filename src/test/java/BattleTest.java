/*
 * Plays sea battles end to end in the headless host. Each test starts a new game and lets days
 * pass until a ship appears, then accepts the fight. It places ships by writing their fields
 * through reflection, and presses keys to aim and to pick an action from the attack list.
 * Assertions read the game's static state, such as battle phase, hull health, experience, gold and
 * the calendar, and the titles shown on layer 0. The game ticks on its own thread, so each step
 * waits on a polled condition rather than a fixed delay.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest {

    /**
     * Returns the ship object held in a static field of PirateGame; shipInt and setShip then
     * reflect on that object's own fields, so reads and writes reach the running game directly.
     */
    private static Object ship(String which) throws Exception {
        return Game.get("PirateGame", which);
    }

    /**
     * The cast unboxes the field's value, so it only works for an int field; any other type throws
     * ClassCastException.
     */
    private static int shipInt(String which, String field) throws Exception {
        return (Integer) Game.field(ship(which), field);
    }

    /**
     * The int is boxed as an Integer, which Field.set unwraps into the ship's int field.
     */
    private static void setShip(String which, String field, int value) throws Exception {
        Game.setField(ship(which), field, value);
    }

    /** Lets days pass at sea until a ship comes on the horizon; returns whether it attacks. */
    private static boolean shipOnTheHorizon() throws Exception {
        // newCareer parks the five-day counter at -1000000, so no ship comes unless these writes
        // arm it again. Each pass waits until overlay dialog 7 appears or the counter runs down to
        // 0; in the second case the loop arms it once more.
        while (Game.screen(1) != 7) {
            Game.set("PirateGame2", "fiveDayCounter", 4);
            Game.set("PirateGame2", "ticks", 1990);
            Game.waitFor(() -> Game.screen(1) == 7 || Game.getInt("PirateGame2", "fiveDayCounter") == 0);
        }
        // A notice with no right-hand button gives no way to decline, which the helper reads as an
        // attack; a peaceful meeting has a "No" button there, as the first test checks.
        return Game.buttonLabel(1, 1) == null;
    }

    /** A new career at sea, the first ship on the horizon fought, its notice closed: the player's turn. */
    private static void toBattle() throws Exception {
        Game.start();
        Game.newCareer();
        shipOnTheHorizon();
        Game.press(Game.SOFT_LEFT);
        // Waits for battle state 4 with no load pending and overlay dialog 1, the battle's opening
        // notice; the second left soft key closes it.
        Game.waitFor(() -> Game.getInt("PirateGame2", "currentState") == 4 && Game.getInt("PirateGame", "state") == 2 && Game.screen(1) == 1);
        Game.press(Game.SOFT_LEFT);
        Game.waitFor(() -> Game.screen(1) != 1);
        Game.closeMessages();
        // Phase 0 is the player's turn, in which the tests aim and act; after an action the other
        // tests wait for phase 2 and then for 0 again.
        assertEquals(0, Game.getInt("PirateGame", "battlePhase"));
    }

    /** Puts the enemy beside the point the player aims at and waits for the aim zone. */
    private static void placeEnemy(int dx, int dy, int zone) throws Exception {
        // The enemy is set reach units below the player's posY value, then shifted by dx and dy.
        // For example, an aimRange of 1000 gives a reach of 250.
        int reach = Game.getInt("PirateGame", "aimRange") / 4;
        setShip("enemyShip", "posX", shipInt("playerShip", "posX") + dx);
        setShip("enemyShip", "posY", shipInt("playerShip", "posY") - reach + dy);
        // While UP is held, its bit stays set in keyState and the aim moves each tick, so the wait
        // stops as soon as the wanted zone is reached; releasing the key stops it there.
        Game.hold(Game.UP);
        Game.waitFor(() -> Game.getInt("PirateGame", "aimZone") == zone);
        Game.release(Game.UP);
    }

    private static void act(String action) throws Exception {
        // FIRE opens overlay dialog 9, the attack list. choose then steps DOWN until the named
        // item is selected and presses FIRE, so the item must be in that list.
        Game.press(Game.FIRE);
        Game.waitFor(() -> Game.screen(1) == 9);
        Game.choose(action);
    }

    private static void backAtSea() throws Exception {
        // The left soft key closes the result; the wait ends on either another message (state 6)
        // or the sea view.
        Game.press(Game.SOFT_LEFT);
        Game.waitFor(() -> Game.getInt("PirateGame2", "currentState") == 6 || Game.atSea());
    }

    @Test
    public void aShipOnTheHorizonCanBeDeclinedOrFought() throws Exception {
        Game.start();
        Game.newCareer();
        boolean declined = false;
        while (!declined) {
            // A ship that attacks can't be declined, so the test fights it instead and returns
            // early. Otherwise "No" on the right soft key clears the overlay and leaves the player
            // at sea in state 2.
            if (!shipOnTheHorizon()) {
                assertEquals("No", Game.buttonLabel(1, 1));
                Game.press(Game.SOFT_RIGHT);
                Game.waitFor(() -> Game.screen(1) == -1);
                assertEquals(2, Game.getInt("PirateGame2", "currentState"));
                declined = true;
            } else {
                Game.press(Game.SOFT_LEFT);
                Game.waitFor(() -> Game.getInt("PirateGame2", "currentState") == 4 && Game.getInt("PirateGame", "state") == 2);
                return;
            }
        }
        boolean attacked = shipOnTheHorizon();
        // The sighted ship's nation and type are read before accepting; the enemy ship built for
        // the battle must carry the same two values.
        int nation = Game.getInt("PirateGame2", "eventMode");
        int type = Game.getInt("PirateGame2", "currentEvent");
        Game.press(Game.SOFT_LEFT);
        Game.waitFor(() -> Game.getInt("PirateGame2", "currentState") == 4 && Game.getInt("PirateGame", "state") == 2 && Game.screen(1) == 1);
        // For a peaceful meeting with a nation other than 4, the fight is expected to set the
        // player's standing with that nation to the standingChanges entry for the ship's type.
        if (!attacked && nation != 4) {
            assertEquals(((int[]) Game.get("PirateGame2", "standingChanges"))[type], ((int[]) Game.get("PirateGame2", "standings"))[nation]);
        }
        assertEquals(type, shipInt("enemyShip", "shipTypeIndex"));
        assertEquals(nation, shipInt("enemyShip", "ownerType"));
        // Only the start of the notice's template text is compared, so the rest may differ from
        // ship to ship.
        assertTrue(((String) Game.get("PirateGame", "textBody")).startsWith("%d|17|Enemy|Player\n%d|16|"));
        Game.press(Game.SOFT_LEFT);
        Game.waitFor(() -> Game.screen(1) != 1);
        assertEquals(0, Game.getInt("PirateGame", "battlePhase"));
    }

    @Test
    public void thePlayerAimsWithinTheShipsLimitsAndOpensTheAttackListOrTheMenu() throws Exception {
        toBattle();
        // Holding DOWN shrinks aimRange until it reaches 30 percent of the ship's speedFixed. The
        // product is taken before the division, so a speedFixed of 2000 gives 2000 * 30 / 100 =
        // 600.
        int most = shipInt("playerShip", "speedFixed");
        Game.hold(Game.DOWN);
        Game.waitFor(() -> Game.getInt("PirateGame", "aimRange") == most * 30 / 100);
        Game.release(Game.DOWN);
        // LEFT is held until aimOffset reaches 50 << 8 (12800). It is then held 200 ms more, over
        // two 83 ms ticks, to check that the offset stops at that limit.
        Game.hold(Game.LEFT);
        Game.waitFor(() -> Game.getInt("PirateGame", "aimOffset") == 50 << 8);
        Thread.sleep(200);
        Game.release(Game.LEFT);
        assertEquals(50 << 8, Game.getInt("PirateGame", "aimOffset"));
        Game.hold(Game.RIGHT);
        Game.waitFor(() -> Game.getInt("PirateGame", "aimOffset") == 0);
        Game.release(Game.RIGHT);
        // In zone 1 the list offers only Round, Do nothing and White flag.
        placeEnemy(-384, 0, 1);
        Game.press(Game.FIRE);
        Game.waitFor(() -> Game.screen(1) == 9);
        assertArrayEquals(new String[] { "Round", "Do nothing", "White flag" }, Game.listItems());
        // The first right soft key closes the list. The second opens the in-game menu, whose tips
        // closeMessages dismisses. The third goes back to the battle with overlay dialog 1.
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor(() -> Game.screen(1) == -1);
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor(() -> Game.shows("Ingame"));
        Game.closeMessages();
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor(() -> Game.getInt("PirateGame2", "currentState") == 4 && Game.getInt("PirateGame", "state") == 2 && Game.screen(1) == 1);
    }

    @Test
    public void aShotHitsTheEnemyAndTheEnemyAnswersASecondLater() throws Exception {
        toBattle();
        // The player's ship type and the enemy's hull are fixed so that one Round has a known
        // effect: 100 falls to 90.
        setShip("playerShip", "shipTypeIndex", 13);
        setShip("enemyShip", "hullHealth", 100);
        placeEnemy(-384, 0, 1);
        act("Round");
        Game.waitFor(() -> Game.screen(1) == 1);
        assertEquals(90, shipInt("enemyShip", "hullHealth"));
        // The hit report carries the same two numbers: 10 lost and 90 left.
        assertTrue(((String) Game.get("PirateGame", "textBody")).contains("%d|10|90|"));
        Game.press(Game.SOFT_LEFT);
        // Closing the report hands the turn on (phase 2). The return to phase 0 must take over 700
        // ms, which checks the enemy's delay loosely.
        Game.waitFor(() -> Game.getInt("PirateGame", "battlePhase") == 2);
        long start = System.currentTimeMillis();
        Game.waitFor(() -> Game.getInt("PirateGame", "battlePhase") == 0);
        assertTrue(System.currentTimeMillis() - start > 700);
    }

    @Test
    public void sinkingTheEnemyIsAVictory() throws Exception {
        toBattle();
        setShip("playerShip", "shipTypeIndex", 13);
        // With one point of hull left, the first Round sinks the enemy; the expected experience is
        // read before the shot.
        setShip("enemyShip", "hullHealth", 1);
        setShip("enemyShip", "cannons", 21);
        int experience = Game.getInt("PirateGame2", "experience") + 10;
        placeEnemy(-384, 0, 1);
        act("Round");
        Game.waitFor(() -> Game.shows("Victory!"));
        assertEquals(experience, Game.getInt("PirateGame2", "experience"));
        backAtSea();
    }

    @Test
    public void boardingTakesTheShipAndItsLoot() throws Exception {
        toBattle();
        // A crew of 100 against 1 makes the boarding succeed. The cargo value is written into the
        // enemy's own hold array, so the game sees it.
        setShip("playerShip", "crewCount", 100);
        setShip("enemyShip", "crewCount", 1);
        int type = shipInt("enemyShip", "shipTypeIndex");
        ((int[]) Game.field(ship("enemyShip"), "cargoHold"))[2] = 3;
        // Putting the enemy right at the aim point gives zone 4, where the list offers Boarding.
        placeEnemy(0, 0, 4);
        act("Boarding");
        Game.waitFor(() -> Game.shows("Boarding!"));
        Game.press(Game.SOFT_LEFT);
        Game.waitFor(() -> Game.getInt("PirateGame", "state") == 2 && Game.screen(0) == 4);
        // Two DOWNs reach the third cargo row (index 2). Holding LEFT empties marketHold[2] to 0,
        // and holding RIGHT fills it back to 3, so both limits of the transfer are checked.
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.hold(Game.LEFT);
        Game.waitFor(() -> ((int[]) Game.get("PirateGame2", "marketHold"))[2] == 0);
        Game.release(Game.LEFT);
        Game.hold(Game.RIGHT);
        Game.waitFor(() -> ((int[]) Game.get("PirateGame2", "marketHold"))[2] == 3);
        Game.release(Game.RIGHT);
        Game.press(Game.SOFT_LEFT);
        Game.waitFor(() -> Game.getInt("PirateGame2", "currentState") == 6 || Game.atSea());
        // After the loot screen, the captured ship's type and cargo are now the player's flagship,
        // and gold is 1000.
        Object flagship = Game.get("PirateGame2", "playerShip");
        assertEquals(type, Game.field(flagship, "shipTypeIndex"));
        assertEquals(3, ((int[]) Game.field(flagship, "cargoHold"))[2]);
        assertEquals(1000, Game.getInt("PirateGame2", "gold"));
    }

    @Test
    public void aFarEnemyLetsThePlayerEscape() throws Exception {
        toBattle();
        // Moving the enemy 12 * 256 further up puts it in zone 3; doing nothing there ends the
        // battle with an escape.
        placeEnemy(0, -12 * 256, 3);
        act("Do nothing");
        Game.waitFor(() -> Game.shows("Escape"));
        backAtSea();
    }

    @Test
    public void theWhiteFlagMeansPrisonOrANewStartAmongPirates() throws Exception {
        toBattle();
        // Owner 0 is expected to lead to prison. Gold and mission are set first so the test can
        // see them reset to 1000 and -1 after the capture.
        setShip("enemyShip", "ownerType", 0);
        Game.set("PirateGame2", "gold", 5000);
        Game.set("PirateGame2", "missionIndex", 2);
        act("White flag");
        Game.waitFor(() -> Game.shows("Captured!"));
        Game.press(Game.SOFT_LEFT);
        Game.waitFor(() -> Game.getInt("PirateGame2", "currentState") == 6 && Game.getInt("PirateGame", "state") == 2);
        assertTrue(((String) Game.get("PirateGame", "textBody")).startsWith("Unbelievable!"));
        assertEquals(6, Game.getInt("PirateGame2", "months"));
        assertEquals(1, Game.getInt("PirateGame2", "years"));
        assertEquals(1000, Game.getInt("PirateGame2", "gold"));
        assertEquals(-1, Game.getInt("PirateGame2", "missionIndex"));
        Game.closeMessages();
        assertTrue(Game.atSea());

        // A second battle checks the other outcome, the white flag shown to an enemy of owner 4.
        // Here the opening notice is closed directly, and the wait is for phase 0 with no overlay.
        shipOnTheHorizon();
        Game.press(Game.SOFT_LEFT);
        Game.waitFor(() -> Game.getInt("PirateGame2", "currentState") == 4 && Game.getInt("PirateGame", "state") == 2 && Game.screen(1) == 1);
        Game.press(Game.SOFT_LEFT);
        Game.waitFor(() -> Game.getInt("PirateGame", "battlePhase") == 0 && Game.screen(1) == -1);
        setShip("enemyShip", "ownerType", 4);
        act("White flag");
        Game.waitFor(() -> Game.shows("Boarded!"));
        Game.press(Game.SOFT_LEFT);
        Game.waitFor(() -> Game.getInt("PirateGame2", "currentState") == 6 && Game.getInt("PirateGame", "state") == 2);
        assertTrue(((String) Game.get("PirateGame", "textBody")).startsWith("An unwritten law"));
        assertEquals(6, Game.getInt("PirateGame2", "months"));
    }

    @Test
    public void aSunkPlayerDiesAndTheRecordGoesToTheHallOfFame() throws Exception {
        toBattle();
        // With one point of hull left, the player dies from the enemy's first hit. During the
        // enemy's turn (phase 2), the enemy is moved 256 right of and 768 above the player and
        // given a fixed heading, so its attack hits.
        setShip("playerShip", "hullHealth", 1);
        setShip("enemyShip", "shipTypeIndex", 13);
        setShip("enemyShip", "speedFixed", 8 << 8);
        act("Do nothing");
        Game.waitFor(() -> Game.getInt("PirateGame", "battlePhase") == 2);
        setShip("enemyShip", "heading", 46080);
        setShip("enemyShip", "posX", shipInt("playerShip", "posX") + 256);
        setShip("enemyShip", "posY", shipInt("playerShip", "posY") - 768);
        Game.waitFor(() -> Game.shows("Death"));
        Game.press(Game.SOFT_LEFT);
        Game.waitFor(() -> Game.shows("Game over"));
        Game.press(Game.SOFT_LEFT);
        Game.waitFor(() -> Game.shows("Hall of Fame"));
        // The career's record replaces the default one in the Hall of Fame; afterwards the title
        // menu offers New Game again.
        assertTrue(((String) Game.get("PirateGame", "textBody")).startsWith("Name: INCO\nAge: 18"));
        Game.press(Game.SOFT_LEFT);
        Game.waitFor(() -> Game.shows("Menu"));
        assertEquals("New Game", Game.listItems()[0]);
    }

    @Test
    public void afterThirtyYearsThePirateRetires() throws Exception {
        Game.start();
        Game.newCareer();
        // The calendar is set to the last tick before the year turns over, so reaching thirty
        // years ends the career at once.
        Game.set("PirateGame2", "years", 30);
        Game.set("PirateGame2", "months", 11);
        Game.set("PirateGame2", "days", 30);
        Game.set("PirateGame2", "ticks", 1990);
        Game.waitFor(() -> Game.shows("Bravo!"));
        Game.press(Game.SOFT_LEFT);
        Game.waitFor(() -> Game.shows("Hall of Fame"));
        assertTrue(((String) Game.get("PirateGame", "textBody")).startsWith("Name: INCO\nAge: 49"));
    }
}
