import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It creates the game canvas once and shows it; the canvas drives
 * itself from its first paint on.
 */
public final class GameMidlet extends MIDlet {
    public static Display s_oDisplay;
    public static GameCanvas s_oGame;

    protected final void startApp() {
        s_oDisplay = Display.getDisplay(this);
        // startApp runs again when the MIDlet resumes after a pause, so the canvas is built only
        // once and keeps its state.
        if (s_oGame == null) {
            s_oGame = new GameCanvas(this);
        }
        s_oDisplay.setCurrent(s_oGame);
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
    }
}
