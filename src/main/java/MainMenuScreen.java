/*
 * Runs the game's front-end menus on a ComponentPanel. buildScreen rebuilds each numbered screen
 * from scratch when EVENT_SCREEN_SELECTED arrives. onItemEvent reads the static screenState and
 * turns button, arrow, fire and softkey events into navigation, settings changes, or calls into
 * GameCanvas and TileBoard that start, continue or leave play. pushScreen selects a screen and can
 * first push the current state so a later popState returns to it. Settings live in GameCanvas
 * statics and are saved with saveAppData after each change, while per-account progress arrays
 * decide which buttons are enabled and focused. Screen 9 adds a custom item type 11 that paintItem
 * and dispatchEvent route to the scrolling tile list code, and screen 25 is a phase-driven intro
 * drawn by paint and advanced by update until it selects screen 0.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The items on this panel are discarded and rebuilt for every screen. The screen id, the border
 * sizes and the chosen start mode and offset are static, so they outlive any single build or
 * instance.
 */
public final class MainMenuScreen extends ComponentPanel {

    /**
     * Static, so every instance shares the id of the screen last built by buildScreen.
     */
    private static int screenState = 0;
    /**
     * The same object as the constructor argument, cast once so that GameCanvas-only members such
     * as getStrings, saveAppData and startLevel can be called. The constructor throws
     * ClassCastException if the GameCanvas2 passed in is not a GameCanvas.
     */
    public GameCanvas gameCanvas;
   
    /**
     * Registers six button styles with addRecord and keeps the returned ids. The first three dress
     * every drawLabel button, and the level trio is used only by the disabled button on screen 6.
     */
    public MainMenuScreen (GameCanvas2 canvas) {
        super(canvas);
        gameCanvas = (GameCanvas)canvas;
		focusedStyle = addRecord(21, 0, 8, 0, 3, 2, 3);
        normalStyle = addRecord(-1, 0, 8, 0, 3, 2, 3);
        disabledStyle = addRecord(-1, 0, 8, 1, 3, 2, 3);
        levelFocusedStyle = addRecord(59, 0, 41, 1, 3, 2, 3);
        levelNormalStyle = addRecord(59, 0, 41, 1, 3, 2, 3);
        levelDisabledStyle = addRecord(59, 0, 41, 1, 3, 2, 3);
    }
    
    private boolean hintPending = true;
    /**
     * Links the right softkey on screen 1 to the next build of screen 0, which reads it and clears
     * it again.
     */
    private boolean startPending = false;
    /**
     * Mode chosen on screen 1, from 0 to 3. It is public and static so it survives the rebuilds
     * between screens 1, 2, 3 and 27 that read it.
     */
    public static int startMode = 0;
    /**
     * First level index handed to startLevel from screen 2 and reused by screen 27. Where it is
     * set in this class it is always key * 5, so 0, 5, 10 or 15.
     */
    public static int startOffset = 0;
    /**
     * Flips the sound flag, passes it to SoundPlayer, relabels the item registered under optionId
     * with string 18 or 19, and saves. With consumeSound true the change is heard at once: turning
     * sound on plays sound 66, and turning it off halts playback. Screen 5 passes false, screen 4
     * passes true.
     */
    private void toggleSound(int optionId, boolean consumeSound) {
        StringTable table = gameCanvas.getStrings(61);
        GameCanvas.soundOn = !GameCanvas.soundOn;
        SoundPlayer.setEnabled(GameCanvas.soundOn);
        // The button is found through its event key, so only its label changes and the screen is
        // not rebuilt.
        setText(indexOfKey(optionId), table.getString(GameCanvas.soundOn ? 18 : 19));
        if (consumeSound) {
            if (GameCanvas.soundOn) {
                GameCanvas.playSound(66);
            } else {
                SoundPlayer.halt();
            }
        }
        gameCanvas.saveAppData();
    }

    /**
     * Steps GameCanvas.difficulty through 0, 1 and 2 with wraparound, then shows string 55 +
     * difficulty on the button and saves. Example: 2 stepped forward gives 3, which wraps to 0; 0
     * stepped backward gives -1, which wraps to 2 and shows string 57.
     */
    private void cycleDifficulty(int optionId, boolean forward) {
        StringTable table = gameCanvas.getStrings(61);
        if (forward) {
            GameCanvas.difficulty++;
            if (GameCanvas.difficulty >= 3) {
                GameCanvas.difficulty = 0;
            }
        } else {
            GameCanvas.difficulty--;
            if (GameCanvas.difficulty < 0) {
                GameCanvas.difficulty = 2;
            }
        }
        setText(indexOfKey(optionId), table.getString(55 + GameCanvas.difficulty));
        gameCanvas.saveAppData();
        // the hint is shown only once per screen instance
        if (GameCanvas.accountCanContinue[GameCanvas.currentAccount] && hintPending) {
            // showMessage pushes the current state (last argument true) before selecting screen
            // 11. menuType 1 makes that screen's button pop back to these options instead of
            // selecting target 4.
            showMessage(25, 64, 4, 1, true);
            hintPending = false;
        }
    }

