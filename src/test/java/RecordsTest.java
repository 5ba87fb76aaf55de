/*
 * Checks both record views. Opened from the play menu, the table has no text lines and step -1,
 * which is the whole-game view. Opened from the level menu, it pages by level, with stateStep as
 * the page index.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Job 11: the record table, whole-game records or, from the level menu, records per level paged. */
public class RecordsTest {
    @Test
    public void recordTableShowsGameOrPagesLevels() throws Exception {
        GameDriver.start();
        GameDriver.toMainMenu();
        GameDriver.choose(0);
        GameDriver.waitMenu(13);
        GameDriver.choose(23);
        GameDriver.waitState(4, 5000);
        assertNull(GameDriver.get("textLines"));
        assertEquals(-1, GameDriver.i("stateStep"));
        GameDriver.pressUntil(GameDriver.BACK, "the menu", () -> GameDriver.state() == 3);
        GameDriver.waitMenu(13);
        GameDriver.pressUntil(GameDriver.BACK, "the main menu", () -> GameDriver.menu() == 0);
        GameDriver.waitMenu(0);

        GameDriver.choose(1);
        GameDriver.waitMenu(10);
        GameDriver.choose(23);
        GameDriver.waitState(4, 5000);
        assertEquals(0, GameDriver.i("stateStep"));
        // Pages wrap in both directions over ten steps: LEFT twice from 1 goes 1, 0, 9, and RIGHT
        // from 9 returns to 0.
        GameDriver.pressUntil(GameDriver.RIGHT, "level 2", () -> GameDriver.i("stateStep") == 1);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.LEFT);
        assertEquals(9, GameDriver.i("stateStep"));
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(0, GameDriver.i("stateStep"));
        GameDriver.pressUntil(GameDriver.BACK, "the menu", () -> GameDriver.state() == 3);
        // Back returns to the level menu the table was opened from.
        assertEquals(10, GameDriver.menu());
    }
}
