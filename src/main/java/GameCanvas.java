/*
 * Runs the game's top level as a state machine in which gameState decides where events, updates
 * and painting go: the menu scene in state 1, the tile board in state 2, and a progress screen in
 * states 3 (startup loading) and 4 (loading before a level). onStart lays out the screen, loads
 * the settings and both account slots, loads the packs and enters state 3. A load-end event then
 * moves it to the menu. startLevel, beginLevel and continueGame pass through state 4, and load end
 * hands control to the board. Settings and the two accounts are stored as records written with
 * DataOutputStream and read back in the same field order. The public statics are reached elsewhere
 * through instance and scene.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends GameCanvas2
{

    /**
     * Shared by randomInt and randomRange.
     */
    private static Random       random                    = new Random();

    /**
     * Set by the constructor; playSound reads resources through it.
     */
    public static GameCanvas instance = null;
    /**
     * Created near the end of onStart, before the load-end event pushes its first screen.
     */
    public static MainMenuScreen scene = null;

    public static SoundPlayer sound = new SoundPlayer();

    /**
     * Stays false until onStart has loaded packs 1 and 0, so renderFrame draws nothing before
     * then.
     */
    private static boolean              ready       = false;

    public static boolean debugKeysOn = false;

    /**
     * Size of the play area, equal to the screen unless layoutScreen shrinks it for a tall screen.
     */
    public static int                   playWidth, playHeight;

    /**
     * Top-left corner of the play area on the screen; renderScene translates by these before
     * painting.
     */
    public static int offsetX = 0;
    public static int offsetY = 0;

    /**
     * Counts update calls while unpaused, wrapping so it stays in 0 to 9999.
     */
    public static int                   tickCount        = 0;

    /**
     * 1 is the menu, 2 the tile board, 3 startup loading and 4 loading before a level.
     */
    private static int                   gameState        = 0;

    /**
     * Set by onHide and cleared by onShow; update and renderFrame skip their work while it is set.
     */
    private boolean             paused      = false;

    public static boolean hintsOn = true;
    public static boolean hapticOn = true;

    public static boolean soundOn = true;
    public static boolean subtitlesOn = true;
    public static boolean tutorialOn = true;

    /**
     * Saved as a single byte in the app record.
     */
    public static int difficulty = 1;

    public static boolean gameCompleted = false;

    public static String saveFileName = "Incadia_save";

    /**
     * Per-account data is indexed by account id 0 or 1; only names and passwords are per instance,
     * the rest is static.
     */
    public String[] accountNames = {"", ""};
    public String[] accountPasswords = {"", ""};
    public static boolean[] accountCanContinue = new boolean[]{false,false};
    /**
     * Mode of the saved game, checked by startLevel, while accountMode holds the mode last started
     * and drives showMenuAfterGame.
     */
    public static int[] accountSavedMode = new int[2];
    public static int[] accountMode = new int[]{0,0};
    /**
     * For modes 0 and 1 this holds level / 5, so level 12 is stored as 2; other modes store the
     * level itself.
     */
    public static int[] accountLevel = new int[]{0,0};
    public static int[] accountRank = new int[]{0,0};
    public static boolean[] accountFlagA = new boolean[]{false,false};
    public static int[] accountLives = new int[]{0,0};
    public static boolean[] accountFlagB = new boolean[]{false,false};
    public static int[] accountCampaignLevel = new int[]{0,0};
    public static int[] accountPuzzleLevel = new int[]{0,0};
    public static boolean[][] accountUnlocks = new boolean[2][5];
    /**
     * Persisted in the app record, so the selected account survives a restart.
     */
    public static int currentAccount = 0;

    /**
     * Set by startLevel for mode 1 and by selectLevel; read by startSelectedLevel and by
     * readResource when choosing between images 17 and 18.
     */
    public int selectedLevel = 0;
    /**
     * False during the startup loads in onStart and set true when that load ends, so only later
     * loads can skip image 17 or 18.
     */
    public boolean reloading = false;

    /**
     * Set at the end of onStart and in onShow; renderScene then redraws the decoration once and
     * clears it.
     */
    private static boolean              needsRedraw = false;

    /**
     * While true drawProgress fills the play area first; load end clears it and onShow sets it
     * again for the loading states.
     */
    private boolean drawBackground = true;

    /**
     * Percent from the latest load-progress event, reset to 0 when a load begins.
     */
    private int                 progressPercent = 0;

    /**
     * Read by the state 4 branch of onEvent when loading ends.
     */
    private int pendingMode, pendingValue;
    private boolean             continuing;

    // Screens taller than 220 pixels use a fixed play area centred on the display
    private static void layoutScreen()
    {
        playWidth = GameCanvas2.screenWidth;
        playHeight = GameCanvas2.screenHeight;
        if (GameCanvas2.screenHeight > 220)
        {
            // Example: a 240 by 320 screen gives offsetX (240 - 176) >> 1 = 32 and offsetY (117 >>
            // 1) - 6 = 52.
            playHeight = 203;
            playWidth = 176;
            offsetX = (GameCanvas2.screenWidth - playWidth) >> 1;
            offsetY = ((GameCanvas2.screenHeight - playHeight) >> 1) - 6;
        }
    }

    public GameCanvas()
    {
        instance = this;
        setFrameDelay(60);
        // Full-screen values hold only until layoutScreen runs in onStart.
        playWidth = GameCanvas2.screenWidth;
        playHeight = GameCanvas2.screenHeight;
        // The loop starts once the canvas is built, so onStart runs after this constructor.
        new Thread(this).start();
    }

    private void drawProgress(Graphics g)
    {
        // The bar keeps a 20 pixel margin on each side and sits two thirds of the way down.
        int barWidth = playWidth - 40;
        int barY = (playHeight * 2) / 3;

        if (drawBackground)
        {
            // Startup loading uses black; level loading uses the same colour as the unfilled part
            // of the bar.
            g.setColor(gameState == 3
                ? 0
                : 8653824);
            g.fillRect(0, 0, playWidth, playHeight);
        }

        boolean showBar = true;
        // Loading before a level shows only the label, with no bar.
        if (gameState == 4) showBar = false;

        if (showBar)
        {
            // Three nested outlines, each one pixel inside the last, leave a five pixel tall inner
            // strip starting at x 23.
            g.setColor(0);
            g.drawRect(20, barY, barWidth, 10);
            g.setColor(15160600);
            g.drawRect(21, barY + 1, barWidth - 2, 8);
            g.setColor(0);
            g.drawRect(22, barY + 2, barWidth - 4, 6);

            int innerWidth = barWidth - 6;
            // Example: playWidth 176 gives barWidth 136 and innerWidth 130. At 50 percent,
            // filled is 65 and the unfilled part starts at x 88 with width 66.
            int filled = (innerWidth * progressPercent) / 100;
            g.setColor(8653824);
            g.fillRect(23 + filled, barY + 3, (innerWidth + 1) - filled, 5);
            g.setColor(16766736);
            g.fillRect(23, barY + 3, filled, 5);
        }

        // Font 8 is used in states 3 and 4, font 39 otherwise.
        int fontId = gameState == 3
            ? 8
            : 39;
        if (gameState == 4) fontId = 8;

        // The label is entry 1 of string table 6, upper-cased and centred three pixels below the
        // bar.
        StringTable table = getStrings(6);
        BitmapFont font = getFont(fontId);
        font.setFrame(0);
        font.drawAligned(g, table.getString(1).toUpperCase(), playWidth >> 1, (barY + 10) + 3, Graphics.TOP | Graphics.HCENTER);
    }

    @Override
    public final void onEvent(int eventType, int key, Object data)
    {
        try
        {
            // Events go to whichever part owns the current state; in states 3 and 4 they only move
            // the progress and finish the load.
            switch (gameState)
            {
                case 1:
                    scene.handleEvent(eventType, key, data);
                    break;

                case 2:
                    // The board receives key presses and repeats only; releases and other events
                    // are dropped in state 2.
                    if (eventType == GameCanvas2.EVENT_KEY_PRESSED || eventType == GameCanvas2.EVENT_KEY_REPEATED)
                    {
                        TileBoard.onKey(eventType, key);
                    }
                    break;
                    
                case 3:
                case 4:

                    // The right soft key stops the program only during startup loading; in state 4
                    // it does nothing.
                    if (eventType == GameCanvas2.EVENT_KEY_PRESSED && key == GameCanvas2.softKeyRight)
                    {
                        if (gameState == 3)
                        {
                            stop();
                        }
                    }
                    else if (eventType == GameCanvas2.EVENT_LOAD_BEGIN)
                    {
                        progressPercent = 0;
                    }
                    else if (eventType == GameCanvas2.EVENT_LOAD_PROGRESS)
                    {
                        // For progress events the key argument carries the percent.
                        progressPercent = key;
                    }
                    else if (eventType == GameCanvas2.EVENT_LOAD_END)
                    {
                        if (gameState == 3)
                        {
                            // After the startup load the menu takes over with screen 26, and later
                            // loads may skip image 17 or 18.
                            reloading = true;
                            scene.pushScreen(26, false);
                            gameState = 1;
                        }

                        if (gameState == 4)
                        {

                            // pendingMode, pendingValue and continuing are set by beginLevel or
                            // continueGame before this event arrives. The board takes over first,
                            // so a resumed game that opens its level map (gameState 1) keeps it.
                            gameState = 2;
                            if (continuing)
                            {
                                TileBoard.resumeGame();
                            }
                            else
                            {
                                TileBoard.newGame(pendingMode, pendingValue);
                            }
                        }
                        // After any load the background fill stops, so the progress screen no
                        // longer repaints it.
                        drawBackground = false;
                    }
                    break;
            }
        }
        catch (Exception ex)
        {
            // A throwing handler is logged and the event dropped; state changed before the throw
            // stays changed.
            ex.printStackTrace();
        }
    }

    private static void enterMenu()
    {
        // Resource 66 is the only id that passes true to sound.schedule in playSound.
        playSound(66);
        // The menu state routes later events and updates to scene.
        gameState = 1;
    }

    private void prepareGame()
    {
        // The menu is cleared and repainted before switching to state 4.
        scene.reset();
        scene.select(-1);
        repaintNow();
        // State 4 is set before loading starts, so the load events reach the state 4 branch of
        // onEvent.
        gameState = 4;
        StringTable table = getStrings(61);
        String right = table.getString(9);

        sound.halt();
        startLoad(1);
        repaintNow();
        TileBoard.init();
        TileBoard.currentBg = -1;
        // Left soft key blank and right soft key from entry 9 of string table 61, the same labels
        // startPlay sets.
        setLeftLabel("");
        setRightLabel(right);
    }

    public final void startLevel(int mode, int level)
    {
        accountMode[currentAccount] = mode;
        // Example: mode 0 with level 12 stores 2, and mode 2 with level 12 stores 12; both are
        // saved as bytes.
        accountLevel[currentAccount] = mode != 0 && mode != 1 ? level : level / 5;

        // The account is saved before the saved-game check, so mode and level persist even when
        // the level does not start.
        saveAccount(currentAccount);
        // startOffset gets the level as passed, not the divided value.
        MainMenuScreen.startOffset = level;

        if(accountCanContinue[currentAccount])
        {
            // A saved game of mode 0 or 1 gets screen 27 instead of a level. One of another mode is
            // dropped and the account saved again.
            if(accountSavedMode[currentAccount] == 0 || accountSavedMode[currentAccount] == 1)
            {
                scene.pushScreen(27,true);
                return;
            }
            else
            {
                accountCanContinue[currentAccount] = false;
                saveAccount(currentAccount);
            }
        }

        // The score is reset only on this path; showing screen 27 returns before it.
        TileBoard.score = 0;

        if (mode == 1)
        {
            // Mode 1 waits on screen 6. startSelectedLevel later starts the level from
            // selectedLevel.
            selectedLevel = level;
            scene.pushScreen(6, true);
        }
        else
        {
            beginLevel(mode, level);
        }
    }

    /**
     * The level chosen earlier always starts in mode 1.
     */
    public final void startSelectedLevel()
    {
        beginLevel(1, selectedLevel);
    }

    /**
     * Only records the level and shows screen 6; nothing starts until startSelectedLevel is
     * called.
     */
    public final void selectLevel(int lvl)
    {
        selectedLevel = lvl;
        gameState = 1;
        scene.pushScreen(6, false);
    }


    /**
     * Starts a new game: continuing is false, so at load end the board gets newGame with the
     * pending mode and level.
     */
    private void beginLevel(int mode, int level)
    {
        pendingMode = mode;
        pendingValue = level;
        continuing = false;

        prepareGame();
        advanceLoad();
        repaintNow();

        // Writing the pair again leaves these values in place after prepareGame and advanceLoad
        // return.
        pendingMode = mode;
        pendingValue = level;
    }

    public final void continueGame()
    {
        // With continuing set, load end calls resumeGame and the pending mode and level are not
        // used.
        continuing = true;
        prepareGame();
        advanceLoad();
        repaintNow();
    }

    public final void endGame(boolean completed)
    {
        // Stored before showMenuAfterGame, which reads it to pick the screen.
        gameCompleted = completed;
        enterMenu();
        showMenuAfterGame();
    }

    private static void showMenuAfterGame()
    {
        scene.clearState();
        // A completed game skips the per-mode screen selection.
        if(gameCompleted)
        {
            scene.pushScreen(0,false);
            return;
        }

        // Mode 2 shows screen 1, mode 3 shows screen 3, and any other mode shows screen 2. After a
        // completed game, screen 0 is pushed instead.
        if(accountMode[currentAccount] == 2) scene.select(1);
        else if(accountMode[currentAccount] == 3) scene.select(3);
        else scene.select(2);
    }

    public final void quitToMenu()
    {
        // Always returns to screen 0, whether or not the game was completed.
        enterMenu();
        scene.clearState();
        scene.pushScreen(0, false);
    }

    /**
     * The pause screen runs in menu state; startPlay later switches back to the board.
     */
    public static void showPauseScreen()
    {
        scene.pushScreen(5, false);
        gameState = 1;
    }

    public final void startPlay()
    {
        setLeftLabel("");
        StringTable table = getStrings(61);
        setRightLabel(table.getString(9));
        TileBoard.resumeFromPause();

        // State 2 is set last, after the labels and the board are restored.
        gameState = 2;
    }

    public final void saveAppData()
    {
        try
        {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(buffer);
            // Five booleans then difficulty and currentAccount as bytes, seven bytes in all, in
            // the order loadAppData reads them.
            stream.writeBoolean(hintsOn);
            stream.writeBoolean(hapticOn);

            stream.writeBoolean(soundOn);
            stream.writeBoolean(subtitlesOn);
            stream.writeBoolean(tutorialOn);

            stream.writeByte(difficulty);

            stream.writeByte(currentAccount);

            saveRecord("Incadia_app", buffer.toByteArray());
        }
        catch (IOException ex)
        {
            // settings stay unsaved
        }
    }

    private void loadAppData()
    {
        try
        {
            byte[] data = loadRecord("Incadia_app");
            // With no record the defaults in the field declarations stay.
            if (data == null)
            {
                return;
            }
            ByteArrayInputStream buffer = new ByteArrayInputStream(data);
            DataInputStream stream = new DataInputStream(buffer);
            // A short or damaged record fails partway; fields read before the failure keep their
            // new values and the rest keep theirs.
            hintsOn = stream.readBoolean();
            hapticOn = stream.readBoolean();
            soundOn = stream.readBoolean();
            subtitlesOn = stream.readBoolean();
            tutorialOn = stream.readBoolean();
            difficulty = stream.readByte();

            currentAccount = stream.readByte();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public final void saveAccount(int id)
    {
        try
        {

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(buffer);

            // Field order must match loadAccount. Byte fields hold the low 8 bits, so a value of
            // 200 reads back as -56.
            stream.writeUTF(accountNames[id]);
            stream.writeUTF(accountPasswords[id]);
            stream.writeBoolean(accountCanContinue[id]);
            stream.writeByte(accountSavedMode[id]);
            stream.writeByte(accountRank[id]);

            stream.writeBoolean(accountFlagA[id]);
            stream.writeByte(accountCampaignLevel[id]);
            stream.writeByte(accountLives[id]);
            stream.writeBoolean(accountFlagB[id]);
            stream.writeByte(accountPuzzleLevel[id]);
            // The five unlock flags go out in index order, between the puzzle level and the mode.
            for (int i = 0; i < 5; i++)
            {
                stream.writeBoolean(accountUnlocks[id][i]);
            }

            stream.writeByte(accountMode[id]);
            stream.writeByte(accountLevel[id]);

            byte[] buff = buffer.toByteArray();
            // Each account has its own record, "account0" or "account1".
            saveRecord("account" + id, buff);
        }
        catch (Exception ex)
        {
            // account stays unsaved
        }
    }

    private void loadAccount(int id)
    {
        try
        {
            byte[] data = loadRecord("account" + id);
            if (data != null)
            {
                ByteArrayInputStream buffer = new ByteArrayInputStream(data);
                DataInputStream stream = new DataInputStream(buffer);
                // The id must be 0 or 1; a read that fails partway leaves the fields already read
                // with their new values.
                accountNames[id] = stream.readUTF();
                accountPasswords[id] = stream.readUTF();
                accountCanContinue[id] = stream.readBoolean();

                accountSavedMode[id] = stream.readByte();
                accountRank[id] = stream.readByte();
                accountFlagA[id] = stream.readBoolean();
                accountCampaignLevel[id] = stream.readByte();
                accountLives[id] = stream.readByte();
                accountFlagB[id] = stream.readBoolean();

                accountPuzzleLevel[id] = stream.readByte();
                for (int i = 0; i < 5; i++)
                {
                    accountUnlocks[id][i] = stream.readBoolean();
                }
                accountMode[id] = stream.readByte();
                accountLevel[id] = stream.readByte();
            }
            else
            {
                // Only the saved-game flag, the levels reached and the unlocks are reset. Name,
                // password, saved mode, rank, lives, flags, mode and level keep their values.
                accountCanContinue[id] = false;
                accountCampaignLevel[id] = 0;
                accountPuzzleLevel[id] = 0;

                for (int i = 0; i < 5; i++)
                {
                    accountUnlocks[id][i] = false;
                }
            }
        }
        catch (Exception ex)
        {
            // account keeps its current values
        }
    }

    @Override
    public final void update()
    {
        // Sound is updated even while paused; everything after this line is not.
        sound.update();

        if(paused) return;

        tickCount++;
        if (tickCount >= 10000)
        {
            tickCount = 0;
        }

        try
        {
            // States 3 and 4 have nothing to update here; their progress changes only through load
            // events.
            switch (gameState)
            {
                case 1:
                    scene.update();
                    break;

                case 2:
                    TileBoard.update();
                    break;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public final void renderFrame(Graphics g)
    {

        if(paused)
        {
            return;
        }

        if (!ready)
        {
            return;
        }
        renderScene(g);
    }

    private void renderScene(Graphics g)
    {
        if (needsRedraw)
        {
            // The decoration outside the play area is drawn only on frames where this flag was
            // set.
            needsRedraw = false;
            drawLayers(g);
        }

        // Scene and board paint in play-area coordinates, clipped to playWidth by playHeight.
        g.translate(offsetX, offsetY);
        g.setClip(0, 0, playWidth, playHeight);

        switch (gameState)
        {
            case 1:
                scene.paint(g);
                break;
            case 2:
                TileBoard.paint(g);
                break;
            case 3:
            case 4:
                drawProgress(g);
                break;
        }
        // Subtracting the current translation returns the origin to 0, 0 whatever the painters
        // translated.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
    }

    // Draws the decoration around the play area
    private void drawLayers(Graphics g)
    {
        // The whole screen is filled before the borders are drawn around the play area.
        g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
        g.setColor(16711935);
        g.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);

        PngSprite img = getSprite(4);
        img.setFrame(0);

        // Frame 0 of sprite 4 is tiled in a strip directly above and directly below the play area.
        img.tileRect(g, offsetX, offsetY - img.frameHeight, playWidth, img.frameHeight);
        img.tileRect(g, offsetX, offsetY + playHeight, playWidth, img.frameHeight);

        img = getSprite(1);

        int w = img.frameWidth;

        img.setTransform(1);
        img.drawAt(g, offsetX - w, offsetY - 11);
        img.setTransform(0);
        img.drawAt(g, offsetX + playWidth, offsetY - 11);

        img = getSprite(5);
        w = img.frameWidth;
        img.setTransform(1);
        img.drawAt(g, offsetX - w - 5, offsetY - 11);
        img.setTransform(0);
        img.drawAt(g, offsetX - w - w - 5, offsetY - 11);
        img.setTransform(0);
        img.drawAt(g, offsetX + playWidth + 5, offsetY - 11);
        img.setTransform(1);
        img.drawAt(g, offsetX + playWidth + w + 5, offsetY - 11);

        img = getSprite(4);
        img.setFrame(1);

        // The full-width bands sit 22, 29 and 54 pixels above the play area and 11, 22, 29 and 54
        // pixels below it. With offsetY 52 and playHeight 203 the top bands start at y 30, 23 and
        // -2, and the bottom ones at 266, 277, 284 and 309.
        w = img.frameHeight;
        img.tileRect(g, 0,offsetY - 11 - 11, GameCanvas2.screenWidth, w);
        img.tileRect(g, 0,offsetY + playHeight + 11, GameCanvas2.screenWidth, w);
        img.tileRect(g, 0,offsetY + playHeight + 11 + 11 + 7 + 25, GameCanvas2.screenWidth, w);

        img = getSprite(3);

        w = img.frameHeight;
        img.tileRect(g, 0, offsetY - 11 - 11 - 7, GameCanvas2.screenWidth, w);
        img.tileRect(g, 0,offsetY + playHeight + 11 + 11, GameCanvas2.screenWidth, w);

        img = getSprite(2);

        w = img.frameHeight;
        img.setTransform(2);
        img.tileRect(g, 0, offsetY - 11 - 11 - 7 - 25, GameCanvas2.screenWidth, w);
        img.setTransform(0);
        img.tileRect(g, 0, offsetY + playHeight + 11 + 11 + 7, GameCanvas2.screenWidth, w);
    }

    @Override
    public final void onHide()
    {

        // The guard keeps a second hide from pausing sound twice.
        if (!paused)
        {
            paused = true;
            if(soundOn) sound.pause();

            if (gameState == 2) TileBoard.setPaused(false);
        }
    }

    @Override
    public final void onShow()
    {

        if(paused)
        {
            paused = false;
            if (soundOn  && gameState != 5) sound.resume();
            // A game in progress comes back on the pause screen, not straight into play.
            if (gameState == 2)
            {
                showPauseScreen();
                TileBoard.requestRedraw();
            }
            else if (gameState == 1)
            {
                scene.repaintAll();
            }
            else
            {
                // In the loading states the progress background is filled again.
                drawBackground = true;
            }
            // The decoration is redrawn on the next frame.
            needsRedraw = true;
        }
    }

    @Override
    public final void onStart()
    {
        // This must run before anything draws or reads playWidth, playHeight or the offsets.
        layoutScreen();

        TileBoard.handleCheat(-1);
        // Settings load before the accounts, so currentAccount already holds its saved value when
        // both slots are read.
        loadAppData();
        loadAccount(0);
        loadAccount(1);


        // Packs 1 and 0 load with the main-thread flag before ready is set, and the right label
        // reads string table 6 between them.
        loadPack(1, true);
        setRightLabel(getStrings(6).getString(0));
        loadPack(0, true);
        ready = true;

        // State 3 is set before the remaining packs are queued, so their load events drive the
        // startup progress bar.
        gameState = 3;

        startLoad(60);
        // Keeps images 17 and 18 during startup, since reloading decides whether readResource may
        // skip them.
        reloading = false;
        loadPack(3, false);
        reloading = false;
        loadPack(2, false);
        loadPack(9, false);
        loadPack(10, false);
        loadPack(11, false);
        // The scene exists before advanceLoad, so the load-end handler can push screen 26.
        scene = new MainMenuScreen(this);

        advanceLoad();

        needsRedraw = true;
    }

    @Override
    public final void onStop()
    {
        // Sound is halted before the application is asked to quit.
        sound.halt();
        Incadia.instance.quit();
    }

    @Override
    public final void loadPack(int packNumber, boolean mainThread)
    {
        // A pack number of -1 is ignored.
        if (packNumber == -1)
        {
            return;
        }
        super.loadPack(packNumber, mainThread);
    }

    @Override
    public final Object readResource(InputStream stream, int id, int length, int resourceType)
    {
        try
        {
            // Builds each resource by its type and id. Anything not matched, or whose build
            // throws, falls to the skip of length bytes below and returns null.
            if(resourceType == 6)
            {
                return PngSprite.readSizedBytes(stream);
            }
            else if (resourceType == 2)
            {
                if (id == 55)
                {
                    return new PngSprite(stream, length, 1, null, false);
                }
                else if (id == 23)
                {
                    return new PngSprite(stream, length, 1, null, false);
                }
                else if (id == 57)
                {
                    // Image 57 is built with the bytes of resource 56, and image 4 with those of
                    // resource 0, so those must be loaded first.
                    return new PngSprite(stream, length, 0, getBytes(56), false);
                }
                else if (id == 12)
                {
                    return new PngSprite(stream, length, 3, null, false);
                }
                else if (id == 24)
                {
                    return new PngSprite(stream, length, 2, null, false);
                }
                else if (id == 25)
                {
                    return new PngSprite(stream, length, 1, null, false);
                }
                else if (id == 26)
                {
                    return new PngSprite(stream, length, 3, null, false);
                }
                else if(reloading && (id == 17 && selectedLevel >= 11 || id == 18 && selectedLevel < 11))
                {
                    // Only one of these two images is needed for the selected level
                    stream.skip(length);
                    return null;
                }
                else if (id == 2)
                {
                    return new PngSprite(stream, length, 2, null, false);
                }
                else if (id == 1 || id == 5)
                {
                    return new PngSprite(stream, length, 1, null, false);
                }
                else if (id == 4)
                {
                    return new PngSprite(stream, length, 0, getBytes(0), false);
                }
                else
                {
                    return new PngSprite(stream, length);
                }
            }
            else if (resourceType == 3)
            {
                if (id == 39)
                {
                    // Each font is built with the bytes of the resource just before its own id:
                    // 38, 40 or 7.
                    return new BitmapFont(stream, getBytes(38));
                }
                else if (id == 41)
                {
                    return new BitmapFont(stream, getBytes(40));
                }
                else if (id == 8)
                {
                    return new BitmapFont(stream, getBytes(7));
                }
            }
            else if (resourceType == 4)
            {
                return new StringTable(stream);
            }
            else if (resourceType == 1)
            {
                // Type 1 is built only for ids 59 and 51.
                if (id == 59 || id == 51)
                {
                    return new PngSprite(stream, length);
                }
            }
            else if (resourceType == 7)
            {
                // Negative ids are not loaded and the call returns null without skipping.
                if(id >= 0) return SoundPlayer.load(stream, length);
                else return null;
            }
        }
        catch (Exception ex)
        {
            // the resource is skipped below
        }

        try
        {
            stream.skip(length);
        }
        catch (IOException ex)
        {
        }
        return null;
    }
    
    // Schedules the sound stored under the given resource id
    public static void playSound(int id)
    {
        if (!soundOn) return;

        if(id < 0) return;
        // The resource under this id holds an Integer, which is passed on to the sound player.
        int resId = ((Integer)instance.getResource(id)).intValue();

        sound.schedule(resId, id == 66);
    }

    public static void setTextStyle(BitmapFont font, int style)
    {
        font.setFrame(style);
    }

    public static int randomInt(int m)
    {
        // Returns 0 to m - 1; for example m 6 gives 0 to 5, and m 0 gives 0.
        if(m == 0) return 0;
        return Math.abs(random.nextInt()) % m;
    }

    public static int randomRange(int min, int max)
    {
        // Returns min to max - 1; for example 3 and 7 give 3 to 6, and min not below max gives 0,
        // not min.
        if(min >= max) return 0;
        return  (Math.abs(random.nextInt()) % (max - min)) + min;
    }
}
