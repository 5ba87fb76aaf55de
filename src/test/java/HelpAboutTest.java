import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 13: the help text paged with left and right; About with name, version and build. */
public class HelpAboutTest {
    /** The glyphs of a laid-out text, with its line breaks as byte 253. */
    static byte[] laidOut(short[] lines) {
        StringBuilder glyphs = new StringBuilder();
        for (int n = 3; n < lines.length; n += 2) {
            // Odd slots from 3 hold glyphs plus 264; -2 ends a line (253), -3 or less marks a page
            // (252), -1 gives 255.
            glyphs.append((char) (lines[n] == -2 ? 253 : lines[n] <= -3 ? 252 : lines[n] == -1 ? 255 : lines[n] - 264));
        }
        byte[] result = new byte[glyphs.length()];
        for (int n = 0; n < result.length; n++) {
            result[n] = (byte) glyphs.charAt(n);
        }
        return result;
    }

    /** Counts the line ends (-2) of a page, scanning the frame slots from page marker to marker. */
    static int linesOnPage(short[] lines, int page) {
        // Starts at 1, since a page's last line has no line end.
        int count = 1;
        for (int n = 1; n < lines.length; n += 2) {
            // A marker opens each page: the page's own marker brings page to -1 and starts the
            // count, and the next marker ends it.
            if (lines[n] <= -3 && page-- < 0) {
                return count;
            }
            if (lines[n] == -2 && page < 0) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void helpPagesAndAboutShowsTheProperties() throws Exception {
        // The build property appears in About.
        GameDriver.start("MIDlet-Build: 42");
        GameDriver.toMainMenu();
        GameDriver.choose(3);
        GameDriver.waitMenu(5);
        GameDriver.choose(19);
        GameDriver.waitState(4, 5000);
        // Nine wrapped lines fill a page of seven and a second page; after the page break the
        // same again: four pages.
        short[] lines = (short[]) GameDriver.get("textLines");
        assertEquals(3, lines[0]);
        assertEquals(7, linesOnPage(lines, 0));
        assertEquals(2, linesOnPage(lines, 1));
        // stateStep is the page index from 0, so page 2 is 1.
        GameDriver.pressUntil(GameDriver.RIGHT, "page 2", () -> GameDriver.i("stateStep") == 1);
        for (int n = 0; n < 3; n++) {
            GameDriver.press(GameDriver.RIGHT);
        }
        // Three presses from index 1 would reach 4; 3 shows the last page goes no further.
        assertEquals(3, GameDriver.i("stateStep"));
        GameDriver.press(GameDriver.LEFT);
        assertEquals(2, GameDriver.i("stateStep"));
        GameDriver.pressUntil(GameDriver.BACK, "the menu", () -> GameDriver.state() == 3);
        GameDriver.waitMenu(5);

        GameDriver.choose(20);
        GameDriver.waitState(4, 5000);
        byte[] text = laidOut((short[]) GameDriver.get("textLines"));
        byte[] expected = GameDriver.glyphs("Rhythm Climber 56 L0 1.0.0 0 L0 42 21 L0");
        // The spaces after the name and after the build are line breaks in the laid-out text.
        expected[14] = (byte) 253;
        expected[34] = (byte) 253;
        // Only the prefix is compared; text after it is not checked.
        assertArrayEquals(expected, java.util.Arrays.copyOf(text, expected.length));
    }
}
