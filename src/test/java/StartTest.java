import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashLeadsToTitleAndStartOpensEnterNick() throws Exception {
        Game.start();
        Game.waitFor(() -> Game.getInt("PirateGame2", "currentState") == 1 && Game.screen(0) == 1);
        Game.press(Game.SOFT_LEFT);
        Game.waitFor(() -> "Enter Nick".equals(Game.title(0)));
        assertEquals(1, Game.getInt("PirateGame2", "currentState"));
    }
}
