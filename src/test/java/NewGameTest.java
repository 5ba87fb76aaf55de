import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 2: Play, New game, a difficulty, the story, the level intro, play. */
public class NewGameTest {
    @Test
    public void newGameGoesThroughStoryAndIntroToPlay() throws Exception {
        GameDriver.start();
        GameDriver.toMainMenu();
        GameDriver.choose(0);
        GameDriver.waitMenu(13);
        GameDriver.choose(21);
        GameDriver.waitMenu(7);
        GameDriver.choose(26);
        // State 10 is the story, reached after the difficulty is chosen.
        GameDriver.waitState(10, 10000);
        // The story is string 70, laid out in the small font (glyph frames from 264).
        assertEquals(GameDriver.string(70)[0] + 264, ((short[]) GameDriver.get("textLines"))[3]);
        GameDriver.pressUntil(GameDriver.SOFT_LEFT, "the level intro", () -> GameDriver.state() == 5);
        // The intro hands over to play (state 6) by itself; 15 seconds are allowed.
        GameDriver.waitState(6, 15000);
        assertEquals(0, GameDriver.option(4));
        assertEquals(2, GameDriver.option(3));
        // This start gives no spare lives and 6 energy.
        assertEquals(0, GameDriver.i("lives"));
        assertEquals(6, GameDriver.i("energy"));
        // savedLevel reads 15 here, the same value it has after a reset of all progress.
        assertEquals(15, GameDriver.i("savedLevel"));
    }
}
