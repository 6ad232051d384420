/*
 * Follows a fresh start through loading, the sound prompt and the intro into the menu, and checks
 * the packs held and the music playing there. It then restarts and cancels at the prompt,
 * expecting the MIDlet instance to become null.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartJobTest extends GameDriver {

    @Test
    public void loadsThenAsksForSoundThenPlaysTheIntroIntoTheMenuWithItsMusic() {
        GameCanvas canvas = start();
        // The load ends at the sound prompt only once every queued pack has been read.
        for (int slot : new int[] {6, 8, 11, 17, 30, 39, 41, 54, 57, 61, 65, 66, 70}) {
            assertNotNull("slot " + slot, canvas.getResource(slot));
        }
        // Progress above 90 and game state 1 are what the test takes as a finished load.
        assertTrue((Integer) get(GameCanvas.class, canvas, "progressPercent") > 90);
        assertEquals(1, gameState());

        fire();
        assertEquals(25, screen());
        assertTrue(GameCanvas.soundOn);
        while (screen() == 25) {
            fire();
        }
        assertEquals(0, screen());
        assertNull("the intro's pack is unloaded", canvas.getResource(11));
        waitFor("menu music", SoundPlayer::isPlaying);
        // The music playing must be the sound whose index slot 66 holds, with loopMode -1 while it
        // plays.
        assertEquals(((Integer) canvas.getResource(66)).intValue(), get(SoundPlayer.class, "playingIndex"));
        assertEquals(-1, get(SoundPlayer.class, "loopMode"));

        restart();
        cancel();
        waitFor("the right soft key at the prompt to quit", () -> Incadia.instance == null);
    }
}
