/*
 * Starts with special=debug and checks three debug keys in a new difficulty-0 game: 0 held, then
 * pound, then star.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 16: with special=debug, 0 held climbs, pound drains lives and energy, star ends the level. */
public class DebugKeysTest {
    @Test
    public void debugKeysClimbDrainAndEndTheLevel() throws Exception {
        GameDriver.start("special: debug");
        GameDriver.toMainMenu();
        GameDriver.newGame(0);
        int row = GameDriver.i("playerRow");
        // Key code 48 held for four frames must lower playerRow by at least 3.
        GameDriver.call("keyPressed", 48);
        GameDriver.frames(4);
        GameDriver.call("keyReleased", 48);
        assertTrue(GameDriver.i("playerRow") <= row - 3);
        GameDriver.press(GameDriver.POUND);
        assertEquals(0, GameDriver.i("lives"));
        assertEquals(0, GameDriver.i("energy"));
        // Star must end the level and lead to state 8.
        GameDriver.press(GameDriver.STAR);
        GameDriver.waitState(8, 2000);
    }
}
