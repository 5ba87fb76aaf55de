/*
 * Pauses a difficulty-0 level mid-beat with the back key, sets option 1 through item 8, resumes,
 * checks that the beat tick and row are kept, then quits and checks that the level's arrays are
 * released.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Job 7: the in-game menu freezes the beat, returns to play in phase, toggles options and quits. */
public class InGameMenuTest {
    @Test
    public void menuReturnsToPlayInPhaseAndQuitUnloadsTheLevel() throws Exception {
        GameDriver.start();
        GameDriver.toMainMenu();
        GameDriver.newGame(0);
        GameDriver.waitFor("mid-beat", () -> GameDriver.tick() == 6, 5000);
        GameDriver.call("keyPressed", GameDriver.BACK);
        GameDriver.waitState(7, 5000);
        GameDriver.call("keyReleased", GameDriver.BACK);
        // Both the tick stored on pausing and the row must be back unchanged when play resumes.
        int paused = GameDriver.i("pausedScrollTick");
        int row = GameDriver.i("playerRow");
        GameDriver.waitMenu(8);
        GameDriver.choose(8);
        assertEquals(1, GameDriver.option(1));
        GameDriver.waitMenu(8);
        GameDriver.choose(27);
        GameDriver.waitState(6, 5000);
        // Resuming passes through step 4 of state 6 before play is active again.
        assertEquals(4, GameDriver.i("stateStep"));
        GameDriver.waitFor("play again", () -> GameDriver.b("stateActive"), 10000);
        assertEquals(paused, GameDriver.tick());
        assertEquals(row, GameDriver.i("playerRow"));
        GameDriver.quitToMenu();
        assertNull(GameDriver.get("fgObjects"));
        assertNull(GameDriver.get("bgTileIndices"));
    }
}
