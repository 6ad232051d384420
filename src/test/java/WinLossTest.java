/*
 * Calls TileBoard's checkGameState and actOnGameState by reflection on boards built with
 * emptyLevel. The tests read -1 as play going on, 0 as won and 1 as lost, and check the final
 * score, saved level, wave and pending menu each case leaves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class WinLossTest extends GameDriver {

    @BeforeClass
    public static void menu() {
        toMenu();
    }

    /**
     * Static method, so the target passed is null; its int result is the -1, 0 or 1 the tests
     * compare.
     */
    private static int check() {
        return (Integer) call(TileBoard.class, null, "checkGameState");
    }

    /**
     * True when the state was acted on; false while play goes on.
     */
    private static boolean handle() {
        return (Boolean) call(TileBoard.class, null, "actOnGameState");
    }

    @Test
    public void theCampaignIsWonAtItsGoalPaysCellsAndLevelAndIsLostOnOverflow() {
        emptyLevel(0, 3);
        assertEquals(-1, check());
        assertFalse(handle());
        put(0, 0, 0, 1);
        tbSet("goalLeft", 0);
        assertTrue(handle());
        assertEquals(5, tbInt("uiState"));
        // One tile was put, so every other cell of the 8 columns is empty.
        int cells = 8 * tbInt("rows") - 1;
        assertEquals(cells, tbInt("emptyCellCount"));
        // Traced: 10 per empty cell plus 250 × 4, for the level given as 3 to emptyLevel.
        int base = 10 * cells + 250 * 4;
        // The difficulty bonus adds a whole-number percent of the base, rounded down by integer
        // division.
        assertEquals(base + base * LevelData.difficultyBonus[GameCanvas.difficulty] / 100, tbInt("finalScore"));
        assertEquals(4, GameCanvas.accountCampaignLevel[0]);

        emptyLevel(0, 3);
        tbSet("noMoreDrops", true);
        GameCanvas.accountCanContinue[0] = true;
        assertEquals(1, check());
        assertTrue(handle());
        assertEquals(11, tbInt("pendingMenu"));
        assertFalse("a lost game cannot be continued", GameCanvas.accountCanContinue[0]);
    }

    @Test
    public void aTileFromAboveIsDroppedWhenItsColumnFillsWhileItFalls() {
        emptyLevel(1, 0);
        // Puts a falling tile into slot 0, then reads its column from slotPos.
        call(TileBoard.class, null, "spawnTileAt", 0);
        int col = tiles("slotPos")[0];
        int rows = tbInt("rows");
        // Fills the column to the top, alternating the last argument between 0 and 1 from row to
        // row.
        for (int row = 0; row < rows; row++) {
            put(col, row, 0, row % 2);
        }
        boolean[] slotUsed = (boolean[]) tb("slotUsed");
        // Runs the effects for up to 200 steps of 20 ms until slot 0 is freed.
        for (int i = 0; i < 200 && slotUsed[0]; i++) {
            call(TileBoard.class, null, "updateEffects");
            sleep(20);
        }
        assertFalse(slotUsed[0]);
        // The column's top free row is still rows, so the falling tile was dropped, not stacked on
        // the full column.
        assertEquals(rows, topFree(col));
    }

    @Test
    public void puzzlesAreWonByLastingOrByTheirGoalAndLostWhenTheirTimeRunsOut() {
        emptyLevel(1, 0);
        // One millisecond short of the level's limit, play goes on. At the limit itself, a level
        // of mode 1 and index 0 counts as won.
        tbSet("elapsedMs", LevelData.puzzleSeconds[0] * 1000 - 1);
        assertEquals(-1, check());
        tbSet("elapsedMs", LevelData.puzzleSeconds[0] * 1000);
        assertEquals(0, check());

        emptyLevel(1, 1);
        tbSet("goalLeft", 0);
        tbSet("elapsedMs", 100500);
        assertTrue(handle());
        // Traced: 10 per cell of the empty board, 250 × 2 for index 1, and 5 per whole second
        // left, the remainder rounded down by integer division.
        int base = 10 * 8 * tbInt("rows") + 250 * 2 + (LevelData.puzzleSeconds[1] * 1000 - 100500) / 1000 * 5;
        assertEquals(base + base * LevelData.difficultyBonus[GameCanvas.difficulty] / 100, tbInt("finalScore"));
        assertEquals(2, GameCanvas.accountPuzzleLevel[0]);

        emptyLevel(1, 1);
        tbSet("elapsedMs", LevelData.puzzleSeconds[1] * 1000);
        assertEquals(1, check());

        emptyLevel(1, 4);
        put(3, 0, 0, 1);
        assertEquals("level 5 needs an empty board", -1, check());
        // Clears the cell straight in the board array, so the level counts as empty without a
        // match.
        board()[3][0] = -1;
        assertEquals(0, check());
    }

    @Test
    public void endlessAndChallengeGoalsStartTheNextWaveAndOverflowLoses() {
        emptyLevel(2, 0);
        tbSet("goalLeft", 0);
        assertTrue(handle());
        // Reaching the goal in mode 2 starts wave 1 with a goal of 22 and uiState 2.
        assertEquals(1, tbInt("wave"));
        assertEquals(22, tbInt("goalLeft"));
        assertEquals(2, tbInt("uiState"));

        emptyLevel(3, 1);
        // Tiles at rows 0, 1 and 2 in three columns all end at state 8, while the row-3 tile stays
        // at 0. The drop delay base ends at 1200.
        int[] bottom = {put(0, 0, 0, 1), put(5, 1, 0, 2), put(7, 2, 0, 3)};
        int kept = put(0, 3, 0, 1);
        tbSet("goalLeft", 0);
        assertTrue(handle());
        for (int id : bottom) {
            assertEquals(8, state(id));
        }
        assertEquals(0, state(kept));
        assertEquals(1200L, tb("dropDelayBase"));

        // The same flag that lost the campaign above also loses here.
        tbSet("noMoreDrops", true);
        assertEquals(1, check());
    }
}
