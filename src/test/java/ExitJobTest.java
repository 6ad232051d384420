/*
 * FIRE on the focused answer of exit screen 51 returns to menu screen 0; choosing event 0 instead
 * ends the MIDlet, clearing Incadia.instance and stopping the old canvas's loop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ExitJobTest extends GameDriver {

    @Test
    public void exitAsksThenNoReturnsAndYesEndsTheMidlet() {
        toMenu();
        choose(6);
        assertEquals(51, screen());
        assertEquals("No is offered first", GameCanvas.scene.indexOfKey(1), focus());
        fire();
        assertEquals(0, screen());
        GameCanvas canvas = GameCanvas.instance;
        choose(6);
        choose(0);
        waitFor("the MIDlet to end", () -> Incadia.instance == null);
        assertFalse((Boolean) get(GameCanvas2.class, canvas, "running"));
    }
}
