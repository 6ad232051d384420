/*
 * Wins campaign levels 0 and 1 to reach level 2, then, while frozen, stacks two kind-2 tiles in
 * column 0 and leaves a single matching kind-2 tile in the queue. It drops that tile on them and
 * checks the totem flag, a score rise of at least 500 and the first challenge unlock in the
 * account. It then checks that only variant 0 is enabled on the challenge screen and that it
 * starts mode 3 at level 0, with confirmation screen 27 on the way.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChallengeJobTest extends GameDriver {

    @Test
    public void aTotemBuiltInTheThirdCampaignLevelUnlocksTheFirstChallenge() {
        toMenu();
        startLevelFromMenu(0);
        closePanel();
        winLevel();
        waitForPanel();
        closePanel();
        winLevel();
        waitForPanel();
        assertEquals(2, tbInt("level"));
        closePanel();

        // The level deals totem pieces: the player has stacked two and drops the third on them.
        freeze();
        stack(0, 2, -2, 0);
        stack(0, 2, -2, 1);
        // The stacked tiles take slots 0 and 1; the queue is cut to one entry carrying the same
        // kind and group, with queuedDir 2.
        tbSet("queueSize", 1);
        tiles("queuedKind")[0] = 2;
        tiles("queuedGroup")[0] = -2;
        tiles("queuedDir")[0] = 2;
        // goalLeft is set to 3 so that this single drop can end the level, which the test then
        // awaits as an active bonus.
        tbSet("goalLeft", 3);
        int score = TileBoard.score;
        thaw();
        dropAt(0, 0);
        waitFor("the level won", () -> TileBoard.bonusActive);
        assertTrue((Boolean) tb("totemBuilt"));
        assertTrue(TileBoard.score >= score + 500);
        assertTrue(GameCanvas.accountUnlocks[0][0]);
        endBonus();

        waitForPanel();
        quitToMenu();
        choose(0);
        choose(3);
        assertEquals(3, screen());
        MainMenuScreen scene = GameCanvas.scene;
        assertTrue(scene.isEnabled(scene.indexOfKey(0)));
        for (int variant = 1; variant < 5; variant++) {
            assertFalse(scene.isEnabled(scene.indexOfKey(variant)));
        }
        choose(0);
        assertEquals(27, screen());
        choose(0);
        waitForPanel();
        assertEquals(3, tbInt("gameMode"));
        assertEquals(0, tbInt("level"));
        assertEquals(10, tbInt("pendingMenu"));
    }
}
