import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/**
 * Runs without the MIDlet, and so without GameDriver: loading GameCanvas would build its own
 * SoundPlayer, whose constructor empties the sound slots this test fills.
 */
public class SoundPlayerTest {

    @Test
    public void thePlayerThreadPlaysTheSoundScheduledBeforeAnyHasPlayed() throws Exception {
        SoundPlayer player = new SoundPlayer();
        player.setDaemon(true);
        player.start();
        int sound = SoundPlayer.load(new ByteArrayInputStream(new byte[] {1, 0, 0, 0, 100, 7, 8, 9}), 8);
        SoundPlayer.schedule(sound, false);
        long end = System.currentTimeMillis() + 5000;
        while (!SoundPlayer.isPlaying() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue(SoundPlayer.isPlaying());
    }
}
