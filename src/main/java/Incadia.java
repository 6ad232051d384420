/*
 * MIDlet entry point that keeps one GameCanvas and itself in static fields and forwards platform
 * pause and resume events to that canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Incadia extends MIDlet {

    public static GameCanvas mainScreen;
    public static Incadia instance = null;

    /**
     * A later start, after a pause, resumes the existing canvas rather than building another.
     */
    public final void startApp() throws MIDletStateChangeException {
        if (instance == null) {
            instance = this;
            mainScreen = new GameCanvas();
            Display.getDisplay(this).setCurrent(mainScreen);
        } else {
            mainScreen.resume();
        }
    }

    public final void pauseApp() {
        mainScreen.pause();
    }

    public final void destroyApp(boolean unconditional) {
        instance = null;
    }

    public final void quit() {
        notifyDestroyed();
        destroyApp(true);
    }
}
