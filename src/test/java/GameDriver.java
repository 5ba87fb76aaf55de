import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator without a window, in this JVM, and plays it as a player or the
 * phone would: keys on the canvas, hideNotify and showNotify, the alert's command. State is read
 * from GameCanvas; only set writes it, to stand for a device's condition.
 */
final class GameDriver {
    /**
     * Negative codes are the emulated device's arrow, select and soft keys; 42 and 35 are the MIDP
     * codes for star and pound.
     */
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int SELECT = -5;
    static final int SOFT_LEFT = -6;
    static final int BACK = -7;
    static final int STAR = 42;
    static final int POUND = 35;

    static MIDlet midlet;
    static Class<?> game;
    static Object canvas;

    private GameDriver() {
    }

    /** Starts the MIDlet by class name in this JVM's class loader. */
    static void start(String... properties) throws IOException {
        // The game's classes come from the same system loader as the test code.
        startWith(new String[]{"--appclassloader", "system"}, properties);
    }

    /**
     * Starts the MIDlet with emulator options; app properties are "name: value" lines of its
     * descriptor.
     */
    static void startWith(String[] options, String... properties) throws IOException {
        File jad = File.createTempFile("game", ".jad");
        // The descriptor lives only for this JVM.
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        // Name, version and vendor are the attributes every descriptor needs; About shows the name
        // and version.
        out.write("MIDlet-Name: Rhythm Climber\nMIDlet-Version: 1.0.0\nMIDlet-Vendor: Rhythm Climber developers\n");
        for (String property : properties) {
            // Each property must be a "Name: value" line.
            out.write(property + "\n");
        }
        out.close();
        String[] args = new String[options.length + 3];
        System.arraycopy(options, 0, args, 0, options.length);
        args[options.length] = "--propertiesjad";
        args[options.length + 1] = jad.getPath();
        args[options.length + 2] = "GameMidlet";
        // Waiting for a change, not for any MIDlet, keeps an earlier run's MIDlet from being
        // taken.
        MIDlet previous = MIDletBridge.getCurrentMIDlet();
        Headless.main(args);
        waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != previous, 10000);
        midlet = MIDletBridge.getCurrentMIDlet();
        try {
            // Loaded through the MIDlet's own loader, so the fields read are those of the running
            // game.
            game = Class.forName("GameCanvas", true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        waitFor("the canvas", () -> {
            canvas = Display.getDisplay(midlet).getCurrent();
            // A frame counter above zero means the canvas has started running frames.
            return canvas != null && canvas.getClass() == game && frame() > 0;
        }, 10000);
    }

    static Object get(String name) {
        try {
            return field(name).get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(String name, Object value) {
        try {
            field(name).set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(String name) throws NoSuchFieldException {
        Field field = game.getDeclaredField(name);
        // getDeclaredField finds fields of any access; setAccessible lets them be read and
        // written.
        field.setAccessible(true);
        return field;
    }

    static int i(String name) {
        // Through Number, byte, short and int fields all read as int.
        return ((Number) get(name)).intValue();
    }

    static boolean b(String name) {
        return (Boolean) get(name);
    }

    static byte option(int index) {
        return ((byte[]) get("options"))[index];
    }

    static byte[] string(int index) {
        return ((byte[][]) get("strings"))[index];
    }

    static int state() {
        return i("currentState");
    }

    static int frame() {
        return i("frameCounter");
    }

    static int menu() {
        return i("menuCurrent");
    }

    static int tick() {
        return i("scrollTick");
    }

    /** The menu item under the ring's selection. */
    static int selectedItem() {
        // Byte 0 of a menu is not an item, so the selection is offset by one.
        return ((byte[][]) get("menus"))[menu()][1 + i("menuSelection")];
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                // With the game class loaded, the message adds where the game stands.
                throw new AssertionError("timed out waiting for " + what + (game == null ? "" : " (state " + state()
                        + ", menu " + menu() + ", item " + selectedItem() + ", ring " + i("menuAnim") + ")"));
            }
            sleep(5);
        }
    }

    /** Waits for the state and for the end of the frame that entered it. */
    static void waitState(int state, long millis) {
        waitFor("state " + state, () -> state() == state, millis);
        // One frame more, so the first frame of the new state has finished.
        frames(1);
    }

    static void frames(int count) {
        int end = frame() + count;
        // The timeout grows by 200 ms per frame on top of 5 seconds.
        waitFor(count + " frames", () -> frame() >= end, 5000 + count * 200L);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a public method of the canvas, as the phone does. */
    static void call(String method, int... key) {
        try {
            if (key.length == 0) {
                game.getMethod(method).invoke(canvas);
            } else {
                game.getMethod(method, int.class).invoke(canvas, key[0]);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Holds the key over two frame boundaries, then lets it go. */
    static void press(int key) {
        call("keyPressed", key);
        frames(2);
        call("keyReleased", key);
        frames(1);
    }

    /** Presses the key until the condition holds, for screens that take keys after an animation. */
    static void pressUntil(int key, String what, Condition condition) {
        waitFor(what, () -> {
            if (condition.holds()) {
                return true;
            }
            // A key is pressed only while the condition fails, and the condition is checked again
            // after each press.
            press(key);
            return condition.holds();
        }, 20000);
    }

    /** Presses the key in the frame whose beat tick is the given one. */
    static void pressAtTick(int key, int tick) {
        // The tick before the target, wrapping: with a period of 16, tick 0 gives (0 + 15) % 16 =
        // 15.
        int previous = (tick + i("scrollPeriod") - 1) % i("scrollPeriod");
        waitFor("tick " + previous, () -> tick() == previous, 5000);
        int frame = frame();
        // Pressed one tick early, so the key is down when the target tick's frame runs.
        call("keyPressed", key);
        // Held over two frames, so the target tick's frame sees it before the release.
        waitFor("tick " + tick, () -> frame() >= frame + 2, 1000);
        call("keyReleased", key);
    }

    /** Turns the ring to the item and selects it, once the ring takes input. */
    static void choose(int item) {
        // The ring takes keys only with no action pending and menuAnim at 256, as in waitMenu.
        waitFor("the ring", () -> i("menuAction") == 0 && i("menuAnim") == 256, 20000);
        int menu = menu();
        int state = state();
        // A copy, so an item that only toggles an option in place still counts as taken.
        byte[] options = ((byte[]) get("options")).clone();
        pressUntil(RIGHT, "item " + item + " in menu " + menu, () -> selectedItem() == item);
        pressUntil(SELECT, "item " + item + " taken", () -> i("menuAction") != 0 || state() != state
                || menu() != menu || !Arrays.equals(options, (byte[]) get("options")));
    }

    /** Waits for the ring to settle on the menu. */
    static void waitMenu(int menu) {
        // The ring runs only in states 1, 3 and 7.
        waitFor("menu " + menu, () -> (state() == 1 || state() == 3 || state() == 7) && menu() == menu
                && i("menuAction") == 0 && i("menuAnim") == 256, 20000);
    }

    /** From a fresh start to the main menu: language 0 on a first start, then the sound item. */
    static void toMainMenu(int soundItem) {
        waitFor("the start-up ring", () -> state() == 1 && i("menuStack") != 0, 15000);
        // Menu 11, the language ring, comes up only on a first start.
        if (menu() == 11) {
            waitMenu(11);
            choose(35);
        }
        waitMenu(12);
        // Item 34 by default; with 33 the menu music plays.
        choose(soundItem);
        waitState(2, 10000);
        pressUntil(SELECT, "the main menu", () -> state() == 3);
        waitMenu(0);
    }

    static void toMainMenu() {
        toMainMenu(34);
    }

    /** From the main menu through a new game at the difficulty to play, after the countdown. */
    static void newGame(int difficulty) {
        choose(0);
        // Menu 6 while a level below 10 is saved, otherwise menu 13.
        waitMenu(i("savedLevel") < 10 ? 6 : 13);
        choose(21);
        waitMenu(7);
        // Difficulty items start at 24.
        choose(24 + difficulty);
        waitState(10, 10000);
        // The left soft key leaves the story for the level intro.
        pressUntil(SOFT_LEFT, "the level intro", () -> state() == 5);
        waitState(6, 15000);
        waitFor("play after the countdown", () -> b("stateActive"), 10000);
    }

    /** Plays the level in column 2 to the top, grabbing on every beat. */
    static void climbGrabbing() {
        while (state() == 6) {
            if (b("stateActive")) {
                // Select grabs, pressed at tick 1, the last tick of the window.
                pressAtTick(SELECT, 1);
            } else {
                sleep(20);
            }
        }
    }

    /** Waits on the tally until it takes the left soft key, then leaves it. */
    static void leaveTally() {
        // Stage 2 of the tally is the one that takes the key.
        waitFor("the tally to finish", () -> state() == 8 && i("stateStep") == 2, 30000);
        pressUntil(SOFT_LEFT, "the tally to close", () -> state() != 8);
    }

    /**
     * With special=debug: a new game whose first level the star key ends, so that the game is
     * saved, then from the next level back to the main menu.
     */
    static void saveFirstLevel(int difficulty) {
        newGame(difficulty);
        pressUntil(STAR, "the tally", () -> state() == 8);
        leaveTally();
        waitState(6, 15000);
        quitToMenu();
    }

    /** From play through the in-game menu's quit to the main menu. */
    static void quitToMenu() {
        pressUntil(BACK, "the in-game menu", () -> state() == 7);
        waitMenu(8);
        choose(28);
        waitMenu(9);
        choose(29);
        waitState(3, 10000);
        waitMenu(0);
    }

    /** Waits until the MIDlet has ended and the emulator has gone back to its launcher. */
    static void waitForEnd() {
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet, 5000);
    }

    /** From the main menu through Exit and its confirmation to the end of the MIDlet. */
    static void exitFromMainMenu() {
        choose(4);
        waitMenu(1);
        choose(6);
        waitForEnd();
    }

    static Alert pauseAlert() {
        Object current = Display.getDisplay(midlet).getCurrent();
        return current instanceof Alert ? (Alert) current : null;
    }

    /** Presses the pause alert's Ok, as the phone's soft key does. */
    static void pressAlertOk() {
        waitFor("the pause alert", () -> pauseAlert() != null, 5000);
        // A person reads the alert before pressing Ok.
        sleep(300);
        Alert alert = pauseAlert();
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(
                (javax.microedition.lcdui.Command) get("okCommand"), alert);
    }

    static byte[] savedRecord() throws Exception {
        // Opened with false, so a missing store throws instead of being created; record 1 holds
        // the settings.
        RecordStore store = RecordStore.openRecordStore("FBnB", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    /** The glyph indices of a text, in the game's font order. */
    static byte[] glyphs(String text) {
        byte[] result = new byte[text.length()];
        for (int n = 0; n < result.length; n++) {
            char c = text.charAt(n);
            // Digits give 0 to 9, capitals 10 to 35, small letters from 36, '.' 113 and other
            // characters -1; 'R' gives 27, 'h' 43.
            result[n] = (byte) (c >= 'a' ? c - 'a' + 36 : c >= 'A' ? c - 'A' + 10 : c >= '0' && c <= '9' ? c - '0'
                    : c == '.' ? 113 : -1);
        }
        return result;
    }
}
