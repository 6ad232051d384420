/*
 * Tests ComponentPanel directly through a subclass that records item events and painted items with
 * their clip. Focus goes only to items that are active, enabled and focusable, wraps around, and
 * moves on when its item is disabled. Key events are reported for selectedIndex. Dirty rectangles
 * merge when they overlap, are drained by paint and, once too many pile up, are joined into one.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ComponentPanelTest extends GameDriver {

    /**
     * The three flags an item needs to take focus; each of the test's other items lacks one of
     * them, to show that it is skipped.
     */
    private static final int FOCUSABLE = ComponentPanel.ITEM_ACTIVE | ComponentPanel.ITEM_ENABLED | ComponentPanel.ITEM_FOCUSABLE;

    /** A panel of plain items that records its item events and the items it paints, with their clip. */
    private static final class Panel extends ComponentPanel {
        final List<int[]> events = new ArrayList<>();
        final List<int[]> painted = new ArrayList<>();

        Panel() {
            super(GameCanvas.instance);
        }

        public void onItemEvent(int event, int item) {
            events.add(new int[] {event, item});
        }

        public void paintItem(Graphics g, int i) {
            painted.add(new int[] {i, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()});
        }

        /**
         * Adds a plain record item with no data and returns its index, which the tests use as the
         * item's id.
         */
        int item(int x, int y, int w, int h, int flags) {
            return addItem(ITEM_RECORD, x, y, w, h, flags, null);
        }

        int focus() {
            return (Integer) get(ComponentPanel.class, this, "focusIndex");
        }

        /**
         * Flattens the panel's four parallel clip arrays into x, y, width and height for each
         * pending rectangle, so that a whole list compares at once; only the first clipCount
         * entries are live.
         */
        int[] rects() {
            int count = (Integer) get(ComponentPanel.class, this, "clipCount");
            int[] all = new int[count * 4];
            String[] names = {"clipX", "clipY", "clipWidth", "clipHeight"};
            for (int n = 0; n < 4; n++) {
                int[] values = (int[]) get(ComponentPanel.class, this, names[n]);
                for (int i = 0; i < count; i++) {
                    all[i * 4 + n] = values[i];
                }
            }
            return all;
        }
    }

    @BeforeClass
    public static void menu() {
        toMenu();
    }

    @Test
    public void focusGoesToQualifyingItemsOnlyAndMovesOnWhenItsItemStopsQualifying() {
        Panel panel = new Panel();
        // Active and enabled but not focusable, so focus passes over it.
        panel.item(0, 0, 10, 10, ComponentPanel.ITEM_ACTIVE | ComponentPanel.ITEM_ENABLED);
        int first = panel.item(0, 10, 10, 10, FOCUSABLE);
        int disabled = panel.item(0, 20, 10, 10, ComponentPanel.ITEM_ACTIVE | ComponentPanel.ITEM_FOCUSABLE);
        int last = panel.item(0, 30, 10, 10, FOCUSABLE);
        // Focus falls on the first qualifying item as soon as it is added.
        assertEquals(first, panel.focus());
        panel.moveFocus(true);
        assertEquals(last, panel.focus());
        panel.moveFocus(true);
        assertEquals("wraps", first, panel.focus());
        // requestFocus on an item that is not enabled leaves focus where it was.
        panel.requestFocus(disabled);
        assertEquals(first, panel.focus());

        panel.setEnabled(disabled, true);
        panel.requestFocus(disabled);
        panel.setEnabled(disabled, false);
        assertEquals("the next qualifying item", last, panel.focus());
        panel.setEnabled(last, false);
        assertEquals("else the last one before", first, panel.focus());

        panel.events.clear();
        // The events below are reported for selectedIndex, not for the focused item; FIRE yields
        // one event on press and none on release, and the right soft key has an event of its own.
        panel.selectedIndex = 4;
        panel.handleEvent(ComponentPanel.EVENT_KEYPRESS, FIRE, null);
        panel.handleEvent(ComponentPanel.EVENT_KEYRELEASE, FIRE, null);
        panel.handleEvent(ComponentPanel.EVENT_KEYPRESS, GameCanvas2.softKeyRight, null);
        int[][] expected = {{ComponentPanel.EVENT_FIRE, 4}, {ComponentPanel.EVENT_SOFTKEY_RIGHT, 4}};
        assertArrayEquals(expected, panel.events.toArray());
    }

    @Test
    public void dirtyRectanglesMergeWhenTheyOverlapAndPaintingDrawsEachDirtyItemOncePerRectangle() {
        Panel panel = new Panel();
        int a = panel.item(0, 0, 10, 10, ComponentPanel.ITEM_ACTIVE);
        int b = panel.item(5, 5, 10, 10, ComponentPanel.ITEM_ACTIVE);
        int c = panel.item(15, 0, 10, 10, ComponentPanel.ITEM_ACTIVE);
        // a spans 0..10 and b 5..15 on both axes, so they overlap and merge into their bounding
        // box 0, 0, 15, 15; c starts at x 15, the merged box's right edge, so it only touches it
        // and stays apart.
        assertArrayEquals("a and b merge; c only touches them", new int[] {0, 0, 15, 15, 15, 0, 10, 10}, panel.rects());

        panel.item(2, 2, 5, 5, ComponentPanel.ITEM_ACTIVE);
        assertEquals("a rectangle inside another adds none", 8, panel.rects().length);

        // Painting drains every pending rectangle and draws items under the clip of the rectangle
        // being painted; the last draw is c, clipped to its own rectangle.
        panel.paint(Image.createImage(176, 176).getGraphics());
        assertEquals(0, panel.rects().length);
        assertEquals(6, panel.painted.size());
        assertArrayEquals(new int[] {c, 15, 0, 10, 10}, panel.painted.get(5));

        panel.painted.clear();
        panel.repaintItem(a);
        panel.paint(Image.createImage(176, 176).getGraphics());
        // Items are drawn in the order they were added, so b, added second, is the second draw.
        assertEquals("b and the item inside a overlap a and are drawn again", 3, panel.painted.size());
        assertEquals(b, panel.painted.get(1)[0]);

        // Eleven 5 by 5 items, eight on row y 100 at x 0 to 140 in steps of 20 and three on row y
        // 120, none overlapping; their bounding box is x 0 to 145 and y 100 to 125, hence 0, 100,
        // 145, 25.
        for (int i = 0; i < 11; i++) {
            panel.repaintItem(panel.item(20 * (i % 8), 100 + 20 * (i / 8), 5, 5, ComponentPanel.ITEM_ACTIVE));
        }
        assertArrayEquals("the eleventh rectangle joins all into one", new int[] {0, 100, 145, 25}, java.util.Arrays.copyOf(panel.rects(), 4));

        panel.repaintAll();
        // repaintAll replaces whatever is pending with a single rectangle of 176 by 176.
        assertArrayEquals(new int[] {0, 0, 176, 176}, panel.rects());
    }
}
