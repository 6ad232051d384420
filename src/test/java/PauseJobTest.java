/*
 * Plays level 0 and checks pausing. Cancel moves to game state 1 with screen 5 and menuActive set,
 * and choosing item 0 resumes to state 2. Making another Displayable current pauses as well.
 * Choosing item 3 quits to screen 0, having written Incadia_save0 and enabled Continue.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseJobTest extends GameDriver {

    @Test
    public void theRightSoftKeyOrHidingPausesAndQuitSavesToTheMenu() {
        toMenu();
        startLevelFromMenu(0);
        closePanel();
        cancel();
        assertEquals(1, gameState());
        assertEquals(5, screen());
        assertTrue(TileBoard.menuActive);
        choose(0);
        assertEquals(2, gameState());
        assertFalse(TileBoard.menuActive);

        Display display = Display.getDisplay(Incadia.instance);
        // Making a Form current hides the game canvas, and the pause is expected to follow from
        // that hiding alone.
        display.setCurrent(new Form("call"));
        waitFor("the pause on hiding", () -> TileBoard.menuActive);
        display.setCurrent(GameCanvas.instance);
        // After the canvas comes back, the pause screen must still be showing rather than play
        // resuming.
        waitFor("the pause screen", () -> gameState() == 1 && screen() == 5);

        choose(3);
        assertEquals(0, screen());
        assertNotNull(GameCanvas2.loadRecord("Incadia_save0"));
        assertTrue(GameCanvas.accountCanContinue[0]);
        // The menu finds Continue by key 1, enabled once accountCanContinue[0] is set.
        assertTrue("Continue", GameCanvas.scene.isEnabled(GameCanvas.scene.indexOfKey(1)));
    }
}
