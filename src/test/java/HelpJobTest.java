/*
 * Drives the help menu, checking that its two text pages start with the first line of their string
 * and scroll on DOWN, and that the tile list gives each of its nine entries two non-empty strings
 * and animates its icons. The test expects each cancel to return to screen 7, as the last
 * assertion checks, so the next choose picks from that same menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpJobTest extends GameDriver {

    @Test
    public void helpShowsTwoTextPagesAndTheTileListAllScrolling() {
        toMenu();
        choose(4);
        assertEquals(7, screen());
        choose(0);
        assertEquals(10, screen());
        assertTrue(text(65, 0).startsWith(listLines()[0]));
        press(DOWN, DOWN);
        assertEquals(2, scroll());
        cancel();
        choose(4);
        assertTrue(text(65, 4).startsWith(listLines()[0]));
        press(DOWN);
        assertEquals(1, scroll());
        cancel();

        choose(1);
        assertEquals(9, screen());
        int[][] entries = (int[][]) get(MainMenuScreen.class, "tileEntries");
        assertEquals(9, entries.length);
        for (int[] entry : entries) {
            // Each entry's first value is a string index in table 64, and so is that value plus 24
            // (92 - 68); for example, an entry of 70 reads strings 70 and 94.
            assertTrue(text(64, entry[0]).length() > 0 && text(64, 92 + entry[0] - 68).length() > 0);
        }
        press(DOWN);
        assertEquals(1, scroll());
        int[] frames = ((int[]) get(MainMenuScreen.class, GameCanvas.scene, "itemAnim")).clone();
        // The frames are cloned so the wait compares against a snapshot taken before waiting, not
        // against an array the screen may go on changing.
        waitFor("the icons to animate", () -> ((int[]) get(MainMenuScreen.class, GameCanvas.scene, "itemAnim"))[0] != frames[0]);
        cancel();
        assertEquals(7, screen());
    }
}
