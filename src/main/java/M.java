import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class M extends MIDlet implements Runnable {

    public static M instance;

    public M() {
        // Assigned before new a() runs, so M.instance is already set while that constructor
        // executes.
        M.instance = this;
        new a();
    }

    protected final void startApp() {
        // Runs on every resume as well as first start, resetting the current screen each time.
        Display.getDisplay(this).setCurrent(a.a_6);
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean b) {
        notifyDestroyed();
    }

    public void run() {
        // Any exception ends the remaining calls silently; later steps in the sequence are
        // skipped.
        try {
            if (a.a_5("SG")) {
                a.D_2 = true;
                a.aA = 22;
            } else {
                a.aA = 23;
            }
            a.ah();
            a.af();
            a.x();
            a.ae();
            a.T();
        } catch (Exception e) {
        }
    }

}
