/*
 * Starts the MIDlet with demo mode 2 and up-sell mode 1, checks the menus these give, opens the
 * up-sell text, then takes the demo item and checks that the MIDlet ends and the demo link reaches
 * standard output.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 15: demo and up-sell variants from the app properties. */
public class DemoUpSellTest {
    @Test
    public void upSellTextAndDemoLink() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Standard output is captured so the printed link can be checked after the MIDlet ends;
        // the finally block restores the original stream.
        System.setOut(new PrintStream(printed, true));
        try {
            GameDriver.start("ms-demoMode: 2", "ms-demoUrl: http://localhost/demo", "ms-upSell: 1", "ms-upSellUrl: http://localhost/full");
            GameDriver.toMainMenu();
            // Up-sell adds item 47 to the main menu, and menu 8 holds items 43 and 45.
            assertArrayEquals(new byte[]{44, 41, 42, 47, 2, 3, 4}, ((byte[][]) GameDriver.get("menus"))[0]);
            assertArrayEquals(new byte[]{48, 27, 7, 8, 43, 45}, ((byte[][]) GameDriver.get("menus"))[8]);
            // Up-sell mode 1 has no link: its item shows the text.
            GameDriver.choose(47);
            GameDriver.waitState(4, 5000);
            assertArrayEquals(GameDriver.string(10), (byte[]) GameDriver.get("textTitle"));
            GameDriver.pressUntil(GameDriver.BACK, "the menu", () -> GameDriver.state() == 3);
            GameDriver.waitMenu(0);
            // The demo item opens the link and ends the MIDlet.
            GameDriver.choose(41);
            GameDriver.waitForEnd();
            assertNotSame(GameDriver.midlet, MIDletBridge.getCurrentMIDlet());
            // The canvas still reads state 12 after its MIDlet has gone.
            assertEquals(12, GameDriver.state());
            GameDriver.sleep(500);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString(), printed.toString().contains("http://localhost/demo"));
    }
}
