/*
 * Plays the town screens end to end through the Game harness, starting a new career and entering
 * its port. Each test opens one place (market, docks, tavern, bank or status), presses keys or
 * sets fields to force a case, and waits for the screen. It then checks gold, cargo, crew or the
 * text shown. The helpers read the current port through selectedPort, so they hold only while the
 * ship is in a port.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TownTest {

    /**
     * Valid only in port, where selectedPort holds an index into ports.
     */
    private static Object port() throws Exception {
        return ((Object[]) Game.get("PirateGame2", "ports"))[Game.getInt("PirateGame2", "selectedPort")];
    }

    private static Object ship() throws Exception {
        return Game.get("PirateGame2", "playerShip");
    }

    private static String town() throws Exception {
        return (String) Game.field(port(), "portName");
    }

    @Test
    public void enteringAPortShowsItsTownAndSavesTheGame() throws Exception {
        Game.start();
        Game.newCareer();
        Game.enterPort();
        assertEquals(town(), Game.title(0));
        assertEquals(3, Game.getInt("PirateGame2", "currentState"));
        // Tier-4 ports add Bank between Tavern and Status.
        if ((Byte) Game.field(port(), "portTier") == 4) {
            assertArrayEquals(new String[] { "Market", "Docks", "Tavern", "Bank", "Status", "Sail away" }, Game.listItems());
        } else {
            assertArrayEquals(new String[] { "Market", "Docks", "Tavern", "Status", "Sail away" }, Game.listItems());
        }
        assertEquals("Menu", Game.buttonLabel(1));
        // Entering the port writes a save.
        assertTrue((Boolean) Game.call("PirateGame2", "hasSavedGame"));
        int x = (Integer) Game.field(port(), "homeX");
        Game.choose("Sail away");
        Game.waitFor(Game::atSea);
        // Sailing away sets selectedPort to -1 and leaves the ship at the port's x.
        assertEquals(-1, Game.getInt("PirateGame2", "selectedPort"));
        assertEquals(x, Game.field(ship(), "posX"));
    }

    @Test
    public void theMarketBuysWithTheRightKeyAndOkKeepsTheHold() throws Exception {
        Game.start();
        Game.newCareer();
        Game.enterPort();
        // The stock is copied before buying so that its drop can be checked afterwards.
        int[] stock = ((int[]) Game.field(port(), "stockLevels")).clone();
        int price = ((int[]) Game.field(port(), "sellPrices"))[0];
        Game.choose("Market");
        // The market is PirateGame state 2 with screen 9.
        Game.waitFor(() -> Game.getInt("PirateGame", "state") == 2 && Game.screen(0) == 9);
        Game.closeMessages();
        Game.hold(Game.RIGHT);
        // Holding right keeps buying until at least three units at the sell price are paid for.
        Game.waitFor(() -> Game.getInt("PirateGame2", "gold") <= 1000 - 3 * price);
        Game.release(Game.RIGHT);
        // Gives the last purchase time to finish before gold is read.
        Thread.sleep(200);
        int bought = (1000 - Game.getInt("PirateGame2", "gold")) / price;
        // The gold spent must be a whole number of units at the sell price.
        assertEquals(1000 - bought * price, Game.getInt("PirateGame2", "gold"));
        // the numbers' glyphs are there to draw
        assertEquals(1346449976, ((int[]) Game.get("PirateGame", "spriteInfo"))[5]);
        // OK leaves the market, keeping what was bought in the hold and off the port's stock.
        Game.press(Game.SOFT_LEFT);
        Game.waitFor(() -> Game.shows(town()));
        assertEquals(bought, ((int[]) Game.field(ship(), "cargoHold"))[0]);
        assertEquals(stock[0] - bought, ((int[]) Game.field(port(), "stockLevels"))[0]);
    }

    @Test
    public void theDocksRepairAndTellWhenNoRepairIsNeeded() throws Exception {
        Game.start();
        Game.newCareer();
        Game.enterPort();
        Game.choose("Docks");
        Game.waitFor(() -> Game.shows("Docks"));
        Game.closeMessages();
        Game.choose("Repair");
        Game.waitFor(() -> Game.shows("Ship repair"));
        // A ship at full hull needs no repair.
        assertEquals("There is no need to repair your ship.", Game.get("PirateGame", "textBody"));
        Game.press(Game.SOFT_LEFT);
        Game.waitFor(() -> Game.shows("Docks"));
        // At 40 hull the repair costs 20*50*5000/10000 = 500, leaving 500 gold and bringing the
        // hull to 50.
        Game.setField(ship(), "hullHealth", 40);
        Game.choose("Repair");
        Game.waitFor(() -> Game.shows("Ship repair"));
        Game.press(Game.SOFT_LEFT);
        Game.waitFor(() -> Game.getInt("PirateGame2", "currentState") == 6);
        assertEquals("Ship has been fully repaired and all missing cannons have been replaced.", Game.get("PirateGame", "textBody"));
        assertEquals(1000 - 20 * 50 * 5000 / 10000, Game.getInt("PirateGame2", "gold"));
        assertEquals(50, Game.field(ship(), "hullHealth"));
    }

    @Test
    public void theDocksSellTheOldShipForANewOne() throws Exception {
        Game.start();
        Game.newCareer();
        Game.enterPort();
        Game.set("PirateGame2", "gold", 100000);
        Game.choose("Docks");
        Game.waitFor(() -> Game.shows("Docks"));
        Game.closeMessages();
        Game.choose("Buy");
        Game.waitFor(() -> Game.shows("Choose ship"));
        int[] offered = (int[]) Game.get("PirateGame2", "shipList");
        // LEFT from the first ship wraps to the last one on offer.
        Game.press(Game.LEFT);
        Game.waitFor(() -> Game.getInt("PirateGame2", "shipChoice") == offered.length - 1);
        int type = offered[offered.length - 1];
        Game.press(Game.SOFT_LEFT);
        Game.waitFor(() -> Game.shows("Buy ship"));
        Game.press(Game.SOFT_LEFT);
        Game.waitFor(() -> Game.getInt("PirateGame2", "currentState") == 6);
        // Column 7 of shipStats holds the price. Gold ends at 100000, plus 3750 for the old ship,
        // minus that price.
        int price = ((int[][]) Game.get("PirateGame2", "shipStats"))[type][7];
        assertEquals(type, Game.field(ship(), "shipTypeIndex"));
        assertEquals(100000 + 3750 - price, Game.getInt("PirateGame2", "gold"));
    }

    @Test
    public void theDocksSellTheUpgradeThisShipyardOffers() throws Exception {
        Game.start();
        Game.newCareer();
        Game.enterPort();
        // The upgrade on sale is the one indexed by this port's shipyard level.
        int upgrade = (Byte) Game.field(port(), "shipyardLevel");
        Game.choose("Docks");
        Game.waitFor(() -> Game.shows("Docks"));
        Game.closeMessages();
        // With 100 gold the upgrade is refused.
        Game.set("PirateGame2", "gold", 100);
        Game.choose("Upgrade");
        Game.waitFor(() -> Game.shows("Gold: 100"));
        Game.press(Game.SOFT_LEFT);
        Game.waitFor(() -> Game.getInt("PirateGame2", "currentState") == 6);
        assertEquals("You can't afford this upgrade.", Game.get("PirateGame", "textBody"));
        Game.closeMessages();
        Game.set("PirateGame2", "gold", 5000);
        Game.choose("Upgrade");
        Game.waitFor(() -> Game.shows("Gold: 5000"));
        Game.press(Game.SOFT_LEFT);
        Game.waitFor(() -> Game.getInt("PirateGame2", "currentState") == 6);
        assertTrue(((boolean[]) Game.field(ship(), "upgradeOwned"))[upgrade]);
        // Upgrades cost 25, 15 or 15 times 50 by level, so 1250 or 750 comes off 5000.
        assertEquals(5000 - new int[] { 25, 15, 15 }[upgrade] * 50, Game.getInt("PirateGame2", "gold"));
        Game.closeMessages();
        // Asking again for an upgrade already owned is refused.
        Game.choose("Upgrade");
        Game.waitFor(() -> Game.shows("Gold: " + Game.getInt("PirateGame2", "gold")));
        assertEquals("You already have this upgrade on your ship.", Game.get("PirateGame", "textBody"));
    }

    @Test
    public void theTavernRecruitsOffersAMissionAndTellsGossip() throws Exception {
        Game.start();
        Game.newCareer();
        Game.enterPort();
        // Five recruits join a crew of 30 to make 35, leaving none to hire.
        Game.setField(port(), "recruitableCrew", 5);
        Game.setField(ship(), "crewCount", 30);
        Game.choose("Tavern");
        Game.waitFor(() -> Game.shows(town()) && Game.screen(0) == 2);
        Game.closeMessages();
        Game.choose("Recruit");
        Game.waitFor(() -> Game.shows("Recruitment"));
        Game.press(Game.SOFT_LEFT);
        Game.waitFor(() -> Game.screen(0) == 2 && Game.getInt("PirateGame", "state") == 2);
        assertEquals(35, Game.field(ship(), "crewCount"));
        assertEquals(0, Game.field(port(), "recruitableCrew"));
        Game.choose("Mission");
        Game.waitFor(() -> Game.shows("Mission"));
        // The offered mission targets the port's nearPortIndex and pays its portPriceBase.
        int target = (Integer) Game.field(port(), "nearPortIndex");
        int reward = (Integer) Game.field(port(), "portPriceBase");
        Game.press(Game.SOFT_LEFT);
        Game.waitFor(() -> Game.screen(0) == 2 && Game.getInt("PirateGame", "state") == 2);
        assertEquals(target, Game.getInt("PirateGame2", "missionTargetPort"));
        assertEquals(reward, Game.getInt("PirateGame2", "missionReward"));
        Game.choose("Mission");
        Game.waitFor(() -> Game.shows("Mission"));
        // A second mission is refused while one is active.
        assertEquals("You currently on a mission and cannot accept another one at this time.", Game.get("PirateGame", "textBody"));
        Game.press(Game.SOFT_LEFT);
        Game.waitFor(() -> Game.screen(0) == 2 && Game.getInt("PirateGame", "state") == 2);
        Game.choose("Gossip");
        // Gossip shows on screen 12 under the Mission title and sets the port's taskType to 2.
        Game.waitFor(() -> Game.shows("Mission") && Game.screen(0) == 12);
        Game.press(Game.SOFT_LEFT);
        Game.waitFor(() -> Game.screen(0) == 2 && Game.getInt("PirateGame", "state") == 2);
        assertEquals(2, Game.field(port(), "taskType"));
    }

    @Test
    public void aMissionIsPaidOnReachingItsPortWithItsMessage() throws Exception {
        Game.start();
        Game.newCareer();
        int here = -1;
        Object[] ports = (Object[]) Game.get("PirateGame2", "ports");
        // After newCareer only the start port is visited, so the loop finds its index.
        for (int i = 0; i < ports.length; i++) {
            if ((Boolean) Game.field(ports[i], "visited")) {
                here = i;
            }
        }
        ((boolean[]) Game.get("PirateGame2", "helpShown"))[4] = true;
        // A mission to the start port, worth 300 with 20 days left, must be paid on entering that
        // port.
        Game.set("PirateGame2", "missionIndex", 1);
        Game.set("PirateGame2", "missionTargetPort", here);
        Game.set("PirateGame2", "missionReward", 300);
        Game.set("PirateGame2", "missionDaysLeft", 20);
        Game.press(Game.SOFT_LEFT);
        Game.waitFor(() -> Game.shows("Sea"));
        Game.closeMessages();
        Game.press(Game.FIRE);
        Game.waitFor(() -> Game.getInt("PirateGame", "state") == 2 && Game.screen(0) == 0 && Game.screen(1) == 13);
        assertEquals("Bravo! Here is your reward for a job well done.\n%i|7|300", Game.get("PirateGame", "textBody"));
        // The reward of 300 raises gold from 1000 to 1300 and experience to 2, and the mission is
        // cleared.
        assertEquals(1300, Game.getInt("PirateGame2", "gold"));
        assertEquals(2, Game.getInt("PirateGame2", "experience"));
        assertEquals(-1, Game.getInt("PirateGame2", "missionIndex"));
        Game.closeMessages();
        // Closing the message lands in the town, state 3.
        assertEquals(3, Game.getInt("PirateGame2", "currentState"));
        Game.choose("Sail away");
        Game.waitFor(Game::atSea);
        // With one day left and ticks at 1990, the mission runs out at sea. Failing costs half the
        // reward, 150, taking 1300 down to 1150.
        Game.set("PirateGame2", "missionIndex", 0);
        Game.set("PirateGame2", "missionReward", 300);
        Game.set("PirateGame2", "missionDaysLeft", 1);
        Game.set("PirateGame2", "ticks", 1990);
        Game.waitFor(() -> Game.getInt("PirateGame2", "currentState") == 6);
        assertEquals("Unfortunately you failed miserably, and for that you will have to pay.\n%i|8|150", Game.get("PirateGame", "textBody"));
        assertEquals(1150, Game.getInt("PirateGame2", "gold"));
        Game.press(Game.SOFT_LEFT);
        Game.waitFor(Game::atSea);
        // a promotion and a failed mission on the same day: the second message closes to the sea
        Game.set("PirateGame2", "missionIndex", 0);
        Game.set("PirateGame2", "missionDaysLeft", 1);
        Game.set("PirateGame2", "promotionPending", true);
        Game.set("PirateGame2", "ticks", 1990);
        Game.waitFor(() -> Game.getInt("PirateGame2", "missionIndex") == -1);
        Game.press(Game.SOFT_LEFT);
        Game.waitFor(Game::atSea);
    }

    @Test
    public void theBankMovesGoldInStepsThatGrowWhileTheKeyIsHeld() throws Exception {
        Game.start();
        Game.newCareer();
        Object[] ports = (Object[]) Game.get("PirateGame2", "ports");
        for (Object port : ports) {
            // Every port becomes tier 4 so that the start port has a Bank.
            Game.setField(port, "portTier", (byte) 4);
        }
        Game.enterPort();
        Game.set("PirateGame2", "gold", 5000);
        Game.choose("Bank");
        // The bank is screen 13 of state 2.
        Game.waitFor(() -> Game.getInt("PirateGame", "state") == 2 && Game.screen(0) == 13);
        Game.closeMessages();
        // Holding left moves gold into savings, and gold plus savings stays at 5000.
        Game.hold(Game.LEFT);
        Game.waitFor(() -> Game.getInt("PirateGame2", "bankSavings") > 20);
        Game.release(Game.LEFT);
        Thread.sleep(300);
        int saved = Game.getInt("PirateGame2", "bankSavings");
        assertEquals(5000, saved + Game.getInt("PirateGame2", "gold"));
        // If the key count starts at 1 and rises by one per step, counts 1 to 11 each move 1 (11
        // in all) and later steps move 10. The savings therefore end in 1.
        assertEquals(1, saved % 10);
        // A fresh hold of right restarts at steps of 1, so the wait ends with at most 3 moved.
        Game.hold(Game.RIGHT);
        Game.waitFor(() -> Game.getInt("PirateGame2", "bankSavings") < saved);
        Game.release(Game.RIGHT);
        assertTrue(saved - Game.getInt("PirateGame2", "bankSavings") <= 3);
        Game.press(Game.SOFT_LEFT);
        Game.waitFor(() -> Game.shows(town()));
    }

    @Test
    public void statusInATownReturnsToTheTown() throws Exception {
        Game.start();
        Game.newCareer();
        Game.enterPort();
        Game.choose("Status");
        Game.waitFor(() -> Game.shows("Status"));
        Game.closeMessages();
        Game.choose("Stock");
        // The Stock page title shows the empty hold against its capacity of 25.
        Game.waitFor(() -> Game.shows("Hold 0/25"));
        Game.press(Game.SOFT_LEFT);
        Game.waitFor(() -> Game.shows("Status"));
        // Status returns to the town, in state 3.
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor(() -> Game.shows(town()));
        assertEquals(3, Game.getInt("PirateGame2", "currentState"));
    }
}
