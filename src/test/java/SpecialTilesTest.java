/*
 * Each test empties a level, places tiles with put, runs one match pass and checks the tiles'
 * states and slots, the board's counters and the score that pass leaves. The class goes to the
 * menu once, and every case rebuilds its board with emptyLevel.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpecialTilesTest extends GameDriver {

    /**
     * The first entry of linePoints, used as the points of one plain line in every expected score.
     */
    private static final int LINE = LevelData.linePoints[0];

    @BeforeClass
    public static void menu() {
        toMenu();
    }

    @Test
    public void blastersClearTheirRowOrColumnAndColourBombsTheirGroup() {
        emptyLevel(0, 0);
        int far = put(7, 1, 0, 3);
        int near = put(0, 1, 6, -2);
        int blaster = put(3, 1, 3, 1);
        put(4, 1, 0, 1);
        put(5, 1, 0, 1);
        assertTrue(match());
        assertEquals("left of the row blaster", 2, state(near));
        assertEquals("right of it", 3, state(far));
        assertEquals(1, state(blaster));
        // Traced: one line gives LINE, plus 50, plus 5 for each of the two tiles the blaster
        // cleared beyond it.
        assertEquals(LINE + 50 + 2 * 5, TileBoard.score);

        emptyLevel(0, 0);
        int below = put(2, 0, 0, 3);
        int above = put(2, 4, 0, 3);
        put(2, 3, 0, 3);
        put(1, 2, 0, 0);
        put(2, 2, 4, 0);
        put(3, 2, 0, 0);
        assertTrue(match());
        assertEquals("below the column blaster", 5, state(below));
        assertEquals("above it", 4, state(above));

        // The same line with a first-column tile of kind 5 marks only the tile sharing its last
        // argument, 2. A tile with 1 is left at state 0, and the score holds just 5 for the one
        // extra tile.
        emptyLevel(0, 0);
        int sameGroup = put(6, 5, 0, 2);
        int otherGroup = put(7, 5, 0, 1);
        put(0, 0, 5, 2);
        put(1, 0, 0, 2);
        put(2, 0, 0, 2);
        assertTrue(match());
        assertEquals(6, state(sameGroup));
        assertEquals(0, state(otherGroup));
        assertEquals(LINE + 50 + 5, TileBoard.score);
    }

    @Test
    public void theTwoXTileIsArmedByItsFirstLineAndBlastsThreeRowsWithItsSecond() {
        emptyLevel(0, 0);
        int twoX = put(3, 2, 10, 2);
        int[] first = {put(1, 2, 0, 2), put(2, 2, 0, 2)};
        assertTrue(match());
        assertEquals(0, state(twoX));
        // The 2X tile stays at state 0 and only its slot moves to 1, while its partners clear with
        // state 1.
        assertEquals(1, tiles("tileSlot")[twoX]);
        for (int id : first) {
            assertEquals(1, state(id));
        }

        emptyLevel(0, 0);
        twoX = put(3, 2, 10, 2);
        // The slot is set to 1 by hand, so this line is the tile's second.
        tiles("tileSlot")[twoX] = 1;
        int[] rows = {put(7, 0, 0, 0), put(7, 1, 0, 1), put(7, 2, 0, 3)};
        int spared = put(7, 3, 0, 0);
        put(3, 3, 0, 2);
        put(3, 4, 0, 2);
        assertTrue(match());
        for (int id : rows) {
            assertEquals(8, state(id));
        }
        assertEquals(0, state(spared));
        // Traced: LINE for the line, 100 for the blast and 5 for each of the three tiles in the
        // rows it cleared.
        assertEquals(LINE + 100 + 3 * 5, TileBoard.score);
    }

    @Test
    public void tileRainCallsFourTilesAndSlidersRunToTheNextTile() {
        emptyLevel(0, 0);
        put(0, 0, 9, 0);
        put(1, 0, 0, 0);
        put(2, 0, 0, 0);
        assertTrue(match());
        int falling = 0;
        // The board's falling slots are counted, and four in use after one match means four tiles
        // were called.
        for (boolean used : (boolean[]) tb("slotUsed")) {
            falling += used ? 1 : 0;
        }
        assertEquals(4, falling);

        emptyLevel(1, 12);
        put(1, 0, 0, 3);
        int left = put(5, 0, 7, 1);
        int right = put(2, 1, 8, 1);
        // Traced: the left slider runs from column 5 to 2 (3 cells) and the right one from 2 to 7
        // (5 cells), so 12 - 3 - 5 = 4 is left.
        tbSet("goalLeft", 12);
        assertTrue(match());
        assertEquals(7, state(left));
        assertEquals("stops beside the tile at column 1", 2, tiles("tileSlot")[left]);
        assertEquals("runs to the wall", 7, tiles("tileSlot")[right]);
        assertEquals("level 12 counts the cells slid", 12 - 3 - 5, tbInt("goalLeft"));
    }

    @Test
    public void threeStackedTotemPiecesScore500InTheCampaignOnly() {
        emptyLevel(0, 2);
        int[] totem = {put(4, 0, 2, -2), put(4, 1, 2, -2), put(4, 2, 2, -2)};
        assertTrue(match());
        assertTrue((Boolean) tb("totemBuilt"));
        for (int id : totem) {
            assertEquals(1, state(id));
        }
        assertEquals(500, TileBoard.score);

        // With 3 as the first argument in place of 0, the same stack makes no match at all.
        emptyLevel(3, 0);
        put(4, 0, 2, -2);
        put(4, 1, 2, -2);
        put(4, 2, 2, -2);
        assertFalse(match());
    }
}
