/*
 * Checks per-account progress. Winning campaign level 0 sets accountCampaignLevel[0] to 1, and
 * outlasting the first puzzle sets accountPuzzleLevel[0] to 1. After the fields are then
 * overwritten, restart brings back what was saved, including the unlock, mode 1 and level 0, and
 * the new-game screen focuses mode 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProgressJobTest extends GameDriver {

    @Test
    public void levelsFinishedUnlocksAndTheLastModeAreKeptPerAccountAndRestoredAtTheNextStart() {
        toMenu();
        startLevelFromMenu(0);
        closePanel();
        winLevel();
        assertEquals(1, GameCanvas.accountCampaignLevel[0]);
        waitForPanel();
        quitToMenu();

        GameCanvas.accountUnlocks[0][3] = true;
        // This menu path reaches the first puzzle level, which needs accountUnlocks[0][3] set just
        // before it.
        choose(0);
        choose(1);
        choose(0);
        choose(0);
        outlastFirstPuzzle();
        assertEquals(1, GameCanvas.accountPuzzleLevel[0]);

        // These values were never saved, so getting 1, 1, true, 1 and 0 back shows that restart
        // reads the stored records.
        GameCanvas.accountCampaignLevel[0] = 9;
        GameCanvas.accountPuzzleLevel[0] = 9;
        GameCanvas.accountUnlocks[0][3] = false;
        GameCanvas.accountMode[0] = 9;
        GameCanvas.accountLevel[0] = 9;
        restart();
        assertEquals(1, GameCanvas.accountCampaignLevel[0]);
        assertEquals(1, GameCanvas.accountPuzzleLevel[0]);
        assertTrue(GameCanvas.accountUnlocks[0][3]);
        assertEquals(1, GameCanvas.accountMode[0]);
        assertEquals(0, GameCanvas.accountLevel[0]);
        toMenu();
        choose(0);
        assertEquals("the last mode is focused", GameCanvas.scene.indexOfKey(1), focus());
    }
}
