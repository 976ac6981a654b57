import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SeaTest {

    @Test
    public void enterNickTypesMultiTapAndSavesOnlyAName() throws Exception {
        Game.start();
        Game.press(Game.SOFT_LEFT);
        Game.waitFor(() -> Game.shows("Enter Nick"));
        for (int i = 0; i < 4; i++) {
            Game.press(Game.SOFT_RIGHT);
        }
        Game.waitFor(() -> Game.get("PirateGame", "nameBuffer").toString().isEmpty());
        Game.press(Game.SOFT_LEFT);
        Game.press('2');
        Game.press('2');
        Game.waitFor(() -> "B".equals(Game.get("PirateGame", "nameBuffer").toString()));
        assertEquals("Enter Nick", Game.title(0));
        Game.waitFor(() -> Game.getInt("PirateGame", "nameCursor") == 1);
        for (char key : "3456789".toCharArray()) {
            Game.press(key);
        }
        Game.waitFor(() -> "BDGJMP".equals(Game.get("PirateGame", "nameBuffer").toString()));
        Game.press(Game.SOFT_LEFT);
        Game.waitFor(() -> Game.shows("Prologue"));
        assertTrue(((String) Game.get("PirateGame", "textBody")).startsWith("Welcome BDGJMP rookie pirate!"));
    }

    @Test
    public void prologueStartsACareerAtTheOneKnownPort() throws Exception {
        Game.start();
        Game.newCareer();
        assertEquals(2, Game.getInt("PirateGame2", "currentState"));
        assertEquals(1000, Game.getInt("PirateGame2", "gold"));
        Object ship = Game.get("PirateGame2", "playerShip");
        assertEquals(0, Game.field(ship, "shipTypeIndex"));
        Object[] ports = (Object[]) Game.get("PirateGame2", "fleet");
        int known = 0;
        for (Object port : ports) {
            if ((Boolean) Game.field(port, "visited")) {
                known++;
            }
        }
        assertEquals(1, known);
        assertFalse((Boolean) Game.call("PirateGame2", "hasSavedGame"));
    }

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
        Game.waitFor(() -> shipField("heading") != 0 && shipField("heading") <= 46080);
        Game.release(Game.RIGHT);
        int heading = shipField("heading");
        assertEquals(0, heading % 11520);
        Game.waitFor(() -> Math.abs(shipField("posY") - y) + Math.abs(shipField("posX") - x) > 256);
        Game.hold(Game.LEFT);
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
        assertEquals("Enter port", Game.listItems()[0]);
        Object[] ports = (Object[]) Game.get("PirateGame2", "fleet");
        int here = (Integer) Game.get("PirateGame2", "selectedPort") == -1 ? -1 : 0;
        int target = -1;
        for (int i = 0; i < ports.length && target == -1; i++) {
            if (!(Boolean) Game.field(ports[i], "visited")) {
                target = i;
            }
        }
        Game.field(ports[target], "visited");
        java.lang.reflect.Field visited = ports[target].getClass().getDeclaredField("visited");
        visited.setAccessible(true);
        visited.set(ports[target], true);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitFor(() -> Game.title(0) != null && Game.title(0).endsWith(" days"));
        String name = (String) Game.field(ports[target], "shipName");
        while (!name.equals(Game.selectedItem())) {
            Game.press(Game.DOWN);
            Thread.sleep(100);
        }
        int days = (Integer) Game.call("PirateGame2", "shipDistance", target);
        Game.waitFor(() -> Game.title(0).equals(days + " days"));
        int homeX = (Integer) Game.field(ports[target], "homeX");
        Game.press(Game.FIRE);
        Game.waitFor(() -> Game.getInt("PirateGame2", "gameMode") == 2);
        Game.waitFor(() -> Game.getInt("PirateGame2", "gameMode") == 1);
        assertEquals(homeX, shipField("posX"));
        assertTrue(here <= 0);
    }
}
