/*
 * Tests market pricing, ship trade and bank steps by setting PirateGame2 fields through reflection
 * and calling its private methods with SeaRulesTest.call. A small factory builds ports with a
 * chosen specialty item and price, plus empty seven-item stock and price arrays. Shared statics
 * such as ports, playerShip, gold and bankSavings are set by each test before use.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** The town's rules, run on the game's classes directly, without the host. */
public class TownRulesTest {

    /**
     * Writes a declared PirateGame2 field, narrowing to byte for byte fields, because Field.setInt
     * will not narrow an int into a byte field.
     */
    private static void set(Object port, String name, int value) throws Exception {
        Field f = PirateGame2.class.getDeclaredField(name);
        f.setAccessible(true);
        if (f.getType() == byte.class) {
            f.setByte(port, (byte) value);
        } else {
            f.setInt(port, value);
        }
    }

    /**
     * Builds a port of size 2 with rumour item 7 and seven-slot stock and price arrays.
     */
    private static PirateGame2 port(int specialty, int specialtyPrice) throws Exception {
        PirateGame2 port = new PirateGame2();
        set(port, "specialtyIndex", specialty);
        set(port, "specialtyPrice", specialtyPrice);
        set(port, "portSize", 2);
        set(port, "rumourItem", 7);
        port.stockLevels = new int[7];
        port.buyPrices = new int[7];
        port.sellPrices = new int[7];
        return port;
    }

    @Test
    public void restockPricesTheSpecialtyAndARumourForSixRestocks() throws Exception {
        PirateGame2 first = port(1, 12);
        PirateGame2 second = port(3, 60);
        PirateGame2.ports = new PirateGame2[] { first, second };
        set(second, "portIndex", 1);
        // Item 5 is given a rumoured price of 200.
        SeaRulesTest.call(first, "setRumour", 5, 200);
        for (int restock = 1; restock <= 7; restock++) {
            SeaRulesTest.call(first, "restockMarket");
            // On every restock the specialty keeps buy plus sell at 24, twice its price of 12.
            assertEquals(24, first.buyPrices[1] + first.sellPrices[1]);
            int rumour = first.buyPrices[5] + first.sellPrices[5];
            // The rumour holds the pair at 400, twice 200, for six restocks. On the seventh the
            // sum falls back to between 112 and 188.
            if (restock <= 6) {
                assertEquals(400, rumour);
            } else {
                assertTrue(rumour >= 2 * 56 && rumour <= 2 * 94);
            }
            for (int item = 0; item < 7; item++) {
                // On every restock each buy price must stay at or below its sell price, and every
                // item must be in stock.
                assertTrue(first.buyPrices[item] <= first.sellPrices[item]);
                assertTrue(first.stockLevels[item] > 0);
            }
            // itemIds must start with item 0 and hold at most three entries.
            assertEquals(0, first.itemIds[0]);
            assertTrue(first.itemIds.length <= 3);
        }
    }

    @Test
    public void tradeInRepairAndUpgradeFollowTheHullAndThePrice() throws Exception {
        PirateGame2 port = port(1, 12);
        PirateGame2.ports = new PirateGame2[] { port };
        for (int item = 0; item < 7; item++) {
            port.buyPrices[item] = 10 * item;
        }
        PirateGame2.selectedPort = 0;
        PirateGame2.playerShip = new PirateGame2();
        PirateGame2.playerShip.initShip(0, 0, 4, 4);
        PirateGame2.playerShip.hullHealth = 60;
        PirateGame2.playerShip.cargoHold[3] = 2;
        // Two units of item 3 at buy price 30 add 60 to 50*25000*75/10000 = 9375, giving 9435.
        assertEquals(50 * 25000 * 75 / 10000 + 60, SeaRulesTest.call(PirateGame2.class, "getCargoValue"));
        // Repair is 50*50*25000/10000 = 6250, and the upgrade price at index 0 is also 6250.
        assertEquals(50 * 50 * 25000 / 10000, SeaRulesTest.call(PirateGame2.class, "getRepairCost"));
        assertEquals(6250, SeaRulesTest.call(PirateGame2.playerShip, "getUpgradePrice", 0));
        PirateGame2.gold = 100;
        // With 100 gold, buying type 13 is expected to leave 0 gold and an empty slot for item 3.
        SeaRulesTest.call(PirateGame2.class, "buyShip", 13);
        assertEquals(0, PirateGame2.gold);
        assertEquals(13, PirateGame2.playerShip.shipTypeIndex);
        assertEquals(0, PirateGame2.playerShip.cargoHold[3]);
    }

    @Test
    public void theBankStepGrowsTenfoldEveryTwelveTicksUpToWhatThereIs() throws Exception {
        Field count = PirateGame2.class.getDeclaredField("keyPressCount");
        count.setAccessible(true);
        // In mode false with gold 5000 and savings 50, a count of 11 gives 10^0 = 1. A count of 36
        // gives 10^3 = 1000, which fits within the 5000 gold.
        SeaRulesTest.call(PirateGame2.class, "updateTransferMode", false);
        count.setInt(null, 11);
        PirateGame2.gold = 5000;
        PirateGame2.bankSavings = 50;
        assertEquals(1, SeaRulesTest.call(PirateGame2.class, "bankTransferStep"));
        count.setInt(null, 36);
        assertEquals(1000, SeaRulesTest.call(PirateGame2.class, "bankTransferStep"));
        // Switching mode resets the count to 1. In mode true a count of 36 would give 1000, but
        // the step is held to 10, the largest power of ten within the 50 savings.
        SeaRulesTest.call(PirateGame2.class, "updateTransferMode", true);
        assertEquals(1, count.getInt(null));
        count.setInt(null, 36);
        assertEquals(10, SeaRulesTest.call(PirateGame2.class, "bankTransferStep"));
    }
}
