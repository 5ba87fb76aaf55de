import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** Job 4: the tally, the score moved into the total, record and progress saved, on to the next level. */
public class LevelCompleteTest {
    @Test
    public void tallySavesRecordAndProgressThenOpensTheNextLevel() throws Exception {
        GameDriver.start();
        GameDriver.toMainMenu();
        GameDriver.newGame(1);
        GameDriver.climbGrabbing();
        // The tally runs over many frames after the climb, so this waits up to 30 seconds for
        // stateStep 2, which marks its end.
        GameDriver.waitFor("the tally to finish", () -> GameDriver.i("stateStep") == 2, 30000);
        // Every pickup of all three classes was collected: one life more than difficulty 1 starts with.
        byte[] tally = (byte[]) GameDriver.get("bonusTally");
        // Both triples must read 2, 1, 1: four pickups in all, over the three classes.
        assertArrayEquals(new byte[]{2, 1, 1}, new byte[]{tally[3], tally[4], tally[5]});
        assertArrayEquals(new byte[]{2, 1, 1}, new byte[]{tally[9], tally[10], tally[11]});
        assertEquals(3, GameDriver.i("lives"));
        // Once the tally is done the level score is zero and its points are in totalScore.
        assertEquals(0, GameDriver.i("levelScore"));
        int total = GameDriver.i("totalScore");

        // Byte 0: difficulty 1 in bits 1-2 and 6-7, language 0; byte 1: 3 lives, level 1 saved;
        // bytes 2-5 the score; byte 6 two levels unlocked; the whole-game record of difficulty 1.
        byte[] saved = GameDriver.savedRecord();
        assertEquals(106, saved.length);
        assertEquals(1 << 1 | 1 << 6, saved[0] & 0xff);
        assertEquals(3 | 1 << 4, saved[1]);
        // Bytes 2-5 hold the total big-endian; each byte is masked with 0xff so a byte above 127
        // does not sign-extend.
        assertEquals(total, (saved[2] & 0xff) << 24 | (saved[3] & 0xff) << 16 | (saved[4] & 0xff) << 8 | saved[5] & 0xff);
        assertEquals(2, saved[6]);
        // Offset 10 is 7 + 1 * 3 for difficulty 1, and the record is only three bytes, so it can
        // hold at most 16777215.
        assertEquals(total, (saved[10] & 0xff) << 16 | (saved[11] & 0xff) << 8 | saved[12] & 0xff);

        GameDriver.pressUntil(GameDriver.SOFT_LEFT, "the next intro", () -> GameDriver.state() == 5);
        // The intro now shows level index 1, the second level.
        assertEquals(1, GameDriver.option(4));
        // An unlocked level shows its title on the intro.
        assertEquals(3, GameDriver.option(5));
        assertNotNull(GameDriver.get("textTitle"));
    }
}
