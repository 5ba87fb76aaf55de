/*
 * Runs a debug game at difficulty 0 through all ten levels, ending each with the star key and
 * leaving its tally, then follows the end story and the end screen back to the main menu.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** Job 9: after the tenth level, the end story, the end screen, then the main menu. */
public class FinishGameTest {
    @Test
    public void tenthLevelLeadsToTheEndStoryAndScreen() throws Exception {
        GameDriver.start("special: debug");
        GameDriver.toMainMenu();
        GameDriver.newGame(0);
        // Each pass checks that options[4] holds the level index, 0 to 9, when play starts.
        for (int level = 0; level < 10; level++) {
            GameDriver.waitState(6, 20000);
            assertEquals(level, GameDriver.option(4));
            GameDriver.pressUntil(GameDriver.STAR, "the tally", () -> GameDriver.state() == 8);
            GameDriver.leaveTally();
        }
        GameDriver.waitState(10, 10000);
        // options[5] must read 4 once state 10 is reached.
        assertEquals(4, GameDriver.option(5));
        // Difficulty 0 unlocks no level for single-level play.
        assertEquals(1, ((byte[]) GameDriver.get("menuItems"))[32 * 4 + 2] & 0xf);
        assertEquals(Arrays.toString(GameDriver.string(67)), Arrays.toString((byte[]) GameDriver.get("textTitle")));
        GameDriver.pressUntil(GameDriver.SOFT_LEFT, "the end screen", () -> GameDriver.state() == 11);
        GameDriver.waitFor("the end image", () -> GameDriver.get("endImage") != null, 5000);
        GameDriver.pressUntil(GameDriver.SOFT_LEFT, "the menu", () -> GameDriver.state() == 3);
        GameDriver.waitMenu(0);
    }
}
