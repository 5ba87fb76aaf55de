import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 6: a hit with no energy and no lives ends the game; its screen leads back to the menu. */
public class GameOverTest {
    @Test
    public void hitWithNothingLeftEndsTheGame() throws Exception {
        GameDriver.start("special: debug");
        GameDriver.toMainMenu();
        GameDriver.newGame(0);
        // Pound empties lives and energy, so the next hit ends the game.
        GameDriver.press(GameDriver.POUND);
        assertEquals(0, GameDriver.i("lives"));
        assertEquals(0, GameDriver.i("energy"));
        // Column 0 stands on tiles that hurt.
        while (GameDriver.i("playerColumn") > 0) {
            GameDriver.pressAtTick(GameDriver.LEFT, 13);
        }
        // State 9 is the game-over screen.
        GameDriver.waitState(9, 10000);
        GameDriver.waitFor("the game-over screen", () -> GameDriver.i("stateStep") == 2, 10000);
        GameDriver.pressUntil(GameDriver.SOFT_LEFT, "the menu", () -> GameDriver.state() == 3);
        // Back at the menu the level is unloaded.
        assertEquals(null, GameDriver.get("fgObjects"));
    }
}
