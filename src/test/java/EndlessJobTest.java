/*
 * Starts Endless, mode 2, with a goal of 20 and meets the goal twice; each wave cuts the base drop
 * delay by 50 ms and adds 2 to the goal, so wave 2 runs 100 ms faster with a goal of 24.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EndlessJobTest extends GameDriver {

    @Test
    public void endlessRunsWavesEachFasterWithALargerGoal() {
        toMenu();
        startLevelFromMenu(2);
        assertEquals(2, tbInt("gameMode"));
        assertEquals(9, tbInt("pendingMenu"));
        assertEquals(20, tbInt("goalLeft"));
        closePanel();
        long delay = (Long) tb("dropDelayBase");
        for (int wave = 1; wave <= 2; wave++) {
            meetGoal();
            waitForPiece();
            assertEquals(wave, tbInt("wave"));
            assertEquals(delay - 50 * wave, ((Long) tb("dropDelayBase")).longValue());
            assertEquals(20 + 2 * wave, tbInt("goalLeft"));
        }
    }
}