    /**
     * EVENT_BUTTON_FIRE activates the button with the given key. EVENT_BUTTON_LEFT and
     * EVENT_BUTTON_RIGHT step an option, RIGHT forward. EVENT_SCREEN_SELECTED builds screen key.
     * EVENT_FIRE acts on screens 6 and 25 only. EVENT_SOFTKEY_RIGHT leaves the current screen.
     */
    public final void onItemEvent(int event, int key) {
        // Left and right act only on option rows: sound on screens 4 and 5, and difficulty on
        // screen 4. Either direction toggles sound, while difficulty steps forward on right and
        // backward on left.
        if (event == EVENT_BUTTON_LEFT || event == EVENT_BUTTON_RIGHT) {
            switch (screenState) {
                case 4: {
                    if (key == 0) {
                        toggleSound(key, true);
                    } else if (key == 3) {
                        cycleDifficulty(key, event == EVENT_BUTTON_RIGHT);
                    }
                    break;
                }
                case 5: {
                    if (key == 1) {
                        toggleSound(key, false);
                    }
                    break;
                }
            }
        } else if (event == EVENT_BUTTON_FIRE) {
            switch (screenState) {
                // Screen 7 entries open text pages under title 15 with text ids 0, 1, 2 or 4, or
                // push the tile list of screen 9. Both paths push state, so the right softkey on
                // those screens pops back here.
                case 7: {
                    switch (key) {
                        case 0:
                            showTextPage(15, 0);
                            break;
                        case 1:
                            pushScreen(9, true);
                            break;
                        case 2:
                            showTextPage(15, 1);
                            break;
                        case 3:
                            showTextPage(15, 2);
                            break;
                        case 4:
                            showTextPage(15, 4);
                            break;
                    }
                    break;
                }
                // Keys 2, 3, 4 and 6 push state before moving on. Key 0 selects screen 1 without
                // it, and screen 1 returns by selecting screen 0 again.
                case 0: {
                    switch (key) {
                        case 0:
                            pushScreen(1, false);
                            break;
                        case 1:
                            gameCanvas.continueGame();
                            break;
                        case 2:
                            pushScreen(4, true);
                            break;
                        case 3:
                            pushScreen(12, true);
                            break;
                        case 4:
                            pushScreen(7, true);
                            break;
                        case 6:
                            confirmExit();
                            break;
                    }
                    break;
                }
                case 1: {
                    switch (key) {
                        case 0:
                            // The mode is remembered per account so screen 1 can focus it next
                            // time. Mode 2 starts a level at once, and startLevel stores it.
                            startMode = 0;
                            GameCanvas.accountMode[GameCanvas.currentAccount] = startMode;
                            pushScreen(2, false);
                            break;
                        case 1:
                            startMode = 1;
                            GameCanvas.accountMode[GameCanvas.currentAccount] = startMode;
                            pushScreen(2, false);
                            break;
                        case 2:
                            startMode = 2;
                            gameCanvas.startLevel(2, 0);
                            break;
                        case 3:
                            startMode = 3;
                            GameCanvas.accountMode[GameCanvas.currentAccount] = startMode;
                            pushScreen(3, false);
                            break;
                    }
                    break;
                }
                case 2: {
                    // The offset is five levels per option. Event 2 gives 10, an option screen 2
                    // enables only once level 10 of the mode has been finished.
                    startOffset = key * 5;
                    // Keys 0 to 3 give offsets 0, 5, 10 and 15. When screen 1 led here, startMode
                    // is 0 or 1.
                    gameCanvas.startLevel(startMode, startOffset);
                    break;
                }
                case 3: {
                    // On screen 3 the key itself, 0 to 4, is the level argument, and startOffset
                    // is left untouched. startMode is 3 when screen 1 led here.
                    gameCanvas.startLevel(startMode, key);
                    break;
                }
                case 4: {
                    // Fire on the difficulty row always steps forward. Key 5 opens text page 3
                    // under title 22, the only title whose page is formatted with the version
                    // strings in drawTextPage.
                    switch (key) {
                        case 0:
                            toggleSound(key, true);
                            break;
                        case 3:
                            cycleDifficulty(key, true);
                            break;
                        case 4:
                            pushScreen(18, true);
                            break;
                        case 5:
                            showTextPage(22, 3);
                            break;
                    }
                    break;
                }
                case 5: {
                    // Screen 5 leads out of the menus: key 0 calls startPlay, key 3 calls
                    // TileBoard.exitGame, and key 1 toggles sound without playing the sample.
                    switch (key) {
                        case 0:
                            gameCanvas.startPlay();
                            break;
                        case 1:
                            toggleSound(key, false);
                            break;
                        case 3:
                            TileBoard.exitGame();
                            break;
                    }
                    break;
                }
                case 11: {
                    // The single button of the message screen carries event id -1, so the key is
                    // not tested. menuType 0 selects the stored target without a back-stack entry,
                    // and menuType 1 pops to the screen that opened the message.
                    if (menuType == 0) {
                        pushScreen(messageTarget, false);
                    } else if (menuType == 1) {
                        popState();
                    }
                    break;
                }
                case 26: {
                    // The answer sets the flag directly rather than toggling it. After saving, the
                    // intro on screen 25 is selected without pushing state, so there is no way
                    // back to this question.
                    switch (key) {
                        case 0:
                            GameCanvas.soundOn = true;
                            break;
                        case 1:
                            GameCanvas.soundOn = false;
                            break;
                    }
                    SoundPlayer.setEnabled(GameCanvas.soundOn);
                    gameCanvas.saveAppData();
                    pushScreen(25, false);
                    break;
                }
                case 27: {
                    if (key == 0) {
                        // The saved game is dropped and the account saved before the level starts
                        // with the mode and offset chosen earlier.
                        GameCanvas.accountCanContinue[GameCanvas.currentAccount] = false;
                    	gameCanvas.saveAccount(GameCanvas.currentAccount);
                        gameCanvas.startLevel(startMode, startOffset);
                    } else if (key == 1) {
                        popState();
                    }
                    break;
                }
                case 51: {
                    // Yes calls gameCanvas.stop, and No pops back to the screen that confirmExit
                    // pushed state from.
                    if (key == 0) {
                        gameCanvas.stop();
                    } else if (key == 1) {
                        popState();
                    }
                    break;
                }
            }
        } else if (event == EVENT_SCREEN_SELECTED) {
            // Every selection runs a full rebuild of the new screen's items.
            buildScreen(key);
        } else if (event == EVENT_SOFTKEY_RIGHT) {
            // Right softkey. Screens reached through pushScreen with the back stack (4, 7, 9, 10,
            // 12, 18, 51) pop. Menus 1, 2 and 3 select their parent directly, 16, 25 and 26 call
            // stop, 0 asks before exiting, and 5 calls TileBoard.exitGame.
            switch (screenState) {
                case 0: {
                    confirmExit();
                    break;
                }
                case 10: {
                    popState();
                    break;
                }
                case 12: {
                    popState();
                    break;
                }
                case 18: {
                    popState();
                    break;
                }
                case 9: {
                    popState();
                    break;
                }
                case 51: {
                    popState();
                    break;
                }
                case 25: {
                    gameCanvas.stop();
                    break;
                }
                case 1: {
                    startPending = true;
                    pushScreen(0, false);
                    break;
                }
                case 2: {
                    pushScreen(1, false);
                    break;
                }
                case 3: {
                    pushScreen(1, false);
                    break;
                }
                case 27: {
                    popState();
                    break;
                }
                case 26: {
                    gameCanvas.stop();
                    break;
                }
                case 16: {
                    gameCanvas.stop();
                    break;
                }
                case 5: {
                    TileBoard.exitGame();
                    break;
                }
                case 7: {
                    popState();
                    break;
                }
                case 6: {
                    // Right softkey on the map: clearState runs, then TileBoard is set up on
                    // selectedLevel and saved with saveGame(true), and menu 0 is selected without
                    // a back-stack entry. Sound 66 starts only if nothing is playing, so music
                    // already running is not restarted.
                    clearState();
                    TileBoard.init();
                    TileBoard.startLevel(1, gameCanvas.selectedLevel);
                    TileBoard.saveGame(true);
                    pushScreen(0, false);
                    if (!SoundPlayer.isPlaying()) {
                        GameCanvas.playSound(66);
                    }
                    break;
                }
                case 4: {
                    popState();
                    break;
                }
            }
        } else if (event == EVENT_FIRE) {
            // Fire with no button: on the map it starts the selected level, and on the intro it
            // skips ahead.
            if (screenState == 6) {
                gameCanvas.startSelectedLevel();
            } else if (screenState == 25) {
                // skipping the intro jumps ahead depending on how far it has played
                if (animPhase == 0) {
                    // startIntro sets phase 0 and nextPhase lifts it to 1, so skipping the logo
                    // starts the first slot drop with its step count and timer reset.
                    startIntro();
                } else if (animPhase < 9) {
                    // startFinalPhase sets 9 and nextPhase lifts it to 10. Phases 1 to 8 therefore
                    // jump straight to the scroll-in with the panel already moved down, while
                    // phase 9 and later end the intro.
                    startFinalPhase();
                } else {
                    finishIntro();
                }
            }
        }
    }
    /**
     * State is pushed before the exit question, so its No button and its right softkey can both
     * popState back.
     */
    private void confirmExit() {
        pushScreen(51, true);
    }
    /**
     * buildScreen adds no items for screen 25, so the intro drawn after super.paint is all that
     * shows there.
     */
    public final void paint(Graphics graphics) {
        super.paint(graphics);
        if (screenState == 25) {
            paintIntro(graphics);
        }
    }
    /**
     * Only the intro has per-tick logic. The tile list animates inside its own paint instead.
     */
    public final void update() {
        if (screenState == 25) {
            updatePhase();
        }
    }
    /**
     * Public, so other code can switch this panel. false is used for forward moves that have their
     * own way back; for example, screens 0 to 3 select one another directly.
     */
    public final void pushScreen(int screenId, boolean addToBackStack) {
        if (addToBackStack) {
            pushState();
        }
        select(screenId);
    }

