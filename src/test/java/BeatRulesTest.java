import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The input window and rest, the combo bonus, which kinds hurt, and the bonus taken first. */
public class BeatRulesTest {
    /** The packed state of the level's object at the row and column. */
    static int object(int row, int column) {
        // Objects take three ints each; only the first of the three holds the row and column.
        int[] objects = (int[]) GameDriver.get("fgObjects");
        for (int n = 0; n < objects.length; n += 3) {
            // Row is the 10 bits from bit 16, column the 3 bits from bit 13.
            if ((objects[n] >> 16 & 0x3ff) == row && (objects[n] >> 13 & 7) == column) {
                return objects[n];
            }
        }
        throw new AssertionError("no object at row " + row);
    }

    @Test
    public void windowRestComboBonusAndHazardKinds() throws Exception {
        GameDriver.start();
        GameDriver.toMainMenu();
        // Difficulty 2: a window of four frames, ticks 14, 15, 0 and 1.
        GameDriver.newGame(2);
        GameDriver.pressAtTick(GameDriver.RIGHT, 3);
        // Tick 3 is outside the window of ticks 14, 15, 0 and 1, so the press is rejected.
        assertFalse(GameDriver.b("inputOk"));
        // A mistimed press on level 1 shows the hint box.
        assertNotNull(GameDriver.get("hintRows"));
        assertTrue(GameDriver.i("hintTimer") > 40);
        // Inside the window but 11 frames after the last press, short of the 12 of rest.
        GameDriver.pressAtTick(GameDriver.RIGHT, 14);
        assertFalse(GameDriver.b("inputOk"));
        assertEquals(2, GameDriver.i("playerColumn"));
        // One full beat after the last press, past the rest, so this press moves the player.
        GameDriver.pressAtTick(GameDriver.RIGHT, 14);
        assertTrue(GameDriver.b("inputOk"));
        assertEquals(3, GameDriver.i("playerColumn"));
        assertEquals(0, GameDriver.i("comboCount"));

        // Five presses on the beat, stepping back and forth, give the bonus. Column 2 is passed
        // at rows 25 and 23 without grabbing, so those pickups stay; column 3 at row 22 holds a
        // kind that hurts only while grabbing.
        GameDriver.waitFor("mid-beat", () -> GameDriver.tick() == 5, 2000);
        int[] keys = {GameDriver.LEFT, GameDriver.RIGHT, GameDriver.LEFT, GameDriver.RIGHT, GameDriver.LEFT};
        for (int n = 0; n < keys.length; n++) {
            GameDriver.pressAtTick(keys[n], 0);
            assertEquals(n + 1, GameDriver.i("comboCount"));
        }
        GameDriver.waitFor("the bonus", () -> GameDriver.b("comboBonus"), 2000);
        assertEquals(21, GameDriver.i("playerRow"));
        assertTrue(object(25, 2) > 0 && object(23, 2) > 0);
        // Full energy and no invulnerable time: passing row 22 without grabbing cost nothing.
        assertEquals(6, GameDriver.i("energy"));
        assertEquals(0, GameDriver.i("invulnerableTimer"));
        // The object of the swap type at row 21, column 1 turned into type 6 as the player neared.
        assertEquals(6, object(21, 1) >> 26);

        // The bonus doubles the 10 points of a row; the kind-160 object at row 20, column 3 then
        // hurts, and the hit takes the bonus before any energy.
        int score = GameDriver.i("levelScore");
        // Tick 1 is the last tick of the window.
        GameDriver.pressAtTick(GameDriver.RIGHT, 1);
        GameDriver.waitFor("a jump", () -> GameDriver.i("playerRow") == 20, 2000);
        assertEquals(score + 20, GameDriver.i("levelScore"));
        GameDriver.waitFor("the hit", () -> GameDriver.i("invulnerableTimer") > 0, 2000);
        assertFalse(GameDriver.b("comboBonus"));
        // Energy is still full, so the hit used up the bonus instead.
        assertEquals(6, GameDriver.i("energy"));
    }
}
