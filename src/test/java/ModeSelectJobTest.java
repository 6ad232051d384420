/*
 * Walks the new-game screen. The first three mode keys are enabled, the fourth stays disabled
 * until accountUnlocks[0][4] is set, and backing out of a mode's screen leaves focus on that mode.
 * Items are looked up by key through indexOfKey rather than by position.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ModeSelectJobTest extends GameDriver {

    @Test
    public void newGameOffersFourModesTheFourthOnceUnlockedAndFocusesTheLastChosen() {
        toMenu();
        choose(0);
        assertEquals(1, screen());
        MainMenuScreen scene = GameCanvas.scene;
        for (int mode = 0; mode < 3; mode++) {
            assertTrue(scene.isEnabled(scene.indexOfKey(mode)));
        }
        assertFalse(scene.isEnabled(scene.indexOfKey(3)));

        choose(1);
        assertEquals(2, screen());
        cancel();
        assertEquals(1, screen());
        assertEquals(scene.indexOfKey(1), focus());

        // The unlock is checked only after leaving the screen and choosing it again from the menu.
        GameCanvas.accountUnlocks[0][4] = true;
        cancel();
        choose(0);
        assertTrue(scene.isEnabled(scene.indexOfKey(3)));
    }
}