    private int focusedStyle;
    private int normalStyle;
    private int disabledStyle;
    private int levelFocusedStyle;
    private int levelNormalStyle;
    private int levelDisabledStyle;
    /**
     * pendingText, messageTitleId, messageTarget and menuType are filled by showMessage before
     * screen 11 is selected. They are read when that screen is built and when its button fires.
     */
    private String pendingText;
    private int messageTitleId;
    private int messageTarget;
    private int menuType;
    /**
     * Title and text ids of the text page, stored by showTextPage before screen 10 is selected and
     * read by drawTextPage.
     */
    private int pageTitleId;
    private int pageTextId;
    /**
     * Border sizes come from sprite 26, and the footer height comes from sprite 10. buildScreen
     * recomputes them and the layout helpers read them, so they hold the values of the last screen
     * built. Screen 26 skips the border code and leaves topY and marginX unchanged.
     */
    private static int topY = 0;
    private static int marginX = 0;
    private static int footerHeight = 0;
    // marker positions on the level map, relative to the map panel
    private static int[][] cellPositions = {
        {21, 75},
        {41, 76},
        {58, 73},
        {76, 63},
        {77, 47},
        {75, 30},
        {93, 22},
        {116, 22},
        {131, 31},
        {129, 48},
        {141, 60},
        {0, 72},
        {14, 78},
        {28, 85},
        {43, 83},
        {58, 78},
        {73, 73},
        {83, 64},
        {74, 54}
    };
    /**
     * Sets the softkey labels and calls reset, then records screenId. Next it lays out the shared
     * frame and one of three headers, and finally adds the screen's own items. A screen with no
     * case in the final switch gets only the frame and header.
     */
    private void buildScreen(int screenId) {
        StringTable table = gameCanvas.getStrings(61);
        if (screenId == 0) {
            gameCanvas.setLeftLabel(table.getString(5));
            gameCanvas.setRightLabel(table.getString(16));
        } else if (screenId == 10 || screenId == 9 || screenId == 14) {
            gameCanvas.setLeftLabel(null);
            gameCanvas.setRightLabel(table.getString(7));
        } else if (screenId == 11) {
            gameCanvas.setLeftLabel(table.getString(5));
            gameCanvas.setRightLabel(null);
        } else {
            gameCanvas.setLeftLabel(table.getString(5));
            gameCanvas.setRightLabel(table.getString(7));
        }
        reset();
        // screenState changes only after reset, and before any item is added, so the rest of this
        // build and every later event is routed by the new id.
        screenState = screenId;
        // Screen 25 adds no items. Its picture comes from paint and update.
        if (screenState == 25) {
            // initAnimation resets the intro positions, counters and phase, so selecting screen 25
            // again replays the intro from phase 0.
            initAnimation();
            return;
        }
        int titleTop = 0;
        // Screen 26 gets a plain colour fill with no frame or header, so titleTop stays 0.
        if (screenState == 26) {
            addColorItem(0, 0, GameCanvas.playWidth, GameCanvas.playHeight, 0);
        } else {
            // Other screens: sprite 30 fills the background, then edge strips are sized by sprite
            // 26's frame. That frame's width and height become marginX and topY for every later
            // layout step.
            addFramedImage(30, 0, 0, GameCanvas.playWidth, GameCanvas.playHeight);
            PngSprite titleFrame = gameCanvas.getSprite(26);
            int frameWidth = titleFrame.frameWidth;
            int frameHeight = titleFrame.frameHeight;
            topY = frameHeight;
            marginX = frameWidth;

            setTransform(addFramedImage(24, 0, 0, GameCanvas.playWidth, frameHeight), 0);
            setTransform(addFramedImage(24, 0, GameCanvas.playHeight - frameHeight, GameCanvas.playWidth, frameHeight), 2);
            setTransform(addFramedImage(25, 0, 0, frameWidth, GameCanvas.playHeight), 0);
            setTransform(addFramedImage(25, GameCanvas.playWidth - frameWidth, 0, frameWidth, GameCanvas.playHeight), 1);
            setTransform(addImageItem(26, 0, GameCanvas.playHeight, Graphics.BOTTOM | Graphics.LEFT), 1);
            setTransform(addImageItem(26, GameCanvas.playWidth, 0, Graphics.TOP | Graphics.RIGHT), 2);
            setTransform(addImageItem(26, 0, 0, Graphics.TOP | Graphics.LEFT), 3);
            setTransform(addImageItem(26, GameCanvas.playWidth, GameCanvas.playHeight, Graphics.BOTTOM | Graphics.RIGHT), 0);
            PngSprite cornerFrame = gameCanvas.getSprite(28);
            int cornerHeight = cornerFrame.frameHeight;
            addSpriteItem(28, 0, 0, 0, 0, 18, cornerHeight, Graphics.TOP | Graphics.LEFT);
            addSpriteItem(28, GameCanvas.playWidth, GameCanvas.playHeight, 18, 13, 26, cornerHeight - 13, Graphics.BOTTOM | Graphics.RIGHT);
            addSpriteItem(27, 18, 0, 0, 0, 66, 14, Graphics.TOP | Graphics.LEFT);
            addSpriteItem(27, GameCanvas.playWidth - 26, GameCanvas.playHeight, 10, 14, 46, 14, Graphics.BOTTOM | Graphics.RIGHT);
            if (screenState == 6) {
                // level map: sprite 17 for the first eleven levels, sprite 18 after that
                int mapSprite = gameCanvas.selectedLevel < 11 ? 17 : 18;
                PngSprite levelPanel = gameCanvas.getSprite(mapSprite);
                int panelWidth = levelPanel.frameWidth;
                int panelHeight = levelPanel.frameHeight;
                int centerX = (GameCanvas.playWidth - panelWidth) / 2;
                addImageItem(mapSprite, centerX, topY, 0);
                // Example: selectedLevel 13 uses the second map with remaining 2. The loop draws
                // markers at cells 11 and 12 labelled 12 and 13, then the current marker at cell
                // 13 labelled 14. selectedLevel 4 draws cells 0 to 3, then the current marker at
                // cell 4 labelled 5.
                int remaining = gameCanvas.selectedLevel;
                if (gameCanvas.selectedLevel >= 11) {
                    remaining = gameCanvas.selectedLevel - 11;
                }
                PngSprite markerSprite = gameCanvas.getSprite(19);
                if (remaining > 0) {
                    for (int index = remaining; index > 0; index--) {
                    	if (gameCanvas.selectedLevel - index < 19) {
                            addImageItem(19, centerX + cellPositions[gameCanvas.selectedLevel - index][0], topY + cellPositions[gameCanvas.selectedLevel - index][1], 0);
                            // The number is centred on the marker by adding half of the marker
                            // frame's width and height to its top-left corner.
                            addString("" + (gameCanvas.selectedLevel - index + 1), centerX + cellPositions[gameCanvas.selectedLevel - index][0] + (markerSprite.frameWidth >> 1), topY + cellPositions[gameCanvas.selectedLevel - index][1] + (markerSprite.frameHeight >> 1), 39, 0, Graphics.HCENTER | Graphics.VCENTER);
                        }
                    }
                }
                // Indices from 19 on have no row in cellPositions, so no current marker is drawn
                // for them.
                if (gameCanvas.selectedLevel < 19) {
                    PngSprite currentMarker = gameCanvas.getSprite(20);
                    addImageItem(20, centerX + cellPositions[gameCanvas.selectedLevel][0], topY + cellPositions[gameCanvas.selectedLevel][1], 0);
                    addString("" + (gameCanvas.selectedLevel + 1), centerX + cellPositions[gameCanvas.selectedLevel][0] + (currentMarker.frameWidth >> 1), topY + cellPositions[gameCanvas.selectedLevel][1] + (currentMarker.frameHeight >> 1), 39, 0, Graphics.HCENTER | Graphics.VCENTER);
                }
                // The whole map height counts as the header, so the text below starts under the
                // map.
                titleTop += panelHeight;
            } else if (screenState == 10 || screenState == 9 || screenState == 27 || screenState == 11
                    || screenState == 13 || screenState == 14 || screenState == 15 || screenState == 17
                    || screenState == 19 || screenState == 20 || screenState == 51) {
                // The sprite 23 panel is a left cap, a middle that addFramedImageAt stretches
                // across the width between the caps, and the same cap with transform 1 anchored at
                // the right. All of it sits inside the side borders at marginX.
                PngSprite menuPanel = gameCanvas.getSprite(23);
                int panelWidth = menuPanel.frameWidth;
                int panelHeight = menuPanel.frameHeight;
                setTransform(addImageItem(23, marginX, topY, Graphics.TOP | Graphics.LEFT), 0);
                setTransform(addFramedImageAt(23, marginX + panelWidth, topY, GameCanvas.playWidth - (marginX + panelWidth) * 2, panelHeight, 19, 0, 3, panelHeight), 0);
                setTransform(addImageItem(23, GameCanvas.playWidth - marginX, topY, Graphics.TOP | Graphics.RIGHT), 1);
                titleTop += panelHeight;
            } else {
                // Every other screen gets sprite 22 centred at topY. drawButtons later uses this
                // sprite's height to start its column below the header.
                PngSprite titleBar = gameCanvas.getSprite(22);
                int panelWidth = titleBar.frameWidth;
                int panelHeight = titleBar.frameHeight;
                addImageItem(22, (GameCanvas.playWidth - panelWidth) / 2, topY, 0);
                titleTop += panelHeight;
            }  
        }
        // contentY is the first free row under the header. footerHeight, one sprite 10 frame plus
        // 3 px, is subtracted wherever bottom buttons and button columns are placed.
        int contentY = topY + titleTop;
        PngSprite buttonSprite = gameCanvas.getSprite(10);
        footerHeight = buttonSprite.frameHeight + 3;
        switch (screenState) {
        	case 6: {
                PngSprite footerSprite = gameCanvas.getSprite(59);
                int footerSpriteHeight = footerSprite.frameHeight;
        		StringTable table2 = gameCanvas.getStrings(63);
        		StringTable table3 = gameCanvas.getStrings(64);
        		BitmapFont font = gameCanvas.getFont(41);
        		// The title line joins string 1 of table 64, the 1-based level number and the
        		// level name at string 27 + selectedLevel, so index 0 reads string 27.
        		addString(table3.getString(1) + " " + (gameCanvas.selectedLevel + 1) + ": " + table3.getString(27 + gameCanvas.selectedLevel), GameCanvas.playWidth >> 1, contentY, 41, 0, Graphics.TOP | Graphics.HCENTER);
                contentY += font.height;
                // The description is wrapped 12 px narrower than the list, matching the 7 and 5
                // passed to addList after the 29.
                String[] levelDescriptions = font.wrap(table2.getString(gameCanvas.selectedLevel), GameCanvas.playWidth - marginX * 2 - 7 - 5);
                // The list runs from contentY down to topY plus one footer sprite frame above the
                // bottom edge.
                addList(marginX, contentY, GameCanvas.playWidth - marginX * 2, GameCanvas.playHeight - contentY - topY - footerSpriteHeight, levelDescriptions, font.height, ALIGN_HCENTER | ALIGN_VCENTER, 41, 1, 29, 7, 5, 14, 5);
                String secondaryText = gameCanvas.getStrings(61).getString(13);
                int buttonWidth = gameCanvas.getFont(41).measure(secondaryText);
                // The button is added disabled and centred, sized from the text width plus 4 px.
                // The map is instead started by EVENT_FIRE and left with the right softkey.
                setEnabled(addButton(0, (GameCanvas.playWidth >> 1) - (buttonWidth >> 1) - 2, GameCanvas.playHeight - topY - footerSpriteHeight, buttonWidth + 4, secondaryText, levelFocusedStyle, levelNormalStyle, levelDisabledStyle), false);
        		return;
        	}
            case 9: {
                drawTitle(gameCanvas.getStrings(61).getString(15));
                // The list starts 31 px under topY, the same offset drawTextPage uses, leaving
                // room for the title that drawTitle centres on topY + 15.
                drawTileList(marginX, topY + 31, GameCanvas.playWidth - marginX * 2, GameCanvas.playHeight - topY * 2 - 31);
                return;
            }
        	case 10: {
                drawTextPage();
                return;
            }
            case 11: {
                drawMessageScreen();
                return;
            }
        	case 26: {
                StringTable table2 = gameCanvas.getStrings(61);
                String secondaryText = table2.getString(66);
                BitmapFont font = gameCanvas.getFont(8);
                String lines[] = font.wrap(secondaryText, GameCanvas.playWidth - 20);
                // The question is centred in the space above the footer. The Yes and No rows sit
                // 20 px apart with No 28 px above the footer, and focus starts on the answer
                // matching the current flag.
                addStringList(lines, GameCanvas.playWidth >> 1, (GameCanvas.playHeight - footerHeight) >> 1, 8, 0, Graphics.HCENTER | Graphics.VCENTER);
                secondaryText = table2.getString(4);
                String noText = table2.getString(6);

                int yesButton = drawLabel(0, 10, GameCanvas.playHeight - 28 - 20 - footerHeight, GameCanvas.playWidth - 20, secondaryText);
                int noButton = drawLabel(1, 10, GameCanvas.playHeight - 28 - footerHeight, GameCanvas.playWidth - 20, noText);
                requestFocus(GameCanvas.soundOn ? yesButton : noButton);
                return;
            }
        	case 27: {
    			StringTable table2 = gameCanvas.getStrings(61);
    			BitmapFont font = gameCanvas.getFont(8);
    			drawTitle(table2.getString(12));
    			// String 37 or 38 fills the message, depending on whether the saved game is of mode 0.
    			String lines[] = font.wrap(table2.getFormatted(1, new String[] { table2.getString(GameCanvas.accountSavedMode[GameCanvas.currentAccount] == 0 ? 37 : 38) }), GameCanvas.playWidth - 20);
    			addStringList(lines, GameCanvas.playWidth >> 1, GameCanvas.playHeight >> 1, 8, 0, Graphics.HCENTER | Graphics.VCENTER);
                drawLabel(0, 10, GameCanvas.playHeight - footerHeight - 28 - 20, GameCanvas.playWidth - 20, table2.getString(4));
                // Same layout as screen 26, with Yes 20 px above No, but focus always starts on No
                // (key 1). Screen 51 below does the same.
                int noButton = drawLabel(1, 10, GameCanvas.playHeight - footerHeight - 28, GameCanvas.playWidth - 20, table2.getString(6));
                requestFocus(noButton);
    			return;
    		}
        	case 51: {
                StringTable table2 = gameCanvas.getStrings(61);
                BitmapFont font = gameCanvas.getFont(8);
                drawTitle(table2.getString(16));
                String[] lines = font.wrap(table2.getString(63), GameCanvas.playWidth - 20);
                addStringList(lines, GameCanvas.playWidth >> 1, GameCanvas.playHeight >> 1, 8, 0, Graphics.HCENTER | Graphics.VCENTER);
                String yesText = table2.getString(4);

                drawLabel(0, 10, GameCanvas.playHeight - footerHeight - 28 - 20, GameCanvas.playWidth - 20, yesText);
                int noButton = drawLabel(1, 10, GameCanvas.playHeight - footerHeight - 28, GameCanvas.playWidth - 20, table2.getString(6));
                requestFocus(noButton);
                return;
            }
            case 5: {
                // Keys 0, 1 and 3. The sound row's label follows the current flag, and toggleSound
                // later relabels it in place.
                drawButtons(new int[] {0, 1, 3}, new int[] {17, GameCanvas.soundOn ? 18 : 19, 20}, new boolean[] {true, true, true}, 20);
                return;
            }
            case 4: {
                // The enabled array is longer than the id list; drawButtons reads only as many
                // entries as there are ids.
                drawButtons(new int[] {0, 3, 5}, new int[] {GameCanvas.soundOn ? 18 : 19, 55 + GameCanvas.difficulty, 22}, new boolean[] {true, true, true, true, true}, 20);
                return;
            }
            case 7: {
                drawButtons(new int[] {0, 1, 4}, new int[] {26, 27, 30}, new boolean[] {true, true, true, true, true}, 20);
                return;
            }
            case 0: {
                // The second button, key 1, is enabled only when the account has a saved game to
                // continue.
                int firstId = drawButtons(new int[] {0, 1, 2, 4, 6}, new int[] {12, 13, 25, 15, 16},
                        new boolean[] {true, GameCanvas.accountCanContinue[GameCanvas.currentAccount], true, true, true}, 20);
                // Coming back from screen 1 focuses the first button once. Otherwise an account
                // with a saved game focuses the second button, which is enabled only then.
                if (startPending) {
                    requestFocus(firstId);
                    startPending = false;
                    return;
                }
                if (GameCanvas.accountCanContinue[GameCanvas.currentAccount]) {
                    requestFocus(firstId + 1);
                }
                return;
            }
            case 3: {
                boolean[] buttonEnabled = new boolean[] {
                    GameCanvas.accountUnlocks[GameCanvas.currentAccount][0],
                    GameCanvas.accountUnlocks[GameCanvas.currentAccount][1],
                    GameCanvas.accountUnlocks[GameCanvas.currentAccount][2],
                    GameCanvas.accountUnlocks[GameCanvas.currentAccount][3],
                    GameCanvas.accountUnlocks[GameCanvas.currentAccount][4]
                };
                // Each of the five buttons has its own accountUnlocks flag. Focus goes to firstId
                // + accountLevel, so accountLevel acts as an offset from the first button.
                requestFocus(drawButtons(new int[] {0, 1, 2, 3, 4}, new int[] {48, 49, 50, 51, 52}, buttonEnabled, 20) + GameCanvas.accountLevel[GameCanvas.currentAccount]);
                return;
            }
            case 2: {
                // Option n is enabled once the mode's highest finished level reaches 5 * n, the
                // same value it later passes as startOffset.
                boolean[] buttonEnabled = new boolean[] {
                    true,
                    startMode == 0 && GameCanvas.accountCampaignLevel[GameCanvas.currentAccount] >= 5 || startMode == 1 && GameCanvas.accountPuzzleLevel[GameCanvas.currentAccount] >= 5,
                    startMode == 0 && GameCanvas.accountCampaignLevel[GameCanvas.currentAccount] >= 10 || startMode == 1 && GameCanvas.accountPuzzleLevel[GameCanvas.currentAccount] >= 10,
                    startMode == 0 && GameCanvas.accountCampaignLevel[GameCanvas.currentAccount] >= 15 || startMode == 1 && GameCanvas.accountPuzzleLevel[GameCanvas.currentAccount] >= 15
                };
                // accountLevel again picks the focused row. For a mode other than 0 or 1, only the
                // first option is enabled.
                requestFocus(drawButtons(new int[] {0, 1, 2, 3}, new int[] {44, 45, 46, 47}, buttonEnabled, 20) + GameCanvas.accountLevel[GameCanvas.currentAccount]);
                return;
            }
            case 1: {
                boolean[] buttonEnabled = new boolean[] {
                    true,
                    true,
                    true,
                    GameCanvas.accountUnlocks[GameCanvas.currentAccount][0] | GameCanvas.accountUnlocks[GameCanvas.currentAccount][1] | GameCanvas.accountUnlocks[GameCanvas.currentAccount][2] | GameCanvas.accountUnlocks[GameCanvas.currentAccount][3] | GameCanvas.accountUnlocks[GameCanvas.currentAccount][4]
                };
                // Key 3, which leads to screen 3, is enabled once any of the five unlock flags is
                // set. Focus goes to the mode last stored in accountMode; for example, 1 puts it
                // on the second button.
                requestFocus(drawButtons(new int[] {0, 1, 2, 3}, new int[] {37, 38, 39, 40}, buttonEnabled, 20) + GameCanvas.accountMode[GameCanvas.currentAccount]);
                return;
            }
        }
    }
    private void drawTitle(String titleText) {
        // Centres a title on row topY + 15 with font 8. Callers then start their content 31 px
        // under topY or centre it on the screen.
        addString(titleText, GameCanvas.playWidth >> 1, topY + 15, 8, 0, Graphics.HCENTER | Graphics.VCENTER);
    }
    private int drawLabel(int eventId, int x, int y, int width, String text) {
        // Adds a full-width button in the three standard styles and returns the id from addButton,
        // which callers use for focus and enabling.
        return super.addButton(eventId, x, y, width, text, focusedStyle, normalStyle, disabledStyle);
    }
    // lays out a vertically centred column of buttons and returns the id of the first one
    private int drawButtons(int[] eventIds, int[] textIds, boolean[] enabled, int spacing) {
        // textIds and enabled must have at least as many entries as eventIds, or the loop throws
        // ArrayIndexOutOfBoundsException.
        int count = eventIds.length;
        PngSprite buttonSprite = gameCanvas.getSprite(22);
        int buttonHeight = buttonSprite.frameHeight;
        // Example: playHeight 208, a header 30 high, topY 10 and footerHeight 20 give areaHeight
        // 148. Five rows at spacing 20 need 100, so startY is 10 + 30 + 24 = 64 and the rows sit
        // at 64, 84, 104, 124 and 144.
        int areaHeight = GameCanvas.playHeight - buttonHeight - topY - footerHeight;
        int startY = topY + buttonHeight + (areaHeight - count * spacing) / 2;
        int firstId = 0;
        StringTable table2 = gameCanvas.getStrings(61);
        for (int index = 0; index < count; index++) {
            String primaryText = table2.getString(textIds[index]);
            if (textIds[index] == 32) {
                if (eventIds[index] == 1) {
                    primaryText = primaryText + " " + table2.getString(0);
                }
                if (eventIds[index] == 2) {
                    primaryText = primaryText + " " + gameCanvas.accountNames[1];
                }
            }
            int buttonId = drawLabel(eventIds[index], 10, startY, GameCanvas.playWidth - 20, primaryText);
            // Only the first id is returned. buildScreen adds an index to it to focus a later row.
            if (index == 0) {
                firstId = buttonId;
            }
            // Disabled rows are still added, so they keep their place in the column and their id.
            setEnabled(buttonId, enabled[index]);
            startY += spacing;
        }
        return firstId;
    }
    private void showMessage(int titleId, int textId, int targetScreen, int menuType, boolean removePrevious) {
        // The text is resolved now, while the title is kept only as an id and resolved when screen
        // 11 is built. The last argument goes to pushScreen, so true pushes state first and lets
        // menuType 1 pop back.
        pendingText = gameCanvas.getStrings(61).getString(textId);
        messageTitleId = titleId;
        messageTarget = targetScreen;
        this.menuType = menuType;
        pushScreen(11, removePrevious);
    }
    private void drawMessageScreen() {
        StringTable table2 = gameCanvas.getStrings(61);
        BitmapFont font = gameCanvas.getFont(8);
        PngSprite buttonSprite = gameCanvas.getSprite(21);
        drawTitle(table2.getString(messageTitleId));
        String lines[] = font.wrap(pendingText, GameCanvas.playWidth - 20);
        addStringList(lines, GameCanvas.playWidth >> 1, GameCanvas.playHeight >> 1, 8, 0, Graphics.HCENTER | Graphics.VCENTER);
        // The single button uses event id -1 and string 3, placed one sprite 21 frame above the
        // footer.
        drawLabel(-1, 10, GameCanvas.playHeight - footerHeight - buttonSprite.frameHeight, GameCanvas.playWidth - 20, table2.getString(3));
    }
    private void showTextPage(int targetTitleId, int targetMessageId) {
        pageTitleId = targetTitleId;
        pageTextId = targetMessageId;
        // State is always pushed, so the right softkey on screen 10 returns to the caller through
        // popState.
        pushScreen(10, true);
    }
    private void drawTextPage() {
        drawTitle(gameCanvas.getStrings(61).getString(pageTitleId));
        StringTable table3 = gameCanvas.getStrings(65);
        BitmapFont smallFont = gameCanvas.getFont(8);
        int align = 9;
        if (pageTitleId == 22) {
            align = 12;
        }
        String appVersion = "";
        if (pageTitleId == 22) {
            String platformInfo = Incadia.instance.getAppProperty("Reaxion-Build");
            int versionStart = platformInfo.indexOf("build") + 6;
            // The build text runs from 6 characters after the first "build" up to, but not
            // including, the last character; for example "x build 123)" gives "123". The property
            // must be present, because indexOf is called on it directly.
            appVersion = platformInfo.substring(versionStart, platformInfo.length() - 1);
        }
        int scrollStep = smallFont.height;
        // The line step is one and a half font heights; for example, a 10 px font steps 15 px.
        scrollStep += scrollStep / 2;
        // Only title 22 passes arguments, the MIDlet-Version property and the cut build text;
        // every other page is formatted with null. The list is indented 10 px, and the text is
        // wrapped 12 px narrower than the list.
        String[] lines = smallFont.wrap(table3.getFormatted(pageTextId, pageTitleId == 22 ? new String[] { Incadia.instance.getAppProperty("MIDlet-Version"), appVersion } : null), GameCanvas.playWidth - marginX * 2 - 7 - 5 - 10);
        addList(marginX + 10, topY + 31, GameCanvas.playWidth - marginX * 2 - 10, GameCanvas.playHeight - topY * 2 - 31, lines, scrollStep, align, 8, 0, 29, 7, 5, 14, 5);
    }

