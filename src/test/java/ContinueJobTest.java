/*
 * Saves a campaign game by quitting to the menu after one drop with the score set to 1234, then
 * changes the difficulty option and checks that Continue restores the score, the board cells, the
 * tile groups and the game's own difficulty of 1. It then checks that a new game over the save
 * passes confirmation screen 27 and starts afresh, and that a puzzle saved between levels
 * continues at its level map with level 1 selected. Last, it checks that Endless chosen over the
 * save starts mode 2.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueJobTest extends GameDriver {

    @Test
    public void continueResumesTheSavedGameAndANewGameOverItAsksThenStartsTheChosenMode() {
        toMenu();
        startLevelFromMenu(0);
        closePanel();
        dropAt(2, 0);
        waitForPiece();
        freeze();
        TileBoard.score = 1234;
        int[][] saved = copy(board());
        int[] groups = tiles("tileGroup").clone();
        thaw();
        quitToMenu();

        // The difficulty option changes after the game was saved; the saved game keeps its own.
        choose(2);
        // DOWN focuses the difficulty row and RIGHT steps it from 1 to 2, which, with a game
        // saved, also opens a note; FIRE closes the note.
        press(DOWN, RIGHT);
        fire();
        cancel();
        assertEquals(2, GameCanvas.difficulty);

        choose(1);
        waitFor("the resumed level", () -> gameState() == 2);
        assertEquals(1234, TileBoard.score);
        assertArrayEquals(saved, copy(board()));
        // Cells hold tile ids, -1 for empty; besides matching ids, each occupied cell's tile must
        // keep the group it had when saved.
        for (int[] column : saved) {
            for (int id : column) {
                assertEquals(id == -1 ? 0 : groups[id], id == -1 ? 0 : tiles("tileGroup")[id]);
            }
        }
        assertEquals(1, tbInt("difficulty"));

        // The next new game starts afresh, after asking.
        quitToMenu();
        choose(0);
        choose(0);
        choose(0);
        assertEquals(27, screen());
        choose(0);
        waitForPanel();
        assertEquals(0, TileBoard.score);
        assertEquals(1, tbInt("pendingMenu"));

        // A puzzle saved between levels continues at its level map.
        quitToMenu();
        choose(0);
        choose(1);
        choose(0);
        choose(0);
        // The first puzzle is outlasted to its level map, and Cancel then leaves for main menu
        // screen 0 with the game between levels.
        outlastFirstPuzzle();
        cancel();
        assertEquals(0, screen());
        choose(1);
        waitFor("the level map", () -> screen() == 6);
        sleep(300);
        assertEquals(1, gameState());
        // selectedLevel 1, the level after the one just won.
        assertEquals(1, GameCanvas.instance.selectedLevel);

        // Endless chosen over the saved game starts Endless once confirmed.
        cancel();
        choose(0);
        choose(2);
        assertEquals(27, screen());
        choose(0);
        waitForPanel();
        assertEquals(2, tbInt("gameMode"));
    }

    /**
     * Deep copy of the columns, since board() returns the array the game itself keeps changing.
     */
    private static int[][] copy(int[][] cells) {
        int[][] copy = new int[cells.length][];
        for (int i = 0; i < cells.length; i++) {
            copy[i] = cells[i].clone();
        }
        return copy;
    }
}
