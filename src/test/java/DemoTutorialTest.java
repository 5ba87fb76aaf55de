import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** Job 15's demo: the tutorial, and the demo in-game menu's story to the menu or to quit with the link. */
public class DemoTutorialTest {
    /** From the demo menu's tutorial item to play. */
    static void tutorial() {
        GameDriver.choose(42);
        GameDriver.waitState(10, 10000);
        // Slot 3 of the laid-out lines is the first glyph plus 264, so the text shown starts like
        // string 15.
        assertEquals(GameDriver.string(15)[0] + 264, ((short[]) GameDriver.get("textLines"))[3]);
        GameDriver.pressUntil(GameDriver.SOFT_LEFT, "the level intro", () -> GameDriver.state() == 5);
        GameDriver.waitState(6, 15000);
        assertEquals(0, GameDriver.option(4));
        assertEquals(0, GameDriver.option(3));
    }

    /** From play through the demo in-game menu's item and its confirmation to the story. */
    static void demoMenuStory(int item, int confirmMenu, int confirmItem) {
        // State 7 is the in-game menu.
        GameDriver.pressUntil(GameDriver.BACK, "the in-game menu", () -> GameDriver.state() == 7);
        GameDriver.waitMenu(8);
        GameDriver.choose(item);
        GameDriver.waitMenu(confirmMenu);
        GameDriver.choose(confirmItem);
        GameDriver.waitState(10, 10000);
        assertArrayEquals(GameDriver.string(17), (byte[]) GameDriver.get("textTitle"));
    }

    @Test
    public void tutorialAndDemoMenu() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Standard output is captured to check the opened link; the finally block restores it.
        System.setOut(new PrintStream(printed, true));
        try {
            GameDriver.start("ms-demoMode: 2", "ms-demoUrl: http://localhost/demo", "special: debug");
            GameDriver.toMainMenu();
            // Byte 0 is not an item (selectedItem skips it), so the items are 41, 42, 2, 3 and 4,
            // with no item 0.
            assertArrayEquals(new byte[]{44, 41, 42, 2, 3, 4}, ((byte[][]) GameDriver.get("menus"))[0]);
            // The tutorial's level, then story 14 (there is a link) and the menu.
            tutorial();
            GameDriver.pressUntil(GameDriver.STAR, "the tally", () -> GameDriver.state() == 8);
            GameDriver.leaveTally();
            GameDriver.waitState(10, 10000);
            // Option 5 names the story; after the tutorial it is 7.
            assertEquals(7, GameDriver.option(5));
            assertEquals(GameDriver.string(14)[0] + 264, ((short[]) GameDriver.get("textLines"))[3]);
            GameDriver.pressUntil(GameDriver.BACK, "the menu", () -> GameDriver.state() == 3);
            GameDriver.waitMenu(0);

            // Item 43: the story, then the menu.
            tutorial();
            demoMenuStory(43, 14, 44);
            GameDriver.pressUntil(GameDriver.BACK, "the menu", () -> GameDriver.state() == 3);
            GameDriver.waitMenu(0);

            // Item 45: the story, then quit, opening the link.
            tutorial();
            demoMenuStory(45, 15, 46);
            // Frames end with the MIDlet, so the key is not let go.
            GameDriver.waitFor("the story's keys", () -> GameDriver.i("fadeStep") == 0, 5000);
            GameDriver.call("keyPressed", GameDriver.SOFT_LEFT);
            GameDriver.waitForEnd();
            GameDriver.sleep(500);
        } finally {
            System.setOut(out);
        }
        // The captured output is the failure message, so a miss shows what was printed.
        assertTrue(printed.toString(), printed.toString().contains("http://localhost/demo"));
    }
}
