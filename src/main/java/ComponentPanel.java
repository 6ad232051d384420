/*
 * Keeps a flat list of UI items (buttons, colour fills, sprites, text, scroll bars and lists) in
 * parallel arrays indexed by item number, plus a table of skin records that buttons and text use
 * for framing and font placement. Changes go through repaintItem or repaintAll, which queue screen
 * rectangles in a small dirty list that merges overlaps; paint later redraws only dirty items that
 * touch those rectangles. Key events go first to the focused item and then drive focus movement,
 * and subclasses receive the results through onItemEvent. A screen is built by calling select,
 * which clears the items and lets the subclass add new ones, while pushState and popState save and
 * rebuild earlier screens with their focus.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class ComponentPanel
{
    /**
     * Values match the MIDP Canvas game-action codes for LEFT, RIGHT, UP and DOWN, so they are
     * compared directly with getGameAction results in handleEvent and handleScroll.
     */
    public final static int SCROLL_LEFT = 2;
    public final static int SCROLL_RIGHT = 5;

    public final static int SCROLL_UP = 1;
    public final static int SCROLL_DOWN = 6;

    /**
     * Bit flags held per item in itemFlags; an item can hold focus only when ACTIVE, ENABLED and
     * FOCUSABLE are all set, and DIRTY marks it for the next paint.
     */
    public final static int ITEM_ACTIVE = 1;
    public final static int ITEM_ENABLED = 2;
    public final static int ITEM_FOCUSABLE = 4;
    public final static int ITEM_DIRTY = 8;

    // Layout bits used by records and lists; item anchors use the Graphics constants
    public final static int ALIGN_RIGHT = 2;
    public final static int ALIGN_HCENTER = 4;
    public final static int ALIGN_BOTTOM = 0x10;
    public final static int ALIGN_VCENTER = 0x20;

    /**
     * Item type codes stored in itemTypes; paintItem and dispatchEvent switch on them.
     */
    public static final int ITEM_STRING = 6;

    public static final int ITEM_SPRITE = 5;

    public static final int ITEM_BUTTON = 1;

    public static final int ITEM_SCROLL = 7;

    public static final int ITEM_LIST = 3;

    public static final int ITEM_COLOR = 4;

    public static final int ITEM_RECORD = 0;

    /**
     * Capacity of the clip arrays; when they are full, addDirtyRect folds every rectangle into one
     * bounding box.
     */
    public static final int MAX_DIRTY_RECTS = 10;

    /**
     * Codes passed to onItemEvent; for button and scroll events the item argument is the item's
     * key rather than its index.
     */
    public static final int EVENT_SCROLL_CHANGED = 23;

    public static final int EVENT_BUTTON_FIRE = 20;

    public static final int EVENT_BUTTON_LEFT = 21;

    public static final int EVENT_BUTTON_RIGHT = 22;
    
    public static final int EVENT_SCREEN_SELECTED = 30;

    public static final int EVENT_FIRE = 31;

    public static final int EVENT_SOFTKEY_RIGHT = 32;

    public static final int EVENT_FOCUS_GAINED = 36;

    /**
     * Key event types that handleEvent routes through focus; any other type is broadcast to all
     * active, enabled items.
     */
    public static final int EVENT_KEYPRESS = 0;

    public static final int EVENT_KEYRELEASE = 1;

    public static final int EVENT_KEYREPEAT = 2;
    

    /**
     * Parallel per-item arrays indexed by item number; ensureCapacity grows them together, and
     * only the first itemCount slots are live.
     */
    private int[] itemTypes = new int[10];

    private int[] itemX = new int[10];

    private int[] itemY = new int[10];

    private int[] itemWidth = new int[10];

    private int[] itemHeight = new int[10];

    private int[] itemFlags = new int[10];

    /**
     * Caller-chosen key reported with button and scroll events; addItem sets it to -1.
     */
    private int[] itemKeys = new int[10];

    /**
     * Type-specific payload: an Integer colour for colour items, otherwise an Object[] whose
     * layout is set by the matching add method.
     */
    private Object[] itemData = new Object[10];

    private int itemCount;

    /**
     * -1 when no item holds focus.
     */
    private int focusIndex;

    /**
     * Pending dirty rectangles in screen coordinates, clamped to the screen and consumed by paint.
     */
    private int[] clipX = new int[10];

    private int[] clipY = new int[10];

    private int[] clipWidth = new int[10];

    private int[] clipHeight = new int[10];

    private int clipCount;

    public GameCanvas2 screen;

    /**
     * Stack of screen and focus pairs written by pushState and read by popState; stateDepth is its
     * size.
     */
    private int[] savedIndexes = new int[16];

    private int[] savedFocuses = new int[16];

    private int stateDepth = 0;

    /**
     * Screen number last passed to select; -1 until then.
     */
    public int selectedIndex = -1;

    /**
     * Skin records, each an int[10]: sprite id, sprite frame, font id, font frame, left width,
     * right gap, right width, alignment bits, x margin, y margin. A sprite or font id of -1 means
     * that part is not drawn; reset leaves records in place, so their indexes stay valid across
     * screens.
     */
    private int[][] records = new int[10][];

    private int recordCount = 0;

    public ComponentPanel(GameCanvas2 g)
    {
        this.screen = g;
        // reset sets focusIndex to -1, which the focus logic reads as no focus; the field default
        // of 0 would point at an item that does not exist.
        reset();
    }

    public final void select(int i)
    {
        // Items are cleared before the event so the subclass rebuilds the screen into an empty
        // panel from inside onItemEvent.
        reset();
        selectedIndex = i;
        onItemEvent(EVENT_SCREEN_SELECTED, i);
    }

    public final void pushState()
    {
        // Nothing is saved before the first select.
        if (selectedIndex != -1)
        {
            savedIndexes[stateDepth] = selectedIndex;
            savedFocuses[stateDepth] = focusIndex;
            stateDepth++;
        }
    }

    public final void clearState()
    {
        stateDepth = 0;
    }

    public final void popState()
    {
        if (stateDepth > 0)
        {
            stateDepth--;
            // select rebuilds the items, so the saved focus index only points at the same item if
            // the screen adds its items in the same order each time; requestFocus ignores it if
            // that index cannot take focus.
            select(savedIndexes[stateDepth]);
            requestFocus(savedFocuses[stateDepth]);
        }
    }

    public final synchronized void repaintAll()
    {
        // The list is emptied first so the full-screen rectangle is stored alone instead of being
        // merged into older entries.
        clipCount = 0;
        addDirtyRect(0, 0, screen.getWidth(), screen.getHeight());
        for (int i = 0; i < itemCount; i++)
        {
            itemFlags[i] |= ITEM_DIRTY;
        }
    }

    /**
     * Each dirty rectangle becomes the clip, and every dirty item touching it is painted in index
     * order, so later items draw over earlier ones. An item crossing two rectangles is painted
     * once per rectangle, each time clipped; shared edges count as touching because the tests use
     * >= and <=.
     */
    public synchronized void paint(Graphics g)
    {
        int i, j;
        for (i = 0; i < clipCount; i++)
        {
            g.setClip(clipX[i], clipY[i], clipWidth[i], clipHeight[i]);
            for (j = 0; j < itemCount; j++)
            {
                if ((itemFlags[j] & ITEM_DIRTY) != 0 && itemX[j] + itemWidth[j] >= clipX[i]
                    && itemX[j] <= clipX[i] + clipWidth[i] && itemY[j] + itemHeight[j] >= clipY[i]
                    && itemY[j] <= clipY[i] + clipHeight[i])
                {
                    paintItem(g, j);
                }
            }
        }
        // Flags and the clip list are cleared only after all rectangles are drawn; clearing
        // earlier would skip items that lie in later rectangles.
        for (j = 0; j < itemCount; j++)
        {
            itemFlags[j] &= ~ITEM_DIRTY;
        }
        clipCount = 0;
    }

    public void paintItem(Graphics g, int i)
    {
        switch (itemTypes[i])
        {
        // Items of this type draw nothing.
        case ITEM_RECORD:
            break;
        case ITEM_BUTTON:
            paintButton(g, i);
            break;
        case ITEM_LIST:
            paintList(g, i);
            break;
        case ITEM_COLOR:
            paintColor(g, i);
            break;
        case ITEM_SPRITE:
            paintSprite(g, i);
            break;
        case ITEM_STRING:
            paintText(g, i);
            break;
        case ITEM_SCROLL:
            paintScrollBar(g, i);
            break;
        default:
        }
    }

    /**
     * Adds a rectangle to the dirty list while keeping entries from overlapping, merging where
     * needed, so paint redraws each area a small number of times.
     */
    private synchronized void addDirtyRect(int x, int y, int width, int height)
    {
        // Position is clamped to the screen origin and the far edge to the screen size.
        if (x < 0)
        {
            x = 0;
        }
        if (y < 0)
        {
            y = 0;
        }
        if (width + x > screen.getWidth())
        {
            width = screen.getWidth() - x;
        }
        if (height + y > screen.getHeight())
        {
            height = screen.getHeight() - y;
        }
        int x2 = x + width, y2 = y + height;
        for (int i = 0; i < clipCount; i++)
        {
            int ax1 = clipX[i], ay1 = clipY[i], ax2 = ax1 + clipWidth[i], ay2 = ay1 + clipHeight[i];
            // A rectangle strictly inside an existing entry adds nothing.
            if (x > ax1 && y > ay1 && x2 < ax2 && y2 < ay2)
            {
                return;
            }
            // On overlap the stored rectangle is grown to the union, removed by moving the last
            // entry into its slot, and the union is re-added, since it may now overlap other
            // entries. Example: stored (0,0,10,10) and new (5,5,10,10) give (0,0,15,15), which is
            // checked again against the rest.
            if (x2 > ax1 && x < ax2 && y2 > ay1 && y < ay2)
            {
                if (x < ax1)
                {
                    ax1 = x;
                }
                if (y < ay1)
                {
                    ay1 = y;
                }
                if (x2 > ax2)
                {
                    ax2 = x2;
                }
                if (y2 > ay2)
                {
                    ay2 = y2;
                }
                clipCount--;
                if (clipCount > 0)
                {
                    clipX[i] = clipX[clipCount];
                    clipY[i] = clipY[clipCount];
                    clipWidth[i] = clipWidth[clipCount];
                    clipHeight[i] = clipHeight[clipCount];
                }
                addDirtyRect(ax1, ay1, ax2 - ax1, ay2 - ay1);
                return;
            }
        }
        // With no overlap and all slots used, every stored rectangle and the new one are replaced
        // by their bounding box, e.g. (0,0,10,10) and (50,50,10,10) together become (0,0,60,60).
        if (clipCount == MAX_DIRTY_RECTS)
        {
            for (int i = 0; i < clipCount; i++)
            {
                if (clipX[i] < x)
                {
                    x = clipX[i];
                }
                if (clipY[i] < y)
                {
                    y = clipY[i];
                }
                if (clipX[i] + clipWidth[i] > x2)
                {
                    x2 = clipX[i] + clipWidth[i];
                }
                if (clipY[i] + clipHeight[i] > y2)
                {
                    y2 = clipY[i] + clipHeight[i];
                }
            }
            width = x2 - x;
            height = y2 - y;
            clipCount = 0;
        }
        clipX[clipCount] = x;
        clipY[clipCount] = y;
        clipWidth[clipCount] = width;
        clipHeight[clipCount] = height;
        clipCount++;
    }

    /**
     * Routes key events through the focused item and then through focus navigation; other event
     * types are broadcast.
     */
    public final void handleEvent(int type, int key, Object data)
    {
        int action;
        if (type == EVENT_KEYPRESS || type == EVENT_KEYRELEASE || type == EVENT_KEYREPEAT)
        {
            action = screen.getGameAction(key);
            if (focusIndex != -1)
            {
                // The focused item sees the key first; a release it did not consume is dropped, so
                // navigation acts on press and repeat only.
                if (dispatchEvent(focusIndex, type, key, data) || type == EVENT_KEYRELEASE)
                {
                    return;
                }
                // Up and down move focus only when the focused item did not consume them, so a
                // scroll bar or list keeps these keys until it reaches its end.
                if (action == SCROLL_DOWN)
                {
                    moveFocus(true);
                }
                else if (action == SCROLL_UP)
                {
                    moveFocus(false);
                }
                else if (action == Canvas.FIRE && type == EVENT_KEYPRESS)
                {
                    onItemEvent(EVENT_FIRE, selectedIndex);
                }
                // Checked outside the game-action chain, so the right soft key is reported even
                // when its game action matched a branch above.
                if (key == GameCanvas2.softKeyRight && type == EVENT_KEYPRESS)
                {
                    onItemEvent(EVENT_SOFTKEY_RIGHT, selectedIndex);
                }
            }
            else if (type == EVENT_KEYPRESS)
            {
                // With no focused item only presses are acted on.
                if (action == Canvas.FIRE)
                {
                    onItemEvent(EVENT_FIRE, selectedIndex);
                }
                else if (key == GameCanvas2.softKeyRight)
                {
                    onItemEvent(EVENT_SOFTKEY_RIGHT, selectedIndex);
                }
            }
        }
        else
        {
            // Non-key events reach every item that is both active and enabled, whether or not it
            // has focus.
            for (int i = 0; i < itemCount; i++)
            {
                if ((itemFlags[i] & (ITEM_ACTIVE | ITEM_ENABLED)) == (ITEM_ACTIVE | ITEM_ENABLED))
                {
                    dispatchEvent(i, type, key, data);
                }
            }
        }
    }

    /**
     * Returns true when the item consumed the event; only scroll bars, lists and buttons handle
     * events, so every other type returns false.
     */
    public boolean dispatchEvent(int i, int e, int k, Object d)
    {
        switch (itemTypes[i])
        {
        case ITEM_SCROLL:
            return handleScroll(i, e, k);
        case ITEM_LIST:
            return handleListEvent(i, e, k, d);
        case ITEM_BUTTON:
            return handleButtonKey(i, e, k);
        }
        return false;
    }

    /**
     * Implemented by each screen. For EVENT_SCREEN_SELECTED, EVENT_FIRE and EVENT_SOFTKEY_RIGHT
     * item is selectedIndex; for button and scroll events it is the item key; for
     * EVENT_FOCUS_GAINED it is 0.
     */
    public abstract void onItemEvent(int event, int item);

    /**
     * Returns the lowest index with key k, or -1; since unkeyed items hold -1, passing -1 finds
     * the first unkeyed item if there is one.
     */
    public final int indexOfKey(int k)
    {
        for (int i = 0; i < itemCount; i++)
        {
            if (itemKeys[i] == k)
            {
                return i;
            }
        }
        return -1;
    }

    public final int getX(int i)
    {
        return itemX[i];
    }

    public final int getY(int i)
    {
        return itemY[i];
    }

    public final int getItemWidth(int i)
    {
        return itemWidth[i];
    }

    public final int getItemHeight(int i)
    {
        return itemHeight[i];
    }

    public final int getType(int i)
    {
        return itemTypes[i];
    }

    public final Object getData(int i)
    {
        return itemData[i];
    }

    public final boolean isEnabled(int i)
    {
        if ((itemFlags[i] & ITEM_ENABLED) != 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Enabling can give this item focus when none is held, and disabling a focused item moves
     * focus elsewhere; the item is repainted to show its new state.
     */
    public final void setEnabled(int i, boolean enabled)
    {
        if (enabled)
        {
            itemFlags[i] |= ITEM_ENABLED;
        }
        else
        {
            itemFlags[i] &= ~ITEM_ENABLED;
        }
        updateFocus(i);
        repaintItem(i);
    }

    /**
     * Unlike setEnabled, nothing is repainted here.
     */
    public final void setFocusable(int i, boolean focusable)
    {
        if (focusable)
        {
            itemFlags[i] |= ITEM_FOCUSABLE;
        }
        else
        {
            itemFlags[i] &= ~ITEM_FOCUSABLE;
        }
        updateFocus(i);

    }

    /**
     * Keeps focusIndex consistent after item i changed flags. If nothing has focus and i now
     * qualifies, i takes it. If i had focus and no longer qualifies, focus goes to the first
     * qualifying item after i, else to the last qualifying item before i, else -1. Example:
     * qualifying items 1 and 3, focus 5 lost gives 3; focus 2 lost gives 3.
     */
    private void updateFocus(int i)
    {
        if (focusIndex == -1 && (itemFlags[i] & (ITEM_FOCUSABLE | ITEM_ENABLED | ITEM_ACTIVE)) == (ITEM_FOCUSABLE
            | ITEM_ENABLED | ITEM_ACTIVE))
        {
            focusIndex = i;
        }
        else if (focusIndex == i && (itemFlags[i] & (ITEM_FOCUSABLE | ITEM_ENABLED | ITEM_ACTIVE)) != (ITEM_FOCUSABLE
            | ITEM_ENABLED | ITEM_ACTIVE))
        {
            focusIndex = -1;
            for (int j = 0; j < itemCount; j++)
            {
                if ((itemFlags[j] & (ITEM_FOCUSABLE | ITEM_ENABLED | ITEM_ACTIVE)) == (ITEM_FOCUSABLE | ITEM_ENABLED | ITEM_ACTIVE))
                {
                    focusIndex = j;
                    if (j > i)
                    {
                        return;
                    }
                }
            }
        }
    }

    /**
     * A negative index, or an item that cannot take focus, leaves focus unchanged; nothing is
     * repainted.
     */
    public final void requestFocus(int i)
    {
        if (i >= 0
            && (itemFlags[i] & (ITEM_FOCUSABLE | ITEM_ENABLED | ITEM_ACTIVE)) == (ITEM_FOCUSABLE | ITEM_ENABLED | ITEM_ACTIVE))
        {
            focusIndex = i;
        }
    }

    public final boolean isDirty(int i)
    {
        if ((itemFlags[i] & ITEM_DIRTY) != 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Queues the item's area and marks dirty every other item touching any queued rectangle,
     * because paint only draws dirty items and those overlapping the area would otherwise be left
     * out when it is redrawn.
     */
    public final void repaintItem(int i)
    {
        addDirtyRect(itemX[i], itemY[i], itemWidth[i], itemHeight[i]);
        itemFlags[i] |= ITEM_DIRTY;
        for (int j = 0; j < itemCount; j++)
        {
            if ((itemFlags[j] & ITEM_DIRTY) == 0)
            {
                for (int k = 0; k < clipCount; k++)
                {
                    if (itemX[j] + itemWidth[j] >= clipX[k] && itemX[j] <= clipX[k] + clipWidth[k]
                        && itemY[j] + itemHeight[j] >= clipY[k] && itemY[j] <= clipY[k] + clipHeight[k])
                    {
                        itemFlags[j] |= ITEM_DIRTY;
                    }
                }
            }
        }
    }

    /**
     * Item data is set to null so old payloads can be collected, and System.gc requests a
     * collection. Records, the state stack and selectedIndex are kept, and array capacity is not
     * reduced.
     */
    public final void reset()
    {
        for (int i = 0; i < itemData.length; i++)
        {
            itemData[i] = null;
        }
        System.gc();
        clipCount = 0;
        focusIndex = -1;
        itemCount = 0;
    }

    /**
     * Grows the table by one slot when full. Frame, font frame and widths below zero are stored as
     * 0; sprite and font ids are stored as given, so -1 disables that part. Alignment starts
     * centred both ways with zero margins. Returns the new record index.
     */
    public final int addRecord(int spriteid, int frame, int font, int fontFrame, int leftWidth, int rightGap, int rightWidth)
    {
        if (recordCount >= records.length)
        {
            int[][] copy = new int[records.length + 1][];
            System.arraycopy(records, 0, copy, 0, records.length);
            records = copy;
        }
        records[recordCount] = new int[10];
        records[recordCount][0] = spriteid;
        records[recordCount][1] = frame > 0 ? frame : 0;
        records[recordCount][2] = font;
        records[recordCount][3] = fontFrame > 0 ? fontFrame : 0;
        records[recordCount][4] = leftWidth > 0 ? leftWidth : 0;
        records[recordCount][5] = rightGap > 0 ? rightGap : 0;
        records[recordCount][6] = rightWidth > 0 ? rightWidth : 0;
        records[recordCount][7] = ALIGN_HCENTER | ALIGN_VCENTER;
        records[recordCount][8] = 0;
        records[recordCount][9] = 0;
        recordCount++;
        return recordCount - 1;
    }

    /**
     * Draws a horizontally stretched frame of width w and sprite-frame height from three pieces of
     * the current frame: a left cap of leftWidth columns at x, the middle columns between the caps
     * tiled across the rest, and the last rightWidth columns at the right end. Example: frame
     * width 30, caps and gap 8, w 100: middle source is columns 8 to 22, tiled over 84 pixels from
     * x + 8, and the right cap lands at x + 92. The middle is drawn only when rightGap is above 0.
     */
    public final void drawRecord(Graphics g, int i, int x, int y, int w)
    {
        int[] r = records[i];
        if (r[0] == -1)
        {
            return;
        }
        PngSprite s = screen.getSprite(r[0]);
        s.setFrame(r[1]);
        int leftWidth = r[4];
        int rightGap = r[5];
        int rightWidth = r[6];
        int fw = s.frameWidth;
        int fh = s.frameHeight;
        if (leftWidth > 0)
        {
            s.drawRegion(g, x, y, 0, 0, leftWidth, fh);
        }
        if (rightGap > 0)
        {
            s.drawTiled(g, x + leftWidth, y, w - leftWidth - rightGap, fh, leftWidth, 0, fw - leftWidth - rightGap, fh);
        }
        if (rightWidth > 0)
        {
            s.drawRegion(g, x + w - rightWidth, y, fw - rightWidth, 0, rightWidth, fh);
        }
    }

    /**
     * Horizontal text start inside a box of the given width. Centred ignores the margin: width
     * 100, text 40 gives x + 30. Right gives x + width - text - margin; otherwise x + margin.
     */
    private int computeTextX(int i, String s, int x, int width)
    {
        int[] r = records[i];
        BitmapFont f = screen.getFont(r[2]);
        int align = r[7];
        int mx = r[8];
        int tw = f.measure(s);
        int fx = x;
        if ((align & ALIGN_HCENTER) != 0)
        {
            fx += (width - tw) >> 1;
        }
        else if ((align & ALIGN_RIGHT) != 0)
        {
            fx += width - tw - mx;
        }
        else
        {
            fx += mx;
        }

        return fx;
    }

    /**
     * Vertical counterpart: box height 30 and font height 10 give y + 10 when centred, or y + 18
     * with bottom alignment and a margin of 2; otherwise y + margin.
     */
    private int computeTextY(int i, int y, int height)
    {
        int[] r = records[i];
        BitmapFont f = screen.getFont(r[2]);
        int align = r[7];
        int my = r[9];
        int th = f.height;
        int fy = y;
        if ((align & ALIGN_VCENTER) != 0)
        {
            fy += (height - th) >> 1;
        }
        else if ((align & ALIGN_BOTTOM) != 0)
        {
            fy += height;
            fy -= th;
            fy -= my;
        }
        else
        {
            fy += my;
        }

        return fy;
    }

    /**
     * Draws nothing when the record has no font; the record's font frame is set before drawing.
     */
    public final void drawText(Graphics g, int r, String s, int x, int y, int width, int height)
    {
        int[] rec = records[r];
        int tf = rec[2];
        if (tf == -1)
        {
            return;
        }
        BitmapFont f = screen.getFont(rec[2]);
        f.setFrame(rec[3]);
        f.drawText(g, s, computeTextX(r, s, x, width), computeTextY(r, y, height));
    }

    /**
     * A button stored as ITEM_BUTTON and painted by paintButton. Its height is the record sprite's
     * frame height, or the font height when the record has no sprite. Data holds the text, then
     * the focused, normal and disabled records; k is reported with its button events.
     */
    public final int addButton(int k, int x, int y, int width, String s, int record, int normalRecord, int disabledRecord)
    {
        int spr = records[record][0];
        int fnt = records[record][2];
        int h = spr != -1 ? screen.getSprite(spr).frameHeight : screen.getFont(fnt).height;
        int t = addItem(ITEM_BUTTON, x, y, width, h, ITEM_ACTIVE | ITEM_ENABLED | ITEM_FOCUSABLE | ITEM_DIRTY, new Object[]
        {
            s,
            new Integer(record),
            new Integer(normalRecord),
            new Integer(disabledRecord)
        });
        // Set after addItem because addItem stores -1 as the key.
        itemKeys[t] = k;
        return t;
    }

    public final void setText(int t, String s)
    {
        Object[] o = (Object[]) itemData[t];
        o[0] = s;
        repaintItem(t);
    }

    public final void paintButton(Graphics g, int i)
    {
        Object[] o = (Object[]) itemData[i];
        int b;
        // Disabled wins over focused, so a disabled button shows its disabled record even while it
        // holds focus.
        if (!isEnabled(i))
        {
            b = ((Integer) o[3]).intValue();
        }
        else if (focusIndex == i)
        {
            b = ((Integer) o[1]).intValue();
        }
        else
        {
            b = ((Integer) o[2]).intValue();
        }
        drawRecord(g, b, itemX[i], itemY[i], itemWidth[i]);
        drawText(g, b, (String) o[0], itemX[i], itemY[i], itemWidth[i], itemHeight[i]);
    }

    /**
     * Only key presses on the focused button are handled. Up and down are not consumed, so
     * handleEvent still moves focus past the button.
     */
    public final boolean handleButtonKey(int i, int e, int k)
    {
        if (e == EVENT_KEYPRESS && i == focusIndex)
        {
            switch (screen.getGameAction(k))
            {
            case Canvas.FIRE:
                onItemEvent(EVENT_BUTTON_FIRE, itemKeys[i]);
                return true;
            case Canvas.RIGHT:
                onItemEvent(EVENT_BUTTON_RIGHT, itemKeys[i]);
                return true;
            case Canvas.LEFT:
                onItemEvent(EVENT_BUTTON_LEFT, itemKeys[i]);
                return true;
            }
        }

        return false;
    }

    /**
     * Colour items are not focusable and ignore keys; the data is the colour as an Integer.
     */
    public final int addColorItem(int x, int y, int width, int height, int backcolor)
    {
        return addItem(ITEM_COLOR, x, y, width, height, ITEM_ACTIVE | ITEM_ENABLED | ITEM_DIRTY, new Integer(backcolor));
    }

    public final int getColor(int i)
    {
        Integer c = (Integer) itemData[i];
        return c.intValue();
    }

    public final void paintColor(Graphics g, int i)
    {
        g.setColor(getColor(i));
        g.fillRect(itemX[i], itemY[i], itemWidth[i], itemHeight[i]);
    }

    /**
     * Sprite item data is sprite id, frame, tile flag and transform. The box is one sprite frame,
     * placed so that (x, y) is the given Graphics anchor point.
     */
    public final int addImageItem(int spr, int x, int y, int align)
    {
        Object[] data = new Object[]
        {
            new Integer(spr),
            new Integer(0),
            new Boolean(false),
            new Integer(0)
        };
        PngSprite image = screen.getSprite(spr);
        return addAligned(x, y, image.frameWidth, image.frameHeight, align, data);
    }

    /**
     * Entries 4 to 7 add a source region (sx, sy, width, height); paintSprite then draws only that
     * part of the frame, and the box matches the region size.
     */
    public final int addSpriteItem(int spr, int x, int y, int sx, int sy, int width, int height, int align)
    {
        Object[] data = new Object[]
        {
            new Integer(spr),
            new Integer(0),
            new Boolean(false),
            new Integer(0),
            new Integer(sx),
            new Integer(sy),
            new Integer(width),
            new Integer(height)
        };
        return addAligned(x, y, width, height, align, data);
    }

    /**
     * Shifts the anchor point to the top-left corner: x 120 with width 40 and HCENTER gives 100; y
     * 200 with height 30 and BOTTOM gives 170. Other anchor bits leave the value as is.
     */
    private int addAligned(int x, int y, int width, int height, int align, Object data)
    {
        if ((align & Graphics.HCENTER) != 0)
        {
            x -= width >> 1;
        }
        else if ((align & Graphics.RIGHT) != 0)
        {
            x -= width;
        }

        if ((align & Graphics.VCENTER) != 0)
        {
            y -= height >> 1;
        }
        else if ((align & Graphics.BOTTOM) != 0)
        {
            y -= height;
        }

        return addItem(ITEM_SPRITE, x, y, width, height, ITEM_ACTIVE | ITEM_ENABLED | ITEM_DIRTY, data);
    }

    /**
     * The tile flag is true, so paintSprite repeats the whole frame over the width by height box;
     * (x, y) is the top-left corner with no anchor shift.
     */
    public final int addFramedImage(int spr, int x, int y, int width, int height)
    {
        Object[] data = new Object[]
        {
            new Integer(spr),
            new Integer(0),
            new Boolean(true),
            new Integer(0)
        };

        return addItem(ITEM_SPRITE, x, y, width, height, ITEM_ACTIVE | ITEM_ENABLED | ITEM_DIRTY, data);
    }

    /**
     * Tiles the source region (ax, ay, aw, ah) over the w by h box at (x, y).
     */
    public final int addFramedImageAt(int spr, int x, int y, int w, int h, int ax, int ay, int aw, int ah)
    {
        Object[] data = new Object[]
        {
            new Integer(spr),
            new Integer(0),
            new Boolean(true),
            new Integer(0),
            new Integer(ax),
            new Integer(ay),
            new Integer(aw),
            new Integer(ah)
        };
        return addItem(ITEM_SPRITE, x, y, w, h, ITEM_ACTIVE | ITEM_ENABLED | ITEM_DIRTY, data);
    }

    /**
     * Applied at the next paint of the item; no repaint is queued here.
     */
    public final void setTransform(int i, int transform)
    {
        Object[] o = (Object[]) itemData[i];
        o[3] = new Integer(transform);
    }

    /**
     * Entries beyond index 3 mean a source region is set; the tile flag then chooses between one
     * copy of the region and tiling it over the item box. Without a region the flag chooses
     * between tiling the frame and drawing it once. Frame and transform are set right before
     * drawing so this item's values are the ones used.
     */
    public final void paintSprite(Graphics g, int i)
    {
        Object[] o = (Object[]) itemData[i];
        int s = ((Integer) o[0]).intValue();
        int f = ((Integer) o[1]).intValue();
        boolean tile = ((Boolean) o[2]).booleanValue();
        int t = ((Integer) o[3]).intValue();
        PngSprite sprite = screen.getSprite(s);
        sprite.setFrame(f);
        sprite.setTransform(t);
        if (o.length > 4)
        {
            int ax = ((Integer) o[4]).intValue();
            int ay = ((Integer) o[5]).intValue();
            int sw = ((Integer) o[6]).intValue();
            int sh = ((Integer) o[7]).intValue();
            if (!tile)
            {
                sprite.drawRegion(g, itemX[i], itemY[i], ax, ay, sw, sh);
            }
            else
            {
                sprite.drawTiled(g, itemX[i], itemY[i], itemWidth[i], itemHeight[i], ax, ay, sw, sh);
            }
        }
        else
        {
            if (tile)
            {
                sprite.tileRect(g, itemX[i], itemY[i], itemWidth[i], itemHeight[i]);
            }
            else
            {
                sprite.drawAt(g, itemX[i], itemY[i]);
            }
        }
    }

    /**
     * The box is the measured text width by the font height, shifted by the Graphics anchor: width
     * 50 at x 100 with HCENTER starts at 75. Data holds text, font id and frame.
     */
    public final int addString(String s, int x, int y, int fontsprite, int frame, int align)
    {
        BitmapFont f = screen.getFont(fontsprite);
        int w = f.measure(s);
        int h = f.height;
        if ((align & Graphics.RIGHT) != 0)
        {
            x -= w;
        }
        else if ((align & Graphics.HCENTER) != 0)
        {
            x -= w >> 1;
        }

        if ((align & Graphics.BOTTOM) != 0)
        {
            y -= h;
        }
        else if ((align & Graphics.VCENTER) != 0)
        {
            y -= h >> 1;
        }

        return addItem(ITEM_STRING, x, y, w, h, ITEM_ACTIVE | ITEM_ENABLED | ITEM_DIRTY, new Object[]
        {
            s,
            new Integer(fontsprite),
            new Integer(frame)
        });
    }

    /**
     * The box is the widest line by line count times font height; three lines of a 12-pixel font,
     * widest 80, anchored VCENTER at y 100, give an 80 by 36 box starting at y 82. Data adds line
     * height and anchor for paintText.
     */
    public final int addStringList(String[] lines, int x, int y, int textsprite, int frame, int align)
    {
        BitmapFont f = screen.getFont(textsprite);
        int h = f.height;
        int w = 0;
        int th = h * lines.length;
        for (int i = 0; i < lines.length; i++)
        {
            int lw = f.measure(lines[i]);
            if (lw > w)
            {
                w = lw;
            }
        }

        if ((align & Graphics.RIGHT) != 0)
        {
            x -= w;
        }
        else if ((align & Graphics.HCENTER) != 0)
        {
            x -= w >> 1;
        }

        if ((align & Graphics.BOTTOM) != 0)
        {
            y -= th;
        }
        else if ((align & Graphics.VCENTER) != 0)
        {
            y -= th >> 1;
        }

        return addItem(ITEM_STRING, x, y, w, th, ITEM_ACTIVE | ITEM_ENABLED | ITEM_DIRTY, new Object[]
        {
            lines,
            new Integer(textsprite),
            new Integer(frame),
            new Integer(h),
            new Integer(align)
        });
    }

    /**
     * A single string is drawn at the box's top-left corner; a line array is laid out line by
     * line.
     */
    public final void paintText(Graphics g, int i)
    {
        Object[] o = (Object[]) itemData[i];
        BitmapFont f = screen.getFont(((Integer) o[1]).intValue());
        f.setFrame(((Integer) o[2]).intValue());
        if (o[0] instanceof String)
        {
            f.drawText(g, (String) o[0], itemX[i], itemY[i]);
        }
        else
        {
            int y = itemY[i];
            String[] l = (String[]) o[0];
            int a = ((Integer) o[4]).intValue();
            // Vertical bits are dropped because addStringList already shifted the box; x moves to
            // the centre or right edge to match the remaining horizontal anchor used for each
            // line.
            a &= Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT;
            int h = ((Integer) o[3]).intValue();
            int x = itemX[i];
            if ((a & Graphics.HCENTER) != 0)
            {
                x += itemWidth[i] >> 1;
            }
            else
            {
                if ((a & Graphics.RIGHT) != 0)
                {
                    x += itemWidth[i];
                }
            }
            for (int j = 0; j < l.length; j++)
            {
                f.drawAligned(g, l[j], x, y, a);
                y += h;
            }
        }
    }

    /**
     * Scroll bar data: value, max, sprite id, top cap height, middle tile height, bottom cap
     * height, page size. Value, max and page size start at 0, so nothing is painted until max is
     * set above 0.
     */
    public final int addScrollBar(int k, int x, int y, int width, int height, int barSprite, int topCap,
        int middleHeight, int bottomCap, boolean focusable)
    {
        int p = addItem(
            ITEM_SCROLL,
            x,
            y,
            width,
            height,
            ITEM_ACTIVE | ITEM_ENABLED | ITEM_DIRTY,
            new Object[]
            {
                new Integer(0),
                new Integer(0),
                new Integer(barSprite),
                new Integer(topCap),
                new Integer(middleHeight),
                new Integer(bottomCap),
                new Integer(0)
            });
        if (focusable)
        {
            // Applied after addItem so the focus rules run with the new index.
            setFocusable(p, true);
        }
        itemKeys[p] = k;
        return p;
    }

    /**
     * Page size is the count of visible rows; it sizes the thumb and sets the left and right jump
     * in handleScroll.
     */
    public final void setPageSize(int i, int value)
    {
        Object[] o = (Object[]) itemData[i];
        o[6] = new Integer(value);
    }

    public final int getPageSize(int i)
    {
        Object[] o = (Object[]) itemData[i];
        Integer in = (Integer) o[6];
        return in.intValue();
    }

    /**
     * Paints a track and a thumb whose size tracks page size against max and whose offset tracks
     * value.
     */
    public final void paintScrollBar(Graphics g, int i)
    {
        Object[] data = (Object[]) itemData[i];
        int v = ((Integer) data[0]).intValue();
        int m = ((Integer) data[1]).intValue();
        if (m <= 0)
        {
            return;
        }
        int fillSprite = ((Integer) data[2]).intValue();
        int top = ((Integer) data[3]).intValue();
        int middle = ((Integer) data[4]).intValue();
        int bottom = ((Integer) data[5]).intValue();
        int p = getPageSize(i);
        PngSprite bar = screen.getSprite(fillSprite);
        // The track is drawn only when the sprite frame is at least twice the bar width; it comes
        // from the column starting at x = bar width, with top cap, tiled middle and bottom cap
        // taken from source rows 0, top, and top + middle.
        if (bar.frameWidth - itemWidth[i] >= itemWidth[i])
        {
            int midWidth = itemWidth[i];
            bar.drawTiled(g, itemX[i], itemY[i] + top, midWidth, itemHeight[i] - top - bottom, midWidth, top, midWidth,
                middle);
            bar.drawRegion(g, itemX[i], itemY[i], midWidth, 0, midWidth, top);
            bar.drawRegion(g, itemX[i], itemY[i] + itemHeight[i] - bottom, midWidth, top + middle, midWidth, bottom);
        }
        // Example: height 100, caps 4 and 4, page 5, max 15: 92 * 5 / 21 = 21, raised to the
        // sprite frame height if that is larger.
        int fillHeight = ((itemHeight[i] - top - bottom) * p) / (m + p + 1);
        if (fillHeight < bar.frameHeight)
        {
            fillHeight = bar.frameHeight;
        }
        // With height 100 and a 30-pixel thumb, value 15 of max 15 gives 70, pulled back to 69 by
        // the check below; value 0 gives 0.
        int fillY = ((itemHeight[i] - fillHeight) * v) / m;
        if (fillY >= itemHeight[i] - fillHeight)
        {
            fillY = itemHeight[i] - fillHeight - 1;
        }
        if (fillY < 0)
        {
            fillY = 0;
        }
        // The thumb uses the sprite column starting at x 0, with the same cap and middle rows as
        // the track.
        bar.drawTiled(g, itemX[i], itemY[i] + top + fillY, itemWidth[i], fillHeight - top - bottom, 0, top,
            itemWidth[i], middle);
        bar.drawRegion(g, itemX[i], itemY[i] + fillY, 0, 0, itemWidth[i], top);
        bar.drawRegion(g, itemX[i], itemY[i] + fillY + fillHeight - bottom, 0, top + middle, itemWidth[i], bottom);
    }

    /**
     * Up and down step by one, left and right by a page, clamped to 0 to max. At value 0 up leaves
     * nv at -1, so the key is not consumed and handleEvent can move focus; left at value 0 yields
     * 0, which still counts as a change and is consumed.
     */
    public final boolean handleScroll(int i, int e, int k)
    {
        if (e != EVENT_KEYPRESS && e != EVENT_KEYREPEAT)
        {
            return false;
        }
        int m = getMax(i);
        int v = getValue(i);
        int nv = -1;
        int p = getPageSize(i);
        switch (screen.getGameAction(k))
        {
        case SCROLL_UP:
            if (v > 0)
            {
                nv = v - 1;
            }
            break;
        case SCROLL_DOWN:
            if (v < m)
            {
                nv = v + 1;
            }
            break;
        case SCROLL_LEFT:
            nv = v - p;
            if (nv < 0)
            {
                nv = 0;
            }
            break;
        case SCROLL_RIGHT:
            nv = v + p;
            if (nv > m)
            {
                nv = m;
            }
            break;
        }
        if (nv != -1)
        {
            setValue(i, nv);
            repaintItem(i);
            onItemEvent(EVENT_SCROLL_CHANGED, itemKeys[i]);
            return true;
        }
        return false;
    }

    public final int getValue(int i)
    {
        Object[] data = (Object[]) itemData[i];
        Integer v = (Integer) data[0];
        return v.intValue();
    }

    public final int getMax(int i)
    {
        Object[] data = (Object[]) itemData[i];
        Integer m = (Integer) data[1];
        return m.intValue();
    }

    /**
     * Clamps to 0 to max before storing; no repaint is queued.
     */
    public final void setValue(int i, int value)
    {
        int m = getMax(i);
        if (value > m)
        {
            value = m;
        }
        if (value < 0)
        {
            value = 0;
        }
        Object[] data = (Object[]) itemData[i];
        data[0] = new Integer(value);
    }

    /**
     * The current value is not re-clamped here; the next setValue clamps against the new max.
     */
    public final void setMax(int i, int max)
    {
        Object[] data = (Object[]) itemData[i];
        data[1] = new Integer(max);
    }

    /**
     * Adds a scroll bar at the right edge, then the list. Visible rows are height divided by row
     * height, and max is how many rows stay hidden: height 100 with 20-pixel rows shows 5, so 8
     * strings give max 3 and page size 5. When everything fits, max is 0, the list keeps its full
     * width and the bar paints nothing.
     */
    public final int addList(int x, int y, int width, int height, String[] strings, int itemHeight, int align,
        int listSprite, int frame, int fillSprite, int fillWidth, int fillTop, int fillMiddle, int fillBottom)
    {
        // Added first and not focusable, so its index is stored in the list data and the list
        // takes focus; key events reach the bar through handleListEvent.
        int sp = addScrollBar(-1, x + width - fillWidth, y, fillWidth, height, fillSprite, fillTop, fillMiddle,
            fillBottom, false);
        int v = height / itemHeight;
        int max = strings.length - v;
        if (max < 0)
        {
            max = 0;
        }
        setMax(sp, max);
        setPageSize(sp, v);
        Object[] data = new Object[]
        {
            strings,
            new Integer(sp),
            new Integer(listSprite),
            new Integer(frame),
            new Integer(itemHeight),
            new Integer(align)
        };
        if (max != 0)
        {
            width -= fillWidth;
        }
        return addItem(
            ITEM_LIST,
            x,
            y,
            width,
            height,
            ITEM_ACTIVE | ITEM_ENABLED | ITEM_FOCUSABLE | ITEM_DIRTY,
            data);
    }

    /**
     * Draws up to the number of rows that fit, starting at the bar's value. The block is shifted
     * down by the record alignment bits, and each row uses the Graphics anchor chosen from them
     * with TOP added.
     */
    public final void paintList(Graphics g, int i)
    {
        Object[] data = (Object[]) itemData[i];
        String[] strings = (String[]) data[0];
        int sp = ((Integer) data[1]).intValue();
        int lsp = ((Integer) data[2]).intValue();
        int f = ((Integer) data[3]).intValue();
        int lineHeight = ((Integer) data[4]).intValue();
        int align = ((Integer) data[5]).intValue();
        BitmapFont fnt = screen.getFont(lsp);
        fnt.setFrame(f);
        int scrollValue = getValue(sp);
        int listSize = itemHeight[i] / lineHeight;
        if (listSize > strings.length)
        {
            listSize = strings.length;
        }
        int y = itemY[i];
        int p;
        int x;
        if ((align & ALIGN_VCENTER) != 0)
        {
            y += (itemHeight[i] - lineHeight * listSize) >> 1;
        }
        else if ((align & ALIGN_BOTTOM) != 0)
        {
            y += itemHeight[i] - lineHeight * listSize;
        }
        if ((align & ALIGN_HCENTER) != 0)
        {
            p = Graphics.HCENTER;
            x = itemX[i] + (itemWidth[i] >> 1);
        }
        else if ((align & ALIGN_RIGHT) != 0)
        {
            p = Graphics.RIGHT;
            x = itemX[i] + itemWidth[i];
        }
        else
        {
            p = Graphics.LEFT;
            x = itemX[i];
        }
        p |= Graphics.TOP;
        for (int li = 0; li < listSize; li++)
        {
            // Stops early once the strings run out below the scroll position.
            if (li + scrollValue >= strings.length)
            {
                return;
            }
            fnt.drawAligned(g, strings[li + scrollValue], x, y, p);
            y += lineHeight;
        }
    }

    /**
     * Forwards keys to the list's scroll bar; when the bar was marked dirty, the list is repainted
     * too because its visible rows shifted.
     */
    public final boolean handleListEvent(int i, int e, int k, Object d)
    {
        Object[] data = (Object[]) itemData[i];
        int listChild = ((Integer) data[1]).intValue();
        boolean consumed = handleScroll(listChild, e, k);
        if (isDirty(listChild))
        {
            repaintItem(i);
        }
        return consumed;
    }

    /**
     * Steps to the next or previous item that can take focus, wrapping around the ends; when the
     * current item still qualifies the loop stops at it at worst. If focus moved, both items are
     * repainted and EVENT_FOCUS_GAINED is sent with 0.
     */
    public final void moveFocus(boolean forward)
    {
        if (focusIndex == -1)
        {
            return;
        }
        int oldFocus = focusIndex;
        if (forward)
        {
            do
            {
                focusIndex++;
                if (focusIndex >= itemCount)
                {
                    focusIndex = 0;
                }
            }
            while ((itemFlags[focusIndex] & (ITEM_FOCUSABLE | ITEM_ENABLED | ITEM_ACTIVE)) != (ITEM_FOCUSABLE
                | ITEM_ENABLED | ITEM_ACTIVE));
        }
        else
        {
            do
            {
                focusIndex--;
                if (focusIndex < 0)
                {
                    focusIndex = itemCount - 1;
                }
            }
            while ((itemFlags[focusIndex] & (ITEM_FOCUSABLE | ITEM_ENABLED | ITEM_ACTIVE)) != (ITEM_FOCUSABLE
                | ITEM_ENABLED | ITEM_ACTIVE));
        }
        if (oldFocus != focusIndex)
        {
            repaintItem(oldFocus);
            repaintItem(focusIndex);
            onItemEvent(EVENT_FOCUS_GAINED, 0);
        }
    }

    /**
     * Appends an item and returns its index. The key starts at -1, and the first item that can
     * take focus while none is held gets it.
     */
    public final int addItem(int type, int x, int y, int width, int height, int flags, Object data)
    {

        if (itemCount >= itemTypes.length)
        {
            // Grows by five slots whenever the arrays are full.
            ensureCapacity(itemCount + 5);
        }
        itemTypes[itemCount] = type;
        itemX[itemCount] = x;
        itemY[itemCount] = y;
        itemWidth[itemCount] = width;
        itemHeight[itemCount] = height;
        itemFlags[itemCount] = flags;
        itemData[itemCount] = data;
        itemKeys[itemCount] = -1;
        if (focusIndex == -1 && (flags & (ITEM_FOCUSABLE | ITEM_ENABLED | ITEM_ACTIVE)) == (ITEM_FOCUSABLE
            | ITEM_ENABLED | ITEM_ACTIVE))
        {
            focusIndex = itemCount;
        }
        // Called before itemCount is raised, so repaintItem's overlap scan covers only older
        // items; the new one is already dirty.
        repaintItem(itemCount);
        itemCount++;
        return itemCount - 1;
    }

    /**
     * All parallel arrays must stay the same length, since every item index reads all of them.
     */
    private void ensureCapacity(int newSize)
    {
        if (newSize <= itemTypes.length)
        {
            return;
        }
        itemTypes = growArray(newSize, itemTypes);
        itemX = growArray(newSize, itemX);
        itemY = growArray(newSize, itemY);
        itemWidth = growArray(newSize, itemWidth);
        itemHeight = growArray(newSize, itemHeight);
        itemFlags = growArray(newSize, itemFlags);
        itemKeys = growArray(newSize, itemKeys);
        Object[] copy = new Object[newSize];
        System.arraycopy(itemData, 0, copy, 0, itemData.length);
        itemData = copy;
        System.gc();
    }

    /**
     * Copies into a zero-filled array of newSize; newSize must not be below the old length.
     */
    private static int[] growArray(int newSize, int[] array)
    {
        int[] copy = new int[newSize];
        System.arraycopy(array, 0, copy, 0, array.length);
        return copy;
    }
}
