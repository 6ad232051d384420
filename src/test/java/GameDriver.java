import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;

import org.junit.Assert;

/**
 * Runs the MIDlet as MicroEmulator runs it (Headless, in-memory record stores, the system class
 * loader) in the test JVM, once per JVM, and drives it through GameCanvas's key and command entry
 * points. Surefire gives every test class, which extends this one, a JVM of its own.
 */
abstract class GameDriver {

    static final int DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    private static boolean started;

    /** Starts the MIDlet and waits until the startup load has ended at the sound prompt. */
    static GameCanvas start() {
        if (!started) {
            started = true;
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {
                "--appclassloader", "system", "Incadia", "--propertiesjad", "src/main/manifest/MANIFEST.MF"});
            waitFor("sound prompt", () -> GameCanvas.scene != null && screen() == 26);
        }
        return GameCanvas.instance;
    }

    /** Starts the MIDlet, answers the sound prompt with Yes and skips the intro to the main menu. */
    static GameCanvas toMenu() {
        start();
        if (screen() == 26) {
            fire();
            waitFor("intro", () -> screen() == 25);
        }
        while (screen() == 25) {
            fire();
        }
        Assert.assertEquals(0, screen());
        return GameCanvas.instance;
    }

    /** Ends the MIDlet as Exit does and starts it again, as the phone starts it the next time. */
    static void restart() {
        GameCanvas old = GameCanvas.instance;
        old.stop();
        waitFor("the MIDlet to end", () -> Incadia.instance == null);
        ((org.microemu.app.Common) get(org.microemu.app.Common.class, "instance")).initMIDlet(true);
        waitFor("sound prompt", () -> GameCanvas.instance != old && GameCanvas.instance.reloading && screen() == 26);
    }

    static int screen() {
        return (Integer) get(MainMenuScreen.class, "screenState");
    }

    static int gameState() {
        return (Integer) get(GameCanvas.class, "gameState");
    }

    static void press(int... keys) {
        for (int key : keys) {
            GameCanvas.instance.keyPressed(key);
            GameCanvas.instance.keyReleased(key);
            settle();
        }
    }

    static void fire() {
        press(FIRE);
    }

    /** The right soft key: the Cancel command. */
    static void cancel() {
        GameCanvas.instance.commandAction(new Command("", Command.CANCEL, 1), GameCanvas.instance);
        settle();
    }

    /** Waits until the game thread has handled every queued key, or has ended. */
    static void settle() {
        GameCanvas canvas = GameCanvas.instance;
        waitFor("keys handled", () -> get(GameCanvas2.class, canvas, "keyTail").equals(get(GameCanvas2.class, canvas, "keyHead"))
            || !(Boolean) get(GameCanvas2.class, canvas, "running"));
    }

    /** Focuses the menu button with the given event id and presses FIRE on it. */
    static void choose(int eventId) {
        MainMenuScreen scene = GameCanvas.scene;
        int item = scene.indexOfKey(eventId);
        Assert.assertTrue("button " + eventId + " on screen " + screen(), item >= 0 && scene.isEnabled(item));
        for (int i = 0; i < 10 && focus() != item; i++) {
            press(DOWN);
        }
        fire();
    }

    /** Stops game logic between ticks, so that a test can arrange TileBoard's state. */
    static void freeze() {
        set(GameCanvas.class, GameCanvas.instance, "paused", true);
        poll("the tick under way to end", 15000, loopTurned());
    }

    static void thaw() {
        set(GameCanvas.class, GameCanvas.instance, "paused", false);
    }

    /** From the main menu: New game, the mode, its first chapter or variant; waits for the intro panel. */
    static void startLevelFromMenu(int mode) {
        choose(0);
        choose(mode);
        if (mode != 2) {
            choose(0);
        }
        if (mode == 1) {
            fire();
        }
        waitForPanel();
    }

    static void waitForPanel() {
        waitFor("a panel", () -> gameState() == 2 && tbInt("uiState") == 3 && (Boolean) tb("panelOpen"));
    }

    /** Confirms the open panel and waits for the falling piece. */
    static void closePanel() {
        fire();
        waitForPiece();
    }

    static void waitForPiece() {
        waitFor("a falling piece", () -> gameState() == 2 && tbInt("uiState") == 1 && (Boolean) tb("showingQueue")
            && !(Boolean) tb("queueDone"));
    }

    /** Turns the falling piece, moves it to col, drops it fast and waits until it has settled. */
    static void dropAt(int col, int turns) {
        int spawned = tbInt("piecesPreviewed");
        for (int i = 0; i < turns; i++) {
            fire();
        }
        for (int i = 0; i < 8 && tbInt("cursorCol") > col; i++) {
            press(LEFT);
        }
        for (int i = 0; i < 8 && tbInt("cursorCol") < col; i++) {
            press(RIGHT);
        }
        press(DOWN);
        waitFor("the piece to settle", () -> tbInt("piecesPreviewed") != spawned || tbInt("uiState") >= 3);
    }

    /** Pauses the level and quits it to the main menu, which saves it. */
    static void quitToMenu() {
        cancel();
        choose(3);
    }

    /** Plays the first puzzle level from the level map to its end: it is won by lasting its time. */
    static void outlastFirstPuzzle() {
        fire();
        waitForPanel();
        closePanel();
        freeze();
        tbSet("elapsedMs", LevelData.puzzleSeconds[0] * 1000 - 50);
        thaw();
        endBonus();
        waitFor("the level map", () -> gameState() == 1 && screen() == 6);
    }

    /**
     * Ends the level as won or as the next wave: its goal counter is met when the next piece lands.
     * Waits for the scored level (modes 0, 1) or the next wave (modes 2, 3).
     */
    static void meetGoal() {
        freeze();
        tbSet("goalLeft", 0);
        int wave = tbInt("wave");
        thaw();
        press(DOWN);
        waitFor("the goal", () -> tbInt("gameMode") < 2 ? tbInt("uiState") == 5 : tbInt("wave") > wave);
    }

    /** Wins the level, skips the bonus to the results panel and confirms it. */
    static void winLevel() {
        meetGoal();
        endBonus();
    }

    /** Skips the bonus of a won level to the results panel and confirms it. */
    static void endBonus() {
        waitFor("the bonus", () -> TileBoard.bonusActive);
        fire();
        waitForPanel();
        int results = tbInt("pendingMenu");
        fire();
        waitFor("the results to close", () -> tbInt("pendingMenu") != results || gameState() == 1);
    }

    /**
     * Plays like a player who looks at the board: drops each piece where, in some order of its tiles,
     * it completes a line of three, else on the lowest column; until done holds.
     */
    static void playUntil(BooleanSupplier done) {
        for (int piece = 0; piece < 40 && !done.getAsBoolean(); piece++) {
            waitForPiece();
            int[] move = lineMove();
            if (move != null) {
                dropAt(move[0], move[1]);
            } else {
                int low = 0;
                for (int col = 1; col < 8; col++) {
                    low = topFree(col) < topFree(low) ? col : low;
                }
                dropAt(low, 0);
            }
        }
        Assert.assertTrue("played 40 pieces", done.getAsBoolean());
    }

    private static int[] lineMove() {
        int[][] cells = board();
        int[] group = tiles("tileGroup");
        int[] kind = tiles("tileType");
        int size = tbInt("queueSize");
        int[] pieceGroups = tiles("queuedGroup");
        int rows = tbInt("rows");
        for (int turns = 0; turns < size; turns++) {
            for (int col = 0; col < 8; col++) {
                int top = topFree(col);
                if (top + size > rows) {
                    continue;
                }
                int[][] g = new int[8][rows];
                for (int x = 0; x < 8; x++) {
                    for (int y = 0; y < rows; y++) {
                        int id = cells[x][y];
                        g[x][y] = id == -1 || kind[id] == 7 || kind[id] == 8 ? -9 : group[id];
                    }
                }
                for (int i = 0; i < size; i++) {
                    g[col][top + i] = pieceGroups[(i + turns) % size];
                }
                for (int i = 0; i < size; i++) {
                    if (lineThrough(g, col, top + i)) {
                        return new int[] {col, turns};
                    }
                }
            }
        }
        return null;
    }

    private static boolean lineThrough(int[][] g, int x, int y) {
        int[][] directions = {{1, 0}, {0, 1}, {1, 1}, {1, -1}};
        for (int colour = 0; colour < 6; colour++) {
            for (int[] d : directions) {
                int run = 1;
                for (int sign = -1; sign <= 1; sign += 2) {
                    int cx = x + sign * d[0], cy = y + sign * d[1];
                    while (cx >= 0 && cx < 8 && cy >= 0 && cy < g[0].length && (g[cx][cy] == colour || g[cx][cy] == -1)) {
                        run++;
                        cx += sign * d[0];
                        cy += sign * d[1];
                    }
                }
                if (run >= 3 && (g[x][y] == colour || g[x][y] == -1)) {
                    return true;
                }
            }
        }
        return false;
    }

    static int topFree(int col) {
        int row = 0;
        while (row < tbInt("rows") && board()[col][row] != -1) {
            row++;
        }
        return row;
    }

    /** Puts a tile on top of a column, as the player would have stacked it; only while frozen. */
    static void stack(int col, int kind, int group, int slot) {
        tiles("tileSlot")[put(col, topFree(col), kind, group)] = slot;
    }

    /** Sets TileBoard up from the test thread, while the game shows its menu: a level with an empty board. */
    static void emptyLevel(int mode, int level) {
        TileBoard.init();
        TileBoard.startLevel(mode, level);
        for (int[] column : board()) {
            java.util.Arrays.fill(column, -1);
        }
        java.util.Arrays.fill(tiles("tileType"), -1);
        java.util.Arrays.fill(tiles("tileState"), 0);
        java.util.Arrays.fill((boolean[]) tb("tileSeen"), false);
        tbSet("dirtyCount", 0);
        TileBoard.score = 0;
    }

    /** Puts a tile at a cell as just placed, so that it serves as a centre of the next match scan. */
    static int put(int col, int row, int kind, int group) {
        int[] type = tiles("tileType");
        int id = 0;
        while (type[id] != -1) {
            id++;
        }
        type[id] = kind;
        tiles("tileGroup")[id] = group;
        tiles("tileSlot")[id] = 0;
        tiles("tileState")[id] = 0;
        tiles("tilePos")[id] = row * 8 + col;
        ((boolean[]) tb("tileVisible"))[id] = true;
        board()[col][row] = id;
        call(TileBoard.class, null, "addDirty", id);
        return id;
    }

    /** Runs the match scan over the occupied part of the board; returns whether anything matched. */
    static boolean match() {
        call(TileBoard.class, null, "computeBounds");
        return (Boolean) call(TileBoard.class, null, "processMatches");
    }

    static int state(int id) {
        return tiles("tileState")[id];
    }

    static int[][] board() {
        return (int[][]) tb("board");
    }

    static int[] tiles(String name) {
        return (int[]) tb(name);
    }

    static Object tb(String name) {
        return get(TileBoard.class, name);
    }

    static int tbInt(String name) {
        return (Integer) tb(name);
    }

    static void tbSet(String name, Object value) {
        set(TileBoard.class, name, value);
    }

    /** The lines of the screen's first text list. */
    static String[] listLines() {
        MainMenuScreen scene = GameCanvas.scene;
        for (int i = 0; i < (Integer) get(ComponentPanel.class, scene, "itemCount"); i++) {
            if (scene.getType(i) == ComponentPanel.ITEM_LIST) {
                return (String[]) ((Object[]) scene.getData(i))[0];
            }
        }
        throw new AssertionError("no list on screen " + screen());
    }

    /** The value of the screen's first scroll bar. */
    static int scroll() {
        MainMenuScreen scene = GameCanvas.scene;
        for (int i = 0; i < (Integer) get(ComponentPanel.class, scene, "itemCount"); i++) {
            if (scene.getType(i) == ComponentPanel.ITEM_SCROLL) {
                return scene.getValue(i);
            }
        }
        throw new AssertionError("no scroll bar on screen " + screen());
    }

    static int focus() {
        return (Integer) get(ComponentPanel.class, GameCanvas.scene, "focusIndex");
    }

    static String text(int table, int index) {
        return GameCanvas.instance.getStrings(table).getString(index);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, 15000, condition);
    }

    /**
     * Waits for a state of the game, then for the game loop's turn under way to end, since the game
     * thread may still be inside the handler that reached the state.
     */
    static void waitFor(String what, long millis, BooleanSupplier condition) {
        poll(what, millis, condition);
        if (GameCanvas.instance != null) {
            poll("the tick under way to end", millis, loopTurned());
        }
    }

    /** True once the game loop has begun two more turns, or when it does not turn: ended or hidden. */
    private static BooleanSupplier loopTurned() {
        GameCanvas canvas = GameCanvas.instance;
        int frame = (Integer) get(GameCanvas2.class, canvas, "frameCount");
        return () -> (Integer) get(GameCanvas2.class, canvas, "frameCount") > frame + 1
            || !(Boolean) get(GameCanvas2.class, canvas, "running") || !(Boolean) get(GameCanvas2.class, canvas, "visible");
    }

    private static void poll(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                Assert.fail("timed out waiting for " + what);
            }
            sleep(5);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static Object get(Class<?> type, String name) {
        return get(type, null, name);
    }

    static Object get(Class<?> type, Object target, String name) {
        try {
            return field(type, name).get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Class<?> type, String name, Object value) {
        set(type, null, name, value);
    }

    static void set(Class<?> type, Object target, String name, Object value) {
        try {
            field(type, name).set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Calls a static or instance method that the game keeps private. */
    static Object call(Class<?> type, Object target, String name, Object... args) {
        for (Method m : type.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw new AssertionError(e.getCause());
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }
}
