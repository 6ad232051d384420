/*
 * Checks TileBoard's line matching. emptyLevel sets up a mode and level, put places a tile at a
 * column and row with a type and a group and returns its id, match reports whether a line formed,
 * state gives a tile's state and TileBoard.score holds the points. The cases cover the four
 * directions, gaps, wildcards, stones, longer lines, the lines that particular puzzle levels and
 * challenges accept, and the chain bonus. The menu is reached once for the class, and every case
 * starts from a fresh emptyLevel.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class LineRulesTest extends GameDriver {

    @BeforeClass
    public static void menu() {
        toMenu();
    }

    @Test
    public void threeOfAGroupMakeALineInEachOfTheFourDirections() {
        // Each line is three {column, row} cells: across, up and the two diagonals, all clear of
        // (0, 0), where a tile of another group sits.
        int[][][] lines = {
            {{1, 0}, {2, 0}, {3, 0}},
            {{4, 0}, {4, 1}, {4, 2}},
            {{1, 1}, {2, 2}, {3, 3}},
            {{1, 3}, {2, 2}, {3, 1}}};
        for (int[][] line : lines) {
            emptyLevel(0, 0);
            int[] ids = new int[3];
            for (int i = 0; i < 3; i++) {
                // All three tiles share group 2, the last argument to put.
                ids[i] = put(line[i][0], line[i][1], 0, 2);
            }
            int other = put(0, 0, 0, 1);
            assertTrue(match());
            for (int id : ids) {
                assertEquals(1, state(id));
            }
            // State 1 marks tiles taken into a line, while the group-1 tile at (0, 0) stays at 0.
            assertEquals(0, state(other));
            // A single line of three scores linePoints[0].
            assertEquals(LevelData.linePoints[0], TileBoard.score);
        }
    }

    @Test
    public void twoOfAGroupOrAGapMakeNoLine() {
        emptyLevel(0, 0);
        put(0, 0, 0, 1);
        put(1, 0, 0, 1);
        put(3, 0, 0, 1);
        put(2, 0, 0, 2);
        // The group-2 tile at column 2 splits the group-1 tiles into a pair and a single tile, so
        // no run of three forms.
        assertFalse(match());
    }

    @Test
    public void aWildcardJoinsAnyGroupAndServesTwoLinesButStonesNeverMatch() {
        emptyLevel(0, 0);
        // The type 1 tile with group -1 at column 2 completes both the group-1 pair on its left
        // and the group-3 pair on its right, so all five tiles are marked.
        int[] row = {put(0, 0, 0, 1), put(1, 0, 0, 1), put(2, 0, 1, -1), put(3, 0, 0, 3), put(4, 0, 0, 3)};
        assertTrue(match());
        for (int id : row) {
            assertEquals(1, state(id));
        }
        assertEquals(2 * LevelData.linePoints[0], TileBoard.score);

        emptyLevel(0, 0);
        // The type 6, group -2 tiles get every chance to match: one sits between two group-1 tiles
        // across, one sits under a wildcard and a group-1 tile, three stand in a row at columns 4
        // to 6, and column 4 holds stone, wildcard, stone.
        int stone = put(1, 0, 6, -2);
        put(0, 0, 0, 1);
        put(2, 0, 0, 1);
        put(1, 1, 1, -1);
        put(1, 2, 0, 1);
        put(4, 0, 6, -2);
        put(4, 1, 1, -1);
        put(4, 2, 6, -2);
        put(5, 0, 6, -2);
        put(6, 0, 6, -2);
        assertFalse("stones match nothing, not even stones or wildcards", match());
        assertEquals(0, state(stone));
    }

    @Test
    public void longerLinesScoreMore() {
        for (int length = 3; length <= 7; length++) {
            emptyLevel(0, 0);
            for (int col = 0; col < length; col++) {
                put(col, 0, 0, 0);
            }
            assertTrue(match());
            // The score index is length - 3 capped at 3: lengths 3, 4 and 5 score linePoints[0],
            // [1] and [2], while 6 and 7 both score linePoints[3].
            assertEquals(LevelData.linePoints[Math.min(length - 3, 3)], TileBoard.score);
        }
    }

    @Test
    public void puzzleLevelsAndChallengesAcceptOnlyTheirLines() {
        // {mode, level, direction of the line (0 across, 1 up, 2 diagonal), length, accepted}
        int[][] cases = {
            {1, 9, 0, 3, 1}, {1, 9, 1, 3, 0}, {1, 9, 2, 3, 0},
            {1, 16, 2, 3, 1}, {1, 16, 0, 3, 0},
            {1, 18, 0, 3, 0}, {1, 18, 0, 4, 1},
            {3, 0, 0, 3, 1}, {3, 0, 1, 3, 0},
            {3, 1, 2, 3, 1}, {3, 1, 0, 3, 0},
            {3, 2, 1, 3, 1}, {3, 2, 2, 3, 0},
            {3, 3, 0, 3, 0}, {3, 3, 1, 4, 1},
            {3, 4, 0, 4, 0}, {3, 4, 0, 5, 1}};
        // Each listed mode and level accepts one direction or a minimum length only; for example,
        // mode 1 level 18 rejects three across but takes four, and mode 3 level 4 needs five.
        for (int[] c : cases) {
            emptyLevel(c[0], c[1]);
            for (int i = 0; i < c[3]; i++) {
                // Direction 0 advances the column along row 0, direction 1 climbs rows in column
                // 0, and direction 2 advances both, so {1, 16, 2, 3, 1} fills (0,0), (1,1) and
                // (2,2).
                put(c[2] == 1 ? 0 : i, c[2] == 0 ? 0 : i, 0, 2);
            }
            // The case goes into the failure message so that a failing row identifies itself.
            assertEquals(java.util.Arrays.toString(c), c[4] == 1, match());
        }
    }

    @Test
    public void chainedLinesFromTheThirdOnAddTheChainBonus() {
        emptyLevel(0, 0);
        for (int chain = 1; chain <= 4; chain++) {
            // The score is reset each round, so the check sees only this line's points. Each round
            // also fills a new row, one per chain step.
            TileBoard.score = 0;
            put(0, chain, 0, 0);
            put(1, chain, 0, 0);
            put(2, chain, 0, 0);
            assertTrue(match());
            // The first two lines of a chain score linePoints[0] alone, the third adds
            // comboBonus[0], and the fourth adds comboBonus[1].
            int bonus = chain >= 3 ? LevelData.comboBonus[chain - 3] : 0;
            assertEquals("line " + chain, LevelData.linePoints[0] + bonus, TileBoard.score);
        }
        // With lastMatchFailed set, match forms no line and cascadeCount must drop to 0.
        tbSet("lastMatchFailed", true);
        assertFalse(match());
        assertEquals("a drop without a line ends the chain", 0, tbInt("cascadeCount"));
    }
}
