/*
 * Walks the player in a difficulty-0 game to column 0, then waits out repeated hits there,
 * checking each energy step and finally a lost life.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Hazard tiles hurt while standing; energy goes first, then a life with energy refilled. */
public class DamageRulesTest {
    @Test
    public void hitsTakeEnergyThenALife() throws Exception {
        GameDriver.start();
        GameDriver.toMainMenu();
        GameDriver.newGame(0);
        while (GameDriver.i("playerColumn") > 0) {
            GameDriver.pressAtTick(GameDriver.LEFT, 13);
        }
        // Energy must count from 5 down to 0 with lives held at 4; only the hit after that costs a
        // life and refills energy to 6.
        for (int energy = 5; energy >= 0; energy--) {
            int expected = energy;
            GameDriver.waitFor("energy " + energy, () -> GameDriver.i("energy") == expected, 5000);
            assertEquals(4, GameDriver.i("lives"));
            assertEquals(3, GameDriver.i("playerFrame"));
        }
        GameDriver.waitFor("a life lost", () -> GameDriver.i("lives") == 3, 5000);
        assertEquals(6, GameDriver.i("energy"));
    }
}
