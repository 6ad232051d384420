/*
 * Posts events and keys to a RecordingCanvas and checks what it records. Events other than keys
 * are handled before queued keys, and the key ring keeps only the first fifteen of twenty presses.
 * OK and BACK commands become soft-key press and release pairs, and a held key repeats until it is
 * released.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.Test;

public class EventRingTest extends GameDriver {

    @Test
    public void eventsGoBeforeKeysAndTheKeyRingKeepsFifteen() {
        start();
        RecordingCanvas canvas = new RecordingCanvas();
        // All twenty presses are posted before the canvas is shown, so they queue at once; the
        // ring keeps presses 1 to 15 and drops the rest.
        for (int key = 1; key <= 20; key++) {
            canvas.postEvent(GameCanvas2.EVENT_KEY_PRESSED, key, null);
        }
        canvas.postEvent(GameCanvas2.EVENT_PACK_LOADED, 7, null);
        canvas.show();
        waitFor("the keys", () -> canvas.events(GameCanvas2.EVENT_KEY_PRESSED).size() == 15);
        // Extra wait, so that any key past the fifteenth would have arrived before the count.
        sleep(200);
        List<int[]> all = canvas.events(GameCanvas2.EVENT_KEY_PRESSED, GameCanvas2.EVENT_PACK_LOADED);
        assertEquals(16, all.size());
        assertArrayEquals(new int[] {GameCanvas2.EVENT_PACK_LOADED, 7}, all.get(0));
        for (int key = 1; key <= 15; key++) {
            assertEquals(key, all.get(key)[1]);
        }
        canvas.stop();
    }

    @Test
    public void softKeysBecomeKeyPressesAndAHeldKeyRepeats() {
        start();
        RecordingCanvas canvas = new RecordingCanvas();
        canvas.show();
        // OK maps to the left soft key and BACK to the right one, each delivered as a press
        // followed by a release.
        canvas.commandAction(new Command("ok", Command.OK, 1), canvas);
        canvas.commandAction(new Command("back", Command.BACK, 1), canvas);
        // Key code 53 is MIDP's KEY_NUM5; held down, it must produce repeat events.
        canvas.keyPressed(53);
        waitFor("a repeat", () -> !canvas.events(GameCanvas2.EVENT_KEY_REPEATED).isEmpty());
        canvas.keyReleased(53);
        sleep(500);
        // Counted half a second after release, so that a repeat already under way has landed, then
        // counted again half a second later.
        int repeats = canvas.events(GameCanvas2.EVENT_KEY_REPEATED).size();
        sleep(500);
        assertEquals("no repeats once released", repeats, canvas.events(GameCanvas2.EVENT_KEY_REPEATED).size());

        List<int[]> keys = canvas.events(GameCanvas2.EVENT_KEY_PRESSED, GameCanvas2.EVENT_KEY_RELEASED);
        int[][] expected = {{GameCanvas2.EVENT_KEY_PRESSED, GameCanvas2.softKeyLeft}, {GameCanvas2.EVENT_KEY_RELEASED, GameCanvas2.softKeyLeft},
            {GameCanvas2.EVENT_KEY_PRESSED, GameCanvas2.softKeyRight}, {GameCanvas2.EVENT_KEY_RELEASED, GameCanvas2.softKeyRight},
            {GameCanvas2.EVENT_KEY_PRESSED, 53}, {GameCanvas2.EVENT_KEY_RELEASED, 53}};
        assertArrayEquals(expected, keys.toArray());
        // The left soft key and KEY_NUM5 both act as FIRE and KEY_NUM4, code 52, as LEFT; the
        // right soft key has no game action and gives a negative value.
        assertEquals(Canvas.FIRE, canvas.getGameAction(GameCanvas2.softKeyLeft));
        assertEquals(Canvas.FIRE, canvas.getGameAction(53));
        assertEquals(Canvas.LEFT, canvas.getGameAction(52));
        assertTrue(canvas.getGameAction(GameCanvas2.softKeyRight) < 0);
        canvas.stop();
    }
}
