import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 10: an unlocked level at a chosen difficulty, a record per level, back to the level menu. */
public class SingleLevelTest {
    @Test
    public void playsAnUnlockedLevelAndKeepsItsRecord() throws Exception {
        GameDriver.start("special: debug");
        GameDriver.toMainMenu();
        // Finishing level 1 of the full game at difficulty 1 unlocks level 2.
        GameDriver.saveFirstLevel(1);

        GameDriver.choose(1);
        GameDriver.waitMenu(10);
        // The level ring cycles through the two unlocked levels, starting on the last one played.
        GameDriver.choose(32);
        assertEquals(0, GameDriver.option(4));
        GameDriver.choose(32);
        assertEquals(1, GameDriver.option(4));
        // On the last unlocked level the info box tells how to unlock the next.
        GameDriver.waitFor("the info box", () -> GameDriver.get("infoBoxRows") != null, 5000);
        GameDriver.choose(31);
        // Item 31 sets the difficulty, here 2.
        assertEquals(2, GameDriver.option(3));
        GameDriver.choose(30);
        GameDriver.waitState(6, 15000);
        assertEquals(5, GameDriver.option(5));
        assertEquals(1, GameDriver.option(4));
        // Play has loaded the level's foreground objects.
        assertNotNull(GameDriver.get("fgObjects"));
        GameDriver.climbGrabbing();
        GameDriver.waitFor("the tally to finish", () -> GameDriver.i("stateStep") == 2, 30000);
        // All three classes complete give 5000 points, not a life, in single-level play: with
        // the four pickups' 3200 and the rows.
        int total = GameDriver.i("totalScore");
        assertTrue(total >= 3200 + 5000);
        // Lives stay at 0, because the class bonus goes to points.
        assertEquals(0, GameDriver.i("lives"));
        GameDriver.pressUntil(GameDriver.SOFT_LEFT, "the level menu", () -> GameDriver.state() == 3);
        // The record is saved by the time the level menu is back.
        GameDriver.waitMenu(10);
        // Level 2's record at difficulty 2: offset 7 + ((1 + 1) * 3 + 2) * 3.
        byte[] saved = GameDriver.savedRecord();
        // That offset is 7 + 8 * 3 = 31, so bytes 31-33 hold the record big-endian.
        int record = (saved[31] & 0xff) << 16 | (saved[32] & 0xff) << 8 | saved[33] & 0xff;
        assertEquals(total, record);
    }
}
