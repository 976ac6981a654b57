/*
 * Checks the sea's rules by writing PirateGame2's static fields and calling its private methods
 * through reflection, with no running host. Each test first sets every static value it relies on,
 * because those fields are shared across the run. It then calls the method under test through call
 * and compares the returned value or the changed fields. The cases cover the coast holding a ship
 * back, the calendar rolling over, rank promotion and the travel time to a port.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/** The sea's rules, run on the game's classes directly, without the host. */
public class SeaRulesTest {

    /**
     * Takes the first declared method of the target's own class that has this name and argument
     * count. Parameter types are not compared, so either of two same-arity overloads may be
     * picked, and inherited methods are not searched. A Class target is called as static, with a
     * null receiver. Boxed int arguments are unboxed by reflection for int parameters.
     */
    static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method m : type.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                // The methods under test may be private, so access is opened before invoking.
                m.setAccessible(true);
                return m.invoke(target instanceof Class ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void theCoastPushesTheShipBackOntoWater() throws Exception {
        PirateGame2.mapWidth = 4;
        PirateGame2.mapHeight = 4;
        PirateGame2.tileTypeOffset = 2;
        PirateGame2.tileTypes = new byte[] { 1, 2, 0, 2 };
        // A four-by-four map whose entries at indexes 2, 6 and 10 hold 1 and all others 0.
        // Positions use tiles of 256 units, so x=384 lies in column 1.
        PirateGame2.mapTiles = new byte[] { 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0 };
        PirateGame2 ship = new PirateGame2();
        ship.posX = 384;
        ship.posY = 384;
        // Moving 100 right from 384 must stop the ship with posX+106 still below 512, the left
        // edge of column 2.
        call(ship, "moveShip", 100, 0);
        assertTrue(ship.posX + 106 < 512);
        call(ship, "moveShip", -100, 0);
        assertEquals(285, ship.posX);
        // From 900, in column 3, a move of 200 left would reach 700, inside column 2. The ship is
        // instead expected to be held with posX-106 at or past 768.
        ship.posX = 900;
        call(ship, "moveShip", -200, 0);
        assertTrue(ship.posX - 106 >= 768);
        // A column left of the map must read as tile type 2.
        assertEquals(2, call(PirateGame2.class, "tileAt", -1, 0));
    }

    @Test
    public void theDateRollsOverWithFebruarysLeapDay() throws Exception {
        // These counters and the mission index are pinned before the clock runs, so only the date
        // fields are compared.
        PirateGame2.gameMode = 1;
        PirateGame2.missionIndex = -1;
        PirateGame2.weekCounter = -100;
        PirateGame2.fiveDayCounter = -100;
        PirateGame2.years = 0;
        PirateGame2.months = 1;
        PirateGame2.days = 27;
        PirateGame2.ticks = 1917;
        // One update from day index 27 of month index 1 in year 0 must show 1650.02.29. The string
        // therefore adds 1650 to the year and one to the month and day indexes.
        call(PirateGame2.class, "updateClock");
        assertEquals("1650.02.29", call(PirateGame2.class, "dateString"));
        // The next 24 updates must keep the same date, and the 25th must roll into March.
        for (int update = 0; update < 24; update++) {
            call(PirateGame2.class, "updateClock");
            assertEquals("1650.02.29", call(PirateGame2.class, "dateString"));
        }
        call(PirateGame2.class, "updateClock");
        assertEquals("1650.03.01", call(PirateGame2.class, "dateString"));
        PirateGame2.years = 1;
        PirateGame2.months = 1;
        PirateGame2.days = 27;
        PirateGame2.gameMode = 2;
        PirateGame2.travelDistance = 100;
        // In gameMode 2 with a travel distance set, a single update from 1651.02.28 must already
        // read 1651.03.01.
        call(PirateGame2.class, "updateClock");
        assertEquals("1651.03.01", call(PirateGame2.class, "dateString"));
        PirateGame2.months = 11;
        PirateGame2.days = 30;
        // Starting at 1651.12.31, month index 11+18=29 gives two more years and month index 5, so
        // 1653.06. The day is expected back at the 1st.
        call(PirateGame2.class, "addMonths", 18);
        assertEquals("1653.06.01", call(PirateGame2.class, "dateString"));
    }

    @Test
    public void rankNeedsBothThresholdsAndTheBarHalvesThem() throws Exception {
        PirateGame2.rankIndex = 0;
        PirateGame2.bankSavings = 0;
        PirateGame2.promotionPending = false;
        PirateGame2.experience = 21;
        PirateGame2.gold = 2500;
        // With 21 experience and 2500 gold the rank stays at 0, and the progress bar must read 74.
        call(PirateGame2.class, "updateRank");
        assertEquals(0, PirateGame2.rankIndex);
        assertEquals(74, call(PirateGame2.class, "rankProgress"));
        // Savings of 2501 bring gold plus savings to 5001. With the same experience the rank moves
        // to 1 and a promotion is flagged.
        PirateGame2.bankSavings = 2501;
        call(PirateGame2.class, "updateRank");
        assertEquals(1, PirateGame2.rankIndex);
        assertTrue(PirateGame2.promotionPending);
        PirateGame2.promotionPending = false;
        // Experience alone, however large, must not lift the rank while gold stays at 2500.
        PirateGame2.addExperience(10000);
        assertEquals(1, PirateGame2.rankIndex);
        PirateGame2.gold = 200000;
        // addExperience rechecks the rank even when nothing is gained. With 200000 gold the rank
        // climbs to 9 in one call and the bar is full.
        PirateGame2.addExperience(0);
        assertEquals(9, PirateGame2.rankIndex);
        assertEquals(100, call(PirateGame2.class, "rankProgress"));
    }

    @Test
    public void travelTakesADayForEveryFourTiles() throws Exception {
        PirateGame2 port = new PirateGame2();
        java.lang.reflect.Field homeX = PirateGame2.class.getDeclaredField("homeX");
        homeX.setAccessible(true);
        // 10240 is ten days at 1024 units, or four tiles of 256, per day. The extra 1023 stays one
        // unit short of an eleventh day, so the expected 10 shows the count rounds down.
        homeX.setInt(port, 10240 + 1023);
        PirateGame2.ports = new PirateGame2[] { port };
        PirateGame2.playerShip = new PirateGame2();
        assertEquals(10, call(PirateGame2.class, "daysToPort", 0));
        // A ship already at the port's x needs zero days.
        PirateGame2.playerShip.posX = 10240 + 1023;
        assertEquals(0, call(PirateGame2.class, "daysToPort", 0));
    }
}
