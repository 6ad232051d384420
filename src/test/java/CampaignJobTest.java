/*
 * Plays campaign mode, gameMode 0, from the main menu through GameDriver. It starts level 0 from
 * the first chapter and checks cursor moves, FIRE turning the queued piece and the fast drop
 * delay. It then plays until a line scores, wins into level 1 and checks that the account records
 * it. Last, it fills the cursor's column until it overflows and follows panel 11 back to the
 * chapter screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CampaignJobTest extends GameDriver {

    @Test
    public void aCampaignLevelPlaysClearsLinesIsWonIntoTheNextAndEndsOnOverflow() {
        toMenu();
        choose(0);
        choose(0);
        assertEquals(2, screen());
        assertFalse("chapter 2 needs five levels finished", GameCanvas.scene.isEnabled(GameCanvas.scene.indexOfKey(1)));
        choose(0);
        waitForPanel();
        assertEquals(0, tbInt("gameMode"));
        assertEquals(0, tbInt("level"));
        assertEquals(1, tbInt("pendingMenu"));
        closePanel();

        // The falling piece follows the cursor, turns with FIRE and drops fast with down.
        int col = tbInt("cursorCol");
        press(LEFT);
        assertEquals(col - 1, tbInt("cursorCol"));
        press(RIGHT);
        assertEquals(col, tbInt("cursorCol"));
        // Turning shows only with two or more tiles queued: FIRE shifts the group colours one slot
        // forward and moves the first to the end, so {a, b, c} becomes {b, c, a}.
        if (tbInt("queueSize") > 1) {
            int[] before = tiles("queuedGroup").clone();
            fire();
            assertEquals(before[1], tiles("queuedGroup")[0]);
            assertEquals(before[0], tiles("queuedGroup")[tbInt("queueSize") - 1]);
        }
        press(DOWN);
        // DOWN switches the falling piece to the fast drop, whose per-row delay is a fixed 41 ms.
        assertEquals(41L, tb("dropDelay"));

        // A line of three scores and counts its tiles toward the goal.
        playUntil(() -> TileBoard.score > 0);
        // A line of three is worth linePoints[0], 10 points; with level 0's goal of 30 in
        // campaignGoals, three removed tiles leave at most 27.
        assertTrue(TileBoard.score >= 10);
        assertTrue(tbInt("goalLeft") <= 27);

        winLevel();
        waitForPanel();
        assertEquals(1, tbInt("level"));
        assertEquals(1, GameCanvas.accountCampaignLevel[0]);
        closePanel();

        // A piece that no longer fits in its column ends the game.
        freeze();
        int target = tbInt("cursorCol");
        // While frozen, stack adds tiles of kind 6 straight into the board until topFree reports
        // the column full, so the next DOWN lands a piece that cannot fit.
        while (topFree(target) < tbInt("rows")) {
            stack(target, 6, -2, 0);
        }
        thaw();
        press(DOWN);
        waitForPanel();
        assertEquals(11, tbInt("pendingMenu"));
        fire();
        waitFor("the chapter screen", () -> gameState() == 1 && screen() == 2);
    }
}
