/*
 * Drives the options menu from start to finish through GameDriver. The sound toggle stops and
 * restarts the music, and a Player whose start fails leaves sound on but silent. Vibration flips,
 * a new language reloads the texts, and a reset erases saved progress. The steps must run in this
 * order because each relies on the menu and sound state left by the one before.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;

import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 12: sound and vibration toggles, language with texts reloaded, reset of all progress. */
public class OptionsTest {
    @Test
    public void togglesLanguageAndReset() throws Exception {
        GameDriver.start("special: debug");
        GameDriver.toMainMenu(33);
        // Saved progress and an unlocked level for the reset to erase.
        GameDriver.saveFirstLevel(1);
        // The low nibble of the third byte of menu item 32, the level ring, counts its entries:
        // two once level 1 is saved, and back to one after the reset.
        assertEquals(2, ((byte[]) GameDriver.get("menuItems"))[32 * 4 + 2] & 0xf);

        GameDriver.choose(2);
        GameDriver.waitMenu(2);
        assertEquals(0, GameDriver.i("soundPlayingId"));
        GameDriver.choose(7);
        // Option 0 set to 1 means sound off, so the playing id drops to -1.
        assertEquals(1, GameDriver.option(0));
        GameDriver.waitFor("the music to stop", () -> GameDriver.i("soundPlayingId") == -1, 5000);
        GameDriver.choose(7);
        GameDriver.waitFor("the music", () -> GameDriver.i("soundPlayingId") == 0, 5000);
        // A player that cannot start, as when the phone's audio is taken: switching the sound on
        // gives up the attempt and the menu goes on.
        GameDriver.choose(7);
        // This player is installed while sound is off, so the next switch-on meets it. getState
        // reports PREFETCHED so that start is reached, and long-returning methods get 0L because
        // null could not unbox to a primitive.
        GameDriver.set("midiPlayer", Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[]{Player.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("start")) {
                        throw new MediaException("audio in use");
                    }
                    return method.getName().equals("getState") ? (Object) Player.PREFETCHED : method.getReturnType() == long.class ? (Object) 0L : null;
                }));
        GameDriver.choose(7);
        // The option still flips on; only the playback is abandoned.
        assertEquals(0, GameDriver.option(0));
        assertEquals(-1, GameDriver.i("soundPlayingId"));
        GameDriver.choose(8);
        assertEquals(1, GameDriver.option(1));
        GameDriver.choose(8);
        assertEquals(0, GameDriver.option(1));

        GameDriver.choose(9);
        GameDriver.waitMenu(4);
        GameDriver.choose(15);
        GameDriver.waitMenu(2);
        assertEquals(2, GameDriver.option(2));
        // String 0 is read again in the newly chosen language.
        assertArrayEquals(GameDriver.glyphs("0 L2"), GameDriver.string(0));

        GameDriver.choose(10);
        GameDriver.waitMenu(3);
        GameDriver.choose(12);
        // Item 12 confirms the reset, and state 4 then shows string 29 as its title.
        GameDriver.waitState(4, 5000);
        assertArrayEquals(GameDriver.string(29), (byte[]) GameDriver.get("textTitle"));
        assertEquals(15, GameDriver.i("savedLevel"));
        assertEquals(1, ((byte[]) GameDriver.get("menuItems"))[32 * 4 + 2] & 0xf);
        String[] stores = RecordStore.listRecordStores();
        // listRecordStores returns null when no store exists, so null and an empty array both
        // count as erased.
        assertEquals(0, stores == null ? 0 : stores.length);
        GameDriver.pressUntil(GameDriver.BACK, "the menu", () -> GameDriver.state() == 3);
        GameDriver.waitMenu(2);
    }
}
