import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** Job 5: Continue starts the saved level with the saved lives, score and difficulty. */
public class ContinueTest {
    @Test
    public void continueResumesTheSavedGame() throws Exception {
        GameDriver.start("special: debug");
        GameDriver.toMainMenu();
        // The debug star ends level 0, so level 1 is what gets saved.
        GameDriver.saveFirstLevel(2);
        int lives = GameDriver.i("lives");
        int total = GameDriver.i("totalScore");
        GameDriver.choose(0);
        // Menu 6 is the play menu shown while a game is saved; newGame waits for 13 otherwise.
        GameDriver.waitMenu(6);
        // New game warns that a game is saved; Continue tells the saved level and difficulty.
        GameDriver.pressUntil(GameDriver.RIGHT, "New game", () -> GameDriver.selectedItem() == 21);
        GameDriver.waitFor("its info box", () -> GameDriver.get("infoBoxRows") != null, 5000);
        GameDriver.pressUntil(GameDriver.RIGHT, "Continue", () -> GameDriver.selectedItem() == 22);
        GameDriver.waitFor("its info box", () -> GameDriver.get("infoBoxRows") != null, 5000);
        GameDriver.choose(22);
        GameDriver.waitState(5, 10000);
        // Option 4 holds the level index, here the second level; option 3 holds the difficulty.
        assertEquals(1, GameDriver.option(4));
        assertEquals(2, GameDriver.option(3));
        assertEquals(lives, GameDriver.i("lives"));
        assertEquals(total, GameDriver.i("totalScore"));
        GameDriver.waitState(6, 15000);
        // In play (state 6), the saved level's objects are loaded.
        assertNotNull(GameDriver.get("fgObjects"));
    }
}
