import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 8: hideNotify stops the music, pauses play in the in-game menu and shows the alert. */
public class InterruptionTest {
    @Test
    public void hidingPausesAndOkReturnsToTheGame() throws Exception {
        GameDriver.start();
        GameDriver.toMainMenu(33);
        // Sound item 33 plays the menu music, sound 0.
        assertEquals(0, GameDriver.i("soundPlayingId"));
        GameDriver.call("hideNotify");
        // -1 means nothing plays.
        assertEquals(-1, GameDriver.i("soundPlayingId"));
        GameDriver.pressAlertOk();
        GameDriver.waitFor("the canvas", () -> GameDriver.pauseAlert() == null, 5000);
        // showNotify restarts the menu music.
        GameDriver.waitFor("the menu music", () -> GameDriver.i("soundPlayingId") == 0, 5000);

        // Hidden during the level intro, the game ends the intro in the in-game menu.
        GameDriver.choose(0);
        // Menu 13, as no game is saved.
        GameDriver.waitMenu(13);
        GameDriver.choose(21);
        GameDriver.waitMenu(7);
        GameDriver.choose(24);
        GameDriver.waitState(10, 10000);
        GameDriver.pressUntil(GameDriver.SOFT_LEFT, "the level intro", () -> GameDriver.state() == 5);
        GameDriver.call("hideNotify");
        GameDriver.pressAlertOk();
        GameDriver.waitState(7, 15000);
        GameDriver.waitMenu(8);
        GameDriver.choose(27);
        GameDriver.waitFor("play", () -> GameDriver.b("stateActive"), 10000);

        GameDriver.call("hideNotify");
        assertEquals(-1, GameDriver.i("soundPlayingId"));
        // The game is set to go to the in-game menu once the alert is dismissed.
        assertEquals(7, GameDriver.i("nextState"));
        GameDriver.waitFor("the pause alert", () -> GameDriver.pauseAlert() != null, 5000);
        assertEquals("Game Paused", GameDriver.pauseAlert().getString());
        GameDriver.pressAlertOk();
        GameDriver.waitFor("the canvas", () -> GameDriver.pauseAlert() == null, 5000);
        GameDriver.waitMenu(8);
    }
}
