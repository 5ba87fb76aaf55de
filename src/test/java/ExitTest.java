import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 14: Exit saves the settings and destroys the MIDlet. */
public class ExitTest {
    @Test
    public void exitSavesSettingsAndEndsTheMidlet() throws Exception {
        GameDriver.start();
        GameDriver.toMainMenu();
        GameDriver.choose(2);
        GameDriver.waitMenu(2);
        // Item 8 toggles option 1, so the record saved on exit is not all defaults.
        GameDriver.choose(8);
        GameDriver.pressUntil(GameDriver.BACK, "the main menu", () -> GameDriver.menu() == 0);
        GameDriver.waitMenu(0);
        GameDriver.exitFromMainMenu();
        assertNotSame(GameDriver.midlet, MIDletBridge.getCurrentMIDlet());
        // Vibration off in bit 0, language 0, no saved game.
        byte[] saved = GameDriver.savedRecord();
        assertEquals(1, saved[0]);
        // A saved level of 15 is not below 10, the value newGame reads as no saved game.
        assertEquals(15, saved[1] >> 4 & 0xf);
    }
}
