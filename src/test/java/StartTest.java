import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import org.junit.Test;

/** Job 1: logo, language and sound rings on a first start, title, main menu; a later start keeps the language. */
public class StartTest {
    @Test
    public void firstStartAsksLanguageAndLaterStartSkipsIt() throws Exception {
        // The file record store lives under user.home, so both starts share it.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        GameDriver.startWith(new String[]{"--appclassloader", "system", "--rms", "file"});
        // State 0 is the logo.
        assertEquals(0, GameDriver.state());
        // This waits for state 1 with a menu on the stack, not just the state change.
        GameDriver.waitFor("the start-up ring", () -> GameDriver.state() == 1 && GameDriver.i("menuStack") != 0, 15000);
        // On a first start the language ring (menu 11) comes before the sound ring (menu 12).
        assertEquals(11, GameDriver.menu());
        GameDriver.waitMenu(11);
        GameDriver.choose(37);
        GameDriver.waitMenu(12);
        assertEquals(2, GameDriver.option(2));
        GameDriver.choose(33);
        // After the sound choice the title (state 2) shows with the sound on.
        GameDriver.waitState(2, 10000);
        assertEquals(0, GameDriver.option(0));
        GameDriver.pressUntil(GameDriver.SOFT_LEFT, "the main menu", () -> GameDriver.state() == 3);
        GameDriver.waitMenu(0);
        // The exit ends this run, and the file store keeps what was saved.
        GameDriver.exitFromMainMenu();

        // A later start runs new classes, as a phone's new VM would.
        GameDriver.startWith(new String[]{"--rms", "file"});
        GameDriver.waitFor("the start-up ring", () -> GameDriver.state() == 1 && GameDriver.i("menuStack") != 0, 15000);
        // The second start opens on the sound ring: the language ring is skipped and language 2 is
        // kept from the file store.
        assertEquals(12, GameDriver.menu());
        assertEquals(2, GameDriver.option(2));
    }
}
