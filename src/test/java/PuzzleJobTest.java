/*
 * Goes from the menu to the puzzle map (screen 6) and checks that it lists level 1 with its title.
 * Outlasting the first puzzle selects and unlocks the second level, and firing on the map starts
 * it in mode 1 with its time limit and goal from LevelData. The test then sets
 * accountPuzzleLevel[0] to 15 and enters chapters 1 to 3; each starts at level 5 * chapter with
 * background chapter + 1 and is painted once. strings collects the map's item text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PuzzleJobTest extends GameDriver {

    @Test
    public void puzzleLevelsStartFromTheMapAreWonBackToItAndShowTheirChapterBackgrounds() {
        toMenu();
        choose(0);
        choose(1);
        choose(0);
        assertEquals(6, screen());
        // The map's item text joins string 1 of table 64, then " 1: ", then string 27.
        assertTrue(strings().contains(text(64, 1) + " 1: " + text(64, 27)));
        assertTrue(text(63, 0).startsWith(listLines()[0]));

        // Level 1 is won by lasting its time; the map then offers level 2, with its goal and time limit.
        outlastFirstPuzzle();
        // Both values are 0-based, so 1 means the second level, now selected and unlocked.
        assertEquals(1, GameCanvas.instance.selectedLevel);
        assertEquals(1, GameCanvas.accountPuzzleLevel[0]);
        fire();
        waitForPanel();
        assertEquals(1, tbInt("gameMode"));
        assertEquals(1, tbInt("level"));
        assertEquals(4, tbInt("pendingMenu"));
        // The time limit is kept in milliseconds; for example, 90 seconds would give 90000.
        assertEquals(LevelData.puzzleSeconds[1] * 1000, tbInt("timeLimit"));
        assertEquals(LevelData.puzzleGoals[1], tbInt("goalLeft"));
        assertEquals(1, TileBoard.currentBg);

        // With 15, the first level of each of chapters 1 to 3 is reachable, since a chapter starts
        // at 5 * chapter and chapter 3 starts at 15.
        GameCanvas.accountPuzzleLevel[0] = 15;
        for (int chapter = 1; chapter < 4; chapter++) {
            quitToMenu();
            choose(0);
            choose(1);
            choose(chapter);
            choose(0);
            assertEquals(6, screen());
            fire();
            waitForPanel();
            assertEquals(5 * chapter, tbInt("level"));
            assertEquals(chapter + 1, TileBoard.currentBg);
            freeze();
            // A frame is painted onto a 176 x 176 off-screen image between freeze and thaw, so
            // drawing with each chapter's background runs at least once.
            TileBoard.paint(Image.createImage(176, 176).getGraphics());
            thaw();
        }
    }

    private static List<String> strings() {
        List<String> shown = new ArrayList<>();
        MainMenuScreen scene = GameCanvas.scene;
        // Only ITEM_STRING entries are kept, and their text is element 0 of each entry's data
        // array.
        for (int i = 0; i < (Integer) get(ComponentPanel.class, scene, "itemCount"); i++) {
            if (scene.getType(i) == ComponentPanel.ITEM_STRING) {
                shown.add(String.valueOf(((Object[]) scene.getData(i))[0]));
            }
        }
        return shown;
    }
}
