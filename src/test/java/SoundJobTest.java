/*
 * Drives the game from its start through the sound prompt, the screen reached by choosing 2 and
 * the screen 5 reached by cancelling out of a level, checking after each choice that
 * GameCanvas.soundOn and the record's byte at index 2 agree. A restart then shows which of the two
 * the game starts from.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundJobTest extends GameDriver {

    @Test
    public void soundIsChosenAtThePromptToggledInOptionsAndPauseKeptAndRestoredAtTheNextStart() {
        start();
        press(DOWN);
        fire();
        assertFalse(GameCanvas.soundOn);
        assertFalse(soundInRecord());
        while (screen() == 25) {
            fire();
        }
        choose(2);
        assertEquals(4, screen());
        choose(0);
        assertTrue(GameCanvas.soundOn);
        assertTrue(soundInRecord());
        waitFor("menu music", SoundPlayer::isPlaying);

        cancel();
        startLevelFromMenu(2);
        cancel();
        assertEquals(5, screen());
        choose(1);
        assertFalse(GameCanvas.soundOn);
        assertFalse(soundInRecord());

        // Only the in-memory flag is set on, so the false read after the restart can come only
        // from the record.
        GameCanvas.soundOn = true;
        restart();
        assertFalse(GameCanvas.soundOn);
        assertEquals("the prompt offers the kept answer", GameCanvas.scene.indexOfKey(1), focus());
    }

    private static boolean soundInRecord() {
        return GameCanvas2.loadRecord("Incadia_app")[2] != 0;
    }
}
