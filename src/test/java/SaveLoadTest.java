/*
 * Checks persistence: settings through saveAppData and loadAppData, one account through
 * saveAccount and loadAccount, and a running game through TileBoard.saveGame and loadGame. Each
 * case saves, changes the fields, loads and compares, then deletes the record or changes the level
 * to check the fallback. Private loaders are reached through call, and TileBoard fields through
 * tbSet, tbInt and tb.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class SaveLoadTest extends GameDriver {

    @BeforeClass
    public static void menu() {
        toMenu();
    }

    @Test
    public void settingsAreSavedAndLoadedAndAMissingRecordKeepsTheCurrentOnes() throws Exception {
        GameCanvas.soundOn = false;
        GameCanvas.difficulty = 2;
        GameCanvas.instance.saveAppData();
        GameCanvas.soundOn = true;
        GameCanvas.difficulty = 0;
        // Loading replaces true and 0 with the saved false and 2.
        call(GameCanvas.class, GameCanvas.instance, "loadAppData");
        assertFalse(GameCanvas.soundOn);
        assertEquals(2, GameCanvas.difficulty);

        RecordStore.deleteRecordStore("Incadia_app");
        GameCanvas.difficulty = 1;
        // With the Incadia_app store deleted, loading leaves the difficulty at 1, as set just
        // before.
        call(GameCanvas.class, GameCanvas.instance, "loadAppData");
        assertEquals(1, GameCanvas.difficulty);
    }

    @Test
    public void anAccountIsSavedAndLoadedAndAMissingOneResetsOnlyItsProgress() throws Exception {
        GameCanvas.accountCampaignLevel[1] = 7;
        GameCanvas.accountPuzzleLevel[1] = 3;
        GameCanvas.accountUnlocks[1][2] = true;
        GameCanvas.accountCanContinue[1] = true;
        GameCanvas.accountMode[1] = 3;
        GameCanvas.accountLevel[1] = 4;
        GameCanvas.instance.saveAccount(1);
        GameCanvas.accountCampaignLevel[1] = 0;
        GameCanvas.accountPuzzleLevel[1] = 0;
        GameCanvas.accountUnlocks[1][2] = false;
        GameCanvas.accountCanContinue[1] = false;
        GameCanvas.accountMode[1] = 0;
        GameCanvas.accountLevel[1] = 0;
        // Account 1's fields are zeroed between saving and loading, so each restored value can
        // only come from the record.
        call(GameCanvas.class, GameCanvas.instance, "loadAccount", 1);
        assertEquals(7, GameCanvas.accountCampaignLevel[1]);
        assertEquals(3, GameCanvas.accountPuzzleLevel[1]);
        assertTrue(GameCanvas.accountUnlocks[1][2]);
        assertTrue(GameCanvas.accountCanContinue[1]);
        assertEquals(3, GameCanvas.accountMode[1]);
        assertEquals(4, GameCanvas.accountLevel[1]);

        RecordStore.deleteRecordStore("account1");
        // Without the account1 store, progress, unlock and Continue fall back to 0 or false, but
        // accountMode[1] keeps 3.
        call(GameCanvas.class, GameCanvas.instance, "loadAccount", 1);
        assertEquals(0, GameCanvas.accountCampaignLevel[1]);
        assertEquals(0, GameCanvas.accountPuzzleLevel[1]);
        assertFalse(GameCanvas.accountUnlocks[1][2]);
        assertFalse(GameCanvas.accountCanContinue[1]);
        assertEquals("the last mode stays", 3, GameCanvas.accountMode[1]);
    }

    @Test
    public void aGameInPlayIsSavedWithItsBoardAndOneBetweenLevelsWithout() {
        emptyLevel(0, 6);
        put(0, 0, 0, 1);
        put(0, 1, 3, 2);
        put(5, 0, 1, -1);
        tbSet("difficulty", 2);
        TileBoard.score = 4321;
        tbSet("goalLeft", 17);
        tbSet("elapsedMs", 12345);
        // board() is indexed [column][row] and holds tile ids; columns 0 and 5 are cloned so the
        // snapshot survives the next emptyLevel.
        int[][] saved = {board()[0].clone(), board()[5].clone()};
        int[] queue = tiles("queuedGroup").clone();
        // A save made during play keeps the board, enables Continue and records mode 0 as the
        // saved mode.
        TileBoard.saveGame(false);
        assertTrue("a running game can be continued", GameCanvas.accountCanContinue[0]);
        assertEquals(0, GameCanvas.accountSavedMode[0]);

        // Another mode and difficulty 0 are set first, so each restored value shows that it came
        // from the save.
        emptyLevel(2, 0);
        tbSet("difficulty", 0);
        call(TileBoard.class, null, "loadGame");
        assertEquals(0, tbInt("gameMode"));
        assertEquals(6, tbInt("level"));
        assertEquals(2, tbInt("difficulty"));
        assertEquals(4321, TileBoard.score);
        assertEquals(17, tbInt("goalLeft"));
        assertEquals(12345, tbInt("elapsedMs"));
        assertArrayEquals(saved[0], board()[0]);
        assertArrayEquals(saved[1], board()[5]);
        // The ids lead into tileType and tileGroup: the tile at column 0, row 1 comes back as type
        // 3, and the wildcard at column 5 comes back with group -1.
        assertEquals(3, tiles("tileType")[board()[0][1]]);
        assertEquals(-1, tiles("tileGroup")[board()[5][0]]);
        assertArrayEquals(queue, tiles("queuedGroup"));
        assertFalse((Boolean) tb("savedWithoutBoard"));

        emptyLevel(0, 7);
        tbSet("goalLeft", 0);
        // With goalLeft at 0, this save stores no board, and loading keeps level 7.
        TileBoard.saveGame(true);
        assertTrue("a won level leads to the next", GameCanvas.accountCanContinue[0]);
        call(TileBoard.class, null, "loadGame");
        assertTrue((Boolean) tb("savedWithoutBoard"));
        assertEquals(7, tbInt("level"));

        emptyLevel(0, 19);
        tbSet("goalLeft", 0);
        // Saved with its goal met at level 19, the game clears accountCanContinue[0].
        TileBoard.saveGame(true);
        assertFalse("the campaign is over", GameCanvas.accountCanContinue[0]);
    }
}