    /**
     * Builds the scrollable entry list with a 7 px scroll bar on its right. It returns the list
     * id, whose data holds the bar id and the line step read by paintTileList.
     */
    private int drawTileList(int leftX, int listY, int width, int height) {
        int barSize = 7;
        int barView = addScrollBar(-1, leftX + width - barSize, listY, barSize, height, 29, 5, 14, 5, false);
        int listWidth = width - barSize;
        StringTable table3 = gameCanvas.getStrings(64);
        BitmapFont smallFont = gameCanvas.getFont(8);
        // total number of lines: title and spacing plus the wrapped description of every entry
        int totalHeight = 0;
        for (int index = 0; index < tileEntryCount; index++) {
            // Description ids follow title ids as 92 + title - 68, so title 68 reads string 92 and
            // title 76 reads string 100.
            String[] lines = smallFont.wrap(table3.getString(92 + tileEntries[index][0] - 68), listWidth - labelOffset);
            // Counting is in line steps: one for the title, one per wrapped line, and one split
            // into two half steps around the separator, as paintTileList lays entries out.
            totalHeight += lines.length + 2;
        }
        System.gc();
        // The last entry has no separator and no trailing half step, hence one step less.
        totalHeight--;
        int lineHeight = smallFont.height;
        int scrollStep = lineHeight + lineHeight / 2;
        // Example: 9 entries wrapping to 3 lines each give 9 * 5 - 1 = 44 steps, and a 120 px list
        // with a 12 px step shows 10 of them. The bar then runs from 0 to 34. If everything fits,
        // maxScroll is clamped to 0.
        int displayCount = height / scrollStep;
        int maxScroll = totalHeight - displayCount;
        if (maxScroll < 0) {
            maxScroll = 0;
        }
        setMax(barView, maxScroll);
        setPageSize(barView, displayCount);
        // Item type 11 is routed to paintTileList and handleTileListEvent. Its data carries the
        // bar id and the line step, so paint and events need no other state.
        int listId = addItem(11, leftX, listY, listWidth, height, ITEM_ACTIVE | ITEM_ENABLED | ITEM_FOCUSABLE | ITEM_DIRTY, new Object[] { new Integer(barView), new Integer(scrollStep) });
        return listId;
    }
    private boolean handleTileListEvent(int itemId, int eventType, int localX, Object payload) {
        // Each event on the list is handed to its scroll bar. The list is repainted first, and
        // again if the bar reports a change.
        repaintItem(itemId);
        Object[] args = (Object[]) getData(itemId);
        int barView = ((Integer)args[0]).intValue();
        boolean handled = handleScroll(barView, eventType, localX);
        if (isDirty(barView)) {
            repaintItem(itemId);
        }
        return handled;
    }

