/**
 * The static level tables TileBoard reads. Rows of the per-level tables are indexed by level 0..19,
 * columns of the difficulty tables by difficulty 0..2.
 */
public final class LevelData {

    /**
     * Mode 0: weight of special kind idx + 1 per level. A kind gets 2 in the level that brings it in,
     * which makes it the level's first special, and 1 afterwards. Index 1, the totem piece, is only an
     * on/off flag, set on the totem levels.
     */
    public static final int[][] campaignWeights = {
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {2, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {1, 1, 0, 0, 0, 0, 0, 0, 0, 0},
        {1, 0, 2, 0, 0, 0, 0, 0, 0, 0},
        {1, 0, 1, 0, 2, 0, 0, 0, 0, 0},
        {1, 0, 1, 0, 1, 0, 0, 0, 0, 0},
        {1, 0, 1, 0, 1, 0, 0, 0, 0, 0},
        {1, 1, 1, 0, 1, 0, 0, 0, 0, 0},
        {1, 0, 1, 0, 1, 2, 0, 0, 0, 0},
        {1, 0, 1, 0, 1, 1, 2, 2, 0, 0},
        {1, 0, 1, 0, 1, 1, 1, 1, 0, 0},
        {1, 0, 1, 2, 1, 1, 1, 1, 0, 0},
        {1, 1, 1, 1, 1, 1, 1, 1, 0, 0},
        {1, 0, 1, 1, 1, 1, 1, 1, 2, 0},
        {1, 0, 1, 1, 1, 1, 1, 1, 1, 2},
        {1, 0, 1, 1, 1, 1, 1, 1, 1, 1},
        {1, 1, 1, 1, 1, 1, 1, 1, 1, 1},
        {1, 0, 1, 1, 1, 1, 1, 1, 1, 1},
        {1, 1, 1, 1, 1, 1, 1, 1, 1, 1},
        {1, 0, 1, 1, 1, 1, 1, 1, 1, 1}
    };

    /**
     * Mode 1: the same weights per puzzle level. Each level's goal decides its specials: blasters
     * (kinds 3, 4) from level 2, wildcards from 4, the 2X tile (kind 10) from 5, sliders (7, 8) from 8.
     */
    public static final int[][] puzzleWeights = {
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 1, 1, 0, 0, 0, 0, 0, 0},
        {0, 0, 1, 1, 0, 0, 0, 0, 0, 0},
        {1, 0, 1, 1, 0, 0, 0, 0, 0, 0},
        {1, 0, 1, 1, 0, 0, 0, 0, 0, 3},
        {1, 0, 1, 1, 0, 0, 0, 0, 0, 1},
        {1, 0, 1, 1, 0, 0, 0, 0, 0, 1},
        {1, 0, 1, 1, 0, 0, 1, 2, 0, 1},
        {1, 0, 1, 1, 0, 0, 1, 1, 0, 1},
        {1, 0, 2, 2, 0, 0, 0, 0, 0, 2},
        {1, 0, 1, 1, 0, 0, 1, 1, 0, 1},
        {0, 0, 1, 1, 0, 0, 4, 4, 0, 0},
        {1, 0, 1, 1, 0, 0, 1, 1, 0, 1},
        {1, 0, 2, 2, 0, 0, 0, 0, 0, 2},
        {1, 0, 1, 1, 0, 0, 1, 1, 0, 1},
        {1, 0, 1, 1, 0, 0, 1, 1, 0, 1},
        {1, 0, 2, 2, 0, 0, 0, 0, 0, 2},
        {1, 0, 1, 1, 0, 0, 1, 1, 0, 1},
        {1, 0, 1, 1, 0, 0, 1, 1, 0, 1}
    };

    /**
     * Milliseconds for a piece to fall the whole board at level 0 (row 0) and level 19 (row 1), per
     * difficulty.
     */
    public static final int[][] timeTable = {
        {12000, 9600, 7200},
        {6000, 4800, 3600}
    };

    /**
     * Mode 0: starting tile count at level 0 per difficulty; the level adds to it, more on harder
     * settings. At most 39 tiles in all: from 40 on, fillBoard may find no tile that makes no line.
     */
    public static final int[] campaignStartTiles = {1, 1, 1};

    /** Mode 0: tiles to remove per level. */
    public static final int[] campaignGoals = {30, 35, 40, 45, 50, 55, 60, 65, 70, 75, 80, 85, 90, 95, 100, 105, 110, 115, 120, 125};

    /** Mode 1: starting tile count per level. */
    public static final int[] puzzleStartTiles = {16, 16, 16, 16, 16, 16, 16, 16, 24, 16, 8, 24, 16, 24, 8, 24, 24, 8, 24, 32};

    /** Mode 1: goal counter per level; 0 on the survival levels 0, 6 and 14 hides it. */
    public static final int[] puzzleGoals = {0, 10, 4, 6, 16, 2, 0, 10, 60, 10, 8, 6, 12, 3, 0, 80, 4, 10, 6, 100};

    /** Mode 1: seconds per level, to survive on levels 0, 6 and 14 and the time limit elsewhere. */
    public static final int[] puzzleSeconds = {60, 180, 240, 240, 300, 240, 90, 180, 240, 240, 300, 240, 300, 300, 90, 300, 300, 300, 300, 360};

    /** Mode 1: levels that bring in a new special, shown from TileBoard's totemMenu in order. */
    public static final int[] introducesSpecial = {0, 0, 1, 0, 1, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /** Ends of the windows, in previewed pieces, from which the three totem pieces are drawn. */
    public static final int[] totemWindows = {12, 24, 36};

    /** Mode 3: bottom rows cleared at each new wave, per variant. */
    public static final int[] waveClearRows = {2, 3, 2, 3, 3};

    /** Points for a line of 3, 4, 5 and 6 or more. */
    public static final int[] linePoints = {10, 20, 50, 100};

    /** Chain bonus for the 3rd to the 10th and later line of a chain. */
    public static final int[] comboBonus = {10, 20, 30, 50, 75, 100, 150, 200};

    /** Percent added to the level-end score per difficulty. */
    public static final int[] difficultyBonus = {0, 25, 50};
}
