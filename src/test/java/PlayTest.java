import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 3: the climb, one row a beat, grabbing pickups on the way, to the top. */
public class PlayTest {
    @Test
    public void climbsOneRowEachBeatAndGrabsPickupsToTheTop() throws Exception {
        GameDriver.start();
        GameDriver.toMainMenu();
        GameDriver.newGame(0);
        int start = GameDriver.i("playerRow");
        // The first jump is skipped so that the beat is measured between two jumps.
        GameDriver.waitFor("a jump", () -> GameDriver.i("playerRow") < start, 3000);
        int row = GameDriver.i("playerRow");
        int frame = GameDriver.frame();
        GameDriver.waitFor("the next jump", () -> GameDriver.i("playerRow") < row, 3000);
        assertEquals(row - 1, GameDriver.i("playerRow"));
        // A beat is 16 frames. The delta of 1 allows for the frame count being read a little after
        // the row changes.
        assertEquals(16, GameDriver.frame() - frame, 1);
        GameDriver.climbGrabbing();
        assertEquals(8, GameDriver.state());
        // The safe path in column 2 crosses a hazard tile under a kind-128 object, which shields.
        assertEquals(6, GameDriver.i("energy"));
        // Four pickups of 100, 100, 500 and 2500 and ten points a row.
        assertTrue(GameDriver.i("levelScore") + GameDriver.i("totalScore") >= 3200);
    }
}