    private void paintTileList(Graphics graphics, int itemId) {
        Object[] args = (Object[]) getData(itemId);
        int barView = ((Integer)args[0]).intValue();
        int scrollStep = ((Integer)args[1]).intValue();
        // The bar value is the scroll position in line steps, from 0 up to the maximum set in
        // drawTileList.
        int offset = getValue(barView);
        BitmapFont smallFont = gameCanvas.getFont(8);
        graphics.setClip(getX(itemId), getY(itemId), getItemWidth(itemId), getItemHeight(itemId));
        // Example: itemScroll {0, 60, 120}, value 3 and step 12 give initialOffset = itemY - 36.
        // Entry 0 then starts 36 px above the list but is still drawn, because entry 1 starts at
        // itemY + 24, inside the clip.
        int initialOffset = getY(itemId) - offset * scrollStep;
        int clipTop = getY(itemId);
        int clipBottom = getY(itemId) + getItemHeight(itemId);
        int currentOffset = initialOffset;
        int currentY = initialOffset;
        for (int index = 0; index < tileEntryCount; index++) {
            // the first pass records each entry's position; later passes skip entries outside the clip
            if (!scrollReady || itemScroll[index] + currentOffset < clipBottom && (index >= tileEntryCount - 1 || itemScroll[index + 1] + currentOffset >= clipTop)) {
                if (!scrollReady) {
                    itemScroll[index] = currentY - currentOffset;
                } else {
                    currentY = itemScroll[index] + currentOffset;
                }
                int iconType = tileEntries[index][1];
                int iconVariant = tileEntries[index][2];
                int cropped = 0;
                // Type 10 passes 1 instead of 0 as the fourth drawTile argument. Type 2 is drawn
                // as three tiles 16 px apart, with that argument counting down 2, 1, 0 and the
                // animation flag off.
                if (iconType == 10) {
                    cropped = 1;
                }
                if (iconType == 2) {
                    for (int stack = 0; stack < 3; stack++) {
                        TileBoard.drawTile(graphics, iconType, iconVariant, 2 - stack, false, 0, getX(itemId) + itemPadding, currentY + 16 * stack);
                    }
                } else if (iconType == 7) {
                    TileBoard.drawTile(graphics, iconType, iconVariant, cropped, true, itemAnim[index], getX(itemId) + itemPadding, currentY);
                    // Type 7 adds a 16 px frame of sprite 55, right-aligned 32 px from the icon's
                    // left edge. Its source x is 16 * (1 + (frame XOR 1)), so animation frames 0
                    // and 1 pick x 32 and x 16.
                    PngSprite iconSprite = GameCanvas.instance.getSprite(55);
                    iconSprite.setTransform(0);
                    iconSprite.drawRegionAnchored(graphics, getX(itemId) + itemPadding + 32, currentY, 16 * (1 + (itemAnim[index] ^ 1)), 0, 16, 16, Graphics.TOP | Graphics.RIGHT);
                } else {
                    TileBoard.drawTile(graphics, iconType, iconVariant, cropped, true, itemAnim[index], getX(itemId) + itemPadding, currentY);
                }
                StringTable table3 = gameCanvas.getStrings(64);
                // A title or line whose top lies outside the list is skipped. One that starts
                // inside but runs past the bottom is cut by the clip.
                if (currentY >= getY(itemId) && currentY < getY(itemId) + getItemHeight(itemId)) {
                    // Titles use font frame 2, and the frame is set back to 0 before the
                    // description lines.
                    smallFont.setFrame(2);
                    smallFont.drawText(graphics, table3.getString(tileEntries[index][0]), getX(itemId) + labelOffset, currentY);
                }
                int textY = currentY + scrollStep;
                int descriptionId = 92 + tileEntries[index][0] - 68;
                smallFont.setFrame(0);
                String[] lines = smallFont.wrap(table3.getString(descriptionId), getItemWidth(itemId) - labelOffset);
                for (int line = 0; line < lines.length; line++) {
                    int itemAbsoluteY = textY + line * scrollStep;
                    if (itemAbsoluteY >= getY(itemId) && itemAbsoluteY < getY(itemId) + getItemHeight(itemId)) {
                        smallFont.drawText(graphics, lines[line], getX(itemId) + labelOffset, itemAbsoluteY);
                    }
                }
                // After the description the position moves down half a step. Between entries, a
                // three-pixel separator and another half step follow, giving the two steps per
                // entry counted in drawTileList.
                currentY = textY + (scrollStep / 2 + scrollStep * lines.length);
                if (index < tileEntryCount - 1) {
                    for (iconType = 0; iconType < 3; iconType++) {
                        // Each row of borderColors is an RGB triple for one pixel row of the
                        // separator.
                        graphics.setColor(borderColors[iconType][0], borderColors[iconType][1], borderColors[iconType][2]);
                        graphics.drawLine(getX(itemId) + itemPadding, currentY + iconType, getX(itemId) + getItemWidth(itemId) - itemPadding * 2, currentY + iconType);
                    }
                    currentY += scrollStep / 2;
                }
            }
            // Animation advances on paints where tickCount is even, for every entry whether drawn
            // or not, and wraps at the entry's frame count. An entry with count 0 goes to 1,
            // wraps, and stays at 0.
            if ((GameCanvas.tickCount % 2) == 0) {
                itemAnim[index]++;
                if (itemAnim[index] >= tileEntries[index][3]) {
                    itemAnim[index] = 0;
                }
            }
        }
        // Set after the first full pass, so from then on itemScroll decides which entries are
        // drawn. The clip is then widened back to the whole play area.
        scrollReady = true;
        graphics.setClip(0, 0, GameCanvas.playWidth, GameCanvas.playHeight);
    }

