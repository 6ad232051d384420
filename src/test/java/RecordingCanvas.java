import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/** A canvas on the game's own base class that records the events its loop hands it, timer ticks aside. */
class RecordingCanvas extends GameCanvas2 {

    final List<int[]> events = new ArrayList<>();

    RecordingCanvas() {
        new Thread(this).start();
    }

    public synchronized void onEvent(int type, int arg, Object payload) {
        if (type != EVENT_TIMER) {
            events.add(new int[] {type, arg});
        }
    }

    synchronized List<int[]> events(int... types) {
        List<int[]> picked = new ArrayList<>();
        for (int[] event : events) {
            for (int type : types) {
                if (event[0] == type) {
                    picked.add(event);
                }
            }
        }
        return picked;
    }

    /** Makes the canvas the one shown, so that its loop runs. */
    void show() {
        Display.getDisplay(Incadia.instance).setCurrent(this);
    }

    public void update() {
    }

    public void renderFrame(Graphics gfx) {
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onShow() {
    }

    public void onHide() {
    }
}
