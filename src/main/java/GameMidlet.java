/*
 * Starts the game: the constructor registers this instance and builds the canvas, startApp puts
 * GameCanvas.instance on the display, and run does the startup loading in a fixed order.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet implements Runnable {

    public static GameMidlet midlet;

    public GameMidlet() {
        // Assigned before new GameCanvas() runs, so GameMidlet.midlet is already set while that constructor
        // executes.
        GameMidlet.midlet = this;
        new GameCanvas();
    }

    protected final void startApp() {
        Display.getDisplay(this).setCurrent(GameCanvas.instance);
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean b) {
        notifyDestroyed();
    }

    public void run() {
        try {
            // A record store that opens sets menuTop to 22, otherwise 23; an exception in any step
            // skips the loaders after it.
            if (GameCanvas.openRecordStore("SG")) {
                GameCanvas.savedGameExists = true;
                GameCanvas.menuTop = 22;
            } else {
                GameCanvas.menuTop = 23;
            }
            GameCanvas.loadSettings();
            GameCanvas.loadCommonData();
            GameCanvas.loadTextData();
            GameCanvas.loadSounds();
            GameCanvas.waitFrame();
        } catch (Exception e) {
        }
    }

}