    public final void paintItem(Graphics graphics, int itemId) {
        // Type 11 items are drawn by the tile list code; every other type goes to ComponentPanel.
        if (getType(itemId) == 11) {
            paintTileList(graphics, itemId);
        } else {
            super.paintItem(graphics, itemId);
        }
    }
    public final boolean dispatchEvent(int itemId, int eventType, int localX, Object payload) {
        if (getType(itemId) == 11) {
            return handleTileListEvent(itemId, eventType, localX, payload);
        }
        return super.dispatchEvent(itemId, eventType, localX, payload);
    }
    /**
     * Number of rows in tileEntries. itemAnim and itemScroll are sized from it.
     */
    private static int tileEntryCount = 9;
    // per entry: title string id, tile type, tile variant, animation frame count
    private static int[][] tileEntries = {
        {68, 1, -1, 4},
        {69, 2, -2, 0},
        {70, 3, 2, 4},
        {72, 5, 0, 4},
        {73, 6, -2, 0},
        {74, 7, -2, 2},
        {71, 4, 1, 4},
        {75, 9, 0, 4},
        {76, 10, 2, 4}
    };
    /**
     * Icon inset inside the list. labelOffset = 4 * 2 + 16 = 24 px is where titles and
     * descriptions start. itemPadding is declared first, so it already holds 4 when labelOffset is
     * computed.
     */
    public int itemPadding = 4;
    public int labelOffset = itemPadding * 2 + 16;
    public int[] itemAnim = new int[tileEntryCount];
    public int[] itemScroll = new int[tileEntryCount];
    /**
     * False until paintTileList has recorded every entry's position in itemScroll.
     */
    public boolean scrollReady = false;
    
