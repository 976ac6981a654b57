/*
 * Starts the game and checks that the title's first button reads Start and that it opens Enter
 * Nick in state 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashLeadsToTitleAndStartOpensEnterNick() throws Exception {
        Game.start();
        assertEquals("Start", Game.buttonLabel(0));
        Game.press(Game.SOFT_LEFT);
        Game.waitFor(() -> Game.shows("Enter Nick"));
        assertEquals(1, Game.getInt("PirateGame2", "currentState"));
    }
}
