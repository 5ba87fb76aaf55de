/*
 * Runs a beat-driven vertical scroller for a MIDP phone as one static state machine behind a
 * full-screen Canvas. Each paint advances the beat clock, then sStateUpdate applies any pending
 * state change (exit of the old state, enter of the new one) and runs the current state's update,
 * which both simulates and draws. paint then queues run, which asks for the next repaint and holds
 * each frame to at least 62 ms. Nearly all data sits in shared static fields: key bits written by
 * the key callbacks, sprites and texts loaded from resources on entry and dropped on exit, and one
 * record store holding options, progress and high scores. A level is a tile background kept in a
 * wrapping off-screen image plus a window of packed objects that step on each beat while the
 * player jumps up one row per beat.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Every field and helper is static, so one instance drives the whole game; the instance only
 * serves the Canvas callbacks and is the Runnable handed to callSerially.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Source of application properties and the target of platformRequest and notifyDestroyed.
     */
    private static MIDlet midlet;
    /**
     * Set at the start of each paint; all draw helpers write through it, so they may only run
     * inside paint.
     */
    private static Graphics graphics;
    /**
     * Set by the constructor from ms-demoMode; it swaps in other root and pause menus and makes
     * sMenuBarAnimate show a banner text.
     */
    private static boolean demoMode;
    /**
     * Opened with platformRequest from text page 4 and when the story is left in mode 9; set to
     * null when ms-demoMode is 1 or when key -7 is pressed on the mode 9 story page.
     */
    private static String demoUrl;
    private static String upSellUrl;
    /**
     * Counts paints; drives the menu backdrop drift, object animation, tap spacing and the shaking
     * effects.
     */
    private static int frameCounter;
    /**
     * Time at which run last stopped waiting; the next run waits until 62 ms after it.
     */
    private static long lastFrameTime;
    /**
     * A 242 by 352 off-screen image created in state 1. In menus it holds a tiled pattern that
     * sBackgroundDraw scrolls; in levels it is a ring of 16 tile rows of 22 pixels that
     * sBackgroundTilesDraw refills.
     */
    private static Image bgImage;
    private static Graphics backGraphics;
    public static Alert pauseAlert;
    public static Command okCommand;
    /**
     * Set before the demo URL is opened so hideNotify does not push the pause alert while the
     * platform takes over.
     */
    public static boolean platformRequestSent = false;
    /**
     * True only when the special property equals debug; enables the cheat keys in
     * sStateStagePlayUpdate.
     */
    private static boolean debugMode;
    /**
     * Bits from sKeycodeToKeyState for the keys held now, written by the key callbacks on the
     * event thread.
     */
    private static int keysDown;
    private static int keysUp;
    /**
     * keysPressed holds keys that went down since the previous frame and keysReleased those that
     * went up; sInputUpdate and sInputUpdateKeyPressed derive both from keysDown.
     */
    private static int keysPressed;
    private static int keysReleased;
    // 256-step sine table scaled by 256
    private static final short[] sineTable;
    /**
     * The one MIDI player; sSoundInitialize stops and closes it before loading another tune.
     */
    private static Player midiPlayer;
    /**
     * Id and one-character resource name of the loaded tune, kept so sSoundPlay can reload it when
     * the player is missing.
     */
    private static int soundLoadedId;
    private static char soundLoadedName;
    private static final Player[] soundPlayers;
    /**
     * Id of the tune last started, or -1 when stopped or muted; sStateMenuMainEnter restarts the
     * menu tune when it reads -1.
     */
    private static int soundPlayingId;
    /**
     * Nine sprite slots loaded on demand: 0 the state 0 image, 1 text glyphs, 2 menu bar, border
     * and backdrop tile, 3 menu ring, arrows and soft keys, 4 HUD, 5 player and effects, 6 stage
     * intro scene, 7 fade overlay and box stipple, 8 the current level's objects.
     */
    private static final Image[] spriteImages;
    // 7 shorts per frame: x, y, width, height, transform, offset x, offset y
    private static final short[][] spriteFrames;
    /**
     * 88 texts from the resource chosen by options[2], each a byte array of glyph indices; every
     * int text id in this class indexes this array.
     */
    private static byte[][] strings;
    /**
     * Fade level 0 to 4: 0 draws nothing, 1 to 3 draw overlay frames and 4 fills black. It is
     * shared by all states, so a state that ends on a full fade hands a black screen to the next
     * one, which usually clears it with sbooleanFadeOut.
     */
    private static int fadeStep;
    /**
     * Open input frames per beat for each difficulty in options[3]; harder settings accept taps on
     * fewer frames around each beat.
     */
    private static final int[] inputWindows;
    private static int scrollSpeed;
    /**
     * One beat lasts scrollPeriod frames (960 / speed, 16 at speed 60); scrollTick counts up from
     * 0 through the beat while scrollCountdown counts down to 0.
     */
    private static int scrollPeriod;
    private static int scrollTick;
    private static int scrollCountdown;
    /**
     * 1 on the two frames at each beat boundary and 0 otherwise; used to flash sprites, pick the
     * alternate large font and count on-beat taps.
     */
    private static int beat;
    /**
     * True while a tap counts as on time; set by sScrollUpdate.
     */
    private static boolean inputWindowOpen;
    /**
     * Frames the input window stays open after each beat (start) and before the next (end), from
     * sScrollInitialize.
     */
    private static int scrollWindowStart;
    private static int scrollWindowEnd;
    /**
     * 106 bytes: seven bytes of packed options and saved game, then 33 three-byte high scores.
     */
    private static byte[] saveData;
    private static int savedDifficulty;
    /**
     * Saved game lives and level; savedLevel 15 means no saved game, because only a value below 10
     * shows the continue menu.
     */
    private static int savedLives;
    private static int savedLevel;
    private static int savedScore;
    private static int previousState;
    private static int currentState;
    /**
     * State ids 0 to 12; sStateSetNext only records nextState and the switch happens at the start
     * of the next sStateUpdate.
     */
    private static int nextState;
    /**
     * Sub-step whose meaning depends on the state: frame count in state 0, sequence step in intro,
     * complete and game over, page in the text and story states, countdown in play.
     */
    private static int stateStep;
    /**
     * Meaning depends on the state: in play, whether the world advances; in the text page, true
     * starts closing; in story and end, false starts the final fade; in the intro, hideNotify
     * clears it to send the player to the pause menu; in sPlayerDraw it enables the hit blink.
     */
    private static boolean stateActive;
    private static byte[] textTitle;
    /**
     * Title and laid-out pages (see sShortArrayLayout) for the text page, story and complete
     * screens.
     */
    private static short[] textLines;
    /**
     * Height of the wrapping menu backdrop; both arguments are 352, the height of bgImage.
     */
    private static final int wrapHeight;
    /**
     * Options by index, as the code uses them: 0 nonzero mutes music, 1 zero allows vibration, 2
     * picks the text resource, 3 difficulty, 4 level, 5 game mode, 6 which page state 4 shows.
     */
    private static final byte[] options;
    // 4 bytes per menu item: title string, icon, flags/option count, target
    private static final byte[] menuItems;
    /**
     * Menus by id: element 0 is the title text (-1 for none) and the rest are item ids into
     * menuItems. The constructor may replace entries 0 and 8 with the demo and up-sell variants.
     */
    private static final byte[][] menus;
    /**
     * Y of the menu bar sprite, eased 4 pixels a frame toward menuBarTarget.
     */
    private static int menuBarY;
    private static int menuBarTarget;
    /**
     * Y of the ring centre: 221 in the main menu, 202 in the pause menu and 185 in state 1.
     */
    private static int menuCenterY;
    private static int menuCurrent;
    /**
     * Parent menu ids, one per nibble with the nearest in the low nibble; back is allowed only
     * while menuCurrent differs from that nibble.
     */
    private static int menuStack;
    /**
     * Flags byte of the chosen item while the ring closes; 0 when no action is pending.
     */
    private static int menuAction;
    private static int menuSelection;
    /**
     * Extra angle in 256ths of a turn, adjusted until the selected item stands at the top.
     */
    private static int menuRotation;
    /**
     * Runs 0 to 256 while the ring opens and 256 to 512 while it closes after a choice; it is also
     * added to every item angle, so the ring spins as it opens and closes.
     */
    private static int menuAnim;
    /**
     * Laid-out info box for the selected item; null until built and cleared whenever the ring
     * moves or an option value changes.
     */
    private static short[] infoBoxRows;
    private static int dialogClosedHeight;
    private static int dialogOpenHeight;
    /**
     * The box height and centre move from the closed values to the open ones (and back) by 8 and 4
     * pixels a frame.
     */
    private static int dialogHeight;
    private static int dialogClosedY;
    private static int dialogOpenY;
    private static int dialogY;
    /**
     * First node of each of the three draw layers in sortList, or -1 for an empty layer.
     */
    private static final short[] sortListHeads;
    private static int lives;
    /**
     * Runs 0 to 6; a hit with none left costs a life and refills it.
     */
    private static int energy;
    private static int totalScore;
    private static int levelScore;
    /**
     * levelScore builds during a level and drains into totalScore on the complete screen;
     * nextLifeScore rises 20000 at each extra life and is compared with levelScore.
     */
    private static int nextLifeScore;
    /**
     * Nodes of three shorts: bottom y, next node, object index or -1 for the player.
     */
    private static short[] sortList;
    /**
     * Layout of the level 0 hint, shown for hintTimer frames at page hintPage after a missed tap.
     */
    private static short[] hintRows;
    private static int hintTimer;
    private static int hintPage;
    /**
     * Number of tile rows in the level; bgRow and the player rows count pairs of tile rows, 44
     * pixels each.
     */
    private static int bgRows;
    /**
     * Tiles whose index is at or above these limits hurt: the first applies while landed, the
     * second while jumping and for sideways moves.
     */
    private static int bgHazardGround;
    private static int bgHazardAir;
    private static Image bgTiles;
    /**
     * Per tile, 11 to a row: a drawRegion transform in the low 3 bits and the tile's column in the
     * tile sheet.
     */
    private static byte[] bgTileTransforms;
    private static byte[] bgTileIndices;
    /**
     * Tile rows last drawn into the bgImage ring, as a half-open range.
     */
    private static int bgDrawnFirstRow;
    private static int bgDrawnEndRow;
    private static int bgStartRow;
    /**
     * Top visible 44-pixel row; it starts at bgStartRow and drops by one each beat, stopping at
     * -1.
     */
    private static int bgRow;
    /**
     * World y at the top of the screen; world y minus cameraY gives screen y.
     */
    private static int cameraY;
    /**
     * Three bytes per object type: first sprite frame; animation with frame count in the low
     * nibble and frame delay in the high nibble; flags with bit 0 ping-pong, bit 1 keep looping,
     * bit 2 beat-synced, bits 3-4 draw layer and bits 5-7 kind.
     */
    private static byte[] fgTypes;
    private static int fgSwapTypeFrom;
    /**
     * Type bits, already shifted to bit 26, of objects that change into the other type once their
     * row is at least playerRow - 2.
     */
    private static int fgSwapTypeTo;
    // 3 ints per object: packed state (bit 31 gone, bits 26-30 type, 16-25 row,
    // 13-15 column, 9-12 animation frame, 8 animation stopped, 0-7 movement), x, y
    private static int[] fgObjects;
    private static int fgFirst;
    /**
     * Active objects lie in fgObjects[fgFirst, fgEnd); sForegroundClean moves both ends as the
     * view rises.
     */
    private static int fgEnd;
    /**
     * Lives at the start of a game, by difficulty.
     */
    private static final int[] startingLives;
    private static int comboCount;
    /**
     * comboCount counts on-beat taps since the last miss or hit; five of them make sHudDraw set
     * comboBonus, which doubles points and absorbs the next hit.
     */
    private static boolean comboBonus;
    /**
     * frameCounter at the last tap, used for tap spacing and the combo timing.
     */
    private static int lastInputFrame;
    /**
     * False after a tap that came too early or outside the window, until the player rests; shown
     * by the HUD lights.
     */
    private static boolean inputOk;
    /**
     * Frames of protection after a hit, starting at 48; the player blinks and hazard tiles neither
     * hurt nor block sideways moves meanwhile.
     */
    private static int invulnerableTimer;
    private static int playerColumn;
    private static int playerRow;
    /**
     * Drawn position in 1/256 pixel; it eases toward the cell given by playerColumn and playerRow.
     */
    private static int playerX;
    private static int playerY;
    /**
     * Set by a grab tap and cleared on landing; collectibles and some obstacle kinds only touch
     * the player while it is set.
     */
    private static boolean playerGrabbing;
    /**
     * Frames since the last jump frame change; the jump frame advances every second frame.
     */
    private static int jumpTimer;
    /**
     * Player sprite frame: 0 to 2 while jumping, 3 once landed.
     */
    private static int playerFrame;
    /**
     * Four slots of age, x and y for the score and life pop-ups.
     */
    private static final short[] effectQueue;
    /**
     * Single pickup sparkle: frames 0 to 3 play and 4 means none; its position is in screen space.
     */
    private static int effectFrame;
    private static int effectX;
    private static int effectY;
    /**
     * effectQueueEnd is -1 when the queue is empty, else the slot after the newest entry.
     */
    private static int effectQueueEnd;
    private static int effectQueueStart;
    /**
     * Colour the state 0 rectangle fades to from white over eight frames.
     */
    private static final byte[] logoColor;
    /**
     * x, y pairs of the clouds in the intro scene.
     */
    private static final int[] cloudPositions;
    /**
     * The intro lasts at least 2.5 seconds from entry, level loading included.
     */
    private static long levelIntroEndTime;
    /**
     * scrollTick when play was last left while running, so play resumes on the same beat phase.
     */
    private static int pausedScrollTick;
    private static final byte[] bonusTally;
    /**
     * Top of the centred story block.
     */
    private static int storyY;
    private static Image endImage;
    public static int debugLineCount;
    /**
     * Overlay of up to debugLineCount strings drawn over each frame, stopping at the first null
     * entry.
     */
    public static int debugLineHeight;
    public static int debugLineWidth;
    public static String[] debugLines;
    public static Font debugFont;

    static {
        // A full turn is 256 steps and values run from -256 to 256, so radius * sin >> 8 gives a
        // pixel offset; sIntCos reads 64 steps ahead.
        sineTable = new short[]{0, 6, 13, 19, 25, 31, 38, 44, 50, 56, 62, 68, 74, 80, 86, 92, 98, 104, 109, 115, 121, 126,
                132, 137, 142, 147, 152, 157, 162, 167, 172, 177, 181, 185, 190, 194, 198, 202, 206, 209, 213, 216, 220,
                223, 226, 229, 231, 234, 237, 239, 241, 243, 245, 247, 248, 250, 251, 252, 253, 254, 255, 255, 256, 256,
                256, 256, 256, 255, 255, 254, 253, 252, 251, 250, 248, 247, 245, 243, 241, 239, 237, 234, 231, 229, 226,
                223, 220, 216, 213, 209, 206, 202, 198, 194, 190, 185, 181, 177, 172, 167, 162, 157, 152, 147, 142, 137,
                132, 126, 121, 115, 109, 104, 98, 92, 86, 80, 74, 68, 62, 56, 50, 44, 38, 31, 25, 19, 13, 6, 0, -6, -13,
                -19, -25, -31, -38, -44, -50, -56, -62, -68, -74, -80, -86, -92, -98, -104, -109, -115, -121, -126,
                -132, -137, -142, -147, -152, -157, -162, -167, -172, -177, -181, -185, -190, -194, -198, -202, -206,
                -209, -213, -216, -220, -223, -226, -229, -231, -234, -237, -239, -241, -243, -245, -247, -248, -250,
                -251, -252, -253, -254, -255, -255, -256, -256, -256, -256, -256, -255, -255, -254, -253, -252, -251,
                -250, -248, -247, -245, -243, -241, -239, -237, -234, -231, -229, -226, -223, -220, -216, -213, -209,
                -206, -202, -198, -194, -190, -185, -181, -177, -172, -167, -162, -157, -152, -147, -142, -137, -132,
                -126, -121, -115, -109, -104, -98, -92, -86, -80, -74, -68, -62, -56, -50, -44, -38, -31, -25, -19, -13,
                -6};
        midiPlayer = null;
        soundLoadedId = -1;
        soundPlayers = new Player[3];
        soundPlayingId = -1;
        spriteImages = new Image[9];
        spriteFrames = new short[9][];
        inputWindows = new int[]{8, 6, 4};
        previousState = -1;
        currentState = -1;
        nextState = -1;
        wrapHeight = sIntMin(352, 352);
        options = new byte[7];
        // Flags in byte 2: bits 5-6 choose the action (0 cycles an option, 32 goes to the state in
        // the low nibble, 64 opens the menu in the low nibble, 96 goes back), bit 4 also stores a
        // packed value from byte 3 into options, bit 7 gives an info box; for option items the low
        // nibble is the number of values and byte 3 names the option.
        menuItems = new byte[]{55, 14, 86, 5, 30, 15, 90, 85, 47, 16, 66, 0, 31, 17, 69, 0, 49, 18, 65, 0, 46, 39, 96, 0, 62,
                23, -84, 0, 50, 12, 2, 0, 57, 32, 2, 1, 41, 31, 68, 0, 29, 38, 67, 0, 22, 21, 96, 0, 62, 23, -76, 54,
                35, 7, 112, 2, 36, 6, 112, 18, 37, 8, 112, 34, 40, 9, 112, 50, 38, 10, 112, 66, 39, 11, 112, 82, 33, 37,
                52, 22, 20, 36, 52, 38, 45, 19, -41, 5, 23, 20, -75, 21, 32, 22, 52, 6, 25, 28, 58, 3, 26, 29, 58, 19,
                27, 30, 58, 35, 23, 15, 96, 0, 44, 51, 73, 0, 62, 23, -93, 0, 54, 15, 37, 0, 24, 28, 3, 3, 53, 40, -127,
                4, 52, 12, 50, 0, 51, 13, 50, 16, 2, 7, 92, 2, 3, 6, 92, 18, 4, 8, 92, 34, 7, 9, 92, 50, 5, 10, 92, 66,
                6, 11, 92, 82, 12, 35, 52, 70, 19, 15, 58, 101, 44, 51, 78, 0, 62, 23, -70, -123, 18, 18, 79, 0, 62, 23,
                -70, -107, 10, 34, 52, 86};
        menus = new byte[][]{{44, 0, 1, 2, 3, 4}, {49, 5, 6}, {47, 7, 8, 9, 10, 11}, {29, 5, 12},
                {41, 13, 14, 15, 16, 17, 18}, {31, 19, 20, 11}, {55, 22, 21, 23, 11}, {45, 24, 25, 26, 11},
                {48, 27, 7, 8, 28, 4}, {44, 5, 29}, {30, 32, 30, 23, 11, 31}, {-1, 35, 36, 37, 38, 39, 40},
                {-1, 33, 34}, {55, 21, 23, 11}, {44, 5, 44}, {18, 5, 46}, {44, 41, 42, 2, 3, 4},
                {44, 0, 1, 47, 2, 3, 4}, {44, 41, 42, 47, 2, 3, 4}, {48, 27, 7, 8, 43, 45}};
        sortListHeads = new short[3];
        startingLives = new int[]{4, 2, 0};
        effectQueue = new short[12];
        logoColor = new byte[]{-100, 0, 16};
        cloudPositions = new int[]{31, 64, 200, 94, 100, 195};
        bonusTally = new byte[12];
        debugFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /**
     * Builds the alert on first use. It stays until Ok returns the display to the game canvas.
     */
    private static Alert sPauseAlertGet() {
        if (pauseAlert == null) {
            pauseAlert = new Alert(null, "Game Paused", null, AlertType.ALARM);
            if (okCommand == null) {
                okCommand = new Command("Ok", Command.OK, 1);
            }
            pauseAlert.addCommand(okCommand);
            pauseAlert.setCommandListener(new CommandListener() {
                public final void commandAction(Command command, Displayable displayable) {
                    // Only the Ok command on this alert acts; it shows the game canvas again.
                    if (command == GameCanvas.okCommand && displayable == GameCanvas.pauseAlert) {
                        GameMidlet.s_oDisplay.setCurrent(GameMidlet.s_oGame);
                    }
                }
            });
            pauseAlert.setTimeout(Alert.FOREVER);
        }
        return pauseAlert;
    }

    /**
     * Reads the demo and up-sell properties, chooses the menu variants, sets up input and a
     * 60-speed beat and queues state 0; nothing is drawn before the first paint.
     */
    public GameCanvas(MIDlet midlet) {
        GameCanvas.midlet = midlet;
        sDebugInitialize();
        String demoModeProperty;
        // Demo mode needs both ms-demoMode and ms-demoUrl: 2 turns it on with the URL, 1 turns it
        // on without the URL; any other number leaves it off with the URL kept, and a non-number
        // is only logged.
        if ((demoModeProperty = GameCanvas.midlet.getAppProperty("ms-demoMode")) != null) {
            demoUrl = GameCanvas.midlet.getAppProperty("ms-demoUrl");
            if (demoUrl != null) {
                try {
                    int mode;
                    if ((mode = Integer.parseInt(demoModeProperty)) == 2) {
                        demoMode = true;
                    } else if (mode == 1) {
                        demoMode = true;
                        demoUrl = null;
                    }
                } catch (Throwable e) {
                    System.err.println("Exception in the GameCanvas constructor: " + e);
                }
            }
        }
        // Up-sell follows the same rules but only changes which root menu is used.
        int upSell = 0;
        String upSellProperty;
        if ((upSellProperty = GameCanvas.midlet.getAppProperty("ms-upSell")) != null) {
            upSellUrl = GameCanvas.midlet.getAppProperty("ms-upSellUrl");
            if (upSellUrl != null) {
                try {
                    int mode;
                    if ((mode = Integer.parseInt(upSellProperty)) == 2) {
                        upSell = 1;
                    } else if (mode == 1) {
                        upSell = 1;
                        upSellUrl = null;
                    }
                } catch (Throwable e) {
                    System.err.println("Exception in the GameCanvas constructor: " + e);
                }
            }
        }
        // Root menu 0 becomes variant 16, 17 or 18, and demo mode also replaces pause menu 8 with
        // 19; the entries are shared, so this must happen before any menu opens.
        if (demoMode) {
            if (upSell != 0) {
                menus[0] = menus[18];
            } else {
                menus[0] = menus[16];
            }
            menus[8] = menus[19];
        } else if (upSell != 0) {
            menus[0] = menus[17];
        }
        debugLineCount = 20;
        debugLines = new String[debugLineCount];
        debugLineHeight = 15;
        debugLineWidth = 170;
        sInputReset();
        // The beat runs from the first frame so the state 0 image can pulse; options[3] is still 0
        // here, giving the widest window.
        sScrollInitialize(60);
        setFullScreenMode(true);
        sStateSetNext(0);
    }

    private static final void sDebugInitialize() {
        String special;
        // Debug mode needs the special property to equal debug exactly.
        debugMode = (special = midlet.getAppProperty("special")) != null && special.equals("debug");
    }

    private static final void sInputReset() {
        keysDown = 0;
        keysUp = ~keysDown;
        keysPressed = 0;
        keysReleased = 0;
    }

    private static final void sInputUpdate() {
        // Runs first in every sStateUpdate. keysPressed still holds the keys that were up at the
        // previous frame start, so ANDing with keysDown keeps only those that went down since;
        // keysReleased likewise keeps last frame's held keys that are up now. A key pressed and
        // released between two frame starts shows in neither.
        keysUp = ~keysDown;
        keysPressed &= keysDown;
        keysReleased &= keysUp;
    }

    private static final void sInputUpdateKeyPressed() {
        // Runs last in sStateUpdate and seeds the next frame's edge detection; after it,
        // keysPressed no longer means new presses until the next sInputUpdate.
        keysPressed = keysUp;
        keysReleased = keysDown;
    }

    /**
     * One bit per key; the negative codes are device keys. Unknown codes give 0 and are ignored.
     */
    private static int sKeycodeToKeyState(int keyCode) {
        // Masks used elsewhere: 0x140 is -11 and -7; 0x112404 is -3, 1, 4, 7 and star; 0xc9008 is
        // -4, 3, 6, 9 and pound; 0x24a30 is -5, -6, 0, 2, 5 and 8; 0x20 is -6 alone.
        switch (keyCode) {
            case -11:
                return 256;
            case -8:
                return 128;
            case -7:
                return 64;
            case -6:
                return 32;
            case -5:
                return 16;
            case -4:
                return 8;
            case -3:
                return 4;
            case -2:
                return 2;
            case -1:
                return 1;
            case KEY_POUND:
                return 524288;
            case KEY_STAR:
                return 1048576;
            case KEY_NUM0:
                return 512;
            case KEY_NUM1:
                return 1024;
            case KEY_NUM2:
                return 2048;
            case KEY_NUM3:
                return 4096;
            case KEY_NUM4:
                return 8192;
            case KEY_NUM5:
                return 16384;
            case KEY_NUM6:
                return 32768;
            case KEY_NUM7:
                return 65536;
            case KEY_NUM8:
                return 131072;
            case KEY_NUM9:
                return 262144;
            default:
                return 0;
        }
    }

    public final void keyPressed(int keyCode) {
        // Runs on the event thread between paints and only sets bits, so repeats of a held key
        // change nothing.
        keysDown |= sKeycodeToKeyState(keyCode);
    }

    public final void keyReleased(int keyCode) {
        // Clears the key's bit; an unknown code maps to 0 and clears nothing.
        keysDown &= ~sKeycodeToKeyState(keyCode);
    }

    private static final int sIntMax(int first, int second) {
        if (first >= second) {
            return first;
        }
        return second;
    }

    private static final int sIntMin(int first, int second) {
        if (first < second) {
            return first;
        }
        return second;
    }

    private static final int sIntSin(int angle) {
        // The mask wraps any angle into one turn, so negative or growing angles work: -1 reads
        // entry 255.
        return sineTable[angle & 0xff];
    }

    private static final int sIntCos(int angle) {
        // Cosine is sine a quarter turn on: cos(0) reads entry 64, which is 256.
        return sineTable[angle + 64 & 0xff];
    }

    private static final void sSoundInitialize(int id, char name) {
        // Only one tune is held: the old player is stopped if running, deallocated and closed
        // before the next resource is opened.
        if (midiPlayer != null) {
            if (midiPlayer.getState() == Player.STARTED) {
                try {
                    midiPlayer.stop();
                } catch (MediaException e) {
                    System.err.println("Exception in GameCanvas.sSoundInitialize: " + e);
                }
            }
            midiPlayer.deallocate();
            midiPlayer.close();
            midiPlayer = null;
        }
        try {
            // The resource is the one-character name plus .mid at the root of the jar.
            midiPlayer = Manager.createPlayer(GameMidlet.s_oGame.getClass().getResourceAsStream("/" + name + ".mid"), "audio/midi");
            // prefetch is repeated until the player reports PREFETCHED; a MediaException or
            // IOException ends the attempt and leaves the stored id and name unchanged.
            while (midiPlayer.getState() != Player.PREFETCHED) {
                midiPlayer.prefetch();
            }
            soundLoadedId = id;
            soundLoadedName = name;
        } catch (MediaException e) {
            System.err.println("Exception in GameCanvas.sSoundInitialize: " + e);
        } catch (IOException e) {
            System.err.println("Exception in GameCanvas.sSoundInitialize: " + e);
        }
    }

    private static final void sSoundPlay(int id, int loopCount) {
        // A mismatched id only prints a message; the tune already loaded is the one played.
        if (id != soundLoadedId) {
            System.out.println("jakies nieporozumienie");
        }
        // Muted music starts nothing and leaves soundPlayingId at -1.
        if (options[0] != 0) {
            soundPlayingId = -1;
            return;
        }
        // midiPlayer is null when the last load failed, so the stored id and name allow a retry.
        if (midiPlayer == null) {
            sSoundInitialize(soundLoadedId, soundLoadedName);
        }
        // The whole sequence repeats until the player reports STARTED; an attempt that throws
        // gives up.
        do {
            try {
                midiPlayer.setLoopCount(loopCount);
                VolumeControl volume = (VolumeControl) midiPlayer.getControl("VolumeControl");
                if (volume != null) {
                    volume.setLevel(50);
                }
                midiPlayer.prefetch();
                midiPlayer.setMediaTime(0L);
                midiPlayer.start();
                soundPlayingId = id;
            } catch (Exception e) {
                System.err.println("Exception in GameCanvas.sSoundPlay: " + e);
                System.err.println("Exception in GameCanvas.sSoundPlay: " + e.getClass());
                System.err.println("Exception in GameCanvas.sSoundPlay: " + e.getMessage());
                e.printStackTrace();
                break;
            }
        } while (midiPlayer.getState() != Player.STARTED);
    }

    private static final void sSoundStop() {
        try {
            if (midiPlayer != null) {
                // Stops but keeps the player prefetched, so sSoundPlay can restart it without
                // reloading.
                if (midiPlayer.getState() == Player.STARTED) {
                    midiPlayer.stop();
                }
                soundPlayingId = -1;
            }
        } catch (MediaException e) {
            System.err.println("Exception in GameCanvas.sSoundStop: " + e);
        }
    }

    private static final int sSoundQuery() {
        return soundPlayingId;
    }

    private static final void sSoundRelease(int index) {
        // Stops the music and clears soundPlayers[index]; midiPlayer stays open until the next
        // sSoundInitialize.
        sSoundStop();
        soundPlayers[index] = null;
    }

    private static final byte[] sRMSDataLoad() {
        byte[] data = null;
        try {
            RecordStore store;
            // The store holds one record with id 1: it is read when any record exists, otherwise
            // null is returned so sSettingsLoad builds defaults.
            if ((store = RecordStore.openRecordStore("FBnB", true)).getNumRecords() != 0) {
                data = store.getRecord(1);
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            System.err.println("Exception in GameCanvas.sRMSDataLoad: " + e);
        }
        return data;
    }

    private static final void sRMSDataSave(byte[] data) {
        try {
            RecordStore store;
            // Record 1 is overwritten when the store has records, otherwise it is added as the
            // first one.
            if ((store = RecordStore.openRecordStore("FBnB", true)).getNumRecords() != 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            System.err.println("Exception in GameCanvas.sRMSDataSave: " + e);
        }
    }

    private static final void sRMSDataErase() {
        try {
            // Deleting the whole store makes the next load return null.
            RecordStore.deleteRecordStore("FBnB");
        } catch (RecordStoreException e) {
            System.err.println("Exception in GameCanvas.sRMSDataErase: " + e);
        }
    }

    private static final boolean sSpriteInitialize(int index) {
        // Returns false when the slot is already loaded, which lets sMenuBarBackgroundDraw tell a
        // fresh load; true also comes back after a failed read.
        if (spriteImages[index] != null && spriteFrames[index] != null) {
            return false;
        }
        try {
            char name;
            // Slot 8 is per level, named by the digit of options[4]; other slots take a fixed
            // character computed from the index.
            if (index == 8) {
                name = (char) ('0' + options[4]);
            } else {
                name = (char) (100 + index);
            }
            InputStream stream = GameMidlet.s_oGame.getClass().getResourceAsStream("/" + name + ".spr");
            // Resource layout: a big-endian count of shorts, the 7-short frame records, then image
            // data read to the end of the stream.
            int count = (stream.read() & 0xff) << 8 | stream.read() & 0xff;
            short[] frames = new short[count];
            spriteFrames[index] = frames;
            for (int n = 0; n < count; n++) {
                frames[n] = (short) ((stream.read() & 0xff) << 8 | stream.read() & 0xff);
            }
            spriteImages[index] = Image.createImage(stream);
            stream.close();
        } catch (IOException e) {
            System.err.println("Exception in GameCanvas.sSpriteInitialize: " + e);
        }
        return true;
    }

    private static final short sShortSpriteWidth(int sprite, int frame) {
        if (spriteImages[sprite] == null) {
            return 0;
        }
        int offset = frame * 7;
        short[] frames = spriteFrames[sprite];
        // Transform values 4 to 7 (bit 2 set in the Sprite transform constants) turn by 90 or 270
        // degrees, so the stored width and height swap on screen.
        if ((frames[offset + 4] & 4) != 0) {
            return frames[offset + 3];
        }
        return frames[offset + 2];
    }

    private static final short sShortSpriteHeight(int sprite, int frame) {
        if (spriteImages[sprite] == null) {
            return 0;
        }
        int offset = frame * 7;
        short[] frames = spriteFrames[sprite];
        if ((frames[offset + 4] & 4) != 0) {
            return frames[offset + 2];
        }
        return frames[offset + 3];
    }

    private static final short sShortSpriteOffsetX(int sprite, int frame) {
        if (spriteImages[sprite] == null) {
            return 0;
        }
        return spriteFrames[sprite][frame * 7 + 5];
    }

    private static final short sShortSpriteOffsetY(int sprite, int frame) {
        if (spriteImages[sprite] == null) {
            return 0;
        }
        return spriteFrames[sprite][frame * 7 + 6];
    }

    private static final void sSpriteDraw(int sprite, int frame, int x, int y) {
        Image image;
        if ((image = spriteImages[sprite]) != null) {
            int offset = frame * 7;
            short[] frames = spriteFrames[sprite];
            // The stored offsets are subtracted so the frame's anchor point, not its corner, lands
            // on (x, y); 20 is TOP | LEFT.
            graphics.drawRegion(image, frames[offset + 0], frames[offset + 1], frames[offset + 2], frames[offset + 3],
                    frames[offset + 4], x - frames[offset + 5], y - frames[offset + 6], 20);
        }
    }

    private static final void sSpriteRelease(int index) {
        // Clearing both references lets the next sSpriteInitialize reload the slot.
        spriteImages[index] = null;
        spriteFrames[index] = null;
    }

    private static final void sStringInitialize() {
        // Text drawing needs the glyph sheet in slot 1, loaded here if absent.
        sSpriteInitialize(1);
        try {
            // The text resource name is one character chosen by options[2].
            char name = (char) (122 - options[2]);
            InputStream stream = GameMidlet.s_oGame.getClass().getResourceAsStream("/" + name + ".txt");
            // Exactly 88 texts, each a big-endian length followed by that many glyph bytes.
            strings = new byte[88][];
            for (int n = 0; n < 88; n++) {
                int length = (stream.read() & 0xff) << 8 | stream.read() & 0xff;
                byte[] text = new byte[length];
                strings[n] = text;
                for (int c = 0; c < length; c++) {
                    text[c] = (byte) (stream.read() & 0xff);
                }
            }
            stream.close();
        } catch (IOException e) {
            System.err.println("Exception in GameCanvas.sStringInitialize: " + e);
        }
    }

    private static final byte[] sByteArrayFromString(String value) {
        int length;
        byte[] text = new byte[length = value.length()];
        for (int n = 0; n < length; n++) {
            char c;
            // Property text becomes glyph indices: digits 0-9, upper case 10-35, lower case 36-61,
            // two punctuation marks get their own glyphs and anything else becomes the breakable
            // space -1.
            if ((c = value.charAt(n)) >= '0' && c <= '9') {
                text[n] = (byte) (c - '0');
            } else if (c >= 'A' && c <= 'Z') {
                text[n] = (byte) (c - 'A' + 10);
            } else if (c >= 'a' && c <= 'z') {
                text[n] = (byte) (c - 'a' + 36);
            } else if (c == '.') {
                text[n] = 113;
            } else if (c == '\'') {
                text[n] = -128;
            } else {
                text[n] = -1;
            }
        }
        return text;
    }

    /**
     * Concatenates with one separator byte between; (byte) -1 is a breakable space and (byte) -3 a
     * line break. The overloads that take an int read that part from the loaded strings.
     */
    private static final byte[] sByteArrayJoin(byte[] first, byte[] second, byte separator) {
        int firstLength = first.length;
        int secondLength = second.length;
        // The result is one byte longer than both inputs together, for the separator.
        byte[] result = new byte[firstLength + 1 + secondLength];
        System.arraycopy(first, 0, result, 0, firstLength);
        result[firstLength] = separator;
        System.arraycopy(second, 0, result, firstLength + 1, secondLength);
        return result;
    }

    private static final byte[] sByteArrayJoin(byte[] first, int second, byte separator) {
        return sByteArrayJoin(first, strings[second], separator);
    }

    private static final byte[] sByteArrayJoin(int first, byte[] second, byte separator) {
        return sByteArrayJoin(strings[first], second, separator);
    }

    private static final byte[] sByteArrayJoin(int first, int second, byte separator) {
        return sByteArrayJoin(strings[first], strings[second], separator);
    }

    private static final byte[] sByteArrayAppendNumber(byte[] text, int value, byte separator) {
        byte[] digits = new byte[10];
        int start = 10;
        // Digits are written back to front into a ten-byte buffer, enough for any int; the
        // do-while gives 0 a single digit. For 205 the buffer ends 2, 0, 5, which are copied after
        // text and one separator.
        do {
            start--;
            digits[start] = (byte) (value % 10);
        } while ((value /= 10) != 0);
        int count = 10 - start;
        int length;
        byte[] result = new byte[(length = text.length) + 1 + count];
        System.arraycopy(text, 0, result, 0, length);
        result[length] = separator;
        System.arraycopy(digits, start, result, length + 1, count);
        return result;
    }

    private static final byte[] sByteArrayAppendNumber(int text, int value, byte separator) {
        return sByteArrayAppendNumber(strings[text], value, separator);
    }

    private static final byte[] sByteArrayNumberPair(int first, int second, byte separator) {
        byte[] digits = new byte[21];
        int start = 21;
        // Builds digits of first, the separator, then digits of second, with no leading text; 21
        // bytes fit two ten-digit numbers and the separator. For (3, 10) with separator 120 the
        // result is 3, 120, 1, 0.
        do {
            start--;
            digits[start] = (byte) (second % 10);
        } while ((second /= 10) != 0);
        start--;
        digits[start] = separator;
        do {
            start--;
            digits[start] = (byte) (first % 10);
        } while ((first /= 10) != 0);
        int count;
        byte[] result = new byte[count = 21 - start];
        System.arraycopy(digits, start, result, 0, count);
        return result;
    }

    private static final void sStringDraw(byte[] text, int x, int y, int maxWidth, int anchor, boolean small) {
        int fontBase;
        int spaceWidth;
        int waveMask;
        // Small text uses glyph frames from 264 with no wave; large text uses frames from 0, or
        // the alternate set at 132 on beat frames, with every other glyph one pixel lower.
        if (small) {
            fontBase = 264;
            spaceWidth = 4;
            waveMask = 0;
        } else if (beat != 0) {
            fontBase = 132;
            spaceWidth = 8;
            waveMask = 1;
        } else {
            fontBase = 0;
            spaceWidth = 8;
            waveMask = 1;
        }
        int length;
        // First pass: glyphs gets an (advance, frame) pair per byte, where frame -1 is an undrawn
        // space and frame -2 ends a line, its advance slot then holding that line's width; height
        // grows 17 per line.
        short[] glyphs = new short[(length = text.length) << 1];
        int height = 17;
        short lineWidth = 1;
        // The Alt widths measure the plain large font against its variant at 132, so a wrap chosen
        // on one frame still fits when the beat switches fonts.
        short lineWidthAlt = 1;
        short wordWidth = 1;
        short wordWidthAlt = 1;
        int count = 0;
        int lastSpace = -1;
        for (int n = 0; n < length; n++) {
            short ch;
            if ((ch = (short) (text[n] & 0xff)) != 253 && ch != 252) {
                // Byte -1 (255) is a breakable space; its slot is remembered so a later overflow
                // can turn it into a line end.
                if (ch == 255) {
                    lastSpace = count;
                    glyphs[count++] = (short) spaceWidth;
                    glyphs[count++] = -1;
                    lineWidth += spaceWidth;
                    lineWidthAlt += spaceWidth;
                    wordWidth = 1;
                    wordWidthAlt = 1;
                } else {
                    short frame;
                    short advance;
                    short advanceAlt;
                    // Byte -2 (254) is a space that never wraps.
                    if (ch == 254) {
                        frame = -1;
                        advance = (short) spaceWidth;
                        advanceAlt = (short) spaceWidth;
                    } else {
                        frame = (short) (ch + fontBase);
                        advance = (short) (sShortSpriteWidth(1, frame) - 1);
                        if (fontBase != 0) {
                            advanceAlt = advance;
                        } else {
                            advanceAlt = (short) (sShortSpriteWidth(1, frame + 132) - 1);
                        }
                    }
                    glyphs[count++] = advance;
                    glyphs[count++] = frame;
                    lineWidth += advance;
                    lineWidthAlt += advanceAlt;
                    wordWidth += advance;
                    wordWidthAlt += advanceAlt;
                    // wrap at the last space once the widest font variant overflows
                    if (lineWidthAlt > maxWidth && lastSpace != -1) {
                        // The ended line's width leaves out the space and the word moved down;
                        // that word's width, which already includes the starting 1, becomes the
                        // new line's width.
                        glyphs[lastSpace] = (short) (lineWidth - spaceWidth - wordWidth + 1);
                        glyphs[lastSpace + 1] = -2;
                        lineWidth = wordWidth;
                        lineWidthAlt = wordWidthAlt;
                        lastSpace = -1;
                        height += 17;
                    }
                }
            } else {
                // Bytes -3 and -4 both force a line end here.
                glyphs[count++] = lineWidth;
                glyphs[count++] = -2;
                lineWidth = 1;
                lineWidthAlt = 1;
                wordWidth = 1;
                wordWidthAlt = 1;
                lastSpace = -1;
                height += 17;
            }
        }
        // Anchor bits are the Graphics values: VCENTER (2) moves y half the height down and TOP
        // (16) the whole height, so y becomes the bottom of the last line; with neither, y is
        // already the bottom.
        if ((anchor & 2) != 0) {
            y += height >> 1;
        } else if ((anchor & 0x10) != 0) {
            y += height;
        }
        x--;
        // glyphs are drawn backwards, from the last line to the first
        while (count != 0) {
            int drawX = x;
            // drawX starts at the line's right edge: HCENTER adds half the width and LEFT the
            // whole width, otherwise x is the right edge; each glyph then steps left by its
            // advance.
            if ((anchor & 1) != 0) {
                drawX += lineWidth >> 1;
            } else if ((anchor & 4) != 0) {
                drawX += lineWidth;
            }
            y -= 17;
            int glyphIndex = 0;
            while (count != 0) {
                count--;
                short frame;
                // A -2 marker ends the current line going backwards and supplies the width of the
                // line above.
                if ((frame = glyphs[count]) == -2) {
                    count--;
                    lineWidth = glyphs[count];
                    break;
                }
                count--;
                drawX -= glyphs[count];
                glyphIndex++;
                if (frame != -1) {
                    // glyphIndex & waveMask alternates 0 and 1 per glyph for large text and stays
                    // 0 for small text.
                    sSpriteDraw(1, frame, drawX, y + (glyphIndex & waveMask));
                }
            }
        }
    }

    private static final void sStringDraw(int text, int x, int y, int maxWidth, int anchor, boolean small) {
        sStringDraw(strings[text], x, y, maxWidth, anchor, small);
    }

    private static final void sNumberDraw(int value, int x, int y, int anchor, boolean small) {
        int fontBase;
        int waveMask;
        if (small) {
            fontBase = 264;
            waveMask = 0;
        } else if (beat != 0) {
            fontBase = 132;
            waveMask = 1;
        } else {
            fontBase = 0;
            waveMask = 1;
        }
        short[] glyphs = new short[20];
        int width = 1;
        int count = 0;
        // Digits are collected least significant first; 20 slots hold an int's ten digit pairs.
        // Drawing walks the buffer backwards, so the most significant digit is drawn first, left
        // to right.
        do {
            int frame = value % 10 + fontBase;
            value /= 10;
            short advance = (short) (sShortSpriteWidth(1, frame) - 1);
            glyphs[count++] = advance;
            glyphs[count++] = (short) frame;
            width += advance;
        } while (value != 0);
        // Unlike sStringDraw, y is a top edge: VCENTER raises it 8 and BOTTOM (32) 17; HCENTER and
        // RIGHT (8) move x left by half or all of the width.
        if ((anchor & 2) != 0) {
            y -= 8;
        } else if ((anchor & 0x20) != 0) {
            y -= 17;
        }
        if ((anchor & 1) != 0) {
            x -= width >> 1;
        } else if ((anchor & 8) != 0) {
            x -= width;
        }
        int glyphIndex = 0;
        while (count != 0) {
            count--;
            sSpriteDraw(1, glyphs[count], x, y + (glyphIndex & waveMask));
            count--;
            x += glyphs[count];
            glyphIndex++;
        }
    }

    // Lays out text into pages of lines; element 0 holds the last page index.
    private static final short[] sShortArrayLayout(byte[] text, int maxWidth, int linesPerPage) {
        int length = text.length;
        // After lines[0], each page begins with a marker equal to -3 minus the index of its end
        // marker, then (advance, frame) pairs, with (width | line << 10, -2) between lines and
        // (width | line count << 10, end marker) closing the page; an end marker doubles as the
        // next page's start. Widths use 10 bits and line numbers 6; the size fits one pair per
        // byte plus the two outer pairs.
        short[] lines = new short[length + 2 << 1];
        lines[0] = 0;
        lines[1] = -3;
        int lineInPage = 1;
        short lineWidth = 1;
        short wordWidth = 1;
        int pageStart = 1;
        int count = 2;
        int lastSpace = -1;
        for (int n = 0; n < length; n++) {
            short ch;
            // Bytes -3 and -4 end the line: -3 starts a line on the same page while there is room,
            // -4 or a full page starts a new page.
            if ((ch = (short) (text[n] & 0xff)) != 253 && ch != 252) {
                if (ch == 255) {
                    lastSpace = count;
                    lines[count++] = 4;
                    lines[count++] = -1;
                    lineWidth += 4;
                    wordWidth = 1;
                } else {
                    short frame;
                    short advance;
                    if (ch == 254) {
                        frame = -1;
                        advance = 4;
                    } else {
                        frame = (short) (ch + 264);
                        advance = (short) (sShortSpriteWidth(1, frame) - 1);
                    }
                    lines[count++] = advance;
                    lines[count++] = frame;
                    lineWidth += advance;
                    wordWidth += advance;
                    if (lineWidth > maxWidth && lastSpace != -1) {
                        // The space before the overflowing word becomes the closing pair of the
                        // line, with the width up to that space.
                        lines[lastSpace++] = (short) ((short) (lineWidth - (4 + wordWidth - 1)) | lineInPage << 10);
                        if (lineInPage < linesPerPage) {
                            lines[lastSpace] = -2;
                            lineInPage++;
                        } else {
                            lines[0]++;
                            lines[lastSpace] = -3;
                            // Closing a page patches its start marker from -3 to -3 minus the end
                            // marker's index: a page ending at index 40 gets -43, which
                            // sLinesCount and sLinesDraw turn back into 40.
                            lines[pageStart] -= lastSpace;
                            pageStart = lastSpace;
                            lineInPage = 1;
                        }
                        lineWidth = wordWidth;
                        lastSpace = -1;
                    }
                }
            } else {
                lines[count++] = (short) (lineWidth | lineInPage << 10);
                if (lineInPage < linesPerPage && ch == 253) {
                    lines[count] = -2;
                    lineInPage++;
                } else {
                    lines[0]++;
                    lines[count] = -3;
                    lines[pageStart] -= count;
                    pageStart = count;
                    lineInPage = 1;
                }
                count++;
                lineWidth = 1;
                wordWidth = 1;
                lastSpace = -1;
            }
        }
        // The last line always closes the last page, so even empty text yields page 0 with one
        // line: lines[2] is 1 | 1 << 10, lines[3] is -3 and lines[1] is -6.
        lines[count++] = (short) (lineWidth | lineInPage << 10);
        lines[count] = -3;
        lines[pageStart] -= count;
        return lines;
    }

    private static final short[] sShortArrayLayout(int text, int maxWidth, int linesPerPage) {
        return sShortArrayLayout(strings[text], maxWidth, linesPerPage);
    }

    private static final int sLinesCount(short[] lines, int page) {
        int index = 1;
        do {
            // Each jump -lines[index] - 3 goes from a page's start marker to its end marker, done
            // page + 1 times; the short before that marker is the last line's header, whose bits
            // 10-15 count the lines. For page 0 ending at 40, lines[1] is -43, the jump lands on
            // 40 and lines[39] is read.
            index = -lines[index] - 3;
        } while (page-- > 0);
        index--;
        return lines[index] >> 10 & 0x3f;
    }

    private static final void sLinesDraw(short[] lines, int x, int y, int page, int anchor) {
        int index = 1;
        do {
            index = -lines[index] - 3;
        } while (page-- > 0);
        index--;
        short header;
        // The closing header gives the page's line count, for vertical anchoring, and the last
        // line's width; drawing then walks backwards from the end marker the way sStringDraw does.
        int lineCount = (header = lines[index]) >> 10 & 0x3f;
        int lineWidth = header & 0x3ff;
        if ((anchor & 2) != 0) {
            y += lineCount * 17 >> 1;
        } else if ((anchor & 0x10) != 0) {
            y += lineCount * 17;
        }
        x--;
        while (true) {
            int drawX = x;
            if ((anchor & 1) != 0) {
                drawX += lineWidth >> 1;
            } else if ((anchor & 4) != 0) {
                drawX += lineWidth;
            }
            y -= 17;
            while (true) {
                index--;
                short frame;
                if ((frame = lines[index]) == -2) {
                    index--;
                    lineWidth = lines[index] & 0x3ff;
                    break;
                }
                // The page's start marker is always -3 or lower, so reaching it ends drawing.
                if (frame <= -3) {
                    return;
                }
                index--;
                drawX -= lines[index];
                if (frame != -1) {
                    sSpriteDraw(1, frame, drawX, y);
                }
            }
        }
    }

    private static final void sStringRelease() {
        sSpriteRelease(1);
        strings = null;
    }

    private static final void sFadeInitialize() {
        sSpriteInitialize(7);
    }

    private static final void sFadeDraw(int step) {
        // Steps 0 to 3 tile one overlay frame every 2 pixels across the width and anything above 3
        // fills black; step 0 also serves as a fixed dim backdrop behind the pause and result
        // screens.
        if (step > 3) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            return;
        }
        for (int x = 0; x < 240; x += 2) {
            sSpriteDraw(7, step, x, 0);
        }
    }

    private static final boolean sbooleanFadeOut() {
        // Draws the current step and lowers it, returning true once it reaches 0 without drawing;
        // from 4 that is four drawn frames, 4 down to 1.
        if (fadeStep == 0) {
            return true;
        }
        sFadeDraw(fadeStep);
        fadeStep--;
        return false;
    }

    private static final boolean sbooleanFadeIn() {
        // From 0 the first call only moves to 1, then steps 1, 2, 3 and 4 are drawn; it returns
        // true while holding at 4, a black screen, and keeps drawing it on later calls.
        if (fadeStep != 0) {
            sFadeDraw(fadeStep);
            if (fadeStep == 4) {
                return true;
            }
        }
        fadeStep++;
        return false;
    }

    private static final void sFadeRelease() {
        sSpriteRelease(7);
    }

    private static final void sScrollInitialize(int speed) {
        // Speed is clamped to 1 to 960 so the period, 960 / speed, is at least 1; with speed 60,
        // the only value passed here, a beat lasts 16 frames.
        if (speed <= 0) {
            scrollSpeed = 1;
        } else if (speed > 960) {
            scrollSpeed = 960;
        } else {
            scrollSpeed = speed;
        }
        scrollPeriod = 960 / scrollSpeed;
        scrollTick = 0;
        scrollCountdown = scrollPeriod - 1;
        beat = 1;
        inputWindowOpen = true;
        int window;
        // A window of w frames splits into (w-1)/2 frames after the beat and w/2-1 before it, plus
        // the two beat frames: w = 8 gives 3 and 3, w = 4 gives 1 and 1, so exactly w frames are
        // open.
        scrollWindowStart = (window = inputWindows[options[3]]) - 1 >> 1;
        scrollWindowEnd = (window >> 1) - 1;
    }

    private static final void sScrollUpdate() {
        // The beat clock does not advance in state 7.
        if (currentState == 7) {
            return;
        }
        // With period 16 the tick runs 0 to 15 while the countdown runs 15 to 0, restarting when
        // the countdown is already 0; ticks 15 and 0 set beat, and the window test covers frames
        // just after tick 0 and just before the countdown ends.
        if (scrollCountdown > 0) {
            scrollTick++;
        } else {
            scrollTick = 0;
            scrollCountdown = scrollPeriod;
        }
        scrollCountdown--;
        boolean open;
        if (scrollTick > 0 && scrollCountdown > 0) {
            beat = 0;
            open = scrollTick <= scrollWindowStart || scrollCountdown <= scrollWindowEnd;
        } else {
            beat = 1;
            open = true;
        }
        inputWindowOpen = open;
    }

    private static final void sSettingsLoad() {
        saveData = sRMSDataLoad();
        // No record yet: the defaults give options[2] 7, which makes sMenuInitialize show menu 11
        // in state 1, savedLevel 15 (no saved game), no lives saved and a stored count of 1 for
        // item 32.
        if (saveData == null) {
            saveData = new byte[106];
            saveData[0] = 56;
            saveData[1] = -16;
            saveData[6] = 1;
        }
        // Byte 0 holds options[1] in bit 0, options[3] in bits 1-2, options[2] in bits 3-5 and the
        // saved difficulty in bits 6-7; byte 1 saved lives low and saved level high; bytes 2-5 the
        // saved score big-endian; byte 6 the count kept in item 32.
        options[1] = (byte) (saveData[0] & 1);
        options[3] = (byte) (saveData[0] >> 1 & 3);
        options[2] = (byte) (saveData[0] >> 3 & 7);
        savedDifficulty = saveData[0] >> 6 & 3;
        savedLives = saveData[1] & 0xf;
        savedLevel = saveData[1] >> 4 & 0xf;
        savedScore = (saveData[2] & 0xff) << 24;
        savedScore |= (saveData[3] & 0xff) << 16;
        savedScore |= (saveData[4] & 0xff) << 8;
        savedScore |= saveData[5] & 0xff;
        sSettingSet(32, saveData[6]);
    }

    private static final void sSettingsSave() {
        // Packs the layout sSettingsLoad reads and writes the whole array, high scores included.
        saveData[0] = (byte) (options[1] & 1);
        saveData[0] |= (options[3] & 3) << 1;
        saveData[0] |= (options[2] & 7) << 3;
        saveData[0] |= (savedDifficulty & 3) << 6;
        saveData[1] = (byte) (savedLives & 0xf | (savedLevel & 0xf) << 4);
        saveData[2] = (byte) (savedScore >> 24);
        saveData[3] = (byte) (savedScore >> 16);
        saveData[4] = (byte) (savedScore >> 8);
        saveData[5] = (byte) savedScore;
        saveData[6] = (byte) sSettingQuery(32);
        sRMSDataSave(saveData);
    }

    private static final void sSettingsReset() {
        // Erases the store but keeps the options in memory; savedLevel 15 hides the saved game,
        // item 32's count goes back to 1, all high scores are zeroed, item 0 points back to menu
        // 13 and the level choice returns to 0.
        sRMSDataErase();
        savedLevel = 15;
        sSettingSet(32, 1);
        for (int n = 7; n < 106; n++) {
            saveData[n] = 0;
        }
        sSettingSet(0, 13);
        options[4] = 0;
    }

    private static final int sIntRecordLoad(int level, int difficulty) {
        // Three bytes per (level, difficulty) slot, with level -1 as the whole-game table: level
        // -1, difficulty 2 gives 13; level 2, difficulty 1 gives 7 + 10 * 3 = 37; level 9,
        // difficulty 2 gives 103, the last slot. Scores keep 24 bits.
        int offset = 7 + ((level + 1) * 3 + difficulty) * 3;
        return (saveData[offset] & 0xff) << 16 | (saveData[offset + 1] & 0xff) << 8 | saveData[offset + 2] & 0xff;
    }

    private static final void sRecordSave(int level, int difficulty, int score) {
        int offset = 7 + ((level + 1) * 3 + difficulty) * 3;
        saveData[offset] = (byte) (score >> 16);
        saveData[offset + 1] = (byte) (score >> 8);
        saveData[offset + 2] = (byte) score;
    }

    private static final void sStateSetNext(int state) {
        // Only records the request; the last call in a frame wins and the switch happens at the
        // start of the next sStateUpdate.
        nextState = state;
    }

    private static final void sStateUpdate() {
        sInputUpdate();
        // Exit handlers still see the old currentState and may read nextState; enter handlers see
        // previousState. A state missing from a switch just skips that step.
        if (nextState != currentState) {
            switch (currentState) {
                case 0:
                    sStateLogoExit();
                    break;
                case 3:
                    sStateMenuMainExit();
                    break;
                case 4:
                    sStateMenuTextExit();
                    break;
                case 5:
                    sStateStageIntroExit();
                    break;
                case 6:
                    sStateStagePlayExit();
                    break;
                case 7:
                    sStateStageMenuExit();
                    break;
                case 8:
                    sStateStageCompleteExit();
                    break;
                case 9:
                    sStateStageGameOverExit();
                    break;
                case 10:
                    sStateStageStoryExit();
                    break;
                case 11:
                    sStateStageEndExit();
                    break;
                default:
                    break;
            }
            previousState = currentState;
            currentState = nextState;
            switch (currentState) {
                case 0:
                    sStateLogoEnter();
                    break;
                case 1:
                    sStateMenuStartEnter();
                    break;
                case 2:
                    sStateMenuTitleEnter();
                    break;
                case 3:
                    sStateMenuMainEnter();
                    break;
                case 4:
                    sStateMenuTextEnter();
                    break;
                case 5:
                    sStateStageIntroEnter();
                    break;
                case 6:
                    sStateStagePlayEnter();
                    break;
                case 7:
                    sStateStageMenuEnter();
                    break;
                case 8:
                    sStateStageCompleteEnter();
                    break;
                case 9:
                    sStateStageGameOverEnter();
                    break;
                case 10:
                    sStateStageStoryEnter();
                    break;
                case 11:
                    sStateStageEndEnter();
                    break;
                case 12:
                    sStateQuitEnter();
                    break;
                default:
                    break;
            }
        }
        // A new state runs its first update in the same frame it is entered.
        switch (currentState) {
            case 0:
                sStateLogoUpdate();
                break;
            case 1:
                sStateMenuStartUpdate();
                break;
            case 2:
                sStateMenuTitleUpdate();
                break;
            case 3:
                sStateMenuMainUpdate();
                break;
            case 4:
                sStateMenuTextUpdate();
                break;
            case 5:
                sStateStageIntroUpdate();
                break;
            case 6:
                sStateStagePlayUpdate();
                break;
            case 7:
                sStateStageMenuUpdate();
                break;
            case 8:
                sStateStageCompleteUpdate();
                break;
            case 9:
                sStateStageGameOverUpdate();
                break;
            case 10:
                sStateStageStoryUpdate();
                break;
            case 11:
                sStateStageEndUpdate();
                break;
            default:
                break;
        }
        sInputUpdateKeyPressed();
    }

    private static final void sMenuBarBackgroundDraw() {
        // The pattern is drawn into bgImage only when the menu sprite was just loaded; it tiles
        // frame 2 of that sheet (its x and y are shorts 14 and 15) in 22 by 44 blocks over the 242
        // by 352 buffer.
        if (sSpriteInitialize(2)) {
            Image image = spriteImages[2];
            short[] frames = spriteFrames[2];
            short tileX = frames[14];
            short tileY = frames[15];
            for (int y = 0; y < wrapHeight; y += 44) {
                for (int x = 0; x < 242; x += 22) {
                    backGraphics.drawRegion(image, tileX, tileY, 22, 44, 0, x, y, 20);
                }
            }
        }
        if (currentState != 3) {
            menuBarTarget = 124;
        } else {
            menuBarTarget = 36;
        }
        // Arriving from state 2 the bar keeps its position and slides to the new target; otherwise
        // it jumps there.
        if (previousState != 2) {
            menuBarY = menuBarTarget;
        }
    }

    private static final void sMenuBarAnimate() {
        if (menuBarY < menuBarTarget - 4) {
            menuBarY += 4;
        } else if (menuBarY > menuBarTarget + 4) {
            menuBarY -= 4;
        } else {
            menuBarY = menuBarTarget;
        }
        // The bar frame is 0 on beat frames and 1 otherwise.
        sSpriteDraw(2, 1 - beat, 120, menuBarY);
        if (demoMode) {
            // Demo builds show a banner text at the top right; anchor 24 is TOP | RIGHT.
            sStringDraw(16, 240, 0, 240, 24, true);
        }
    }

    private static final void sBackgroundDraw() {
        // Horizontal drift follows the sine table between 0 and 256 pixels, wrapped to the
        // 242-pixel width; the vertical offset scrolls one pixel per frame through the 352-pixel
        // pattern.
        int offsetX = (256 + sIntSin(frameCounter) >> 1) % 242;
        int offsetY = frameCounter % wrapHeight;
        int leftWidth = 240 - offsetX;
        int topHeight = 320 - offsetY;
        int srcX = 242 - offsetX;
        int srcY = wrapHeight - offsetY;
        // The four pieces are placed so buffer point (0, 0) lands at (offsetX, offsetY) and the
        // pattern wraps round both screen edges; anchors 20, 24, 36 and 40 put each piece's
        // nearest corner at that point.
        if (topHeight >= 0) {
            if (leftWidth >= 0) {
                graphics.drawRegion(bgImage, 0, 0, leftWidth, topHeight, 0, offsetX, offsetY, 20);
            }
            graphics.drawRegion(bgImage, srcX, 0, offsetX, topHeight, 0, offsetX, offsetY, 24);
        }
        if (leftWidth >= 0) {
            graphics.drawRegion(bgImage, 0, srcY, leftWidth, offsetY, 0, offsetX, offsetY, 36);
        }
        graphics.drawRegion(bgImage, srcX, srcY, offsetX, offsetY, 0, offsetX, offsetY, 40);
    }

    private static final void sBorderDraw() {
        // The border follows the bar: menuBarY 124 gives offset 0 and 36 gives -20, pushing the
        // bottom pieces 20 pixels down and the top strip 20 pixels up.
        int offset = 20 * (menuBarY - 124) / 88;
        sSpriteDraw(2, 3, 120, 320 - offset);
        sSpriteDraw(2, 4, 120, 320 - offset);
        sSpriteDraw(2, 5, 0, 320);
        sSpriteDraw(2, 6, 240, 320);
        for (int x = 0; x < 240; x += 66) {
            sSpriteDraw(2, 7, x, offset);
        }
    }

    private static final void sDividerDraw(int y, int height) {
        // Draws a horizontal band of height pixels centred on y from nested rectangles in fixed
        // colours; the inner bands are skipped when the band is too thin.
        int half = height >> 1;
        graphics.setColor(2238982);
        graphics.fillRect(0, y + half, 240, 1);
        graphics.setColor(4486161);
        graphics.drawRect(-1, y - half, 241, (half << 1) - 1);
        if (--half > 0) {
            graphics.setColor(5612824);
            graphics.fillRect(0, y - half, 240, half << 1);
            half -= 2;
            if (half > 0) {
                graphics.setColor(15398198);
                graphics.fillRect(0, y - half, 240, half);
                graphics.setColor(9882398);
                graphics.fillRect(0, y, 240, half);
            }
        }
    }

    private static final void sMenuBarBackgroundRelease() {
        sSpriteRelease(2);
    }

    private static final void sMenuInitialize() {
        sSpriteInitialize(3);
        menuAction = 0;
        menuSelection = 0;
        menuRotation = 0;
        menuAnim = 0;
        // The pause menu always starts at menu 8 with an empty stack.
        if (currentState == 7) {
            menuCenterY = 202;
            menuStack = 0;
            menuCurrent = 8;
            return;
        }
        if (currentState == 3) {
            int mainMenu;
            // A saved game (savedLevel below 10) chooses menu 6, otherwise menu 13, and item 0's
            // target nibble is rewritten to match.
            if (savedLevel < 10) {
                mainMenu = 6;
            } else {
                mainMenu = 13;
            }
            sSettingSet(0, mainMenu);
            // options[4] is kept below the count stored in item 32.
            if (options[4] >= sSettingQuery(32)) {
                options[4] = 0;
            }
            menuCenterY = 221;
            menuStack = 0;
            // Returning from a finished or lost level skips the root: mode 5 lands in menu 10,
            // other modes in the chosen main menu with the stack at 0, so back leads to the root.
            if (previousState != 8 && previousState != 9) {
                menuCurrent = 0;
            } else {
                if (options[5] != 5) {
                    menuCurrent = mainMenu;
                    return;
                }
                menuCurrent = 10;
            }
        } else {
            // State 1: options[2] of 6 or more, as on a fresh save, shows menu 11 and resets
            // options[2] to 0, otherwise menu 12; in both the stack equals the current menu, so
            // there is no back.
            if (options[2] < 6) {
                menuCenterY = 185;
                menuStack = 12;
                menuCurrent = 12;
                return;
            }
            menuCenterY = 185;
            menuStack = 11;
            menuCurrent = 11;
            options[2] = 0;
        }
    }

    private static final int sSettingQuery(int item) {
        // The low nibble of an item's flags: the value count of option items, the target of action
        // items, and a stored count for item 32.
        return menuItems[item * 4 + 2] & 0xf;
    }

    private static final void sSettingSet(int item, int value) {
        int offset = item * 4 + 2;
        // Only the low nibble changes; the action bits stay.
        menuItems[offset] = (byte) (menuItems[offset] & ~0xf | value & 0xf);
    }

    private static final short[] sShortArrayInfoBox(int item) {
        byte[] text;
        // Items 6 and 46 have a box only in the pause menu, 21 only without a saved game; 22
        // describes the saved level and difficulty; 32 appears only while fewer than ten levels
        // are counted and options[4] is at the last counted one. Text is laid out 182 wide with no
        // page limit.
        switch (item) {
            case 6:
            case 46:
                if (currentState != 7) {
                    return null;
                }
                text = strings[60];
                break;
            case 12:
                text = strings[59];
                break;
            case 21:
                if (savedLevel >= 10) {
                    return null;
                }
                text = strings[61];
                break;
            case 22:
                text = sByteArrayJoin(
                        sByteArrayJoin(sByteArrayAppendNumber(53, savedLevel + 1, (byte) -1), 8, (byte) -1),
                        25 + savedDifficulty, (byte) -1);
                break;
            case 29:
            case 44:
                text = strings[58];
                break;
            case 32: {
                int unlocked;
                if ((unlocked = sSettingQuery(32)) < 10 && options[4] + 1 >= unlocked) {
                    text = sByteArrayJoin(sByteArrayAppendNumber(42, unlocked + 1, (byte) -1), 43, (byte) -1);
                    break;
                }
                return null;
            }
            default:
                return null;
        }
        return sShortArrayLayout(text, 182, 100);
    }

    // Updates and draws the rotating ring menu; returns true once it is idle and accepts input.
    private static final boolean sbooleanMenuUpdate() {
        boolean ready;
        // While an action is pending the ring closes: menuAnim runs from 256 to 512 in steps of
        // 16, then the action applies and the next menu opens from 0.
        if (menuAction != 0) {
            ready = false;
            if (menuAnim < 512) {
                menuAnim += 16;
            } else {
                // Action 32 changes state, 64 pushes the current menu and opens the one in the low
                // nibble, 96 pops back; in pause menu 8, going back resumes play.
                switch (menuAction & 0x60) {
                    case 32:
                        sStateSetNext(menuAction & 0xf);
                        break;
                    case 64:
                        menuStack = menuStack << 4 | menuCurrent;
                        menuCurrent = menuAction & 0xf;
                        break;
                    case 96:
                        if (menuCurrent == 8) {
                            sStateSetNext(6);
                            break;
                        }
                        menuCurrent = menuStack & 0xf;
                        menuStack >>>= 4;
                        break;
                    default:
                        break;
                }
                menuAnim = 0;
                menuSelection = 0;
                menuRotation = 0;
                menuAction = 0;
            }
        } else if (menuAnim < 256) {
            ready = false;
            menuAnim += 16;
        } else {
            ready = true;
            menuAnim = 256;
        }
        byte[] menu;
        int itemCount = (menu = menus[menuCurrent]).length - 1;
        int step = 256 / itemCount;
        // Radius follows sin(menuAnim / 4): 0 at menuAnim 0, full at 256 and 0 again at 512. With
        // 5 items it is (20 + 40) = 60 pixels and items are 51 steps apart.
        int radius = (20 + 8 * itemCount) * sIntSin(menuAnim >> 2) >> 8;
        byte title = menu[0];
        // The title sits 68 pixels above the top of the ring.
        int titleY = menuCenterY - radius - 34 - 34;
        if (ready) {
            // rotate the ring until the selected item sits on top
            int nudge = step / 8;
            int angle;
            boolean cosNotPositive;
            // Angle 0 is straight up. In the lower-left quarter, or on the right while a nudge
            // still stays short of a full turn, the ring turns by adding a nudge; within a nudge
            // of the top it snaps by subtracting the whole angle; otherwise it turns back a nudge.
            // ready stays false while turning, so keys wait.
            if ((cosNotPositive = sIntCos(angle = menuRotation + step * menuSelection) <= 0) && sIntSin(angle) < 0
                    || !cosNotPositive && sIntSin(angle + nudge) < 0) {
                ready = false;
                menuRotation += nudge;
            } else if (!cosNotPositive && sIntSin(angle - nudge) <= 0) {
                menuRotation -= angle;
            } else {
                ready = false;
                menuRotation -= nudge;
            }
        }
        if (title >= 0) {
            sDividerDraw(titleY - 8, 20);
            sStringDraw(title, 120, titleY, 240, 33, false);
        }
        int frame;
        // Item backings blink on the beat only while the ring is idle.
        if (ready) {
            frame = beat;
        } else {
            frame = 0;
        }
        int angle = menuRotation + menuAnim;
        // All backings are drawn before any icon, so no backing covers a neighbouring icon.
        for (int n = 0; n < itemCount; n++) {
            sSpriteDraw(3, frame, 120 + (radius * sIntSin(angle) >> 8), menuCenterY - (radius * sIntCos(angle) >> 8));
            angle += step;
        }
        angle = menuRotation + menuAnim;
        for (int n = 0; n < itemCount; n++) {
            int itemX = 120 + (radius * sIntSin(angle) >> 8);
            int itemY = menuCenterY - (radius * sIntCos(angle) >> 8);
            int itemOffset = menu[1 + n] * 4;
            int icon = menuItems[itemOffset + 1] & 0xff;
            // An option item's icon is its base frame plus the option's current value, so each
            // value has its own frame.
            if ((menuItems[itemOffset + 2] & 0x60) == 0) {
                icon += options[menuItems[itemOffset + 3] & 0xf];
            }
            sSpriteDraw(3, icon, itemX, itemY);
            angle += step;
        }
        // infoBoxRows is dropped whenever the ring moves, so it is rebuilt for the item that ends
        // on top.
        if (!ready) {
            infoBoxRows = null;
            return false;
        }
        byte item;
        int itemOffset = (item = menus[menuCurrent][1 + menuSelection]) * 4;
        byte flags = menuItems[itemOffset + 2];
        // Built lazily, once per selection, only for items with bit 7.
        if (infoBoxRows == null && (flags & 0x80) != 0) {
            infoBoxRows = sShortArrayInfoBox(item);
        }
        sStringDraw(menuItems[itemOffset + 0] & 0xff, 120, titleY + 17, 240, 17, true);
        sSpriteDraw(3, 2 + (beat << 1), 86, menuCenterY - radius);
        sSpriteDraw(3, 3 + (beat << 1), 154, menuCenterY - radius);
        // Keys -11 and -7 go back, except at the root where the stack's low nibble equals the
        // current menu.
        if ((keysPressed & 0x140) != 0) {
            if (menuCurrent != (menuStack & 0xf)) {
                menuAction = 96;
            }
        } else if ((keysPressed & 0x24a30) != 0) {
            if ((flags & 0x60) == 0) {
                int option = menuItems[itemOffset + 3] & 0xf;
                byte value;
                if ((value = (byte) (options[option] + 1)) == (flags & 0xf)) {
                    value = 0;
                }
                if (value != options[option]) {
                    options[option] = value;
                    infoBoxRows = null;
                }
            } else {
                menuAction = flags;
                if ((flags & 0x10) != 0) {
                    int target = menuItems[itemOffset + 3] & 0xff;
                    options[target & 0xf] = (byte) (target >>> 4);
                }
            }
        } else if ((keysPressed & 0x112404) != 0) {
            // Left keys step the selection back with wrap, right keys forward.
            if (menuSelection == 0) {
                menuSelection = itemCount;
            }
            menuSelection--;
        } else if ((keysPressed & 0xc9008) != 0) {
            menuSelection++;
            if (menuSelection == itemCount) {
                menuSelection = 0;
            }
            // With two items both directions land on the item at angle 128, where the logic above
            // always turns by subtracting; one extra step moves it past 128, so this key turns the
            // ring the other way.
            if (itemCount == 2) {
                menuRotation++;
            }
        }
        return true;
    }

    private static final void sMenuSoftKeysDraw() {
        // The left soft-key icon is always drawn; the back icon on the right only away from the
        // root.
        sSpriteDraw(3, 24 + beat, 15, 305);
        if (menuCurrent != (menuStack & 0xf)) {
            sSpriteDraw(3, 26 + beat, 225, 305);
        }
    }

    private static final void sInfoBoxDraw() {
        if (infoBoxRows == null) {
            return;
        }
        // The box is one line taller than the text; overlay frame 4 stipples every second row
        // starting on an odd row, (295 - height) | 1, then a white frame and page 0 centred
        // inside.
        int height = (sLinesCount(infoBoxRows, 0) + 1) * 17;
        for (int y = 295 - height | 1; y < 295; y += 2) {
            sSpriteDraw(7, 4, 10, y);
        }
        graphics.setColor(16777215);
        graphics.drawRect(9, 295 - height - 1, 221, height + 1);
        sLinesDraw(infoBoxRows, 120, 295 - (height >> 1), 0, 3);
    }

    private static final void sMenuRelease() {
        sSpriteRelease(3);
        infoBoxRows = null;
    }

    private static final void sDialogInitialize(int lineCount, int closedY, int openY, boolean closedNegative) {
        // A negative closed height makes the box keep shrinking 20 pixels past zero before it
        // counts as closed.
        if (closedNegative) {
            dialogClosedHeight = -20;
        } else {
            dialogClosedHeight = 0;
        }
        // Open height is the lines plus two lines of margin at 17 pixels: 7 lines give 153.
        dialogOpenHeight = (lineCount + 2) * 17;
        dialogHeight = dialogClosedHeight;
        dialogClosedY = closedY;
        dialogOpenY = openY;
        dialogY = closedY;
    }

    private static final int sDialogDraw(byte[] title, byte[] footer, boolean leftArrow, boolean rightArrow) {
        // Fills the box around dialogY, draws a band below (with the footer text when given) and
        // above (with the title when given), optional arrows beside the title, then clips to the
        // box; returns the first text line's y, 25 below the top. The caller must restore the
        // clip.
        int top = dialogY - (dialogHeight >> 1);
        graphics.setColor(15663069);
        graphics.fillRect(0, top, 240, dialogHeight);
        if (footer == null) {
            sDividerDraw(top + dialogHeight + 6, 12);
        } else {
            int footerY;
            sDividerDraw(footerY = top + dialogHeight + 10, 20);
            sStringDraw(footer, 120, footerY, 240, 3, false);
        }
        int titleY;
        if (title == null) {
            sDividerDraw(titleY = top - 6, 12);
        } else {
            sDividerDraw(titleY = top - 10, 20);
            sStringDraw(title, 120, titleY, 240, 3, false);
        }
        if (leftArrow) {
            sSpriteDraw(3, 2 + (beat << 1), 15, titleY);
        }
        if (rightArrow) {
            sSpriteDraw(3, 3 + (beat << 1), 225, titleY);
        }
        graphics.setClip(0, top, 240, dialogHeight);
        return top + 25;
    }

    private static final int sDialogDraw(int title, byte[] footer, boolean leftArrow, boolean rightArrow) {
        return sDialogDraw(strings[title], footer, leftArrow, rightArrow);
    }

    private static final boolean sbooleanDialogOpen() {
        // Grows 8 and moves 4 pixels per frame, snapping within one step; returns true only once
        // height and position are both at their open values, the frame after they last changed.
        boolean sized = false;
        if (dialogHeight + 8 < dialogOpenHeight) {
            dialogHeight += 8;
        } else if (dialogHeight != dialogOpenHeight) {
            dialogHeight = dialogOpenHeight;
        } else {
            sized = true;
        }
        boolean placed = false;
        if (dialogY + 4 < dialogOpenY) {
            dialogY += 4;
        } else if (dialogY - 4 > dialogOpenY) {
            dialogY -= 4;
        } else if (dialogY != dialogOpenY) {
            dialogY = dialogOpenY;
        } else {
            placed = true;
        }
        return sized & placed;
    }

    private static final boolean sbooleanDialogClose() {
        boolean sized = false;
        if (dialogHeight - 8 > dialogClosedHeight) {
            dialogHeight -= 8;
        } else if (dialogHeight != dialogClosedHeight) {
            dialogHeight = dialogClosedHeight;
        } else {
            sized = true;
        }
        boolean placed = false;
        if (dialogY + 4 < dialogClosedY) {
            dialogY += 4;
        } else if (dialogY - 4 > dialogClosedY) {
            dialogY -= 4;
        } else if (dialogY != dialogClosedY) {
            dialogY = dialogClosedY;
        } else {
            placed = true;
        }
        return sized & placed;
    }

    private static final void sGameInitialize() {
        // Order matters: the background sets bgRows and bgRow, which sForegroundClean and
        // sPlayerInitialize read, and the sort list needs the player position and sprite 5, so it
        // comes after both. The level tune is named by the digit of options[4].
        sBackgroundInitialize();
        sForegroundInitialize();
        sForegroundClean();
        sPlayerInitialize();
        sSortListInitialize();
        sHudSpritesInitialize();
        sEffectInitialize();
        sSoundInitialize(0, (char) ('0' + options[4]));
        levelScore = 0;
        // nextLifeScore restarts each level because it is compared with levelScore, which starts
        // at 0.
        nextLifeScore = 20000;
        energy = 6;
    }

    private static final void sScoreIncrease(int points) {
        // Points double under comboBonus. Each time levelScore passes another 20000 a life is
        // added, up to 9, with a pop-up at the lives counter.
        if (comboBonus) {
            levelScore += points << 1;
        } else {
            levelScore += points;
        }
        if (levelScore >= nextLifeScore) {
            nextLifeScore += 20000;
            if (lives < 9) {
                lives++;
                sEffectQueueAdd(226, 15);
            }
        }
    }

    // Builds three depth-sorted linked lists (one per layer) of visible objects and the player.
    private static final void sSortListInitialize() {
        // Room for one node per active object plus the player; a large enough array is reused.
        int size = (fgEnd - fgFirst + 1) * 3;
        if (sortList == null || sortList.length < size) {
            sortList = new short[size + 10];
        }
        int playerBottom = (playerY >> 8) - sShortSpriteOffsetY(5, playerFrame) + sShortSpriteHeight(5, playerFrame);
        // Node 0 is the player, always placed first in layer 1 and marked by object index -1.
        sortListHeads[1] = 0;
        sortList[0] = (short) playerBottom;
        sortList[1] = -1;
        short next = 3;
        sortList[2] = -1;
        sortListHeads[0] = -1;
        sortListHeads[2] = -1;
        int index = fgEnd;
        // Walks the active window from its end and skips gone objects; bits 3-4 of the type flags
        // give layer 0 for 0, 1 for 16 and 2 for 8 or 24.
        while (index > fgFirst) {
            index -= 3;
            int object;
            if (((object = fgObjects[index + 0]) & 0x80000000) != 0) {
                continue;
            }
            int type = ((object & 0x7c000000) >> 26) * 3;
            int layerFlags = fgTypes[type + 2] & 0x18;
            int frame = (fgTypes[type + 0] & 0xff) + ((object & 0x1e00) >> 9);
            int bottom = (fgObjects[index + 2] >> 8) - sShortSpriteOffsetY(8, frame) + sShortSpriteHeight(8, frame);
            int layer;
            if (layerFlags == 0) {
                layer = 0;
            } else if (layerFlags == 16) {
                layer = 1;
            } else {
                layer = 2;
            }
            short link;
            // Insertion keeps each list in rising bottom order, so objects lower on screen are
            // drawn later and cover those above; an equal bottom goes before the existing node.
            if ((link = sortListHeads[layer]) != -1 && bottom > sortList[link]) {
                short previous;
                do {
                    previous = link;
                } while ((link = sortList[previous + 1]) != -1 && bottom > sortList[link]);
                sortList[previous + 1] = next;
            } else {
                sortListHeads[layer] = next;
            }
            sortList[next++] = (short) bottom;
            sortList[next++] = link;
            sortList[next++] = (short) index;
        }
    }

    private static final void sSortedDraw() {
        sBackgroundTilesDraw();
        // Draw order: tiles, then layers 0 to 2 each by bottom, then the pickup sparkle.
        for (int layer = 0; layer < 3; layer++) {
            for (short entry = sortListHeads[layer]; entry != -1; entry = sortList[entry + 1]) {
                short object;
                if ((object = sortList[entry + 2]) == -1) {
                    sPlayerDraw();
                } else {
                    sFgDrawObject(object);
                }
            }
        }
        sEffectDraw();
    }

    private static final void sHintBoxDraw() {
        // Drawn only while hintTimer counts down, one frame per draw, at the top of the screen.
        if (hintRows != null && hintTimer > 0) {
            hintTimer--;
            int height = (sLinesCount(hintRows, hintPage) + 1) * 17;
            for (int y = 10; y < 10 + height; y += 2) {
                sSpriteDraw(7, 4, 10, y);
            }
            graphics.setColor(16777215);
            graphics.drawRect(9, 9, 221, height + 1);
            sLinesDraw(hintRows, 120, 10 + (height >> 1), hintPage, 3);
        }
    }

    // Returns bit 1 for a collected item, bit 2 and bit 4 for the two kinds of obstacles touched.
    private static final int sIntCollide() {
        // Collectibles are tested at a point 37 pixels above the player's anchor and obstacles at
        // the anchor itself, both within the object's horizontal extent.
        int px = playerX >> 8;
        int py;
        int reachY = (py = playerY >> 8) - 37;
        int result = 0;
        for (int index = fgFirst; index < fgEnd; index += 3) {
            int object;
            if (((object = fgObjects[index + 0]) & 0x80000000) == 0) {
                int type = ((object & 0x7c000000) >> 26) * 3;
                byte flags;
                int kind;
                // Kind 0 never touches; kind 128 only while landed (frame 3); kind 160 always;
                // every other kind, collectibles included, only while playerGrabbing.
                if ((kind = (flags = fgTypes[type + 2]) & 0xe0) != 0
                        && (kind == 128 ? playerFrame == 3 : kind == 160 || playerGrabbing)) {
                    int frame = (fgTypes[type + 0] & 0xff) + ((object & 0x1e00) >> 9);
                    int objectX;
                    int left;
                    int right = (left = (objectX = fgObjects[index + 1] >> 8) - sShortSpriteOffsetX(8, frame))
                            + sShortSpriteWidth(8, frame);
                    if (px >= left && px <= right) {
                        int objectY;
                        int top;
                        int bottom = (top = (objectY = fgObjects[index + 2] >> 8) - sShortSpriteOffsetY(8, frame))
                                + sShortSpriteHeight(8, frame);
                        // Layer-1 objects only count in their bottom 22 pixels.
                        if ((flags & 0x18) == 16) {
                            top = sIntMax(top, bottom - 22);
                        }
                        // Kinds 32, 64 and 96 are collected: marked gone, scored 100, 500 with one
                        // energy up to 6, or 2500 with energy refilled, and the sparkle starts in
                        // screen space.
                        if (kind <= 96) {
                            if (reachY >= top && reachY <= bottom) {
                                result |= 1;
                                fgObjects[index + 0] |= 0x80000000;
                                if (kind == 32) {
                                    sScoreIncrease(100);
                                } else if (kind == 64) {
                                    sScoreIncrease(500);
                                    if (energy < 6) {
                                        energy++;
                                    }
                                } else {
                                    sScoreIncrease(2500);
                                    energy = 6;
                                }
                                sEffectCreate(objectX, objectY - cameraY);
                            }
                        } else if (py >= top && py <= bottom) {
                            // Kind 128 sets bit 2 and the others bit 4.
                            if (kind == 128) {
                                result |= 2;
                            } else {
                                result |= 4;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    private static final void sPlayerUpdate() {
        if (playerY < 0) {
            // Rising past the top of the world completes the level.
            sStateSetNext(8);
            return;
        }
        // Collision runs even while protected, so items are still collected.
        int collision = sIntCollide();
        if (invulnerableTimer > 0) {
            invulnerableTimer--;
            return;
        }
        // Bit 4 always hurts. Without it, touching a kind-128 object protects; otherwise the tile
        // under the anchor hurts when its index reaches the landed or jumping limit.
        if ((collision & 4) == 0) {
            if ((collision & 2) != 0) {
                return;
            }
            int column = (playerX >> 8) / 22;
            int row = (playerY >> 8) / 22;
            int tile = bgTileIndices[column + row * 11] & 0xff;
            int limit;
            if (playerFrame == 3) {
                limit = bgHazardGround;
            } else {
                limit = bgHazardAir;
            }
            if (tile < limit) {
                return;
            }
        }
        // A hit gives 48 frames of protection and ends the combo; then the combo bonus, one
        // energy, or a life with energy refilled is spent in that order, and with nothing left the
        // game is over.
        invulnerableTimer = 48;
        comboCount = 0;
        if (comboBonus) {
            comboBonus = false;
            return;
        }
        if (energy > 0) {
            energy--;
            return;
        }
        if (lives > 0) {
            lives--;
            energy = 6;
            return;
        }
        sStateSetNext(9);
    }

    private static final void sInputHandle() {
        // A tap needs at least scrollPeriod minus the window frames since the previous one: period
        // 16 and window 8 need 8 frames, so at most one tap lands per beat.
        boolean rested = frameCounter - lastInputFrame >= scrollPeriod - inputWindows[options[3]];
        // Keys outside the play mask (-1, -2, -6, -7, -8, -11) are ignored; with no tap, a failed
        // state clears once the rest time has passed.
        if ((keysPressed & 0x1ffe1c) == 0) {
            inputOk |= rested;
            return;
        }
        lastInputFrame = frameCounter;
        // A tap counts when rested and inside the open window. A miss resets the combo, vibrates
        // unless disabled and, within 30 rows of the start, shows the next hint page (wrapping
        // after the last) for 48 frames when no hint is showing.
        inputOk = rested & inputWindowOpen;
        if (!inputOk) {
            comboCount = 0;
            comboBonus = false;
            if (options[1] == 0) {
                GameMidlet.s_oDisplay.vibrate(250);
            }
            if (hintRows != null && bgRow >= bgStartRow - 30) {
                if (hintTimer <= 0) {
                    if (hintPage < hintRows[0]) {
                        hintPage++;
                    } else {
                        hintPage = 0;
                    }
                }
                hintTimer = 48;
            }
            return;
        }
        // Only taps on the two beat frames build the combo.
        if (beat != 0) {
            comboCount++;
        }
        // Select keys grab, left keys ask for the column to the left and the rest of the mask (-4,
        // 3, 6, 9, pound) the one to the right; the column is checked when sPlayerMoveUpdate
        // carries out the move.
        if ((keysPressed & 0x24a10) != 0) {
            playerGrabbing = true;
            return;
        }
        if ((keysPressed & 0x112404) != 0) {
            playerColumn--;
            return;
        }
        playerColumn++;
    }

    private static final void sLevelRelease(boolean keepSprites) {
        sBackgroundRelease();
        sForegroundRelease();
        // keepSprites keeps the player and HUD sheets, which sSpriteInitialize then skips
        // reloading.
        if (!keepSprites) {
            sPlayerSpritesRelease();
            sHudSpritesRelease();
        }
        sSoundRelease(0);
        sortList = null;
    }

    private static final void sBackgroundInitialize() {
        try {
            // Per-level resource: a 2-byte row count, the two hazard limits, two bytes per tile
            // (transform, sheet column) for 11 tiles a row, then the tile sheet image.
            char name = (char) ('0' + options[4]);
            InputStream stream = GameMidlet.s_oGame.getClass().getResourceAsStream("/" + name + ".bkg");
            bgRows = (stream.read() & 0xff) << 8;
            bgRows |= stream.read() & 0xff;
            bgHazardGround = stream.read() & 0xff;
            bgHazardAir = stream.read() & 0xff;
            int size;
            bgTileTransforms = new byte[size = 11 * bgRows];
            bgTileIndices = new byte[size];
            for (int n = 0; n < size; n++) {
                bgTileTransforms[n] = (byte) (stream.read() & 7);
                bgTileIndices[n] = (byte) (stream.read() & 0xff);
            }
            bgTiles = Image.createImage(stream);
            stream.close();
        } catch (IOException e) {
            System.err.println("Exception in GameCanvas.sBackgroundInitialize: " + e);
        }
        bgDrawnFirstRow = 0;
        bgDrawnEndRow = 0;
        // bgRow counts 44-pixel rows, half the tile rows; play starts 9 of them above the level
        // bottom with cameraY at that row: bgRows 100 gives bgStartRow 41 and cameraY 1804.
        bgStartRow = (bgRows >> 1) - 9;
        bgRow = bgStartRow;
        cameraY = (bgStartRow << 1) * 22;
    }

    private static final void sBackgroundScroll() {
        // One row up per beat, stopping at -1.
        if (scrollTick == 0 && bgRow >= 0) {
            bgRow--;
        }
        // Within a beat cameraY slides from just under bgRow * 44 + 44 down to bgRow * 44: at
        // period 16, countdown 15 adds 41 pixels and countdown 0 none. It never goes below 0.
        cameraY = sIntMax(0, (bgRow << 1) * 22 + scrollCountdown * 44 / scrollPeriod);
    }

    // Redraws the tile rows that entered the wrapping back buffer, then blits it to the screen.
    private static final void sBackgroundTilesDraw() {
        // Visible tile rows with the bottom rounded up: cameraY 100 gives rows 4 up to 20, sixteen
        // rows, which the 352-pixel ring can hold.
        int firstRow = cameraY / 22;
        int endRow = (cameraY + 320 + 22 - 1) / 22;
        if (firstRow != bgDrawnFirstRow || endRow != bgDrawnEndRow) {
            // When the new range overlaps the recorded one, only the rows on the side that moved
            // are drawn, and the recorded range becomes just the rows drawn in this call.
            if (firstRow < bgDrawnEndRow && endRow > bgDrawnFirstRow) {
                if (firstRow < bgDrawnFirstRow) {
                    endRow = bgDrawnFirstRow;
                } else {
                    firstRow = bgDrawnEndRow;
                }
            }
            // Row r sits at (r * 22) mod 352 in the ring; the 11 tiles of a row start at x = -1.
            int bufferY = firstRow * 22 % 352;
            int tile = firstRow * 11;
            for (int row = firstRow; row < endRow; row++) {
                for (int x = -1; x < 241; x += 22) {
                    backGraphics.drawRegion(bgTiles, (bgTileIndices[tile] & 0xff) * 22, 0, 22, 22, bgTileTransforms[tile], x,
                            bufferY, 20);
                    tile++;
                }
                bufferY += 22;
                if (bufferY >= 352) {
                    bufferY -= 352;
                }
            }
            bgDrawnFirstRow = firstRow;
            bgDrawnEndRow = endRow;
        }
        int wrapY;
        // wrapY is where the ring row for cameraY lands on screen: cameraY 100 gives 252, so
        // buffer rows 100 to 351 fill screen 0 to 251 and buffer rows 0 to 67 fill screen 252 to
        // 319.
        if ((wrapY = -cameraY % 352) < 0) {
            wrapY += 352;
        }
        if (wrapY <= 320) {
            graphics.drawRegion(bgImage, 0, 0, 240, 320 - wrapY, 0, 0, wrapY, 20);
        }
        graphics.drawRegion(bgImage, 0, 352 - wrapY, 240, wrapY, 0, 0, wrapY, 36);
    }

    private static final void sBackgroundRelease() {
        bgTileTransforms = null;
        bgTileIndices = null;
        bgTiles = null;
    }

    private static final void sForegroundInitialize() {
        sSpriteInitialize(8);
        try {
            char name = (char) ('0' + options[4]);
            InputStream stream = GameMidlet.s_oGame.getClass().getResourceAsStream("/" + name + ".frg");
            int size;
            // Per-level resource: a type count, three bytes per type, two swap type ids, then one
            // object list per difficulty, each a 2-byte count of 4-byte packed objects.
            fgTypes = new byte[size = (stream.read() & 0xff) * 3];
            for (int n = 0; n < size; n++) {
                fgTypes[n] = (byte) (stream.read() & 0xff);
            }
            // Shifted to bits 26-30 so they compare directly with an object's type bits.
            fgSwapTypeFrom = (stream.read() & 0xff) << 26;
            fgSwapTypeTo = (stream.read() & 0xff) << 26;
            // one object list per difficulty; skip the lists before the chosen one
            int skip = options[3];
            while (true) {
                int count = (stream.read() & 0xff) << 8 | stream.read() & 0xff;
                if (skip == 0) {
                    int length;
                    fgObjects = new int[length = count * 3];
                    for (int n = 0; n < length; n += 3) {
                        int value = (stream.read() & 0xff) << 24 | (stream.read() & 0xff) << 16
                                | (stream.read() & 0xff) << 8 | stream.read() & 0xff;
                        fgObjects[n + 0] = value;
                    }
                    // The active window starts empty at the end; objects only get positions when
                    // sForegroundClean activates them.
                    fgFirst = length;
                    fgEnd = length;
                    stream.close();
                    return;
                }
                skip--;
                stream.skip(count << 2);
            }
        } catch (IOException e) {
            System.err.println("Exception in GameCanvas.sForegroundInitialize: " + e);
        }
    }

    private static final void sForegroundClean() {
        int object;
        int row;
        // Activation walks back from fgFirst and stops at the first object whose row is below
        // bgRow; each activated object is placed on its cell, column c and row r giving x = c * 44
        // + 32.5 and y = r * 44 + 11 pixels.
        while (fgFirst > 0 && (row = ((object = fgObjects[fgFirst - 3]) & 0x3ff0000) >> 16) >= bgRow) {
            fgFirst -= 3;
            int column = (object & 0xe000) >> 13;
            int x = (column << 9) * 22 + 8320;
            int y = (row << 9) * 22 + 2816;
            fgObjects[fgFirst + 1] = x;
            fgObjects[fgFirst + 2] = y;
        }
        // Objects at row bgRow + 9 or more drop off the end, stopping at the first one still in
        // range.
        while (fgEnd > 0) {
            if (((fgObjects[fgEnd - 3] & 0x3ff0000) >> 16) < bgRow + 9) {
                return;
            }
            fgEnd -= 3;
        }
    }

    private static final void sFgAnimateObject(int index) {
        int object;
        // Gone objects and those whose animation stopped (bit 8) keep their frame.
        if (((object = fgObjects[index + 0]) & 0x80000100) != 0) {
            return;
        }
        int type = ((object & 0x7c000000) >> 26) * 3;
        byte flags = fgTypes[type + 2];
        int animation;
        int frameCount = (animation = fgTypes[type + 1] & 0xff) & 0xf;
        int frameDelay = animation >> 4;
        int cycle;
        // Ping-pong types with more than 2 frames cycle through 2 * (n - 1) steps: 4 frames play
        // 0, 1, 2, 3, 2, 1.
        if ((flags & 1) != 0 && frameCount > 2) {
            cycle = frameCount - 1 << 1;
        } else {
            cycle = frameCount;
        }
        int frame;
        // Beat-synced types (flag 4) take the frame from scrollTick and hold frame 0 past the
        // cycle; others loop on frameCounter.
        if ((flags & 4) == 0) {
            frame = frameCounter / frameDelay % cycle;
        } else if ((frame = scrollTick / frameDelay) >= cycle) {
            frame = 0;
        }
        int updated;
        // Without flag 2 the animation plays once: when the frame comes back to 0 from a nonzero
        // frame the stopped bit is set, and ping-pong types also return to frame 0.
        if ((flags & 2) == 0 && frame == 0 && (object & 0x1e00) != 0) {
            updated = object | 0x100;
            if ((flags & 1) != 0) {
                updated &= ~0x1e00;
            }
        } else {
            int cleared = object & ~0x1e00;
            // Steps past the last frame are mirrored: with 4 frames, step 5 shows 6 - 5 = 1.
            if (frame < frameCount) {
                updated = cleared | frame << 9;
            } else {
                updated = cleared | cycle - frame << 9;
            }
        }
        fgObjects[index + 0] = updated;
    }

    private static final void sFgUpdateObjects() {
        for (int index = fgFirst; index < fgEnd; index += 3) {
            int object;
            if (((object = fgObjects[index + 0]) & 0x80000000) == 0) {
                int row;
                // Once per beat each object takes one step of its pattern (bits 4-7), with bits
                // 0-3 as the phase; adding 0x2000 moves one column, 0x10000 one row and 1 the
                // phase.
                if (scrollTick == 0) {
                    // move the object one step along its pattern on every beat
                    switch (object & 0xf0) {
                        // Pattern 16: 8193 is 0x2001, one column right with phase 1, then back
                        // left with phase 0, swinging between two columns.
                        case 16:
                            if ((object & 0xf) != 0) {
                                object -= 8193;
                                break;
                            }
                            object += 8193;
                            break;
                        // Pattern 32: 65537 is 0x10001, swinging one row down and back.
                        case 32:
                            if ((object & 0xf) != 0) {
                                object -= 65537;
                                break;
                            }
                            object += 65537;
                            break;
                        // Pattern 48: one row down every beat.
                        case 48:
                            object += 65536;
                            break;
                        // Pattern 64: 73729 is 0x12001 (down, right, phase 1) and 57343 is 0x10000
                        // - 0x2001 (down, left, phase 0), zigzagging downward.
                        case 64:
                            if ((object & 0xf) != 0) {
                                object += 57343;
                                break;
                            }
                            object += 73729;
                            break;
                        // Pattern 80: four steps, down-right, down-left, up-left and up-right,
                        // that come back to the starting cell with phase 0.
                        case 80:
                            switch (object & 0xf) {
                                case 0:
                                    object += 73729;
                                    break;
                                case 1:
                                    object += 57345;
                                    break;
                                case 2:
                                    object -= 73727;
                                    break;
                                default:
                                    object -= 57347;
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    row = (object & 0x3ff0000) >> 16;
                    // The type swap is tested after the step, for objects at most two rows above
                    // the player or anywhere below; bit 31 and the low 26 bits are kept.
                    if ((object & 0x7c000000) == fgSwapTypeFrom && playerRow - row <= 2) {
                        object = object & 0x83ffffff | fgSwapTypeTo;
                    }
                    fgObjects[index + 0] = object;
                } else {
                    row = (object & 0x3ff0000) >> 16;
                }
                int targetX = (((object & 0xe000) >> 13) << 9) * 22 + 8320;
                int x;
                // Positions ease toward the cell 1408 (5.5 pixels) a frame, 8 frames per 44-pixel
                // step, snapping within one step.
                if ((x = fgObjects[index + 1]) + 1408 < targetX) {
                    x += 1408;
                } else if (x - 1408 > targetX) {
                    x -= 1408;
                } else {
                    x = targetX;
                }
                fgObjects[index + 1] = x;
                int targetY = (row << 9) * 22 + 2816;
                int y;
                if ((y = fgObjects[index + 2]) + 1408 < targetY) {
                    y += 1408;
                } else if (y - 1408 > targetY) {
                    y -= 1408;
                } else {
                    y = targetY;
                }
                fgObjects[index + 2] = y;
                sFgAnimateObject(index);
            }
        }
    }

    private static final void sFgDrawObject(int index) {
        int object;
        if (((object = fgObjects[index + 0]) & 0x80000000) != 0) {
            return;
        }
        // Frame is the type's first frame plus bits 9-12; y is turned into screen space.
        sSpriteDraw(8, (fgTypes[((object & 0x7c000000) >> 26) * 3 + 0] & 0xff) + ((object & 0x1e00) >> 9),
                fgObjects[index + 1] >> 8, (fgObjects[index + 2] >> 8) - cameraY);
    }

    private static final void sForegroundRelease() {
        sSpriteRelease(8);
        fgTypes = null;
        fgObjects = null;
    }

    private static final void sPlayerInitialize() {
        comboCount = 0;
        comboBonus = false;
        inputOk = true;
        invulnerableTimer = 0;
        sSpriteInitialize(5);
        playerGrabbing = false;
        jumpTimer = 0;
        playerFrame = 3;
        // Starts in column 2, x = 2 * 44 + 32.5 = 120.5 pixels, and 6 rows below the first visible
        // row: with bgRows 100 that is row 47, world y 2079 and screen y 275.
        playerColumn = 2;
        playerRow = (bgRows >> 1) - 1 - 2;
        playerX = (playerColumn << 9) * 22 + 8320;
        playerY = (playerRow << 9) * 22 + 2816;
    }

    private static final void sPlayerMoveUpdate() {
        // Once per beat, on tick scrollWindowStart (tick 3 with window 8, the last open frame
        // after the beat), the player jumps a row up with frame 0 and 10 points; the frame then
        // advances every 2 frames, landing at 3 and ending any grab.
        if (scrollTick == scrollWindowStart) {
            playerFrame = 0;
            playerRow--;
            sScoreIncrease(10);
        } else if (playerFrame != 3 && ++jumpTimer == 2) {
            jumpTimer = 0;
            if (++playerFrame == 3) {
                playerFrame = 3;
                playerGrabbing = false;
            }
        }
        int targetY = (playerRow << 9) * 22 + 2816;
        // Vertical steps are 1877 (about 7.3 pixels) a frame; six cover all but 2 units of the 44
        // pixels and the rest snaps. Sideways moves happen only during these rising frames, also
        // 1877 a frame.
        if (playerY - 1877 >= targetY) {
            playerY -= 1877;
            int targetX = (playerColumn << 9) * 22 + 8320;
            if (playerX + 1877 < targetX) {
                int column = (playerX + 1877 >> 8) / 22;
                int row = (playerY >> 8) / 22;
                // A sideways step is refused and the column request undone past the right edge,
                // above the world top, or, unless protected, into a tile at or above the jumping
                // limit.
                if (column >= 11 || row < 0
                        || invulnerableTimer <= 0 && (bgTileIndices[column + row * 11] & 0xff) >= bgHazardAir) {
                    playerColumn--;
                    return;
                }
                playerX += 1877;
            } else if (playerX - 1877 > targetX) {
                int left;
                int column = (left = playerX - 1877 >> 8) / 22;
                int row = (playerY >> 8) / 22;
                if (left < 0 || row < 0
                        || invulnerableTimer <= 0 && (bgTileIndices[column + row * 11] & 0xff) >= bgHazardAir) {
                    playerColumn++;
                    return;
                }
                playerX -= 1877;
            } else {
                playerX = targetX;
            }
            return;
        }
        playerY = targetY;
    }

    private static final void sPlayerDraw() {
        int frame;
        // During play after a hit the player blinks on odd timer values: frame 4 while the timer
        // is within scrollPeriod of 48, nothing afterwards.
        if (stateActive && (invulnerableTimer & 1) != 0) {
            if (invulnerableTimer < 48 - scrollPeriod) {
                return;
            }
            frame = 4;
        } else {
            frame = playerFrame;
            // A grab draws frame 5 under the normal frame.
            if (playerGrabbing) {
                sSpriteDraw(5, 5, playerX >> 8, (playerY >> 8) - cameraY);
            }
        }
        sSpriteDraw(5, frame, playerX >> 8, (playerY >> 8) - cameraY);
    }

    private static final void sPlayerSpritesRelease() {
        sSpriteRelease(5);
    }

    private static final void sHudSpritesInitialize() {
        sSpriteInitialize(4);
    }

    private static final void sHudDraw() {
        int frame;
        int offsetY;
        // Lights show the tap state: frames 2 and 1 alternating on the beat while taps count,
        // frame 0 shaking 2 pixels on alternate frames after a failed tap, frame 0 still in the
        // pause menu.
        if (inputOk) {
            frame = 2 - beat;
            offsetY = 0;
        } else if (currentState != 7) {
            frame = 0;
            offsetY = -(frameCounter & 1) << 1;
        } else {
            frame = 0;
            offsetY = 0;
        }
        int n = 6;
        while (n-- > 0) {
            // Six lights at x = 10, 54 and so on to 230, 44 apart.
            sSpriteDraw(4, frame, 10 + (n << 1) * 22, offsetY);
        }
        // Score label and value at the left (anchor 6 is VCENTER | LEFT); lives at the right.
        sStringDraw(83, 5, 15, 240, 6, false);
        sNumberDraw(levelScore, 5, 37, 6, false);
        if (beat != 0) {
            sSpriteDraw(4, 4, 235, 31);
        }
        sSpriteDraw(4, 3, 235, 31);
        // shrink the energy bar frame to match the remaining energy
        short barLength = (short) (75 * (6 - energy) / 6);
        // Frame 5's width (short 37) becomes the missing share of 75 pixels and its x offset 2
        // more, so the frame drawn at 235 ends 2 pixels left of it: energy 4 gives 25 pixels from
        // 208. The change stays in spriteFrames[4].
        spriteFrames[4][37] = barLength;
        spriteFrames[4][40] = (short) (barLength + 2);
        sSpriteDraw(4, 5, 235, 31);
        sSpriteDraw(4, 6 + beat, 198, 15);
        sNumberDraw(lives, 226, 15, 3, false);
        // Five segments show the combo; once it reaches 5 and more than half a beat has passed
        // since the last tap, this draw sets comboBonus and shows a single badge instead, shaking
        // outside the pause menu.
        if (!comboBonus && (comboCount < 5 || frameCounter - lastInputFrame <= scrollPeriod >> 1)) {
            int x = 76;
            for (int segment = 0; segment < 5; segment++) {
                if (segment >= comboCount) {
                    sSpriteDraw(4, 8 + beat, x, 304);
                } else {
                    sSpriteDraw(4, 10 + beat, x, 304);
                }
                x += 22;
            }
        } else {
            comboBonus = true;
            int x = 120;
            if (currentState != 7) {
                x = 120 + (frameCounter & 1);
            }
            sSpriteDraw(4, 12 + beat, x, 304);
        }
        sSpriteDraw(4, 14 + beat, 240, 320);
        sEffectQueueDraw();
    }

    private static final void sHudSpritesRelease() {
        sSpriteRelease(4);
    }

    private static final void sEffectInitialize() {
        // Frame 4 means no sparkle and -1 an empty queue.
        effectFrame = 4;
        effectQueueEnd = -1;
    }

    private static final void sEffectCreate(int x, int y) {
        // Restarting replaces any sparkle still playing; there is only one.
        effectFrame = 0;
        effectX = x;
        effectY = y;
    }

    private static final void sEffectUpdate() {
        if (effectFrame < 4) {
            effectFrame++;
        }
    }

    private static final void sEffectDraw() {
        if (effectFrame < 4) {
            sSpriteDraw(5, effectFrame + 6, effectX, effectY);
        }
    }

    // Ring buffer of four effects, three shorts each: age, x, y
    private static final void sEffectQueueAdd(int x, int y) {
        // An empty queue starts at effectQueueStart; when full (the end has caught up with the
        // start) the oldest entry is dropped.
        if (effectQueueEnd == -1) {
            effectQueueEnd = effectQueueStart;
        } else if (effectQueueEnd == effectQueueStart) {
            effectQueueStart = effectQueueStart + 1 & 3;
        }
        int offset = effectQueueEnd * 3;
        effectQueue[offset + 0] = 0;
        effectQueue[offset + 1] = (short) x;
        effectQueue[offset + 2] = (short) y;
        effectQueueEnd = effectQueueEnd + 1 & 3;
    }

    private static final void sEffectQueueDraw() {
        if (effectQueueEnd == -1) {
            return;
        }
        int slot = effectQueueStart;
        do {
            int offset = slot * 3;
            slot = slot + 1 & 3;
            short age;
            // Each draw ages an entry: ages 0 to 3 show frames 10 to 13, 4 to 6 show 12 back to
            // 10, and at 7 it leaves the front; dropping the last one empties the queue.
            if ((age = effectQueue[offset + 0]) < 7) {
                int frame;
                if (age < 4) {
                    frame = 10 + age;
                } else {
                    frame = 16 - age;
                }
                sSpriteDraw(5, frame, effectQueue[offset + 1], effectQueue[offset + 2]);
                effectQueue[offset + 0] = (short) (age + 1);
            } else {
                if (slot == effectQueueEnd) {
                    effectQueueEnd = -1;
                    return;
                }
                effectQueueStart = slot;
            }
        } while (slot != effectQueueEnd);
    }

    private static final void sStateLogoEnter() {
        sSpriteInitialize(0);
        stateStep = 0;
    }

    private static final void sStateLogoUpdate() {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 240, 320);
        int frame;
        if (stateStep < 8) {
            // For the first 8 frames a rectangle fades from white toward logoColor by step / 8: at
            // step 4 a channel of 0 becomes 255 - (255 * 4 >> 3) = 128. Afterwards the image
            // alternates frames 1 and 2 on the beat.
            int red = 255 - ((255 - (logoColor[0] & 0xff)) * stateStep >> 3);
            int green = 255 - ((255 - (logoColor[1] & 0xff)) * stateStep >> 3);
            int blue = 255 - ((255 - (logoColor[2] & 0xff)) * stateStep >> 3);
            graphics.setColor(red << 16 | green << 8 | blue);
            graphics.fillRect(45, 143, 162, 34);
            frame = 0;
        } else {
            frame = beat + 1;
        }
        sSpriteDraw(0, frame, 126, 160);
        // 57 frames of at least 62 ms, about 3.5 seconds, then state 1.
        if (++stateStep > 56) {
            sStateSetNext(1);
        }
    }

    private static final void sStateLogoExit() {
        sSpriteRelease(0);
    }

    private static final void sStateMenuStartEnter() {
        // Settings load first because the menu choice and text resource depend on them; the back
        // buffer created here is reused by levels, and the menu tune is loaded but not started.
        sSettingsLoad();
        bgImage = Image.createImage(242, 352);
        backGraphics = bgImage.getGraphics();
        sFadeInitialize();
        sMenuBarBackgroundDraw();
        sMenuInitialize();
        sStringInitialize();
        sSoundInitialize(0, 'n');
    }

    private static final void sStateMenuStartUpdate() {
        byte language = options[2];
        sBackgroundDraw();
        boolean ready = sbooleanMenuUpdate();
        sBorderDraw();
        if (ready) {
            sMenuSoftKeysDraw();
            sInfoBoxDraw();
        }
        // A changed options[2] reloads all texts.
        if (language != options[2]) {
            sStringInitialize();
        }
    }

    private static final void sStateMenuTitleEnter() {
        sSoundPlay(0, -1);
    }

    private static final void sStateMenuTitleUpdate() {
        sBackgroundDraw();
        sBorderDraw();
        sMenuBarAnimate();
        sStringDraw(63, 120, 194, 240, 17, false);
        sStringDraw(1, 120, 312, 202, 33, true);
        // Any new key press opens the main menu.
        if (keysPressed != 0) {
            sStateSetNext(3);
        }
    }

    private static final void sStateMenuMainEnter() {
        // Coming back from a text page keeps the menu, its selection, stack, sprites and music as
        // they were.
        if (previousState == 4) {
            return;
        }
        sMenuBarBackgroundDraw();
        sMenuInitialize();
        // Music restarts only when nothing is playing, as after a level.
        if (sSoundQuery() < 0) {
            sSoundInitialize(0, 'n');
            sSoundPlay(0, -1);
        }
    }

    private static final void sStateMenuMainUpdate() {
        sBackgroundDraw();
        boolean ready;
        // Input waits until the bar has slid into place.
        if (menuBarY != menuBarTarget) {
            ready = false;
        } else {
            byte language = options[2];
            byte soundOff = options[0];
            byte vibrationOff = options[1];
            ready = sbooleanMenuUpdate();
            if (language != options[2]) {
                sStringInitialize();
            }
            // Unmuting starts the menu tune, muting stops it, and turning vibration on gives a
            // sample buzz.
            if (soundOff != 0 && options[0] == 0) {
                sSoundPlay(0, -1);
            } else if (soundOff == 0 && options[0] != 0) {
                sSoundStop();
            }
            if (vibrationOff != 0 && options[1] == 0) {
                GameMidlet.s_oDisplay.vibrate(250);
            }
        }
        sBorderDraw();
        if (ready) {
            sMenuSoftKeysDraw();
            sInfoBoxDraw();
        }
        sMenuBarAnimate();
        // Clears any black left by the previous state.
        sbooleanFadeOut();
    }

    private static final void sStateMenuMainExit() {
        // The bar sprite and music stay for a text page, which returns here.
        if (nextState == 4) {
            return;
        }
        sMenuBarBackgroundRelease();
        sSoundRelease(0);
    }

    private static final void sStateMenuTextEnter() {
        stateStep = 0;
        int lineCount;
        // options[6] picks the page: 1 a text, 2 version details from the application properties,
        // 3 erasing the save, 4 and 5 an external link or a fallback text, otherwise the
        // high-score table with textLines left null.
        switch (options[6]) {
            case 1:
                textTitle = strings[33];
                textLines = sShortArrayLayout(34, 220, 7);
                lineCount = 7;
                break;
            case 2: {
                textTitle = strings[20];
                // A fixed label and the MIDlet-Version value, plus text 0 and the MIDlet-Build
                // value when present, joined by breakable spaces; name, version and text 21 are
                // then separated by line breaks.
                byte[] version = sByteArrayJoin(56, sByteArrayFromString(midlet.getAppProperty("MIDlet-Version")), (byte) -1);
                String build;
                if ((build = midlet.getAppProperty("MIDlet-Build")) != null) {
                    version = sByteArrayJoin(sByteArrayJoin(version, 0, (byte) -1), sByteArrayFromString(build), (byte) -1);
                }
                textLines = sShortArrayLayout(sByteArrayJoin(
                        sByteArrayJoin(sByteArrayFromString(midlet.getAppProperty("MIDlet-Name")), version, (byte) -3),
                        21, (byte) -3), 220, 7);
                lineCount = 7;
                break;
            }
            case 3:
                sSettingsReset();
                textTitle = strings[29];
                textLines = sShortArrayLayout(28, 220, 7);
                lineCount = sLinesCount(textLines, 0);
                // After erasing, the menu is popped one level, so closing the page returns to the
                // parent menu.
                menuCurrent = menuStack & 0xf;
                menuStack >>>= 4;
                break;
            case 4:
                if (demoUrl != null) {
                    sMenuBarBackgroundRelease();
                    sSoundRelease(0);
                    try {
                        platformRequestSent = true;
                        midlet.platformRequest(demoUrl);
                    } catch (Throwable e) {
                        System.err.println("Exception in GameCanvas.sStateMenuTextEnter: " + e);
                    }
                    // Setting both fields to 12 by hand leaves no pending change, so no exit runs
                    // for state 4 and sStateQuitEnter runs once. platformRequestSent keeps
                    // hideNotify from showing the pause alert.
                    currentState = 12;
                    nextState = 12;
                    sStateQuitEnter();
                    return;
                }
                textTitle = strings[12];
                textLines = sShortArrayLayout(13, 220, 7);
                lineCount = sLinesCount(textLines, 0);
                break;
            case 5:
                if (upSellUrl != null) {
                    sMenuBarBackgroundRelease();
                    sSoundRelease(0);
                    try {
                        midlet.platformRequest(upSellUrl);
                    } catch (Throwable e) {
                        System.err.println("Exception in GameCanvas.sStateMenuTextEnter: " + e);
                    }
                    try {
                        currentState = 12;
                        nextState = 12;
                        sStateQuitEnter();
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
                textTitle = strings[10];
                textLines = sShortArrayLayout(11, 220, 7);
                lineCount = sLinesCount(textLines, 0);
                break;
            default:
                lineCount = 5;
                // The table shows the whole-game records (page -1) except in mode 5, where
                // stateStep browses levels 0 to 9.
                if (options[5] != 5) {
                    stateStep = -1;
                }
                break;
        }
        // The box opens from y 155 toward 196.
        sDialogInitialize(lineCount, 155, 196, true);
        stateActive = false;
    }

    private static final void sStateMenuTextUpdate() {
        sBackgroundDraw();
        // High-score table: one row per difficulty, 34 pixels apart, with the record right-aligned
        // (anchor 10 is VCENTER | RIGHT).
        if (textLines == null) {
            boolean browseLevels = options[5] == 5;
            int y = sDialogDraw(32, null, browseLevels, browseLevels);
            int icon;
            if (browseLevels) {
                icon = 40 + stateStep;
            } else {
                icon = 14;
            }
            sSpriteDraw(3, 0, 20, y + 34);
            sSpriteDraw(3, icon, 20, y + 34);
            for (int difficulty = 0; difficulty < 3; difficulty++) {
                sStringDraw(25 + difficulty, 50, y, 240, 6, true);
                sNumberDraw(sIntRecordLoad(stateStep, difficulty), 230, y, 10, true);
                y += 34;
            }
        } else {
            byte[] pageText;
            // Multi-page text gets a footer with the page number pair, and arrows on the sides
            // that have more pages.
            if (textLines[0] == 0) {
                pageText = null;
            } else {
                pageText = sByteArrayNumberPair(stateStep + 1, textLines[0] + 1, (byte) 120);
            }
            int y = sDialogDraw(textTitle, pageText, stateStep != 0, stateStep < textLines[0]) - 8;
            sLinesDraw(textLines, 10, y, stateStep, 20);
        }
        // Undoes the clip set by sDialogDraw.
        graphics.setClip(0, 0, 240, 320);
        sBorderDraw();
        sMenuBarAnimate();
        // After a back key the box closes and then the main menu returns.
        if (stateActive) {
            if (sbooleanDialogClose()) {
                sStateSetNext(3);
            }
            return;
        }
        // Keys wait until the box is fully open.
        if (!sbooleanDialogOpen()) {
            return;
        }
        sSpriteDraw(3, 26 + beat, 225, 305);
        if ((keysPressed & 0x140) != 0) {
            stateActive = true;
            return;
        }
        if (textLines != null) {
            if ((keysPressed & 0x112404) != 0) {
                if (stateStep > 0) {
                    stateStep--;
                    return;
                }
            } else if ((keysPressed & 0xc9008) != 0 && stateStep < textLines[0]) {
                stateStep++;
                return;
            }
        } else if (options[5] == 5) {
            // Level browsing wraps between 0 and 9.
            if ((keysPressed & 0x112404) != 0) {
                if (stateStep == 0) {
                    stateStep = 10;
                }
                stateStep--;
                return;
            }
            if ((keysPressed & 0xc9008) != 0) {
                stateStep++;
                if (stateStep == 10) {
                    stateStep = 0;
                }
            }
        }
    }

    private static final void sStateMenuTextExit() {
        textTitle = null;
        textLines = null;
    }

    private static final void sStateStageIntroEnter() {
        // Sets up the run by mode: 0 a new game from level 0, also marking no saved game and
        // saving; 1 continues from the save; 3 adds a banner from texts 86 and 87 with the level
        // number; 5 fresh lives and score for one level; 6 level 0 at difficulty 0. Other modes
        // keep the values from the last level.
        switch (options[5]) {
            case 0:
                options[4] = 0;
                lives = startingLives[options[3]];
                totalScore = 0;
                savedLevel = 15;
                sSettingsSave();
                break;
            case 1:
                options[4] = (byte) savedLevel;
                options[3] = (byte) savedDifficulty;
                lives = savedLives;
                totalScore = savedScore;
                break;
            case 3:
                textTitle = sByteArrayAppendNumber(86, options[4] + 1, (byte) -1);
                textTitle = sByteArrayJoin(textTitle, 87, (byte) -1);
                break;
            case 5:
                lives = startingLives[options[3]];
                totalScore = 0;
                break;
            case 6:
                options[4] = 0;
                options[3] = 0;
                lives = startingLives[0];
                totalScore = 0;
                break;
            default:
                break;
        }
        sSpriteInitialize(6);
        stateStep = 0;
        levelIntroEndTime = System.currentTimeMillis() + 2500L;
        stateActive = true;
    }

    private static final void sStateStageIntroUpdate() {
        graphics.setColor(8965375);
        graphics.fillRect(0, 50, 240, 220);
        // Cloud pairs are read from the end; the pair at index 2 uses frames 10 and 11, the others
        // frame 9.
        int n = cloudPositions.length;
        while (n != 0) {
            int y = cloudPositions[--n];
            int x = cloudPositions[--n];
            if ((n & 2) == 0) {
                sSpriteDraw(6, 9, x, y);
                continue;
            }
            sSpriteDraw(6, 10, x, y);
            sSpriteDraw(6, 11, x, y);
        }
        for (int x = 0; x < 240; x += 22) {
            sSpriteDraw(6, 8, x, 270);
        }
        for (int frame = 0; frame < 8; frame++) {
            sSpriteDraw(6, frame, 120, 140);
        }
        sStringDraw(sByteArrayAppendNumber(53, options[4] + 1, (byte) -1), 120, 157, 166, 3, true);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 50);
        graphics.fillRect(0, 270, 240, 50);
        sStringDraw(71 + options[4], 120, 25, 240, 3, false);
        if (textTitle != null) {
            sStringDraw(textTitle, 120, 295, 240, 3, true);
        }
        // Step 0 clears any fade, step 1 loads the level behind the scene in one frame and
        // collects garbage, step 2 waits out the timer, then the screen fades to black and play
        // starts; if hideNotify cleared stateActive meanwhile, the pause menu opens with no fade.
        switch (stateStep) {
            case 0:
                if (sbooleanFadeOut()) {
                    stateStep++;
                    return;
                }
                break;
            case 1:
                sGameInitialize();
                System.gc();
                stateStep++;
                return;
            case 2:
                if (System.currentTimeMillis() >= levelIntroEndTime) {
                    stateStep++;
                    return;
                }
                break;
            default:
                if (sbooleanFadeIn()) {
                    if (stateActive) {
                        sStateSetNext(6);
                        return;
                    }
                    fadeStep = 0;
                    sStateSetNext(7);
                }
                break;
        }
    }

    private static final void sStateStageIntroExit() {
        sSpriteRelease(6);
        textTitle = null;
        pausedScrollTick = 0;
    }

    private static final void sStateStagePlayEnter() {
        sScrollInitialize(60);
        // Countdown: frames 42, 41 and 40, one per beat, then frame 50 while waiting; the world
        // starts when stateStep is 1 and scrollTick equals pausedScrollTick.
        stateStep = 4;
        stateActive = false;
        sSoundPlay(0, -1);
        // Level 0 gets hints, shown only after a failed tap.
        if (options[4] == 0) {
            hintRows = sShortArrayLayout(85, 182, 100);
            hintTimer = 0;
        }
    }

    private static final void sStateStagePlayUpdate() {
        if (stateStep == 1 && scrollTick == pausedScrollTick) {
            stateActive = true;
        }
        if (stateActive) {
            // Each frame: read the tap, scroll, update the active window, move objects, move the
            // player, age the sparkle, resolve hits and re-sort for drawing.
            sInputHandle();
            sBackgroundScroll();
            sForegroundClean();
            sFgUpdateObjects();
            sPlayerMoveUpdate();
            sEffectUpdate();
            sPlayerUpdate();
            sSortListInitialize();
        }
        sSortedDraw();
        sHudDraw();
        sHintBoxDraw();
        if (stateStep > 0) {
            int frame;
            if (stateStep == 1) {
                frame = 50;
            } else {
                frame = 38 + stateStep;
            }
            sSpriteDraw(3, frame, 120, 160);
            // The countdown steps down at the end of each beat.
            if (scrollCountdown == 0) {
                stateStep--;
            }
        }
        sbooleanFadeOut();
        // Keys -11 and -7 pause.
        if ((keysPressed & 0x140) != 0) {
            sStateSetNext(7);
        }
        // Debug keys: star completes the level, pound clears lives and energy so the next hit not
        // absorbed by the combo ends the game, and holding 0 climbs one row per frame under
        // protection.
        if (debugMode) {
            if ((keysPressed & 0x100000) != 0) {
                sStateSetNext(8);
                return;
            }
            if ((keysPressed & 0x80000) != 0) {
                lives = 0;
                energy = 0;
                return;
            }
            if (stateActive && (keysDown & 0x200) != 0) {
                bgRow--;
                playerRow--;
                invulnerableTimer = 48;
                playerY -= 11264;
            }
        }
    }

    private static final void sStateStagePlayExit() {
        sSoundStop();
        if (stateActive) {
            // The beat phase is kept only if play had resumed; sStateStagePlayEnter waits for it.
            pausedScrollTick = scrollTick;
        }
        // Resets the beat clock; play re-enters with the countdown and waits for the stored tick.
        sScrollInitialize(60);
        hintRows = null;
    }

    private static final void sStateStageMenuEnter() {
        sMenuInitialize();
    }

    private static final void sStateStageMenuUpdate() {
        sSortedDraw();
        sHudDraw();
        sFadeDraw(0);
        if (sbooleanMenuUpdate()) {
            sMenuSoftKeysDraw();
            sInfoBoxDraw();
        }
    }

    private static final void sStateStageMenuExit() {
        // Resuming play keeps the level; any other choice frees it.
        if (nextState != 6) {
            sLevelRelease(false);
        }
    }

    private static final void sStateStageCompleteEnter() {
        // per item class: type offset, total, collected, counted so far
        for (int slot = 0; slot < 3; slot++) {
            bonusTally[slot + 0] = -1;
            bonusTally[slot + 3] = 0;
            bonusTally[slot + 6] = 0;
            bonusTally[slot + 9] = 0;
        }
        // Counts every object in the level's list, active or not: for each collectible kind, its
        // type offset, how many exist and how many are marked gone.
        int index = fgObjects.length;
        while (index != 0) {
            index -= 3;
            int object;
            int type = (((object = fgObjects[index + 0]) & 0x7c000000) >> 26) * 3;
            int kind;
            int slot;
            if ((kind = fgTypes[type + 2] & 0xe0) == 32) {
                slot = 0;
            } else if (kind == 64) {
                slot = 1;
            } else {
                if (kind != 96) {
                    continue;
                }
                slot = 2;
            }
            bonusTally[slot + 0] = (byte) type;
            bonusTally[slot + 3]++;
            if ((object & 0x80000000) != 0) {
                bonusTally[slot + 6]++;
            }
        }
        sDialogInitialize(7, 160, 160, false);
        // Mode 6 skips the record and progress step.
        if (options[5] != 6) {
            stateStep = 0;
        } else {
            stateStep = 2;
        }
        sSoundInitialize(1, 'm');
        sSoundPlay(1, 1);
    }

    private static final void sStateStageCompleteUpdate() {
        sSortedDraw();
        sFadeDraw(0);
        // Until the results are settled, beat is forced to 0 so the large font stays on one
        // variant.
        if (stateStep < 2) {
            beat = 0;
        }
        int y = sDialogDraw(64, sByteArrayAppendNumber(84, totalScore, (byte) -1), false, false);
        boolean ready = sbooleanDialogOpen();
        int complete = 0;
        int slot = 0;
        while (slot < 3) {
            byte type;
            if ((type = bonusTally[slot + 0]) != -1) {
                int frame = fgTypes[type + 0] & 0xff;
                byte total = bonusTally[slot + 3];
                byte counted;
                byte[] text;
                // At most one step happens per frame once the box is open: one more counted item
                // in the first unfinished slot, or else a transfer of up to 511 points from
                // levelScore to totalScore; ready stays true only when nothing is left.
                if ((counted = bonusTally[slot + 9]) == total) {
                    text = strings[82];
                    complete++;
                } else {
                    text = sByteArrayNumberPair(counted, total, (byte) 120);
                    if (ready && counted < bonusTally[slot + 6]) {
                        byte next = (byte) (counted + 1);
                        bonusTally[slot + 9] = next;
                        ready = false;
                        // A slot that just completed gets a pop-up; when the slots before it in
                        // this loop are both complete the reward is 5000 points in mode 5, or
                        // elsewhere a life up to 9.
                        if (next == total) {
                            sEffectQueueAdd(145, y);
                            if (complete == 2) {
                                if (options[5] == 5) {
                                    totalScore += 5000;
                                    sEffectQueueAdd(145, y + 34);
                                } else if (lives < 9) {
                                    lives++;
                                    sEffectQueueAdd(226, y + 34);
                                }
                            }
                        }
                    }
                }
                sSpriteDraw(8, frame, 90, y);
                sStringDraw(text, 150, y, 120, 3, true);
            }
            slot++;
            y += 34;
        }
        sStringDraw(sByteArrayAppendNumber(83, levelScore, (byte) -1), 5, y, 240, 6, true);
        if (options[5] != 5) {
            sSpriteDraw(4, 6, 198, y);
            sNumberDraw(lives, 226, y, 3, true);
        } else if (complete == 3) {
            sStringDraw(9, 145, y, 240, 3, true);
        }
        if (ready && levelScore > 0) {
            ready = false;
            if (levelScore > 511) {
                totalScore += 511;
                levelScore -= 511;
            } else {
                totalScore += levelScore;
                levelScore = 0;
            }
        }
        graphics.setClip(0, 0, 240, 320);
        sEffectQueueDraw();
        if (!ready) {
            return;
        }
        // Runs once everything is counted. Mode 5 checks the level's own record; other modes copy
        // progress into the saved fields and pick the next mode: 3 when, above difficulty 0, the
        // next level reaches the stored count (which then rises), 2 for another level, 4 after
        // level 10.
        if (stateStep == 0) {
            byte level;
            if (options[5] == 5) {
                level = options[4];
            } else {
                level = -1;
                savedDifficulty = options[3];
                savedLives = lives;
                savedLevel = options[4];
                savedScore = totalScore;
                if (++savedLevel < 10) {
                    options[4] = (byte) savedLevel;
                    if (savedDifficulty > 0 && savedLevel >= sSettingQuery(32)) {
                        sSettingSet(32, savedLevel + 1);
                        options[5] = 3;
                    } else {
                        options[5] = 2;
                    }
                } else {
                    options[5] = 4;
                }
            }
            // A new record is stored and announced, and the campaign always shows text 65; step 1
            // then saves the store on the next ready frame.
            if (totalScore > sIntRecordLoad(level, options[3])) {
                sRecordSave(level, options[3], totalScore);
                textTitle = sByteArrayJoin(81, 65, (byte) -3);
                stateStep = 1;
                return;
            }
            if (level == -1) {
                textTitle = strings[65];
                stateStep = 1;
                return;
            }
            stateStep = 2;
            return;
        }
        if (stateStep == 1) {
            sSettingsSave();
            stateStep = 2;
        }
        if (textTitle != null) {
            // The message is centred between the last dialog row and the screen bottom: (365 + y)
            // >> 1.
            sStringDraw(textTitle, 120, 320 + y + 25 + 20 >> 1, 240, 3, true);
        }
        // Waits for key -6, then fades to black and picks the next state by mode.
        if (stateStep == 2) {
            sSpriteDraw(3, 24 + beat, 15, 305);
            if ((keysPressed & 0x20) == 0) {
                return;
            }
            stateStep = 3;
        }
        if (sbooleanFadeIn()) {
            if (options[5] == 5) {
                sStateSetNext(3);
                return;
            }
            if (options[5] == 6) {
                options[5] = 7;
                sStateSetNext(10);
                return;
            }
            if (options[5] == 4) {
                sStateSetNext(10);
                return;
            }
            sStateSetNext(5);
        }
    }

    private static final void sStateStageCompleteExit() {
        sSoundRelease(1);
        // Player and HUD sheets stay loaded when the next level follows.
        sLevelRelease(nextState == 5);
        textTitle = null;
    }

    private static final void sStateStageGameOverEnter() {
        stateStep = 0;
        sSoundInitialize(1, 'l');
        sSoundPlay(1, 1);
    }

    private static final void sStateStageGameOverUpdate() {
        // Step 0 fades the frozen level to black; then a message on black clears the fade, waits
        // for key -6 and fades again before the main menu or, in mode 6, the story with mode 7.
        if (stateStep == 0) {
            sSortedDraw();
            sHudDraw();
            if (sbooleanFadeIn()) {
                stateStep++;
                return;
            }
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            sStringDraw(69, 120, 160, 240, 3, false);
            switch (stateStep) {
                case 1:
                    if (sbooleanFadeOut()) {
                        stateStep++;
                        return;
                    }
                    break;
                case 2:
                    sSpriteDraw(3, 24 + beat, 15, 305);
                    if ((keysPressed & 0x20) != 0) {
                        stateStep++;
                        return;
                    }
                    break;
                default:
                    if (sbooleanFadeIn()) {
                        if (options[5] != 6) {
                            sStateSetNext(3);
                            return;
                        }
                        options[5] = 7;
                        sStateSetNext(10);
                    }
                    break;
            }
        }
    }

    private static final void sStateStageGameOverExit() {
        sSoundRelease(1);
        sLevelRelease(false);
    }

    private static final void sStateStageStoryEnter() {
        int story;
        // Mode 0 shows text 70 without a title; mode 4 texts 67 and 68; mode 6 texts 16 and 15;
        // otherwise text 17 with 13, or 14 when a demo URL exists.
        if (options[5] == 0) {
            story = 70;
        } else if (options[5] == 4) {
            textTitle = strings[67];
            story = 68;
        } else if (options[5] == 6) {
            textTitle = strings[16];
            story = 15;
        } else {
            textTitle = strings[17];
            if (demoUrl == null) {
                story = 13;
            } else {
                story = 14;
            }
        }
        textLines = sShortArrayLayout(story, 220, 10);
        // Centres the title, a blank line and the page lines: (320 - (lines + 4) * 17) >> 1.
        storyY = 320 - (sLinesCount(textLines, 0) + 4) * 17 >> 1;
        stateStep = 0;
        stateActive = true;
    }

    private static final void sStateStageStoryUpdate() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        if (textTitle != null) {
            sStringDraw(textTitle, 120, storyY, 220, 3, false);
        }
        sLinesDraw(textLines, 120, storyY + 34, stateStep, 17);
        if (textLines[0] != 0) {
            sStringDraw(sByteArrayNumberPair(stateStep + 1, textLines[0] + 1, (byte) 120), 120, 279, 240, 3, true);
            if (stateStep > 0) {
                sSpriteDraw(3, 2 + (beat << 1), 100, 279);
            }
            if (stateStep < textLines[0]) {
                sSpriteDraw(3, 3 + (beat << 1), 140, 279);
            }
        }
        if (stateActive) {
            if (sbooleanFadeOut()) {
                // With a demo URL in modes above 6, two soft-key choices replace the single
                // prompt: in mode 9 key -7 drops the URL, otherwise key -6 switches to mode 9;
                // either key ends the page.
                if (demoUrl != null && options[5] > 6) {
                    int rightIcon;
                    int rightText;
                    if (options[5] == 9) {
                        rightIcon = 18;
                        rightText = 49;
                        if ((keysPressed & 0x60) != 0) {
                            stateActive = false;
                            if ((keysPressed & 0x40) != 0) {
                                demoUrl = null;
                            }
                        }
                    } else {
                        rightIcon = 51;
                        rightText = 44;
                        if ((keysPressed & 0x60) != 0) {
                            stateActive = false;
                            if ((keysPressed & 0x20) != 0) {
                                options[5] = 9;
                            }
                        }
                    }
                    sSpriteDraw(3, 35, 21, 299);
                    sStringDraw(12, 4, 261, 114, 36, true);
                    sSpriteDraw(3, rightIcon, 219, 299);
                    sStringDraw(rightText, 236, 261, 114, 40, true);
                } else {
                    sSpriteDraw(3, 24 + beat, 15, 305);
                    if ((keysPressed & 0x20) != 0) {
                        stateActive = false;
                    }
                }
                if ((keysPressed & 0x112404) != 0) {
                    if (stateStep > 0) {
                        stateStep--;
                        return;
                    }
                } else if ((keysPressed & 0xc9008) != 0 && stateStep < textLines[0]) {
                    stateStep++;
                    return;
                }
            }
        } else if (sbooleanFadeIn()) {
            // Mode 4 goes to state 11, mode 9 quits, other modes above 6 return to the main menu
            // and the rest start the next intro.
            if (options[5] == 4) {
                sStateSetNext(11);
                return;
            }
            if (options[5] == 9) {
                sStateSetNext(12);
                return;
            }
            if (options[5] > 6) {
                sStateSetNext(3);
                return;
            }
            sStateSetNext(5);
        }
    }

    private static final void sStateStageStoryExit() {
        textTitle = null;
        textLines = null;
        // Leaving the story in mode 9 with the URL kept opens it; state 12 then saves and quits.
        if (demoUrl != null && options[5] == 9) {
            try {
                midlet.platformRequest(demoUrl);
                return;
            } catch (Throwable e) {
                System.err.println("Exception in GameCanvas.sStateStageStoryExit: " + e);
                return;
            }
        }
    }

    private static final void sStateStageEndEnter() {
        try {
            // Loads a full-screen image resource for the ending.
            endImage = Image.createImage("/o.png");
        } catch (IOException e) {
            System.err.println("Exception in GameCanvas.sStateStageEndEnter: " + e);
        }
        stateActive = true;
    }

    private static final void sStateStageEndUpdate() {
        graphics.drawImage(endImage, 0, 0, 20);
        sStringDraw(66, 120, 106, 240, 3, false);
        // Fades the picture in, waits for key -6, fades to black and returns to the main menu.
        if (stateActive) {
            if (sbooleanFadeOut()) {
                sSpriteDraw(3, 24 + beat, 15, 305);
                if ((keysPressed & 0x20) != 0) {
                    stateActive = false;
                    return;
                }
            }
        } else if (sbooleanFadeIn()) {
            sStateSetNext(3);
        }
    }

    private static final void sStateStageEndExit() {
        endImage = null;
    }

    private static final void sStateQuitEnter() {
        // Saves the store before the MIDlet ends, then drops the shared image, menu, fade and text
        // resources.
        sSettingsSave();
        bgImage = null;
        backGraphics = null;
        sMenuRelease();
        sFadeRelease();
        sStringRelease();
        midlet.notifyDestroyed();
    }

    public final void paint(Graphics graphics) {
        GameCanvas.graphics = graphics;
        // frameCounter and the beat advance before the state runs, so the state sees this frame's
        // beat.
        frameCounter++;
        sScrollUpdate();
        sStateUpdate();
        // Queues run after this paint, which asks for the next one; this keeps the loop going
        // without a separate thread.
        GameMidlet.s_oDisplay.callSerially(this);
        graphics.setColor(255, 0, 0);
        graphics.setFont(debugFont);
        // Debug overlay: each line in a black strip, stopping at the first null.
        for (int n = 0; n < debugLineCount && debugLines[n] != null; n++) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(3, debugLineHeight * n + 5, debugLineWidth, debugLineHeight);
            graphics.setColor(255, 255, 255);
            graphics.drawString(debugLines[n], 5, debugLineHeight * n + 5, 20);
        }
    }

    public final void showNotify() {
        // Only the menu states that loop the menu tune restart it.
        if (currentState == 2 || currentState == 3 || currentState == 4) {
            sSoundPlay(0, -1);
        }
    }

    public final void hideNotify() {
        // Play is sent to the pause menu and a running intro will divert there; the pause alert is
        // shown unless a platform request is under way.
        sSoundStop();
        if (currentState == 6) {
            sStateSetNext(7);
        } else if (currentState == 5) {
            stateActive = false;
        }
        if (!platformRequestSent) {
            GameMidlet.s_oDisplay.setCurrent(sPauseAlertGet());
        }
    }

    public final void run() {
        // Runs on the event thread through callSerially; it yields in a loop until 62 ms after the
        // previous wait ended, which paces the frames.
        repaint();
        // hold each frame for at least 62 ms
        long frameEnd = lastFrameTime + 62L;
        do {
            Thread.yield();
            lastFrameTime = System.currentTimeMillis();
        } while (lastFrameTime < frameEnd);
    }
}