    /**
     * RGB values for the three pixel rows of the separator between list entries.
     */
    public int[][] borderColors = {
        {107, 12, 0},
        {239, 73, 16},
        {28, 0, 0}
    };
    /**
     * animPhase is -1 before initAnimation's first nextPhase, then 0 for the logo, 1 to 7 for one
     * slot falling each, 8 to hold, 9 as the slots leave, 10 for the scroll-in and 11 for the
     * final hold. animStep counts updatePhase calls within a phase, and phaseStartTime is
     * elapsedTime at the phase's start.
     */
    private int animPhase;
    private int animStep;
    private long phaseStartTime;
    /**
     * Current positions of the seven slot pieces. startSlotX and startSlotY keep them as they were
     * when phase 9 began, and phase 9 draws its frames there.
     */
    public int[] slotX = new int[7];
    public int[] slotY = new int[7];
    public int[] startSlotX = new int[7];
    public int[] startSlotY = new int[7];
    /**
     * origin is the top-left of the logo strip, scroll is where the streak pair is drawn in the
     * later phases, and panel is the top-left of sprite 11, centred at first and moved near the
     * bottom for phase 10.
     */
    public int originX;
    public int originY;
    public int scrollX;
    public int scrollY;
    public int panelX;
    public int panelY;
    public int highlightY;
    /**
     * frameIndex cycles 0 to 3 for the drop above slot 6. scrollOffset is how far the scroll-in
     * has revealed, and highlightY is the vertical offset of sprite 13 at the reveal edge.
     */
    public int frameIndex;
    public int scrollOffset;
    /**
     * Holds x0, y0, x1, y1 of a strip of sprite 11: source (0, 18), 83 by 7 px. It is drawn at
     * originY = panelY + 18, so it lines up with where it sits in the sprite.
     */
    private static final int[] logoRect = {
        0, 18, 83, 25
    };
    // per slot: source start x, source end x, x offset while falling, horizontal direction when leaving
    private static final int[][] slotBounds = {
        {0, 15, 0, -1},
        {39, 53, 0, -1},
        {15, 27, 10, -1},
        {58, 70, 0, 1},
        {27, 38, 0, -1},
        {71, 83, -10, 1},
        {54, 57, 0, 0}
    };
    /**
     * Centres sprite 11 and lines the logo strip up inside it. Every slot starts 34 px above the
     * screen at its falling x (start x plus fall offset), and the pair of streak rows is centred
     * vertically. Phase 0 is entered through nextPhase so its timer starts now.
     */
    private void initAnimation() {
        int canvasWidth = GameCanvas.playWidth;
        int canvasHeight = GameCanvas.playHeight;
        PngSprite marqueeSprite = gameCanvas.getSprite(11);
        panelX = (canvasWidth - marqueeSprite.frameWidth) / 2;
        panelY = (canvasHeight - marqueeSprite.frameHeight) / 2;
        originX = panelX;
        originY = panelY + logoRect[1];
        for (int slot = 0; slot < 7; slot++) {
            slotX[slot] = panelX + slotBounds[slot][0] + slotBounds[slot][2];
            slotY[slot] = -34;
        }
        PngSprite streakSprite = gameCanvas.getSprite(12);
        scrollX = 0;
        scrollY = (canvasHeight - streakSprite.frameHeight * 2) / 2;
        scrollOffset = 0;
        frameIndex = 0;
        animPhase = -1;
        nextPhase();
    }
    /**
     * Phase 0 draws two logo sprites 40 px apart on white. Phases 1 to 9 draw the logo strip and
     * the slots on black. Slot 6 is drawn as sprite 16 with an animated frame of sprite 58 8 px
     * above it, and that frame is left out while the piece is above the top edge.
     */
    private void paintIntro(Graphics graphics) {
        int canvasWidth = GameCanvas.playWidth;
        int canvasHeight = GameCanvas.playHeight;
        if (animPhase == 0) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, GameCanvas.playWidth, GameCanvas.playHeight);
            PngSprite logoSprite = gameCanvas.getSprite(14);
            PngSprite logoLabel = gameCanvas.getSprite(15);
            // This local topY shadows the static border size and only centres the two logos.
            // Example: 208 px of height with sprites 60 and 20 high gives (208 - 60 - 20 - 40) / 2
            // = 44.
            int topY = (canvasHeight - logoSprite.frameHeight - logoLabel.frameHeight - 40) / 2;
            logoSprite.drawAt(graphics, (canvasWidth - logoSprite.frameWidth) / 2, topY);
            logoLabel.drawAt(graphics, (canvasWidth - logoLabel.frameWidth) / 2, topY + logoSprite.frameHeight + 40);
            return;
        } else if (animPhase <= 9) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.playWidth, GameCanvas.playHeight);
            PngSprite marqueeSprite = gameCanvas.getSprite(11);
            marqueeSprite.drawRegion(graphics, originX, originY, logoRect[0], logoRect[1], logoRect[2] - logoRect[0], logoRect[3] - logoRect[1]);
            for (int slot = 0; slot < 7; slot++) {
                if (slot == 6) {
                    PngSprite handleSprite = gameCanvas.getSprite(16);
                    PngSprite dropSprite = gameCanvas.getSprite(58);
                    int handleX = slotX[slot] - 1;
                    int handleY = slotY[slot] + 17 - handleSprite.frameHeight - 1;
                    handleSprite.drawAt(graphics, handleX, handleY);
                    int dropX = handleX + (handleSprite.frameWidth - dropSprite.frameWidth) / 2;
                    int dropY = handleY - 8;
                    if (handleY >= 0) {
                        dropSprite.drawRegion(graphics, dropX, dropY, 0, frameIndex * 16, 16, 16);
                    }
                } else {
                    marqueeSprite.drawRegion(graphics, slotX[slot], slotY[slot], slotBounds[slot][0], 0, slotBounds[slot][1] - slotBounds[slot][0], 17);
                }
            }
            // At the saved start positions, phase 9 overlays a 16 px frame of sprite 46 on slots 0
            // to 5 (frames 0 to 3). Slot 6 gets a square frame of sprite 43, its side equal to the
            // frame width, centred in the slot (frames 0 to 6). Each overlay stops once animStep
            // passes its frame count.
            if (animPhase == 9) {
                PngSprite finalShapeSprite = gameCanvas.getSprite(43);
                PngSprite finalHandleSprite = gameCanvas.getSprite(46);
                for (int slot = 0; slot < 7; slot++) {
                    PngSprite spriteToDraw;
                    int x, y, srcX, srcY, width, height;
                    if (slot == 6) {
                        if (animStep >= 7) {
                            continue;
                        }
                        x = startSlotX[slot] + (slotBounds[slot][1] - slotBounds[slot][0] - finalShapeSprite.frameWidth) / 2;
                        y = startSlotY[slot] + (17 - finalShapeSprite.frameWidth) / 2;
                        srcX = 0;
                        srcY = animStep * finalShapeSprite.frameWidth;
                        width = finalShapeSprite.frameWidth;
                        height = finalShapeSprite.frameWidth;
                        spriteToDraw = finalShapeSprite;
                    } else {
                        if (animStep >= 4) {
                            continue;
                        }
                        x = startSlotX[slot];
                        y = startSlotY[slot] + 3;
                        srcX = 0;
                        srcY = animStep * 16;
                        width = 16;
                        height = 16;
                        spriteToDraw = finalHandleSprite;
                    }
                    spriteToDraw.drawRegion(graphics, x, y, srcX, srcY, width, height);
                }
            }
            return;
        } else {
            // Later phases tile sprite 30 and reveal the streak sprite from the left. The lower
            // copy is untransformed and the upper one uses transform 3; both are cut to
            // scrollOffset but never wider than the frame width minus 1. Sprite 22 shows once the
            // reveal passes its left edge, sprite 13 rides the reveal edge, and sprite 11 is drawn
            // whole at the panel position.
            PngSprite labelFrameSprite = gameCanvas.getSprite(22);
            PngSprite tiledBgSprite = gameCanvas.getSprite(30);
            tiledBgSprite.tileRect(graphics, 0, 0, GameCanvas.playWidth, GameCanvas.playHeight);
            PngSprite streakSprite = gameCanvas.getSprite(12);
            PngSprite comboSprite = gameCanvas.getSprite(13);
            int availableWidth = Math.min(streakSprite.frameWidth - 1, scrollOffset);
            streakSprite.setTransform(0);
            streakSprite.drawRegion(graphics, scrollX, scrollY + streakSprite.frameHeight, 0, 0, availableWidth, streakSprite.frameHeight);
            streakSprite.setTransform(3);
            streakSprite.drawRegion(graphics, scrollX, scrollY, 0, 0, availableWidth, streakSprite.frameHeight);
            int clipX = (canvasWidth - labelFrameSprite.frameWidth) / 2;
            // Example: width 176 and a 100 px sprite 22 give clipX 38. With 60 px revealed only 22
            // px of it show; with 38 px or less it is skipped.
            int clipWidth = Math.min(labelFrameSprite.frameWidth, availableWidth - clipX);
            int clipHeight = labelFrameSprite.frameHeight;
            if (clipWidth > 0) {
            	labelFrameSprite.drawRegion(graphics, scrollX + clipX, scrollY + 31, 0, 0, clipWidth, clipHeight);
            }
            comboSprite.drawAt(graphics, scrollX + scrollOffset - comboSprite.frameWidth / 2, scrollY + highlightY);
            PngSprite borderSprite = gameCanvas.getSprite(11);
            borderSprite.drawAt(graphics, panelX, panelY);
        }
    }
    /**
     * Every phase change goes through here, so the step counter and the timer used by timed phases
     * 0, 8 and 11 restart together.
     */
    private void nextPhase() {
        animPhase++;
        animStep = 0;
        phaseStartTime = gameCanvas.elapsedTime;
    }
    private void updatePhase() {
        if (animPhase == 0) {
            if (gameCanvas.elapsedTime - phaseStartTime >= 1500L) {
                nextPhase();
            }
        } else if (animPhase <= 9) {
            frameIndex++;
            if (frameIndex >= 4) {
                frameIndex = 0;
            }
            // each landing slot makes everything bounce for a few frames
            if (animPhase >= 2 && animPhase <= 8) {
                int yDelta = 0;
                int stripDelta = 0;
                // The offsets per step add up to zero (-2, +1, +1 for the slots and -1, +1 for the
                // strip), so after step 2 everything is back in place. Sound -1 plays on the first
                // step.
                if (animStep == 0) {
                    stripDelta = -1;
                    yDelta = -2;
                } else if (animStep == 1) {
                    stripDelta = 1;
                    yDelta = 1 ;
                } else if (animStep == 2) {
                    yDelta = 1;
                }
                for (int slot = 0; slot < 7; slot++) {
                    slotY[slot] += yDelta;
                }
                originY += stripDelta;
                if (animStep == 0) {
                    GameCanvas.playSound(-1);
                }
            }
            // This runs after the bounce and overwrites the falling slot's y, so only landed and
            // waiting slots bounce.
            if (animPhase <= 7) {
                int slot = animPhase - 1;
                // A linear fall in eight steps from -34 to panelY. For example, panelY 100 gives
                // -34 + 134 * 4 / 8 = 33 at step 4 and exactly 100 at step 8, and the ninth call
                // moves on to the next phase.
                slotY[slot] = -34 + (panelY - -34) * animStep / 8;
                // Slots with a fall offset (2 and 5, plus or minus 10 px) shift back to their
                // resting x halfway down, at step 4.
                if (animStep == 4 && slotBounds[slot][2] != 0) {
                    slotX[slot] -= slotBounds[slot][2];
                }
                animStep++;
                if (animStep >= 9) {
                    nextPhase();
                }
                return;
            }
            // Phase 8 lets the last bounce finish and waits 1500 elapsedTime units. It then saves
            // the slot positions for phase 9's overlays before anything moves.
            if (animPhase == 8) {
                animStep++;
                if (gameCanvas.elapsedTime - phaseStartTime >= 1500L) {
                    nextPhase();
                    for (int slot = 0; slot < 7; slot++) {
                        startSlotX[slot] = slotX[slot];
                        startSlotY[slot] = slotY[slot];
                    }
                }
                return;
            }
            // Phase 9 plays sound 70 on its first step. Each step then moves the slots 11 px in
            // their leave direction and drops the logo strip 12 px, so 14 steps move a slot 154
            // px. Slot 6 stays in x but is put back above the screen at step 2.
            if (animStep == 0) {
                GameCanvas.playSound(70);
            }
            for (int slot = 0; slot < 7; slot++) {
                slotX[slot] += 11 * slotBounds[slot][3];
            }
            originY += 12;
            if (animStep == 2) {
                slotY[6] = -34;
            }
            animStep++;
            if (animStep >= 14) {
                nextPhase();
                PngSprite marqueeSprite = gameCanvas.getSprite(11);
                // The panel moves to 6 px above the bottom, the same place startFinalPhase uses.
                panelY = GameCanvas.playHeight - marqueeSprite.frameHeight - 6;
            }
        } else if (animPhase == 10) {
            // Each step reveals playWidth / 12 px, so with 176 px the reveal grows 14 px per step
            // and covers the width by step 13. highlightY moves from 10 at step 0 to 10 - 25 = -15
            // at step 13.
            scrollOffset += GameCanvas.playWidth / 12;
            highlightY = 10 + -25 * animStep / 13;
            animStep++;
            if (animStep >= 14) {
                nextPhase();
            }
        } else {
            animStep++;
            // Final hold: 3000 elapsedTime units after phase 11 begins, the intro ends. Fire can
            // end it sooner.
            if (gameCanvas.elapsedTime - phaseStartTime >= 3000L) {
                finishIntro();
            }
        }
    }
    private void startIntro() {
        animPhase = 0;
        nextPhase();
    }
    /**
     * Places the panel exactly as the end of phase 9 does, so phase 10 draws it in the same spot
     * whether or not phase 9 ran.
     */
    private void startFinalPhase() {
        animPhase = 9;
        PngSprite marqueeSprite = gameCanvas.getSprite(11);
        panelY = GameCanvas.playHeight - marqueeSprite.frameHeight - 6;
        nextPhase();
    }
    private void finishIntro(){
        // nextPhase moves animPhase past its last value first. Sound 66 then plays, menu 0 is
        // selected without a back-stack entry, and pack 2 is unloaded only after that selection.
        nextPhase();
        GameCanvas.playSound(66);
        pushScreen(0, false);
        gameCanvas.unloadPack(2);
    }
    
}
