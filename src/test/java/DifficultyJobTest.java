/*
 * Cycles the difficulty option with RIGHT, LEFT and FIRE and checks that the app record stores it,
 * then starts campaign level 5 and checks drop speed and starting tiles against LevelData. With
 * that game saved, it checks the note shown once on a difficulty change. It then starts level 5
 * afresh at difficulty 2 and checks speed, tiles and the difficulty bonus in the final score.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DifficultyJobTest extends GameDriver {

    @Test
    public void optionsCycleTheDifficultyWhichIsKeptAndSetsSpeedStartingTilesAndBonus() {
        toMenu();
        choose(2);
        press(DOWN);
        assertEquals(GameCanvas.scene.indexOfKey(3), focus());
        press(RIGHT);
        // RIGHT steps 1 to 2 and wraps 2 to 0, LEFT wraps 0 back to 2, and FIRE steps forward like
        // RIGHT.
        assertEquals(2, GameCanvas.difficulty);
        press(RIGHT);
        assertEquals(0, GameCanvas.difficulty);
        press(LEFT);
        assertEquals(2, GameCanvas.difficulty);
        fire();
        assertEquals(0, GameCanvas.difficulty);
        // Field 5 of the app record already holds the new difficulty, 0.
        assertEquals(0, GameCanvas2.loadRecord("Incadia_app")[5]);
        assertEquals(text(61, 55), ((Object[]) GameCanvas.scene.getData(focus()))[0]);

        cancel();
        GameCanvas.accountCampaignLevel[0] = 5;
        choose(0);
        choose(0);
        choose(1);
        waitForPanel();
        assertEquals(5, tbInt("level"));
        // Fall time runs linearly from the level 0 row to the level 19 row: 12000 - 5 * (12000 -
        // 6000) / 19 = 12000 - 1578 = 10422 ms at difficulty 0. dropDelay is per row, so its
        // product with rows may miss that by up to rows.
        assertEquals(LevelData.timeTable[0][0] - 5 * (LevelData.timeTable[0][0] - LevelData.timeTable[1][0]) / 19,
            ((Long) tb("dropDelay")).longValue() * tbInt("rows"), tbInt("rows"));
        // At difficulty 0, level 5 adds five tiles to the starting count; at difficulty 2 it adds
        // ten.
        assertEquals(LevelData.campaignStartTiles[0] + 5, tiles());

        // With a game saved, the first change of difficulty tells that the saved game keeps its own.
        quitToMenu();
        assertEquals(0, screen());
        choose(2);
        press(DOWN, RIGHT);
        assertEquals(11, screen());
        assertEquals(text(61, 64), get(MainMenuScreen.class, GameCanvas.scene, "pendingText"));
        fire();
        assertEquals(4, screen());
        press(RIGHT);
        assertEquals(4, screen());
        assertEquals(2, GameCanvas.difficulty);

        cancel();
        choose(0);
        choose(0);
        choose(1);
        assertEquals(27, screen());
        choose(0);
        waitForPanel();
        // At difficulty 2: 7200 - 5 * (7200 - 3600) / 19 = 7200 - 947 = 6253 ms for the whole
        // fall.
        assertEquals(LevelData.timeTable[0][2] - 5 * (LevelData.timeTable[0][2] - LevelData.timeTable[1][2]) / 19,
            ((Long) tb("dropDelay")).longValue() * tbInt("rows"), tbInt("rows"));
        assertEquals(LevelData.campaignStartTiles[2] + 10, tiles());
        closePanel();
        meetGoal();
        // difficultyBonus[2] adds 50 percent under integer division, so a base of 2000 gives a
        // finalScore of 3000.
        int base = 10 * tbInt("emptyCellCount") + 250 * 6;
        assertEquals(base + base * LevelData.difficultyBonus[2] / 100, tbInt("finalScore"));
    }

    private static int tiles() {
        int count = 0;
        for (int[] column : board()) {
            for (int id : column) {
                count += id == -1 ? 0 : 1;
            }
        }
        return count;
    }
}
