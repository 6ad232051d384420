/*
 * Runs the play field of a falling-piece match-three game entirely in static state: a grid of tile
 * ids with parallel per-tile arrays, a falling queue with its preview, a pool of timed visual
 * effects, an info panel and a pause menu. update() drives each frame: it advances play time,
 * lowers the queue one row per dropDelay, lands it with landPiece, then resolveMatches,
 * processMatches and matchLine mark lines and specials. While uiState is 2 the removal effects
 * play, and compactColumns then drops the survivors before matching runs again. checkGameState and
 * actOnGameState turn goals, overflows and waves into the wall bonus, result panels and
 * advanceLevel, and saveGame/loadGame serialise the state per account. init() must run before the
 * rest because it sets columns, rows and the off-screen board image that every other method uses.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so there is one board for the whole program and methods share state
 * through these fields rather than through parameters.
 */
public final class TileBoard {
   /**
    * Indexed [column][row] with row 0 at the bottom. Each cell holds a tile id into the per-tile
    * arrays below, or -1 when empty. 8 by 12 is the largest layout, and init may set rows to 11,
    * leaving the top row unused.
    */
   private static int[][] board = new int[8][12];
   /**
    * columns and rows are set by init and bound every board loop; a tile id never exceeds columns
    * * rows - 1.
    */
   private static int columns;
   private static int rows;
   /**
    * Extra pixels to the right of the tiles and above the top row inside the board image and its
    * clip; extraHeight is only non-zero on screens shorter than 192 pixels.
    */
   private static int frameWidth = 0;
   private static int extraHeight = 0;
   /**
    * Per-tile arrays share one id space of 96 ids, one per cell of the largest board. A tileType
    * of -1 marks a free id, which findFreeSlot hands out; any other value is the tile kind that
    * drawTile, matchLine and resolveMatches switch on.
    */
   private static int[] tileType = new int[96];
   /**
    * Colour group used for matching: -1 matches any group (kind 1) and -2 matches nothing (kinds 2
    * and 6), as isCompatible decides.
    */
   private static int[] tileGroup = new int[96];
   /**
    * Removal mark: 0 untouched, 1 part of a line, 2 and 3 hit by a row blast left or right of it,
    * 4 and 5 hit by a column blast at or above or below, 6 same group as a matched kind 5, 7
    * sliding, 8 caught by a kind 10 blast or a mode 3 wave clear. compactColumns frees every tile
    * whose state is not 0.
    */
   private static int[] tileState = new int[96];
   /**
    * Kind-specific value: the totem index 0..2 for kind 2, the target column for a sliding kind 7
    * or 8, and for kind 10 0 until its first line, then 1 once armed.
    */
   private static int[] tileSlot = new int[96];
   /**
    * Set by matchLine for every tile of a scored line, so tiles removed only by a blast pay their
    * 5 points once and not on top of a line.
    */
   private static boolean[] tileSeen = new boolean[96];
   /**
    * Encoded as row * columns + col. With 8 columns, 27 is column 3 of row 3, as columnOf and
    * rowOf compute.
    */
   private static int[] tilePos = new int[96];
   private static int[] tileFrame = new int[96];
   /**
    * Cleared while an effect draws the tile elsewhere, so drawBoardTiles leaves its cell empty in
    * the cached image.
    */
   private static boolean[] tileVisible = new boolean[96];
   /**
    * Tiles with a running idle animation; paint draws them over the cached image each frame, and
    * animateTiles steps their tileFrame.
    */
   private static boolean[] tileAnimating = new boolean[96];
   /**
    * Holds the tile ids of one line while processMatches builds it and matchLine scores it; 20
    * entries exceed the 12-cell longest line.
    */
   private static int[] matchBuffer = new int[20];
   /**
    * True while a piece is in flight in the cursor column; landPiece clears it.
    */
   private static boolean showingQueue;
   /**
    * Set when the piece can fall no further; the next update in state 1 lands it.
    */
   private static boolean queueDone = false;
   /**
    * Set when a piece cannot fit on the board, after which checkGameState reports an overflow.
    */
   private static boolean noMoreDrops = false;
   /**
    * Number of pieces in the falling queue, copied from previewCount by prepareDrop.
    */
   private static int queueSize;
   /**
    * Board row of the lowest queued piece; prepareDrop starts it at rows, one above the top row.
    */
   private static int dropRow;
   /**
    * Pixel offset of 0..16 that slides the falling piece toward the next row between drop steps,
    * added to its screen y in paint.
    */
   private static int dropOffset = 0;
   private static int previewCount;
   /**
    * Milliseconds per row of fall. 41 marks fast drop; dropDelayBase keeps the normal delay that
    * prepareDrop restores for each new piece.
    */
   private static long dropDelay;
   private static long dropDelayBase;
   private static int specialCountdown;
   /**
    * Pieces rolled into the preview so far this level, compared by rollPreview with
    * totemThreshold.
    */
   private static int piecesPreviewed;
   /**
    * piecesPreviewed values at which the first, second and third totem piece is issued.
    */
   private static int[] totemThreshold = new int[3];
   /**
    * A special kind forced at the next special roll, or -1 for none; rollPreview consumes it once.
    */
   private static int pendingSpecial;
   /**
    * The falling queue has queueSize pieces in the cursor column. previewKind, previewGroup,
    * previewState and previewDir hold the next preview, which prepareDrop copies in.
    */
   private static int[] queuedKind = new int[3];
   private static int[] queuedGroup = new int[3];
   private static int[] queuedState = new int[3];
   private static int[] queuedDir = new int[3];
   private static int[] previewKind = new int[3];
   private static int[] previewGroup = new int[3];
   private static int[] previewState = new int[3];
   private static int[] previewDir = new int[3];
   /**
    * The line handed to showScorePopups through these fields: its cells, length, group, line
    * points and combo bonus.
    */
   private static int[] matchCells;
   private static int matchLength;
   private static int matchGroup;
   private static int matchScore;
   private static int matchBonus;
   /**
    * Ids of tiles placed or moved since the last processMatches; only these seed line searches,
    * and processMatches empties the list.
    */
   private static int[] dirtyCells = new int[96];
   private static int dirtyCount = 0;
   /**
    * Up to 24 tiles dropping from above the screen, started by spawnTileAt. slotPos is the column,
    * and placeSlotTile puts a slot's tile on the board when its kind 7 effect lands.
    */
   private static boolean[] slotUsed = new boolean[24];
   private static int[] slotKind = new int[24];
   private static int[] slotGroup = new int[24];
   private static int[] slotState = new int[24];
   private static int[] slotDir = new int[24];
   private static int[] slotPos = new int[24];
   /**
    * Timed drops: nextPopTime is the elapsedMs of the next drop (-1 unscheduled), popInterval its
    * mean gap (-1 disables them) and popSlot the tile kind passed to spawnTileAt.
    */
   private static int nextPopTime;
   private static int popInterval;
   private static int popSlot;
   /**
    * Mode 0..3, the level index 0..19, and the wave count used by modes 2 and 3.
    */
   private static int gameMode;
   private static int level;
   private static int wave;
   /**
    * Number of colour groups plain, kind 5, kind 7 and kind 8 tiles draw from.
    */
   private static int spawnRange;
   /**
    * Both in milliseconds and -1 when off. Running past timeLimit is an overflow loss, while
    * reaching bonusTimeLimit wins the level.
    */
   private static int timeLimit = -1;
   private static int bonusTimeLimit = -1;
   /**
    * Relative weights for special kinds 1..10 at index kind - 1, read by rollPreview.
    */
   private static int[] specialWeights = new int[10];
   /**
    * Background pack offset now loaded, or -1 when none is; startLevel swaps packs only when it
    * changes.
    */
   public static int currentBg;
   /**
    * Index 0..2 into the difficulty columns of the LevelData tables.
    */
   private static int difficulty;
   public static int score;
   /**
    * This counts down to the level goal. countRemovedTile and countLineTowardGoal decrement it, and
    * checkGameState reports the goal reached at 0 or below.
    */
   private static int goalLeft;
   /**
    * Play time in milliseconds, advanced by update only outside pause, the bonus and panels.
    */
   private static int elapsedMs;
   /**
    * Totem pieces issued this level (0..3), also used as the next one's index; totemBuilt records
    * that a totem stack has scored.
    */
   private static int totemsBuilt;
   private static boolean totemBuilt;
   private static boolean lastMatchFailed;
   /**
    * Lines scored in the current streak; matchLine pays a combo bonus from the third one on.
    */
   private static int cascadeCount;
   /**
    * While true, matchLine scores no line points, shows no popups and counts nothing toward the
    * goal, and processMatches skips its removal accounting; fillBoard, loadGame and saveGame set
    * it.
    */
   private static boolean suppressEvents;
   /**
    * True only inside fillBoard, where it stops matchLine marking plain tiles.
    */
   private static boolean initializing;
   /**
    * Level-end bonus and the share of it paid per wall during the wall bonus.
    */
   private static int finalScore = 0;
   private static int bonusPerTurn = 0;
   /**
    * Column of the falling piece and the top free row of that column, where the cursor is drawn.
    */
   private static int cursorCol;
   private static int cursorRow;
   /**
    * Screen position of the board's bottom-left corner; rows grow upward, so tilePosY subtracts
    * from originY.
    */
   private static int originX = 10;
   private static int originY = 0;
   /**
    * needsHudRedraw makes drawHud repaint the side panel; needsRedraw also repaints the floor
    * strips around the board.
    */
   private static boolean needsRedraw = false;
   private static boolean needsHudRedraw = false;
   /**
    * Off-screen cache of the background and every non-animating tile; drawBoardTiles refreshes
    * only the dirty rectangle of it.
    */
   private static Image boardImage = null;
   private static Graphics boardGraphics = null;
   private static int visibleRows;
   /**
    * Inclusive rectangle of cells to redraw into boardImage; a minimum above its maximum means
    * nothing is pending.
    */
   private static int dirtyMinCol = 0;
   private static int dirtyMaxCol = 0;
   private static int dirtyMinRow = 0;
   private static int dirtyMaxRow = 0;
   /**
    * Tells the next update to redraw the board image and recompute the cursor row.
    */
   private static boolean boardDirty = false;
   /**
    * Effect pool of up to 96 parallel slots, with type 0 marking a free slot. arg1 and arg2 are
    * usually a tile kind and group or a text style, and phase a tile frame, totem index, sliding
    * tile id or falling slot.
    */
   private static int[] effectType = new int[96];
   private static int[] effectX = new int[96];
   private static int[] effectY = new int[96];
   private static int[] effectTargetX = new int[96];
   private static int[] effectTargetY = new int[96];
   private static int[] effectArg1 = new int[96];
   private static int[] effectArg2 = new int[96];
   private static int[] effectPhase = new int[96];
   private static Object[] effectPayload = new Object[96];
   private static int[] effectSpeed = new int[96];
   private static int[] effectFrame = new int[96];
   /**
    * Start time in milliseconds for time-driven kinds, but a plain frame counter for the others,
    * which advanceEffects increments.
    */
   private static long[] effectTime = new long[96];
   private static int[] effectCounter = new int[96];
   /**
    * One past the highest slot in use; addEffect and removeEffect grow and shrink it.
    */
   private static int effectCount;
   /**
    * init resets these sizes; panelPos is the panel's top y as it slides toward panelTarget.
    */
   private static int panelWidth = 88;
   private static int panelHeight = 110;
   private static boolean panelOpen = false;
   private static int panelPos = 0;
   private static int panelTarget = 0;
   private static long panelTimer = 0L;
   /**
    * Up to 10 lines per panel. Kind 0 is a string, 1 wrapped lines, 2 a key bar, 3 a demo tile and
    * 4 a sprite, with y relative to the panel top.
    */
   private static int[] messageKind = new int[10];
   private static Object[] messageData = new Object[10];
   private static int[] messageY = new int[10];
   private static int[] messageX = new int[10];
   private static int[] messageFont = new int[10];
   /**
    * Kind, group and frame of the demo tile that message kind 3 animates.
    */
   private static int popupKind;
   private static int popupGroup;
   private static int popupFrame;
   private static int messageCount = 0;
   /**
    * One row per mode 0 level: string id of the piece it introduces, demo kind and demo group,
    * with -1 meaning nothing new. The description string is at 80 + id - 68.
    */
   private static final int[][] levelMenu = new int[][]{{-1, -1, -2}, {68, 1, -1}, {69, 2, -2}, {70, 3, 2}, {72, 5, 2}, {-1, -1, -2}, {77, 0, 4}, {69, 2, -2}, {73, 6, -2}, {74, 8, 2}, {-1, -1, -2}, {71, 4, 2}, {69, 2, -2}, {75, 9, 0}, {76, 10, 2}, {-1, -1, -2}, {69, 2, -2}, {77, 0, 5}, {69, 2, -2}, {-1, -1, -2}};
   /**
    * Same layout for the special introduced in mode 1, indexed by how many earlier levels
    * introduced one.
    */
   private static final int[][] totemMenu = new int[][]{{78, 3, 2}, {68, 1, -1}, {76, 10, 2}, {74, 8, 2}};
   /**
    * Panel kind now showing, 0 for none; showPanel refuses to open another while it is non-zero.
    */
   private static int pendingMenu = 0;
   /**
    * While set, update does nothing and onKey drives the pause menu.
    */
   public static boolean menuActive = false;
   private static int menuCount = 0;
   private static int menuSelection = 0;
   /**
    * Action per menu entry: 0 resumes, 1 toggles sound, 3 exits; other codes do nothing.
    */
   private static int[] menuActions = null;
   private static String[] menuLabels = null;
   /**
    * 0 waits for the next piece, 1 a piece is falling, 2 removal effects then compaction, 3 a
    * panel is open, 4 it is closing, 5 the level is won and the bonus pending.
    */
   private static int uiState;
   /**
    * Set by loadGame when the record holds no board, which resumeGame then handles.
    */
   private static boolean savedWithoutBoard = false;
   /**
    * Time base of the drop steps; resumeFromPause shifts it by the pause length.
    */
   private static long lastTickTime = 0L;
   public static long lastFrameTime = 0L;
   /**
    * Start of the current elapsedMs slice; update adds the time since it to elapsedMs.
    */
   private static long frameStart;
   private static long pauseStart = 0L;
   /**
    * Half-open rectangle [min, max) that processMatches and resolveMatches search, shrunk by
    * computeBounds.
    */
   private static int scanMinCol = 0;
   private static int scanMinRow = 0;
   private static int scanMaxCol = 0;
   private static int scanMaxRow = 0;
   /**
    * Idle sparkle: shineMode picks the pattern, shineStep the position and shineSub counts frames
    * between steps.
    */
   private static int shineStep = 0;
   private static int shineSub = 0;
   private static int shineMode = 0;
   private static boolean shining = false;
   /**
    * Wall bonus: phase 1 fills empty cells with walls, phase 3 clears the board row by row using
    * bonusRow and bonusCol.
    */
   private static int bonusPhase = 0;
   private static int bonusRow = 0;
   private static int bonusCol = 0;
   private static int bonusMode = 0;
   public static boolean bonusActive = false;
   private static long bonusTimer = 0L;
   /**
    * Result of countEmptyCells at the end of the level, used for the score and the wall payout.
    */
   private static int emptyCellCount = 0;
   /**
    * Forces checkGameState to report the goal reached.
    */
   private static boolean levelQuit = false;
   /**
    * Progress through a debug key sequence and the keys entered so far.
    */
   private static int cheatState = 0;
   private static int[] cheatKeys = new int[4];

   /**
    * Resets every per-level field for the given mode and level, fills the board, sets speeds,
    * goals and timers, rolls the first pieces and swaps the background pack. It opens no panel;
    * newGame adds the intro panel.
    */
   public static void startLevel(int mode, int levelIndex) {
      gameMode = mode;
      level = levelIndex;
      levelQuit = false;
      // loadGame replaces this with the stored difficulty after the call.
      difficulty = GameCanvas.difficulty;

      // Drops any tiles still falling from the previous level.
      for(int slot = 0; slot < 24; ++slot) {
         slotUsed[slot] = false;
      }

      nextPopTime = -1;
      popInterval = -1;
      popSlot = -1;
      // Stays 0 except in mode 1.
      int bgPack = 0;
      timeLimit = -1;
      bonusTimeLimit = -1;

      for(int counter = 0; counter < 10; ++counter) {
         specialWeights[counter] = 0;
      }

      pendingSpecial = -1;
      switch(gameMode) {
      case 0:
         // Four colours, a fifth from level 6 and a sixth from level 17.
         spawnRange = 4;
         if(levelIndex >= 6) {
            ++spawnRange;
         }

         if(levelIndex >= 17) {
            ++spawnRange;
         }

         for(int idx = 0; idx < 10; ++idx) {
            specialWeights[idx] = LevelData.campaignWeights[levelIndex][idx];
            if(LevelData.campaignWeights[levelIndex][idx] > 1) {
               // pendingSpecial becomes kind idx + 1 of the last index with a weight above 1, so
               // that kind is the first special to arrive. Level 9 always introduces kind 8.
               pendingSpecial = idx + 1;
            }

            if(level == 9) {
               pendingSpecial = 8;
            }
         }

         // Interpolates linearly from timeTable[0] at level 0 to timeTable[1] at level 19, then
         // divides by rows. For example values 12000 and 6000 at level 10 with 12 rows give (12000
         // - 60000 / 19) / 12 = 8843 / 12 = 736 ms per row.
         dropDelay = (LevelData.timeTable[0][difficulty] - levelIndex * (LevelData.timeTable[0][difficulty] - LevelData.timeTable[1][difficulty]) / 19) / rows;
         dropDelayBase = dropDelay;
         // Starting tiles grow with the level by 1, 1.5 or 2 per level for difficulty 0, 1 or 2;
         // difficulty 1 at level 10 adds 10 + 5 = 15.
         int baseScore = LevelData.campaignStartTiles[difficulty];
         switch(difficulty) {
         case 0:
            baseScore += levelIndex;
            break;
         case 1:
            baseScore += levelIndex + levelIndex / 2;
            break;
         case 2:
            baseScore += 2 * levelIndex;
         }

         fillBoard(baseScore);
         goalLeft = LevelData.campaignGoals[levelIndex];
         break;
      case 1:
         spawnRange = 4;
         if(level == 11 || level >= 15) {
            spawnRange = 5;
         }

         for(int idx = 0; idx < 10; ++idx) {
            specialWeights[idx] = LevelData.puzzleWeights[levelIndex][idx];
         }

         dropDelay = (LevelData.timeTable[0][difficulty] - levelIndex * (LevelData.timeTable[0][difficulty] - LevelData.timeTable[1][difficulty]) / 19) / rows;
         dropDelayBase = dropDelay;
         // Mode 1 levels 0..4 use pack 1, 5..9 pack 2, and so on up to 4.
         bgPack = level / 5 + 1;
         fillBoard(LevelData.puzzleStartTiles[level]);
         goalLeft = LevelData.puzzleGoals[levelIndex];
         bonusTimeLimit = -1;
         timeLimit = -1;
         // Levels 0, 6 and 14 are survival levels won when bonusTimeLimit runs out; all others
         // lose when timeLimit runs out.
         if(level != 0 && level != 6 && level != 14) {
            timeLimit = LevelData.puzzleSeconds[level] * 1000;
         } else {
            bonusTimeLimit = LevelData.puzzleSeconds[level] * 1000;
         }

         // Levels 0 and 14 drop extra tiles on their own, kind 0 or kind 6, about every 6 or 5
         // seconds (see dropTimedTiles).
         if(level == 0) {
            popSlot = 0;
            popInterval = 6000;
         } else if(level == 14) {
            popSlot = 6;
            popInterval = 5000;
         }

         elapsedMs = 0;
         frameStart = System.currentTimeMillis();
         break;
      case 2:
         // Six colours, a fixed 1250 ms per row and an empty board.
         spawnRange = 6;
         dropDelay = 1250L;
         dropDelayBase = 1250L;
         fillBoard(0);
         goalLeft = 20;
         break;
      case 3:
         // Weight only at index 0, so every special in mode 3 is kind 1.
         spawnRange = 4;
         specialWeights[0] = 1;
         dropDelay = 1250L;
         dropDelayBase = dropDelay;
         fillBoard(0);
         goalLeft = 20;
      }

      // Reset for every mode, after the switch, so elapsedMs also restarts in modes that set it
      // above.
      totemsBuilt = 0;
      totemBuilt = false;
      noMoreDrops = false;
      elapsedMs = 0;
      cascadeCount = 0;
      lastMatchFailed = false;
      wave = 0;
      // These counters are reset before rollPreview below, which reads specialCountdown,
      // totemThreshold and totemsBuilt.
      specialCountdown = 6;
      piecesPreviewed = 0;

      for(int idx = 0; idx < 3; ++idx) {
         // Totem thresholds are drawn in successive windows: the first from 3 up to
         // totemWindows[0], each later one starting 3 past the previous window's end.
         totemThreshold[idx] = GameCanvas.randomRange((idx == 0?0:LevelData.totemWindows[idx - 1]) + 3, LevelData.totemWindows[idx]);
      }

      // Unloads the previous pack before loading the new one, which happens only when the pack
      // changes.
      if(bgPack != currentBg) {
         if(currentBg != -1) {
            GameCanvas.instance.unloadPack(4 + currentBg);
         }

         GameCanvas.instance.loadPack(4 + bgPack, true);
         currentBg = bgPack;
      }

      // rollPreview fills the preview, then prepareDrop moves it into the falling queue and rolls
      // the next preview, so both exist from the first frame.
      showingQueue = false;
      rollPreview();
      prepareDrop();
      dropOffset = 0;
      uiState = 1;
      // Starts the cursor in the middle column, 4 of 8.
      setCursor(columns >> 1);
      refreshTop();
      dirtyCount = 0;
      // Levels 10 and 17 of mode 1 drop as many kind 6 tiles as the goal asks for, and
      // countRemovedTile counts only kind 6 there.
      if(gameMode == 1 && (level == 10 || level == 17)) {
         for(int idx = 0; idx < LevelData.puzzleGoals[level]; ++idx) {
            spawnTileAt(6);
         }
      }

      bonusActive = false;
      needsRedraw = true;
   }

   // Next wave in the endless modes: faster drops and a larger goal.
   private static void nextWave() {
      // wave counts the waves. Each wave cuts 50 ms per row, down to a floor of 41 ms, and
      // sets the goal to 20 + 2 * wave, for example 26 in wave 3.
      ++wave;
      switch(gameMode) {
      case 2:
         // Starts from dropDelayBase, not dropDelay, which may hold 41 during a fast drop. A base
         // of 1250 ms becomes 1200 ms in wave 1.
         dropDelay = dropDelayBase;
         dropDelay -= 50L;
         if(dropDelay < 41L) {
            dropDelay = 41L;
         }

         dropDelayBase = dropDelay;
         goalLeft = 20 + 2 * wave;
         return;
      case 3:
         dropDelay = dropDelayBase;
         dropDelay -= 50L;
         if(dropDelay < 41L) {
            dropDelay = 41L;
         }

         dropDelayBase = dropDelay;
         goalLeft = 20 + 2 * wave;

         // Mode 3 also marks the bottom waveClearRows[level] rows for removal, and compaction in
         // state 2 clears them.
         for(int col = 0; col < columns; ++col) {
            for(int row = 0; row < LevelData.waveClearRows[level]; ++row) {
               int tile;
               if((tile = board[col][row]) != -1) {
                  tileState[tile] = 8;
               }
            }
         }
      }

   }

   /**
    * Moves to the next level or ends the run. In mode 0, level 20 wins the game and in mode 1 it
    * shows panel 8. After every fifth level it first inserts panel 3 or 5, restoring level so the
    * panel's close re-enters here.
    */
   private static void advanceLevel() {
      uiState = 1;
      ++level;
      if(gameMode == 0 && level >= 20) {
         GameCanvas.instance.endGame(true);
      } else if(gameMode == 1 && level >= 20) {
         --level;
         pendingMenu = 0;
         showPanel(8);
      } else if(gameMode == 0 && pendingMenu == 2 && (level - 1) % 5 == 4) {
         --level;
         pendingMenu = 0;
         showPanel(3);
      } else if(gameMode == 1 && pendingMenu == 7 && (level - 1) % 5 == 4) {
         --level;
         pendingMenu = 0;
         showPanel(5);
      } else if(gameMode == 1) {
         GameCanvas.instance.selectLevel(level);
         // The record is saved without a board, so resumeGame restarts here at the stored level.
         saveGame(true);
      } else {
         saveGame(true);
         newGame(gameMode, level);
      }
   }

   // Fills the field with the given number of random tiles, discarding placements that would form a match.
   private static void fillBoard(int value) {
      // Fills the board with value random plain tiles, none forming a line, while suppressing
      // events and restoring score and spawnRange afterwards.
      try {
         int savedScore = score;
         // Searches the whole board, since the fill adds tiles everywhere.
         resetBounds();
         int savedSpawn = spawnRange;
         // Fill tiles use only the first four colours whatever the level's range.
         spawnRange = 4;
         boolean savedSuppress = suppressEvents;
         suppressEvents = true;
         // Number of completely filled bottom rows. Value 20 fills rows 0 and 1 (16 tiles) and
         // puts the other 4 in row 2 of four random columns.
         int half = value / 8;

         // Frees every tile id and empties every cell before the fill.
         for(int idx = 0; idx < 96; ++idx) {
            tileType[idx] = -1;
         }

         for(int col = 0; col < 8; ++col) {
            for(int row = 0; row < 12; ++row) {
               board[col][row] = -1;
            }
         }

         initializing = true;
         if(value != 0) {
            for(int col = 0; col < columns; ++col) {
               for(int row = 0; row < half; ++row) {
                  int newTile;
                  initTile(newTile = findFreeSlot(), 0, 0);
                  tilePos[newTile] = row * columns + col;
                  board[col][row] = newTile;
                  addDirty(newTile);
                  // A placement that completes a line is undone and retried in the same cell with
                  // a new random colour.
                  if(processMatches()) {
                     tileType[newTile] = -1;
                     tilePos[newTile] = -1;
                     board[col][row] = -1;
                     --row;
                  }
               }
            }

            for(int idx = 0; idx < value - half * columns; ++idx) {
               int newCol;
               int topRow;
               // Rejects columns taller than half, so each remaining tile lands in row half of a
               // column not yet used; the remainder is below 8, so a free column remains.
               while((topRow = topFreeRow(newCol = GameCanvas.randomInt(columns))) >= half + 1) {
                  ;
               }

               int newTile;
               initTile(newTile = findFreeSlot(), 0, 0);
               tilePos[newTile] = topRow * columns + newCol;
               board[newCol][topRow] = newTile;
               addDirty(newTile);
               if(processMatches()) {
                  tileType[newTile] = -1;
                  board[newCol][topRow] = -1;
                  tilePos[newTile] = -1;
                  --idx;
               }
            }
         }

         initializing = false;
         // Restores the caller's flags, then marks the whole board for redraw.
         suppressEvents = savedSuppress;
         resetDirty();
         boardDirty = true;
         spawnRange = savedSpawn;
         // Drops any points the fill would have added.
         score = savedScore;
      } catch (Exception caught) {
         caught.printStackTrace();
      }

   }

   /**
    * False when both groups are definite and differ, or either is -2; a -1 group on either side is
    * compatible with anything else. So (0, 0) and (-1, 3) match, (0, 2) and (-2, -2) do not.
    */
   private static boolean isCompatible(int group, int other) {
      if((tileGroup[other] != group && group != -1 && tileGroup[other] != -1 || group == -2 || tileGroup[other] == -2)) {
         return false;
      } else {
         return true;
      }
   }

   // Checks the recently changed tiles for lines in all four directions and marks matched tiles.
   private static boolean processMatches() {
      // Returns whether any tile was marked. The first pass seeds searches from the dirty tiles,
      // and the second does the removal accounting for every marked tile.
      boolean changed = false;
      // Campaign (mode 0) only: the first column holding three kind-2 pieces stacked directly
      // scores 500 once. totemBuilt stops further checks in this level.
      if(gameMode == 0 && !totemBuilt) {
         totemLoop:
         for(int col = scanMinCol; col < scanMaxCol; ++col) {
            // Stops three rows short of scanMaxRow so a three-high stack fits.
            for(int row = scanMinRow; row < scanMaxRow - 2; ++row) {
               int allTotem = 1;

               for(int step = 0; step < 3; ++step) {
                  int tileId;
                  if((tileId = board[col][row + step]) == -1 || tileType[tileId] != 2) {
                     allTotem = 0;
                     break;
                  }
               }

               if(allTotem != 0) {
                  totemBuilt = true;
                  changed = true;

                  for(int step = 0; step < 3; ++step) {
                     int tileId = board[col][row + step];
                     matchBuffer[step] = tileId;
                     tileState[tileId] = 1;
                  }

                  score += 500;
                  if(!suppressEvents) {
                     matchCells = matchBuffer;
                     matchLength = 3;
                     matchGroup = -2;
                     matchScore = 500;
                     matchBonus = 0;
                     showScorePopups();
                  }
                  break totemLoop;
               }
            }
         }
      }

      // Each dirty tile either starts a slide or seeds line searches in four directions.
      for(int idx = 0; idx < dirtyCount; ++idx) {
         int tile = dirtyCells[idx];
         int tileCol = columnOf(tile);
         int tileRow = rowOf(tile);
         // A new kind 7 slides left to the column just right of the nearest occupied cell in its
         // row, or to column 0. At column 5 with columns 4 and 3 empty and 2 occupied, it targets
         // column 3.
         if(tileType[tile] == 7 && tileState[tile] == 0) {
            for(int scan = tileCol - 1; scan >= -1; --scan) {
               if(scan == -1 || board[scan][tileRow] != -1) {
                  tileState[tile] = 7;
                  tileSlot[tile] = scan + 1;
                  changed = true;
                  break;
               }
            }
         }

         // Kind 8 mirrors this to the right, stopping left of the nearest occupied cell or at the
         // last column.
         if(tileType[tile] == 8 && tileState[tile] == 0) {
            for(int scan = tileCol + 1; scan <= columns; ++scan) {
               if(scan == columns || board[scan][tileRow] != -1) {
                  tileState[tile] = 7;
                  tileSlot[tile] = scan - 1;
                  changed = true;
                  break;
               }
            }
         }

         // Sliders never join lines, and every walk below stops at them.
         if(tileType[tile] != 7 && tileType[tile] != 8) {
            int lineCol = tileCol;
            int lineRow = tileRow;
            // A wildcard seed gets a second pass so it can join lines on either side. For red,
            // red, W, blue, blue, pass 0 adopts red on the left and scores red-red-W, then pass 1
            // walks left only over wildcards and scores W-blue-blue.
            int passes = 1;
            if(tileGroup[tile] == -1) {
               passes = 2;
            }

            for(int pass = 0; pass < passes; ++pass) {
               int group = tileGroup[tile];
               int startA = lineCol;
               int endA = lineCol;

               int leftTile;
               // Walks left from the seed. Pass 0 extends over compatible tiles and adopts the
               // first definite group it meets; pass 1 extends only over wildcards.
               for(int walk = lineCol - 1; walk >= scanMinCol && (leftTile = board[walk][lineRow]) != -1 && tileType[leftTile] != 8 && tileType[leftTile] != 7 && (pass == 0 && isCompatible(group, leftTile) || pass == 1 && tileGroup[leftTile] == -1); --walk) {
                  if(pass == 0) {
                     group = tileGroup[leftTile] == -1?group:tileGroup[leftTile];
                  }

                  startA = walk;
               }

               int rightTile;
               // Walks right over tiles compatible with the group found so far, adopting new
               // definite groups the same way.
               for(int walk = lineCol + 1; walk < scanMaxCol && (rightTile = board[walk][lineRow]) != -1 && tileType[rightTile] != 8 && tileType[rightTile] != 7 && isCompatible(group, rightTile); ++walk) {
                  group = tileGroup[rightTile] == -1?group:tileGroup[rightTile];
                  endA = walk;
               }

               // Three or more cells in the run make a candidate line for matchLine.
               if(endA - startA >= 2) {
                  boolean anyUntouchedA = false;

                  for(int pos = startA; pos <= endA; ++pos) {
                     matchBuffer[pos - startA] = board[pos][lineRow];
                     if(tileState[matchBuffer[pos - startA]] == 0) {
                        anyUntouchedA = true;
                     }
                  }

                  // Skips a run whose cells are all marked already, for example the same line
                  // found again from another dirty tile, so it is not scored twice.
                  if(anyUntouchedA) {
                     changed |= matchLine(matchBuffer, endA - startA + 1, 0, group);
                  }
               }

               // Same search vertically: down from the seed, then up.
               int groupB = tileGroup[tile];
               int startB = lineRow;
               int endB = lineRow;

               int belowTile;
               for(int walkB = lineRow - 1; walkB >= scanMinRow && (belowTile = board[lineCol][walkB]) != -1 && tileType[belowTile] != 8 && tileType[belowTile] != 7 && (pass == 0 && isCompatible(groupB, belowTile) || pass == 1 && tileGroup[belowTile] == -1); --walkB) {
                  if(pass == 0) {
                     groupB = tileGroup[belowTile] == -1?groupB:tileGroup[belowTile];
                  }

                  startB = walkB;
               }

               int aboveTile;
               for(int walkB = lineRow + 1; walkB < scanMaxRow && (aboveTile = board[lineCol][walkB]) != -1 && tileType[aboveTile] != 8 && tileType[aboveTile] != 7 && isCompatible(groupB, aboveTile); ++walkB) {
                  groupB = tileGroup[aboveTile] == -1?groupB:tileGroup[aboveTile];
                  endB = walkB;
               }

               if(endB - startB >= 2) {
                  boolean anyUntouchedB = false;

                  for(int pos = startB; pos <= endB; ++pos) {
                     matchBuffer[pos - startB] = board[lineCol][pos];
                     if(tileState[matchBuffer[pos - startB]] == 0) {
                        anyUntouchedB = true;
                     }
                  }

                  if(anyUntouchedB) {
                     changed |= matchLine(matchBuffer, endB - startB + 1, 1, groupB);
                  }
               }

               // Rising diagonal: walks down-left, then up-right. diagCol and diagRow end at its
               // bottom-left cell.
               int groupD = tileGroup[tile];
               int diagCol = lineCol;
               int diagEnd = lineCol;
               int diagRow = lineRow;
               int diagStepCol = lineCol - 1;

               int diagWalk;
               for(int diagRowWalk = lineRow - 1; diagRowWalk >= scanMinRow && diagStepCol >= scanMinCol && (diagWalk = board[diagStepCol][diagRowWalk]) != -1 && tileType[diagWalk] != 8 && tileType[diagWalk] != 7 && (pass == 0 && isCompatible(groupD, diagWalk) || pass == 1 && tileGroup[diagWalk] == -1); --diagRowWalk) {
                  if(pass == 0) {
                     groupD = tileGroup[diagWalk] == -1?groupD:tileGroup[diagWalk];
                  }

                  diagCol = diagStepCol--;
                  diagRow = diagRowWalk;
               }

               int diagRowUp = lineRow + 1;

               for(int diagColUp = lineCol + 1; diagRowUp < scanMaxRow && diagColUp < scanMaxCol && (diagWalk = board[diagColUp][diagRowUp]) != -1 && tileType[diagWalk] != 8 && tileType[diagWalk] != 7 && isCompatible(groupD, diagWalk); ++diagRowUp) {
                  groupD = tileGroup[diagWalk] == -1?groupD:tileGroup[diagWalk];
                  diagEnd = diagColUp++;
               }

               if(diagEnd - diagCol >= 2) {
                  boolean anyUntouchedD = false;

                  for(int pos = diagCol; pos <= diagEnd; ++pos) {
                     // The cell at column pos sits pos - diagCol rows above the bottom-left end.
                     matchBuffer[pos - diagCol] = board[pos][diagRow + (pos - diagCol)];
                     if(tileState[matchBuffer[pos - diagCol]] == 0) {
                        anyUntouchedD = true;
                     }
                  }

                  if(anyUntouchedD) {
                     changed |= matchLine(matchBuffer, diagEnd - diagCol + 1, 2, groupD);
                  }
               }

               // Falling diagonal: walks up-left, then down-right. antiCol and antiRow end at its
               // top-left cell, and rows drop as columns grow.
               int groupE = tileGroup[tile];
               int antiCol = lineCol;
               int antiEnd = lineCol;
               int antiRow = lineRow;
               int antiRowUp = lineRow + 1;

               int antiWalk;
               for(int antiColWalk = lineCol - 1; antiRowUp < scanMaxRow && antiColWalk >= scanMinCol && (antiWalk = board[antiColWalk][antiRowUp]) != -1 && tileType[antiWalk] != 8 && tileType[antiWalk] != 7 && (pass == 0 && isCompatible(groupE, antiWalk) || pass == 1 && tileGroup[antiWalk] == -1); ++antiRowUp) {
                  if(pass == 0) {
                     groupE = tileGroup[antiWalk] == -1?groupE:tileGroup[antiWalk];
                  }

                  antiCol = antiColWalk--;
                  antiRow = antiRowUp;
               }

               int antiRowDown = lineRow - 1;

               for(int antiColDown = lineCol + 1; antiRowDown >= scanMinRow && antiColDown < scanMaxCol && (antiWalk = board[antiColDown][antiRowDown]) != -1 && tileType[antiWalk] != 8 && tileType[antiWalk] != 7 && isCompatible(groupE, antiWalk); --antiRowDown) {
                  groupE = tileGroup[antiWalk] == -1?groupE:tileGroup[antiWalk];
                  antiEnd = antiColDown++;
               }

               if(antiEnd - antiCol >= 2) {
                  boolean anyUntouchedE = false;

                  for(int pos = antiCol; pos <= antiEnd; ++pos) {
                     matchBuffer[pos - antiCol] = board[pos][antiRow - (pos - antiCol)];
                     if(tileState[matchBuffer[pos - antiCol]] == 0) {
                        anyUntouchedE = true;
                     }
                  }

                  if(anyUntouchedE) {
                     changed |= matchLine(matchBuffer, antiEnd - antiCol + 1, 2, groupE);
                  }
               }
            }
         } else if(gameMode == 1 && level == 12) {
            goalLeft -= Math.abs(tileSlot[tile] - tileCol);
         }
      }

      dirtyCount = 0;
      // Removal accounting runs only when something changed and events are on, over the scan
      // rectangle.
      if(changed && !suppressEvents) {
         for(int col = scanMinCol; col < scanMaxCol; ++col) {
            for(int row = scanMinRow; row < scanMaxRow; ++row) {
               int tile;
               if((tile = board[col][row]) != -1 && tileState[tile] != 0) {
                  // A kind 10 matched for the first time is unmarked and armed (slot 1), so it
                  // stays on the board and blasts on its next line.
                  if(tileState[tile] == 1 && tileType[tile] == 10 && tileSlot[tile] == 0) {
                     tileState[tile] = 0;
                     tileSlot[tile] = 1;
                     markDirty(col, row);
                  } else {
                     // Tiles hit by a special or a blast give 5 points unless they were also in a
                     // scored line. They then fall through, like line tiles, to countRemovedTile.
                     switch(tileState[tile]) {
                     case 2:
                     case 3:
                     case 4:
                     case 5:
                     case 6:
                     case 8:
                        if(!tileSeen[tile]) {
                           score += 5;
                        }
                     default:
                        countRemovedTile(tile);
                     }
                  }
               }
            }
         }
      }

      // The combo count survives as long as each drop produces a line. A drop that produces none
      // (landPiece sets lastMatchFailed) resets it.
      if(lastMatchFailed && !changed) {
         cascadeCount = 0;
      }

      lastMatchFailed = false;
      return changed;
   }

   /**
    * First frees every marked tile, then lets each column fall so no gaps remain.
    */
   private static void compactColumns() {
      for(int col = 0; col < columns; ++col) {
         for(int row = 0; row < rows; ++row) {
            int tile;
            if((tile = board[col][row]) != -1 && tileState[tile] != 0) {
               markDirty(col, row);
               tileType[tile] = -1;
               board[col][row] = -1;
            }
         }
      }

      // Gravity per column: writeRow is the next cell to fill. Tiles at rows 0, 2 and 3 end at
      // rows 0, 1 and 2.
      for(int col = 0; col < columns; ++col) {
         int writeRow = 0;

         for(int row = 0; row < rows; ++row) {
            if(board[col][row] != -1) {
               if(row > writeRow) {
                  board[col][writeRow] = board[col][row];
                  int movedTile = board[col][row];
                  tilePos[board[col][writeRow]] = writeRow * columns + col;
                  // Moved tiles rejoin the dirty list, so the next processMatches checks them for
                  // new lines.
                  addDirty(movedTile);
                  // Hidden until their kind 16 fall effect arrives, which shows them again and
                  // marks their cell for redraw.
                  tileVisible[movedTile] = false;
                  addEffect(16, tilePosX(col), tilePosY(row), tilePosX(col), tilePosY(writeRow), tileType[movedTile], tileGroup[movedTile], tileSlot[movedTile], new Integer(movedTile));
                  board[col][row] = -1;
                  markDirty(col, writeRow);
                  markDirty(col, row);
               }

               ++writeRow;
            }
         }
      }

      boardDirty = true;
   }

   // Settles a sliding tile into the column stored in its slot value.
   private static void settleSlider(int tile) {
      // The tile's current cell; the slide target is in tileSlot.
      int col = columnOf(tile);
      int row = rowOf(tile);
      if(tileSlot[tile] != col) {
         int moved = board[col][row];
         board[tileSlot[tile]][row] = moved;
         tilePos[moved] = row * columns + tileSlot[tile];
         addDirty(moved);
         board[col][row] = -1;
      }

      // The slider ends as a plain kind 0 tile keeping its group and joins the dirty list, so it
      // can complete lines where it stops.
      tileType[tile] = 0;
      tileState[tile] = 0;
      tilePos[tile] = row * columns + tileSlot[tile];
      tileVisible[tile] = true;
      tileAnimating[tile] = false;
      tileFrame[tile] = 0;
      addDirty(board[tileSlot[tile]][row]);
      markDirty(tileSlot[tile], row);
      boardDirty = true;
   }

   /**
    * Scores one candidate line of cellCount tiles in the given direction (0 horizontal, 1
    * vertical, 2 diagonal). It marks the tiles and triggers specials inside it, and returns false
    * when the mode's rules reject the line.
    */
   private static boolean matchLine(int[] cells, int cellCount, int direction, int matchedGroup) {
      if(cellCount < 3) {
         return false;
      } else {
         // Per-level limits: mode 1 level 9 accepts only horizontal lines, 16 only diagonal, 18
         // needs four. Mode 3 levels 0, 1 and 2 accept only horizontal, diagonal or vertical
         // lines, levels 3 and 4 need four and five.
         int minLength = 3;
         if(gameMode == 1) {
            if(level == 9 && direction != 0) {
               return false;
            }

            if(level == 16 && direction != 2) {
               return false;
            }

            if(level == 18) {
               minLength = 4;
            }
         } else if(gameMode == 3) {
            switch(level) {
            case 0:
               if(direction != 0) {
                  return false;
               }
               break;
            case 1:
               if(direction != 2) {
                  return false;
               }
               break;
            case 2:
               if(direction != 1) {
                  return false;
               }
               break;
            case 3:
               minLength = 4;
               break;
            case 4:
               minLength = 5;
            }
         }

         if(cellCount < minLength) {
            return false;
         } else {
            for(int cellIdx = 0; cellIdx < cellCount; ++cellIdx) {
               tileSeen[cells[cellIdx]] = true;
               switch(tileType[cells[cellIdx]]) {
               // A row blast marks every tile of the row: 2 left of the special so it flies left,
               // 3 from it rightward; the special itself is then set to 1 below.
               case 3:
                  score += 50;
                  int tileCol = columnOf(cells[cellIdx]);
                  int tileRow = rowOf(cells[cellIdx]);

                  for(int scan = 0; scan < columns; ++scan) {
                     int neighbour;
                     if((neighbour = board[scan][tileRow]) != -1) {
                        tileState[neighbour] = scan < tileCol?2:3;
                     }
                  }

                  break;
               // A column blast marks tiles below the special 5 and the rest 4, matching their
               // fly-off directions.
               case 4:
                  score += 50;
                  tileCol = columnOf(cells[cellIdx]);
                  tileRow = rowOf(cells[cellIdx]);

                  for(int scan = 0; scan < rows; ++scan) {
                     int neighbour;
                     if((neighbour = board[tileCol][scan]) != -1) {
                        tileState[neighbour] = scan < tileRow?5:4;
                     }
                  }

                  break;
               // Marks every tile on the board of the line's group with 6.
               case 5:
                  score += 50;

                  for(int col = 0; col < columns; ++col) {
                     for(int row = 0; row < rows; ++row) {
                        int same;
                        if((same = board[col][row]) != -1 && tileGroup[same] == matchedGroup) {
                           tileState[same] = 6;
                        }
                     }
                  }

                  break;
               // Drops four plain tiles from above unless this tile was already in a line.
               case 9:
                  if(tileState[cells[cellIdx]] != 1) {
                     for(int k = 0; k < 4; ++k) {
                        spawnTileAt(0);
                     }
                  }

                  break;
               // An unarmed kind 10 is only marked here and then armed by processMatches. An armed
               // one pays 100 and marks its row and the two below, across every column, with 8.
               case 10:
                  if(tileSlot[cells[cellIdx]] == 0) {
                     break;
                  }

                  score += 100;
                  tileRow = rowOf(cells[cellIdx]);

                  for(int col = 0; col < columns; ++col) {
                     for(int row = tileRow - 2; row <= tileRow; ++row) {
                        int neighbour;
                        if(row >= 0 && (neighbour = board[col][row]) != -1) {
                           tileState[neighbour] = 8;
                        }
                     }
                  }

                  break;
               // Plain tiles are marked only while unmarked, so a state set by a special wins.
               // While fillBoard fills the board nothing is marked.
               default:
                  if(!initializing && tileState[cells[cellIdx]] == 0) {
                     break;
                  }
                  continue;
               }

               // Reached by every special case and by plain tiles when the default case breaks.
               tileState[cells[cellIdx]] = 1;
            }

            if(!suppressEvents) {
               countLineTowardGoal(cells, cellCount, direction);
               int extraSize;
               // Caps the index at 3: length 3 uses linePoints[0], 5 uses [2] and 6 or more [3].
               if((extraSize = cellCount - 3) >= 4) {
                  extraSize = 3;
               }

               int baseBonus = LevelData.linePoints[extraSize];
               score += baseBonus;
               int comboBonus = 0;
               ++cascadeCount;
               // From the third line in a streak a combo bonus applies: cascadeCount 4 reads
               // comboBonus[1], and 10 or more read comboBonus[7].
               if(cascadeCount >= 3) {
                  int comboIdx;
                  if(cascadeCount - 3 < 8) {
                     comboIdx = cascadeCount - 3;
                  } else {
                     comboIdx = 7;
                  }

                  comboBonus = LevelData.comboBonus[comboIdx];
               }

               score += comboBonus;
               matchCells = cells;
               matchLength = cellCount;
               matchGroup = matchedGroup;
               matchScore = baseBonus;
               matchBonus = comboBonus;
               showScorePopups();
            }

            return true;
         }
      }
   }

   // Applies the level goal rules of the puzzle mode to a finished match.
   private static void countLineTowardGoal(int[] cells, int cellCount, int direction) {
      switch(gameMode) {
      case 1:
         // Counts matches toward the goal per level. Cases that break decrement goalLeft once per
         // match, and cases that return do not. Level 1 counts horizontal lines, 7 vertical, 9
         // horizontal, 11 and 16 diagonal, 13 lines of 5 or more, and 18 lines of 4 or more.
         switch(level) {
         case 1:
            if(direction == 0) {
               break;
            }

            return;
         case 2:
            // Level 2 decrements once for each kind 3 or kind 4 tile in the line.
            for(int idx = 0; idx < cellCount; ++idx) {
               if(tileType[cells[idx]] == 3 || tileType[cells[idx]] == 4) {
                  --goalLeft;
               }
            }

            return;
         case 3:
            // Level 3 counts each line holding a group 1 tile once; level 5 does the same for
            // lines holding an armed, matched kind 10.
            for(int idx = 0; idx < cellCount; ++idx) {
               if(tileGroup[cells[idx]] == 1) {
                  --goalLeft;
                  break;
               }
            }
            return;
         case 5:
            for(int idx = 0; idx < cellCount; ++idx) {
               if(tileType[cells[idx]] == 10 && tileState[cells[idx]] == 1 && tileSlot[cells[idx]] == 1) {
                  --goalLeft;
                  break;
               }
            }
            return;
         case 6:
            // On level 6 the first group 1 or group 2 tile decides: group 1 speeds every drop by
            // 80 ms per row (down to 41), group 2 slows it by 80 ms, with floating text at the
            // line's middle cell.
            for(int idx = 0; idx < cellCount; ++idx) {
               if(tileGroup[cells[idx]] == 1) {
                  dropDelayBase -= 80L;
                  if(dropDelayBase < 41L) {
                     dropDelayBase = 41L;
                  }

                  dropDelay = dropDelayBase;
                  int mid;
                  int midEffectX = tilePosX(columnOf(mid = cells[cellCount >> 1]));
                  addEffect(9, midEffectX, tilePosY(rowOf(mid)), midEffectX, 0, -1, 1, 0, GameCanvas.instance.getStrings(62).getString(10));
                  break;
               }

               if(tileGroup[cells[idx]] == 2) {
                  dropDelayBase += 80L;
                  dropDelay = dropDelayBase;
                  int mid;
                  int midEffectX = tilePosX(columnOf(mid = cells[cellCount >> 1]));
                  addEffect(9, midEffectX, tilePosY(rowOf(mid)), midEffectX, 0, -1, 2, 0, GameCanvas.instance.getStrings(62).getString(11));
                  break;
               }
            }
            return;
         case 7:
            if(direction == 1) {
               break;
            }

            return;
         case 8:
            // On level 8 a line containing a group 3 tile drops two kind 6 tiles.
            for(int idx = 0; idx < cellCount; ++idx) {
               if(tileGroup[cells[idx]] == 3) {
                  spawnTileAt(6);
                  spawnTileAt(6);
                  break;
               }
            }

            return;
         case 9:
            if(direction != 0) {
               return;
            }
            break;
         case 11:
         case 16:
            if(direction != 2) {
               return;
            }
            break;
         case 13:
            if(cellCount < 5) {
               return;
            }
            break;
         case 18:
            if(cellCount < 4) {
               return;
            }
            break;
         default:
            return;
         }

         --goalLeft;
         break;
      default:
         break;
      }
   }

   /**
    * Floats the line score, the combo bonus and one label per special tile from the line's middle
    * cell. matchGroup picks the text style, and addEffect shows values outside 0..6, such as -2
    * for the totem, as 6.
    */
   private static boolean showScorePopups() {
      String first = "+" + matchScore;
      int popX = tilePosX(columnOf(matchCells[matchLength >> 1]));
      int popY = tilePosY(rowOf(matchCells[matchLength >> 1]));
      addEffect(9, popX, popY, -10000, -10000, -1, matchGroup, 0, first);
      GameCanvas.playSound(68);
      StringTable table = GameCanvas.instance.getStrings(62);
      if(matchBonus > 0) {
         String bonusText;
         // From the eleventh line in a streak a fixed message replaces the count and bonus text.
         if(cascadeCount >= 11) {
            bonusText = table.getString(8);
         } else {
            String cascadeName = table.getString(9);
            bonusText = cascadeName + " (X" + cascadeCount + ") +" + matchBonus;
         }

         GameCanvas.playSound(69);
         addEffect(9, popX, popY, -10000, -10000, -1, 6, 0, bonusText);
      }

      for(int idx = 0; idx < matchLength; ++idx) {
         switch(tileType[matchCells[idx]]) {
         case 3:
         case 4:
            addEffect(9, popX, popY, -10000, -10000, -1, matchGroup, 0, table.getString(5) + " +50");
            GameCanvas.playSound(70);
            break;
         case 5:
            addEffect(9, popX, popY, -10000, -10000, -1, matchGroup, 0, table.getString(6) + " +50");
            GameCanvas.playSound(70);
            break;
         case 10:
            if(tileState[matchCells[idx]] == 1 && tileSlot[matchCells[idx]] == 1) {
               addEffect(9, popX, popY, -10000, -10000, -1, matchGroup, 0, table.getString(7) + " +100");
            }
         }

         // The label loop stops after the first kind 2 cell of the line.
         if(tileType[matchCells[idx]] == 2) {
            break;
         }
      }

      return true;
   }

   /**
    * Counts one removed tile toward the goal by decrementing goalLeft. Modes 0 and 2 count every
    * tile except slid ones (state 7), and mode 3 every tile except blast tiles (state 8). In mode
    * 1, level 4 counts every tile; 8, 15 and 19 count all but slid tiles; 10 and 17 count only
    * kind 6; other levels count none.
    */
   private static void countRemovedTile(int tile) {
      switch(gameMode) {
      case 0:
      case 2:
         if(tileState[tile] != 7) {
            break;
         }

         return;
      case 1:
         switch(level) {
         case 4:
            --goalLeft;
            return;
         case 8:
         case 15:
         case 19:
            if(tileState[tile] != 7) {
               --goalLeft;
               return;
            }

            return;
         case 10:
         case 17:
            if(tileType[tile] == 6) {
               --goalLeft;
               return;
            }

            return;
         default:
            return;
         }
      case 3:
         if(tileState[tile] != 8) {
            break;
         }

         return;
      default:
         return;
      }

      --goalLeft;
   }

   // Moves the preview pieces into the falling queue and rolls a new preview.
   private static void prepareDrop() {
      showingQueue = true;
      queueDone = false;
      dropRow = rows;
      // A full cursor column leaves no room for the new piece, which ends the level as an
      // overflow.
      if(dropRow == topFreeRow(cursorCol)) {
         queueDone = true;
         noMoreDrops = true;
      }

      // Restores the normal speed after a fast drop of the previous piece.
      dropDelay = dropDelayBase;
      queueSize = previewCount;

      for(int idx = 0; idx < queueSize; ++idx) {
         queuedKind[idx] = previewKind[idx];
         queuedGroup[idx] = previewGroup[idx];
         queuedState[idx] = previewState[idx];
         queuedDir[idx] = previewDir[idx];
      }

      rollPreview();
      // The first drop step is timed from now.
      lastTickTime = System.currentTimeMillis();
      needsHudRedraw = true;
   }

   /**
    * Turns the falling queue into board tiles stacked upward from the top free row in queue order,
    * index 0 lowest. Pieces that would pass the top row are not placed and set noMoreDrops.
    */
   private static void landPiece() {
      showingQueue = false;
      dropRow = topFreeRow(cursorCol);

      for(int idx = 0; idx < queueSize; ++idx) {
         if(dropRow + idx < rows) {
            int newTile = findFreeSlot();
            tileType[newTile] = queuedKind[idx];
            tileState[newTile] = queuedState[idx];
            tileGroup[newTile] = queuedGroup[idx];
            tileSlot[newTile] = queuedDir[idx];
            tilePos[newTile] = (dropRow + idx) * columns + cursorCol;
            tileSeen[newTile] = false;
            tileVisible[newTile] = true;
            tileAnimating[newTile] = false;
            tileFrame[newTile] = 0;
            // Wildcards start animating on landing.
            if(tileType[newTile] == 1) {
               tileAnimating[newTile] = true;
            }

            markDirty(cursorCol, dropRow + idx);
            board[cursorCol][dropRow + idx] = newTile;
            addDirty(newTile);
         } else {
            noMoreDrops = true;
         }
      }

      boardDirty = true;
      // Marks a drop for processMatches, which resets the combo if the drop forms no line.
      lastMatchFailed = true;
      // On mode 1 level 4 each landed piece adds to goalLeft and each removed tile subtracts, so
      // goalLeft tracks tiles added against tiles removed.
      if(gameMode == 1 && level == 4) {
         goalLeft += queueSize;
      }

   }

   /**
    * Lowers the piece by steps rows unless that reaches the stack. With dropRow 12 and top free
    * row 3, steps 2 gives 10 and true; steps 9 stops at row 3 and returns false, meaning the piece
    * has landed.
    */
   private static boolean lowerPiece(int steps) {
      int topRow = topFreeRow(cursorCol);
      if(dropRow - steps > topRow) {
         dropRow -= steps;
         return true;
      } else {
         dropRow = topRow;
         return false;
      }
   }

   // Rolls the next preview pieces, rerolling while all of them share one group.
   private static void rollPreview() {
      // The preview arrays hold three entries, so previewCount must stay within 1..3. Level 4 of
      // mode 1 uses single pieces.
      previewCount = GameCanvas.randomRange(1, 4);
      if(gameMode == 1 && level == 4) {
         previewCount = 1;
      }

      int spawnNow = -1;
      int nextCountdown;
      // specialCountdown counts previews until the next special. At 0, one slot gets a special and
      // the countdown restarts from randomRange(4, 8).
      if(specialCountdown == 0) {
         spawnNow = GameCanvas.randomInt(previewCount);
         nextCountdown = GameCanvas.randomRange(4, 8);
      } else {
         nextCountdown = specialCountdown - 1;
      }

      // The countdown moves once per preview, reroll or not.
      specialCountdown = nextCountdown;

      boolean allSame;
      do {
         for(int slot = 0; slot < previewCount; ++slot) {
            int kind = 0;
            // Totem pieces take priority once piecesPreviewed reaches the next totem's threshold.
            // This applies only where specialWeights[1] is non-zero, up to three per level, and it
            // cancels the special for this preview.
            if(specialWeights[1] != 0 && totemsBuilt < 3 && piecesPreviewed >= totemThreshold[totemsBuilt]) {
               kind = 2;
               spawnNow = -1;
            } else if(spawnNow == slot) {
               if(pendingSpecial != -1) {
                  kind = pendingSpecial;
                  pendingSpecial = -1;
               } else {
                  // specialWeights are weights for kind index + 1, and index 1 (kind 2, the totem
                  // piece) is zeroed during the pick. Example: weights 2 at index 0 and 1 at index
                  // 2 give kind 1 for pick 0 or 1 and kind 3 for pick 2. If every weight is 0 the
                  // slot stays kind 0.
                  int savedSpecial = specialWeights[1];
                  specialWeights[1] = 0;
                  int totalWeight = 0;

                  for(int counter = 0; counter < 10; ++counter) {
                     totalWeight += specialWeights[counter];
                  }

                  if(totalWeight > 0) {
                     int pick = GameCanvas.randomInt(totalWeight);
                     int cumulative = 0;

                     for(int counter = 0; counter < 10; ++counter) {
                        if(pick >= cumulative && pick < cumulative + specialWeights[counter]) {
                           kind = 1 + counter;
                           break;
                        }

                        cumulative += specialWeights[counter];
                     }
                  }

                  specialWeights[1] = savedSpecial;
               }
            }

            // Target 1 writes into the preview arrays at this slot.
            initTile(slot, kind, 1);
            // Counted as the piece is drawn, so a rerolled totem still uses up one of the three.
            if(kind == 2) {
               ++totemsBuilt;
            }
         }

         // Reroll test. Two pieces reroll when both groups are equal. Three reroll when every
         // non-wildcard piece shares one group, as in A,A,A, W,A,A or A,W,A; a single piece never
         // rerolls.
         int firstDir = previewGroup[0];
         allSame = false;

         for(int slot = 1; slot < previewCount; ++slot) {
            if(firstDir == -1 && previewCount >= 3) {
               firstDir = previewGroup[slot];
            }

            if(previewGroup[slot] != firstDir && (previewGroup[slot] != -1 || previewCount < 3)) {
               allSame = false;
               break;
            }

            allSame = true;
         }
      } while(allSame);

      // Pieces from every roll count toward the totem thresholds.
      piecesPreviewed += previewCount;
   }

   /**
    * Rotates the falling queue by one: the bottom piece moves to the top and the others shift
    * down, so [A, B, C] becomes [B, C, A]. Returns false for a single piece.
    */
   private static boolean rotateQueue() {
      if(queueSize > 1) {
         int keepDir = queuedDir[0];
         int keepState = queuedState[0];
         int keepKind = queuedKind[0];
         int keepSub = queuedGroup[0];

         for(int idx = 0; idx < queueSize - 1; ++idx) {
            queuedDir[idx] = queuedDir[idx + 1];
            queuedState[idx] = queuedState[idx + 1];
            queuedKind[idx] = queuedKind[idx + 1];
            queuedGroup[idx] = queuedGroup[idx + 1];
         }

         queuedDir[queueSize - 1] = keepDir;
         queuedState[queueSize - 1] = keepState;
         queuedKind[queueSize - 1] = keepKind;
         queuedGroup[queueSize - 1] = keepSub;
         return true;
      } else {
         return false;
      }
   }

   // Initialises a tile of the given kind on the board (0), in the preview (1) or in a falling slot (2).
   private static void initTile(int idx, int kind, int target) {
      int group = 0;
      int dir = 0;
      // Picks the group by kind. Plain, 5, 7 and 8 use spawnRange, while 3, 4 and 9 always use the
      // first four groups; kind 1 is the wildcard and 10 uses group 2.
      switch(kind) {
      case 0:
      case 5:
      case 7:
      case 8:
         group = GameCanvas.randomInt(spawnRange);
         break;
      case 1:
         group = -1;
         break;
      case 2:
         // A totem piece takes its index from totemsBuilt, then falls through to the unmatchable
         // group -2 shared with kind 6.
         dir = totemsBuilt;
      case 6:
         group = -2;
         break;
      case 3:
      case 4:
      case 9:
         group = GameCanvas.randomInt(4);
         break;
      case 10:
         group = 2;
      }

      switch(target) {
      case 0:
         tileType[idx] = kind;
         tileGroup[idx] = group;
         tileState[idx] = 0;
         tileSlot[idx] = dir;
         tileSeen[idx] = false;
         tileVisible[idx] = true;
         tileAnimating[idx] = false;
         tileFrame[idx] = 0;
         break;
      case 1:
         previewKind[idx] = kind;
         previewState[idx] = 0;
         previewGroup[idx] = group;
         previewDir[idx] = dir;
         break;
      case 2:
         slotKind[idx] = kind;
         slotState[idx] = 0;
         slotGroup[idx] = group;
         slotDir[idx] = dir;
         break;
      }
   }

   /**
    * Drops one tile of the given kind from above the screen into a random column. Nothing happens
    * when all 24 slots are busy or that column is full.
    */
   private static void spawnTileAt(int kind) {
      int freeSlot;
      for(freeSlot = 0; freeSlot < 24 && slotUsed[freeSlot]; ++freeSlot) {
         ;
      }

      int randomCol;
      if(freeSlot < 24 && topFreeRow(randomCol = GameCanvas.randomInt(columns)) < rows) {
         slotUsed[freeSlot] = true;
         initTile(freeSlot, kind, 2);
         slotPos[freeSlot] = randomCol;
         if(!suppressEvents) {
            int effX = tilePosX(slotPos[freeSlot]);
            int effY = tilePosY(0);
            // Starts at a random height above the screen; the slot index rides in the effect's
            // phase so updateEffects can land it.
            addEffect(7, effX, -16 - 4 * GameCanvas.randomInt(16), effX, effY, slotKind[freeSlot], slotGroup[freeSlot], freeSlot, null);
            GameCanvas.playSound(-1);
         }
      }

   }

   /**
    * Lands the tile of a falling slot on top of its column and frees the slot. Returns the new
    * tile id, or -1 when the slot is unused or the column is now full.
    */
   private static int placeSlotTile(int slotIdx) {
      int slotCol;
      int rowTop;
      if(slotUsed[slotIdx] && (rowTop = topFreeRow(slotCol = slotPos[slotIdx])) < rows) {
         int newTile = findFreeSlot();
         board[slotCol][rowTop] = newTile;
         addDirty(newTile);
         tileType[newTile] = slotKind[slotIdx];
         tileGroup[newTile] = slotGroup[slotIdx];
         tileState[newTile] = slotState[slotIdx];
         tileSlot[newTile] = slotDir[slotIdx];
         tilePos[newTile] = rowTop * columns + slotCol;
         tileVisible[newTile] = true;
         tileAnimating[newTile] = false;
         // The new tile's frame is set to -1.
         tileFrame[newTile] = -1;
         slotUsed[slotIdx] = false;
         markDirty(slotCol, rowTop);
         boardDirty = true;
         return newTile;
      }

      return -1;
   }

   /**
    * When timed drops are on, drops one tile once elapsedMs passes nextPopTime, then schedules the
    * next between half and one and a half intervals later, about 3 to 9 s for an interval of 6000.
    * With nextPopTime at -1 the first call after a level start drops one at once.
    */
   private static void dropTimedTiles() {
      if(popInterval != -1) {
         if(elapsedMs > nextPopTime) {
            spawnTileAt(popSlot);
            nextPopTime = -1;
         }

         if(nextPopTime == -1) {
            nextPopTime = elapsedMs + GameCanvas.randomRange(popInterval / 2, popInterval * 3 / 2);
         }
      }

   }

   /**
    * Lowest free tile id within the current board size, or -1 when all ids are taken.
    */
   private static int findFreeSlot() {
      for(int idx = 0; idx < columns * rows; ++idx) {
         if(tileType[idx] == -1) {
            return idx;
         }
      }

      return -1;
   }

   /**
    * Counts cells that are empty, marked for removal or holding a wall (kind 11); the result
    * drives the level-end score and the wall payout.
    */
   private static int countEmptyCells() {
      int empty = 0;

      for(int row = 0; row < rows; ++row) {
         for(int col = 0; col < columns; ++col) {
            if(board[col][row] == -1 || tileState[board[col][row]] != 0 || tileType[board[col][row]] == 11) {
               ++empty;
            }
         }
      }

      return empty;
   }

   /**
    * Lowest empty row of a column, or rows when it is full. It equals the stack height because
    * compactColumns keeps columns gap-free.
    */
   private static int topFreeRow(int col) {
      for(int row = 0; row < rows; ++row) {
         if(board[col][row] == -1) {
            return row;
         }
      }

      return rows;
   }

   private static int columnOf(int tile) {
      return tilePos[tile] % columns;
   }

   private static int rowOf(int tile) {
      return tilePos[tile] / columns;
   }

   /**
    * While a piece falls, moving is refused into a column whose stack reaches dropRow or higher,
    * so the piece never overlaps tiles. With dropRow 7, a column of height 7 is refused and one of
    * height 6 accepted.
    */
   private static void setCursor(int col) {
      int freeRow = topFreeRow(col);
      if(!showingQueue || freeRow < dropRow) {
         cursorCol = col;
         cursorRow = freeRow;
      }

   }

   private static void refreshTop() {
      cursorRow = topFreeRow(cursorCol);
   }

   // Starts an effect in the first free slot; -10000 as target means "stay at the start position".
   private static int addEffect(int kind, int x, int y, int targetX, int targetY, int arg1, int arg2, int phase, Object payload) {
      // Reuses the first free slot below effectCount, else appends a slot and raises effectCount.
      // Returns the slot index.
      int slot = 0;
      int foundFree = 0;

      for(int idx = 0; idx < effectCount; ++idx) {
         if(effectType[idx] == 0) {
            slot = idx;
            foundFree = 1;
            break;
         }
      }

      if(foundFree == 0) {
         slot = effectCount;
         ++effectCount;
      }

      effectType[slot] = kind;
      effectX[slot] = x;
      effectY[slot] = y;
      if(targetX != -10000) {
         effectTargetX[slot] = targetX;
         effectTargetY[slot] = targetY;
      } else {
         effectTargetX[slot] = x;
         effectTargetY[slot] = y;
      }

      // Default speed of 2 pixels per move; kinds in the switch below may change it.
      effectSpeed[slot] = 2;
      effectFrame[slot] = 0;
      // An arg1 of -1 leaves effectArg1 and effectArg2 as the slot's previous occupant left them.
      // Kind 9 sets effectArg2 itself below.
      if(arg1 != -1) {
         effectArg1[slot] = arg1;
         effectArg2[slot] = arg2;
      }

      effectPhase[slot] = phase;
      if(payload != null) {
         effectPayload[slot] = payload;
      } else {
         effectPayload[slot] = "";
      }

      // Frame-driven kinds use effectTime as a counter from 0; time-driven kinds store a start
      // time below.
      effectTime[slot] = 0L;
      effectCounter[slot] = 0;
      switch(kind) {
      case 1:
         effectTime[slot] = System.currentTimeMillis();
         effectSpeed[slot] = GameCanvas.randomRange(1, 3);
         break;
      case 4:
         effectSpeed[slot] = 4;
         effectTime[slot] = System.currentTimeMillis();
         return slot;
      case 5:
         effectSpeed[slot] = 1;
         effectTime[slot] = System.currentTimeMillis();
         return slot;
      case 6:
         effectSpeed[slot] = 1;
         effectTime[slot] = System.currentTimeMillis();
         return slot;
      case 7:
         effectTime[slot] = System.currentTimeMillis();
         return slot;
      case 8:
      case 13:
      case 15:
      default:
         return slot;
      case 9:
         // Floating text: arg2 is its style, 0..6, and any other value is shown as 6.
         effectArg2[slot] = arg2;
         if(effectArg2[slot] < 0 || effectArg2[slot] > 6) {
            effectArg2[slot] = 6;
         }

         // Centres the text on the tile, then clamps it inside the board width. A 40 pixel text
         // over column 0 with originX 0 starts at x 8, which is below 20, so it moves to 20.
         effectX[slot] += 8;
         BitmapFont font;
         int textWidth = (font = GameCanvas.instance.getFont(39)).measure((String)payload);
         if(effectX[slot] - (textWidth >> 1) < originX) {
            effectX[slot] = originX + (textWidth >> 1);
         }

         if(effectX[slot] + (textWidth >> 1) > originX + columns * 16) {
            effectX[slot] = originX + columns * 16 - (textWidth >> 1);
         }

         effectTargetX[slot] = effectX[slot];
         // The text rises until its bottom passes the top of the screen.
         effectTargetY[slot] = -font.height;
         effectFrame[slot] = GameCanvas.randomRange(4, 8) + 1;
         effectTime[slot] = System.currentTimeMillis();
         return slot;
      case 10:
      case 11:
         effectSpeed[slot] = 1;
         effectFrame[slot] = 0;
         effectTime[slot] = System.currentTimeMillis();
         effectPhase[slot] = 1;
         break;
      case 12:
         effectTime[slot] = System.currentTimeMillis();
         return slot;
      case 14:
         effectSpeed[slot] = 8;
         break;
      case 16:
         effectSpeed[slot] = 1;
         effectTime[slot] = System.currentTimeMillis();
         return slot;
      }

      return slot;
   }

   /**
    * Advances time-driven effects. Each kind turns the milliseconds since effectTime into whole
    * steps and moves the time base by exactly those steps, so leftover time carries into the next
    * frame.
    */
   private static void updateEffects() {
      for(int idx = 0; idx < effectCount; ++idx) {
         long elapsed;
         int stepMs;
         int steps;
         switch(effectType[idx]) {
         case 1:
            // Falling tiles cover the screen height in about 2 s; a 208 pixel screen gives 9 ms
            // per pixel.
            stepMs = 2000 / GameCanvas.playHeight;
            if((elapsed = System.currentTimeMillis() - effectTime[idx]) > stepMs) {
               steps = (int)(elapsed / stepMs);
               effectTime[idx] += steps * stepMs;

               while(steps > 0) {
                  effectTargetY[idx] = GameCanvas.playHeight;
                  if(!moveEffect(idx)) {
                     removeEffect(idx);
                     break;
                  }

                  --steps;
               }
            }
            break;
         case 4:
            // Blasted tiles move as many pixels as steps have passed: 500 / 128 gives 3 ms per
            // pixel on 8 columns.
            stepMs = 500 / (columns * 16);
            if((elapsed = System.currentTimeMillis() - effectTime[idx]) > stepMs) {
               steps = (int)(elapsed / stepMs);
               effectTime[idx] += steps * stepMs;
               effectSpeed[idx] = steps;
               if(!moveEffect(idx)) {
                  removeEffect(idx);
               }
            }
            break;
         case 5:
         case 6:
            if((elapsed = System.currentTimeMillis() - effectTime[idx]) > 7L) {
               steps = (int)(elapsed / 7L);
               effectTime[idx] += steps * 7;

               // A slide has two phases. The first carries the tile to its target column and
               // settles it with settleSlider. The arrow then flies off screen with effectArg2 at
               // -2, and hasActiveEffects ignores that phase.
               while(steps > 0) {
                  if(!moveEffect(idx)) {
                     if(effectArg2[idx] != -2) {
                        settleSlider(effectPhase[idx]);
                        if(effectType[idx] == 5) {
                           effectTargetX[idx] = -16;
                        } else {
                           effectTargetX[idx] = GameCanvas.playWidth;
                        }

                        effectArg2[idx] = -2;
                     } else {
                        removeEffect(idx);
                     }
                     break;
                  }

                  --steps;
               }
            }
            break;
         case 7:
            if((elapsed = System.currentTimeMillis() - effectTime[idx]) > 11L) {
               steps = (int)(elapsed / 11L);
               effectTime[idx] += steps * 11;

               while(steps > 0) {
                  // The landing y is recomputed each step because the column may grow while the
                  // tile falls.
                  int landY = tilePosY(topFreeRow(slotPos[effectPhase[idx]]));
                  if(effectY[idx] >= landY) {
                     int landedTile;
                     // A column filled while the tile fell leaves it no cell: the tile is dropped.
                     if((landedTile = placeSlotTile(effectPhase[idx])) == -1) {
                        slotUsed[effectPhase[idx]] = false;
                        removeEffect(idx);
                        break;
                     }

                     int landCol = columnOf(landedTile);
                     int landRowTile = rowOf(landedTile);
                     removeEffect(idx);
                     // The landed tile gets a kind 8 puff at its cell.
                     addEffect(8, tilePosX(landCol), tilePosY(landRowTile), -10000, -10000, 0, 0, 0, null);
                     break;
                  }

                  moveEffect(idx);
                  --steps;
               }
            }
            break;
         case 8:
         case 13:
         case 15:
         default:
            break;
         case 9:
            stepMs = 3000 / GameCanvas.playHeight;
            if((elapsed = System.currentTimeMillis() - effectTime[idx]) > stepMs) {
               steps = (int)(elapsed / stepMs);
               effectTime[idx] += steps * stepMs;
               // Rising text moves steps * effectFrame / 4 pixels, so its random frame value sets
               // its speed.
               effectSpeed[idx] = steps * effectFrame[idx] / 4;
               if(!moveEffect(idx)) {
                  removeEffect(idx);
               }
            }
            break;
         case 10:
            stepMs = 500 / columns;
            if((elapsed = System.currentTimeMillis() - effectTime[idx]) > stepMs) {
               steps = (int)(elapsed / stepMs);
               effectTime[idx] += steps * stepMs;
               // Row and column sweeps advance 16 pixels per step and leave kind 13 sparks at that
               // distance on both sides within the screen.
               int travel = effectPhase[idx] + steps * 16;
               effectPhase[idx] += steps * 16;

               while(steps > 0) {
                  if(effectX[idx] + travel + 16 <= GameCanvas.playWidth) {
                     addEffect(13, effectX[idx] + travel, effectY[idx], -10000, -10000, -1, -2, 0, null);
                  }

                  if(effectX[idx] - travel >= 0) {
                     addEffect(13, effectX[idx] - travel, effectY[idx], -10000, -10000, -1, -2, 0, null);
                  }

                  --steps;
               }
            }
            break;
         case 11:
            stepMs = 500 / columns;
            if((elapsed = System.currentTimeMillis() - effectTime[idx]) > stepMs) {
               steps = (int)(elapsed / stepMs);
               effectTime[idx] += steps * stepMs;
               int travel = effectPhase[idx] + steps * 16;
               effectPhase[idx] += steps * 16;

               while(steps > 0) {
                  if(effectY[idx] + travel + 16 <= GameCanvas.playHeight) {
                     addEffect(13, effectX[idx], effectY[idx] + travel, -10000, -10000, -1, -2, 0, null);
                  }

                  if(effectY[idx] - travel >= 0) {
                     addEffect(13, effectX[idx], effectY[idx] - travel, -10000, -10000, -1, -2, 0, null);
                  }

                  --steps;
               }
            }
            break;
         case 12:
            stepMs = 2000 / (columns + 3);
            if((elapsed = System.currentTimeMillis() - effectTime[idx]) > stepMs) {
               steps = (int)(elapsed / stepMs);
               effectTime[idx] += steps * stepMs;

               while(steps > 0) {
                  // The kind 10 sweep grows one frame per step and ends after columns + 3 frames.
                  if(effectFrame[idx] >= columns + 3) {
                     removeEffect(idx);
                     break;
                  }

                  ++effectFrame[idx];
                  --steps;
               }
            }
            break;
         case 14:
            // Bonus tiles move once per update at speed 8 until they leave the bottom of the
            // screen.
            moveEffect(idx);
            if(effectY[idx] >= GameCanvas.playHeight) {
               removeEffect(idx);
            }
            break;
         case 16:
            stepMs = 250 / GameCanvas.playHeight;
            if((elapsed = System.currentTimeMillis() - effectTime[idx]) > stepMs) {
               steps = (int)(elapsed / stepMs);
               effectTime[idx] += steps * stepMs;

               while(steps > 0) {
                  if(!moveEffect(idx)) {
                     // The moved tile's id is in the payload; it is shown again only if no removal
                     // marked it during the fall.
                     int movedTile = ((Integer)effectPayload[idx]).intValue();
                     if(tileState[movedTile] == 0) {
                        tileVisible[movedTile] = true;
                     }

                     removeEffect(idx);
                     markDirty(columnOf(movedTile), rowOf(movedTile));
                     boardDirty = true;
                     break;
                  }

                  --steps;
               }
            }
         }
      }

   }

   // Frame-based animation step for the effects.
   private static void advanceEffects() {
      // Advances frame-driven effects once per update.
      for(int idx = 0; idx < effectCount; ++idx) {
         // For these kinds effectTime is a frame counter used by the modulo checks below.
         if(effectType[idx] != 12 && effectType[idx] != 1 && effectType[idx] != 16 && effectType[idx] != 7 && effectType[idx] != 5 && effectType[idx] != 6) {
            ++effectTime[idx];
         }

         switch(effectType[idx]) {
         case 2:
            // A matched plain tile blinks for six frames, then turns into a kind 1 effect falling
            // off the bottom of the screen.
            if(effectFrame[idx] < 6) {
               ++effectFrame[idx];
               break;
            }

            removeEffect(idx);
            addEffect(1, effectX[idx], effectY[idx], effectX[idx], GameCanvas.playHeight, effectArg1[idx], effectArg2[idx], effectPhase[idx], null);
            continue;
         case 3:
            // A kind 5 burst steps every third frame and ends after three.
            if(effectTime[idx] % 3L == 0L) {
               if(effectFrame[idx] < 3) {
                  ++effectFrame[idx];
                  break;
               }

               removeEffect(idx);
            }
            continue;
         case 5:
         case 6:
            if(GameCanvas.tickCount % 2 == 0) {
               effectFrame[idx] ^= 1;
               break;
            }
            continue;
         case 7:
            if(GameCanvas.tickCount % 3 == 0) {
               if(effectFrame[idx] < 3) {
                  ++effectFrame[idx];
                  break;
               }

               effectFrame[idx] = 0;
               break;
            }
            continue;
         case 8:
            // The landing puff shows five frames and ends.
            if(effectFrame[idx] < 4) {
               ++effectFrame[idx];
               break;
            }

            removeEffect(idx);
            continue;
         case 10:
         case 11:
            if(GameCanvas.tickCount % 3 == 0) {
               if(effectFrame[idx] < 7) {
                  ++effectFrame[idx];
                  break;
               }

               removeEffect(idx);
            }
            continue;
         case 13:
            // Sparks step every fourth frame and end after four.
            if(effectTime[idx] % 4L == 0L) {
               if(effectFrame[idx] < 4) {
                  ++effectFrame[idx];
                  break;
               }

               removeEffect(idx);
            }
            continue;
         default:
            continue;
         }

      }

   }

   /**
    * Moves toward the target by at most effectSpeed pixels on each axis, snapping once within
    * reach. Returns false only when already at the target, so the step after arrival reports
    * completion. From x 10 toward 15 at speed 2: 12, 14, 15, then false.
    */
   private static boolean moveEffect(int idx) {
      if(effectX[idx] == effectTargetX[idx] && effectY[idx] == effectTargetY[idx]) {
         return false;
      } else {
         int dx;
         if((dx = effectX[idx] - effectTargetX[idx]) > effectSpeed[idx]) {
            effectX[idx] -= effectSpeed[idx];
         } else if(dx < -effectSpeed[idx]) {
            effectX[idx] += effectSpeed[idx];
         } else {
            effectX[idx] = effectTargetX[idx];
         }

         int dy;
         if((dy = effectY[idx] - effectTargetY[idx]) > effectSpeed[idx]) {
            effectY[idx] -= effectSpeed[idx];
         } else if(dy < -effectSpeed[idx]) {
            effectY[idx] += effectSpeed[idx];
         } else {
            effectY[idx] = effectTargetY[idx];
         }

         return true;
      }
   }

   /**
    * Every third tick advances each animating visible tile. Kinds 0 and 11 play one cycle and
    * stop, which the break leading to the clear below achieves; other kinds keep looping while
    * animating.
    */
   private static void animateTiles() {
      if(GameCanvas.tickCount % 3 == 0) {
         for(int idx = 0; idx < columns * rows; ++idx) {
            if(tileAnimating[idx] && tileVisible[idx]) {
               switch(tileType[idx]) {
               case 0:
                  if(tileAnimating[idx]) {
                     ++tileFrame[idx];
                     if(tileFrame[idx] >= 4) {
                        tileFrame[idx] = 0;
                        break;
                     }
                  }
                  continue;
               case 1:
               case 5:
                  if(tileAnimating[idx]) {
                     ++tileFrame[idx];
                     if(tileFrame[idx] >= 4) {
                        tileFrame[idx] = 0;
                     }
                  }
                  continue;
               case 3:
               case 4:
                  if(tileAnimating[idx]) {
                     ++tileFrame[idx];
                     if(tileFrame[idx] >= 4) {
                        tileFrame[idx] = 0;
                     }
                  }
                  continue;
               case 7:
               case 8:
                  tileFrame[idx] = 1 - tileFrame[idx];
                  continue;
               case 9:
               case 10:
                  if(tileAnimating[idx]) {
                     ++tileFrame[idx];
                     if(tileFrame[idx] >= 4) {
                        tileFrame[idx] = 0;
                     }
                  }
                  continue;
               case 11:
                  if(tileAnimating[idx]) {
                     ++tileFrame[idx];
                     if(tileFrame[idx] >= 6) {
                        tileFrame[idx] = 0;
                        break;
                     }
                  }
                  continue;
               default:
                  continue;
               }

               tileAnimating[idx] = false;
            }
         }
      }

   }

   private static void clearEffects() {
      for(int idx = 0; idx < effectCount; ++idx) {
         effectType[idx] = 0;
      }

      effectCount = 0;
   }

   /**
    * Frees a slot. effectCount shrinks only when the top slot is removed, down to just past the
    * highest slot still in use, or to 0.
    */
   private static void removeEffect(int idx) {
      effectType[idx] = 0;
      if(idx >= effectCount - 1) {
         int keep = 0;

         for(int scan = effectCount - 1; scan >= 0; --scan) {
            if(effectType[scan] != 0) {
               effectCount = scan + 1;
               keep = 1;
               break;
            }
         }

         if(keep == 0) {
            effectCount = 0;
         }

      }
   }

   /**
    * True while any effect that must finish before compaction is running: kinds 2, 3, 12, 14, 16
    * and slides still carrying their tile. Floating text, sparks, falls and puffs do not hold
    * play.
    */
   private static boolean hasActiveEffects() {
      for(int idx = 0; idx < effectCount; ++idx) {
         if(effectType[idx] != 0 && effectType[idx] != 9 && effectType[idx] != 1 && effectType[idx] != 13 && effectType[idx] != 11 && effectType[idx] != 10 && effectType[idx] != 13 && effectType[idx] != 8 && effectType[idx] != 4 && effectType[idx] != 7 && (effectType[idx] != 5 && effectType[idx] != 6 || effectArg2[idx] != -2)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Draws one effect. Kinds 4 and 14 fall through to a plain tile drawing at the effect's
    * position.
    */
   private static void drawEffect(Graphics graphics, int drawX, int drawY, int idx) {
      switch(effectType[idx]) {
      case 1:
      case 16:
         drawTile(graphics, effectArg1[idx], effectArg2[idx], effectPhase[idx], true, 0, effectX[idx], effectY[idx]);
         return;
      case 2: {
         if(effectFrame[idx] % 2 == 0) {
            drawTile(graphics, effectArg1[idx], effectArg2[idx], effectPhase[idx], true, 0, effectX[idx], effectY[idx]);
         }

         GameCanvas.instance.getSprite(45).drawRegion(graphics, drawX, drawY, 0, effectFrame[idx] * 16, 16, 16);
         return;
      }
      case 3: {
         if(effectFrame[idx] % 2 == 0) {
            drawTile(graphics, effectArg1[idx], effectArg2[idx], effectPhase[idx], true, 0, effectX[idx], effectY[idx]);
         }

         PngSprite sprite = GameCanvas.instance.getSprite(54);
         int frameSel = effectFrame[idx] % 3;
         int cellX = 0;
         int cellY = 0;
         switch(frameSel) {
         case 0:
            cellX = 6;
            cellY = 0;
            break;
         case 1:
            cellX = 12;
            cellY = 1;
            break;
         case 2:
            cellX = 12;
            cellY = 2;
         }

         sprite.drawRegion(graphics, drawX, drawY, cellX * 16, cellY * 16, 16, 16);
         return;
      }
      case 4:
         break;
      case 5:
      case 6: {
         if(effectArg2[idx] != -2) {
            drawTile(graphics, effectArg1[idx], effectArg2[idx], 0, true, 0, effectX[idx], effectY[idx]);
         }

         PngSprite sprite;
         (sprite = GameCanvas.instance.getSprite(55)).setTransform(effectType[idx] == 5?0:1);
         if(effectType[idx] == 5) {
            sprite.drawRegion(graphics, effectX[idx], effectY[idx], 0, 0, 16, 16);
            sprite.drawRegion(graphics, effectX[idx] + 16, effectY[idx], 16 * (effectFrame[idx] + 1), 0, 16, 16);
            return;
         }

         sprite.drawRegionAnchored(graphics, effectX[idx], effectY[idx], 32, 0, 16, 16, Graphics.TOP | Graphics.LEFT);
         sprite.drawRegionAnchored(graphics, effectX[idx], effectY[idx], 16 * (effectFrame[idx] ^ 1), 0, 16, 16, Graphics.TOP | Graphics.RIGHT);
         return;
      }
      case 7: {
         drawTile(graphics, effectArg1[idx], effectArg2[idx], effectPhase[idx], true, 0, effectX[idx], effectY[idx]);
         PngSprite sprite;
         int cellH = (sprite = GameCanvas.instance.getSprite(48)).frameHeight / 4;
         sprite.drawRegion(graphics, effectX[idx], effectY[idx] - cellH, 0, effectFrame[idx] * cellH, sprite.frameWidth, cellH);
         return;
      }
      case 8: {
         GameCanvas.instance.getSprite(47).drawRegion(graphics, effectX[idx], effectY[idx], 0, effectFrame[idx] * 16, 16, 16);
         return;
      }
      case 9: {
         BitmapFont font;
         GameCanvas.setTextStyle(font = GameCanvas.instance.getFont(39), effectArg2[idx]);
         font.drawAligned(graphics, (String)effectPayload[idx], drawX, drawY, Graphics.TOP | Graphics.HCENTER);
         return;
      }
      case 10:
      case 11:
         if(effectFrame[idx] < 7) {
            PngSprite sprite;
            int size = (sprite = GameCanvas.instance.getSprite(43)).frameWidth;
            sprite.drawRegion(graphics, drawX + (16 - size) / 2, drawY + (16 - size) / 2, 0, effectFrame[idx] * size, size, size);
            return;
         }

         return;
      case 12: {
         PngSprite sprite = GameCanvas.instance.getSprite(44);
         int frameLeft = effectFrame[idx];
         int stackH;
         // Height in tiles of the swept rows. Each later column lags one frame behind, so the
         // sweep runs diagonally across the board.
         int drawH = stackH = (effectTargetY[idx] - effectY[idx]) / 16 + 1;

         for(int col = 0; col < columns; ++col) {
            if(frameLeft < stackH) {
               drawH = frameLeft + 1;
            }

            int lit = frameLeft >= stackH?1:0;

            for(int row = 0; row < drawH - 1; ++row) {
               graphics.setColor(255);
               graphics.fillRect(drawX + col * 16, drawY + (stackH - 1 - row) * 16, 16, 16);
            }

            sprite.drawRegion(graphics, drawX + col * 16, drawY + (stackH - drawH) * 16, 0, lit * 16, 16, 16);
            if(--frameLeft < 0) {
               return;
            }
         }

         return;
      }
      case 13: {
         PngSprite sprite;
         int cellH = (sprite = GameCanvas.instance.getSprite(46)).frameHeight / 4;
         sprite.drawRegion(graphics, drawX, drawY, 0, effectFrame[idx] * cellH, sprite.frameWidth, cellH);
         return;
      }
      case 14:
         break;
      default:
         return;
      }

      drawTile(graphics, effectArg1[idx], effectArg2[idx], effectPhase[idx], false, 0, effectX[idx], effectY[idx]);
   }

   // Builds the message list for the given info panel and starts sliding it in.
   private static void showPanel(int panelKind) {
      // Fills the message list for a panel kind and starts it sliding down onto the board. Kinds
      // 1, 4, 9 and 10 are level intros, 2 and 7 results, 3, 5 and 8 milestones, 6 a special intro
      // and 11 game over.
      if(pendingMenu != 0) {
         return;
      }

      GameCanvas.playSound(-1);
      // Text width inside the frame's borders.
      int innerWidth = panelWidth - 6;
      innerWidth -= 2;
      pendingMenu = panelKind;
      uiState = 3;
      int boardPixels = rows * 16;
      messageCount = 0;
      StringTable table = GameCanvas.instance.getStrings(64);
      BitmapFont font;
      int lineH = (font = GameCanvas.instance.getFont(41)).height;
      int iconH = GameCanvas.instance.getSprite(59).frameHeight;
      // Lowest y for body text, above the key bar on screens at least 110 pixels tall.
      int textBottom = panelHeight - (GameCanvas.playHeight >= 110?iconH:0) - 6;

      // Cases that break contentBlock or fall out of the switch append one last message built from
      // lineCount (its kind), textData and textY; cases that break panelBlock append nothing.
      panelBlock: {
         int lineCount;
         Object textData;
         int textX;
         int textY;
         contentBlock: {
            String[] lines;
            int linesTop;
            switch(pendingMenu) {
            case 1:
               addMessage(0, table.getString(1) + " " + (level + 1), 0, 6, 1);
               if(levelMenu[level][0] != -1) {
                  int rowY = 6 + font.height + 3;
                  addMessage(0, table.getString(5), 0, rowY, 0);
                  int rowY2 = rowY + (lineH + 3);
                  addMessage(0, table.getString(levelMenu[level][0]), 0, rowY2, 1);
                  popupKind = levelMenu[level][1];
                  popupGroup = levelMenu[level][2];
                  popupFrame = 0;
                  int rowY3 = rowY2 + (lineH + (popupKind == 2?0:2) + 3);
                  addMessage(3, null, 0, rowY3, 0);
                  int rowY4 = rowY3 + (16 * (popupKind == 2?3:1) + 2 + 3);
                  String[] wrapped = font.wrap(table.getString(80 + levelMenu[level][0] - 68), innerWidth);
                  // Centres the wrapped description between the demo tile and textBottom.
                  addMessage(1, wrapped, 0, rowY4 + (textBottom - rowY4 - lineH * wrapped.length >> 1), 1);
               }

               if(level == 0) {
                  lines = font.wrap(table.getString(79), innerWidth);
                  // Level 0 also gets an intro text centred in the whole panel.
                  linesTop = panelHeight - lineH * lines.length >> 1;
                  break;
               }
               break panelBlock;
            case 2: {
               addMessage(0, table.getString(11), 0, 6, 1);
               // The result shows 10 points per empty cell, 250 per level number and a difficulty
               // percentage on their sum, the same terms actOnGameState uses for finalScore.
               int stakeScore = 10 * emptyCellCount;
               addMessage(0, table.getString(8), 0, 30, 0);
               addMessage(0, emptyCellCount + " X 10 = " + stakeScore, 0, 30 + lineH, 1);
               int levelScore = 250 * (level + 1);
               addMessage(0, table.getString(10), 0, 60, 0);
               addMessage(0, (level + 1) + " X 250 = " + levelScore, 0, 60 + lineH, 1);
               if(difficulty > 0) {
                  addMessage(0, table.getString(14), 0, 90, 0);
                  addMessage(0, "+" + LevelData.difficultyBonus[difficulty] + "% = " + (stakeScore + levelScore) * LevelData.difficultyBonus[difficulty] / 100, 0, 90 + lineH, 1);
               }

               if(totemBuilt) {
                  String[] totemLines = font.wrap(table.getString(15), innerWidth);
                  lineCount = 1;
                  textData = totemLines;
                  textX = 0;
                  textY = 120;
                  break contentBlock;
               }
               break panelBlock;
            }
            case 3: {
               addMessage(0, table.getString(25), 0, 6, 1);
               int iconY = 6 + lineH + 3;
               addMessage(4, GameCanvas.instance.getSprite(52), 0, iconY, 0);
               int afterIcon = iconY + (GameCanvas.instance.getSprite(52).frameHeight + 3);
               lines = font.wrap(table.getString(26), innerWidth);
               linesTop = afterIcon + (textBottom - afterIcon - lineH * lines.length >> 1);
               break;
            }
            case 4: {
               String[] head = font.wrap(table.getString(1) + " " + (level + 1) + ": " + table.getString(27 + level), innerWidth);
               addMessage(1, head, 0, 6, 1);
               int afterHead = 6 + lineH * head.length + 3;
               addMessage(0, table.getString(2), 0, afterHead, 0);
               int afterLabel = afterHead + (lineH + 3);
               int valueY = textBottom - lineH * 2;
               String[] valueLines = font.wrap(table.getString(47 + level), innerWidth);
               addMessage(1, valueLines, 0, afterLabel + (valueY - afterLabel - lineH * valueLines.length >> 1), 1);
               addMessage(0, table.getString(3), 0, valueY, 0);
               int timeY = valueY + font.height;
               lineCount = 0;
               textData = formatTime(LevelData.puzzleSeconds[level] * 1000) + " " + table.getString(4);
               textX = 0;
               textY = timeY;
               break contentBlock;
            }
            case 5: {
               addMessage(0, table.getString(7), 0, 6, 1);
               int iconY = 6 + font.height - 0 + 3;
               addMessage(4, GameCanvas.instance.getSprite(52), 0, iconY, 0);
               int afterIcon = iconY + (GameCanvas.instance.getSprite(52).frameHeight + 3);
               lines = font.wrap(table.getString(22 + level / 5), innerWidth);
               linesTop = afterIcon + (textBottom - afterIcon - lineH * lines.length >> 1);
               break;
            }
            case 6: {
               int totemCount = 0;

               // Counts earlier levels that introduced a special to pick the row of totemMenu.
               for(int idx = 0; idx < level; ++idx) {
                  if(LevelData.introducesSpecial[idx] > 0) {
                     ++totemCount;
                  }
               }

               addMessage(0, table.getString(5), 0, 6, 0);
               int rowA = 6 + (lineH + 3);
               addMessage(0, table.getString(totemMenu[totemCount][0]), 0, rowA, 1);
               popupKind = totemMenu[totemCount][1];
               popupGroup = totemMenu[totemCount][2];
               popupFrame = 0;
               int rowB = rowA + (lineH + 3 + 3);
               addMessage(3, null, 0, rowB, 0);
               int rowC = rowB + (16 * (popupKind == 2?3:1) + 2 + 3);
               lines = font.wrap(table.getString(80 + totemMenu[totemCount][0] - 68), innerWidth);
               linesTop = rowC + (textBottom - rowC - lineH * lines.length >> 1);
               break;
            }
            case 7: {
               addMessage(0, table.getString(11), 0, 6, 1);
               int stakeScore = 10 * emptyCellCount;
               addMessage(0, table.getString(8), 0, 30, 0);
               addMessage(0, emptyCellCount + " X 10 = " + stakeScore, 0, 30 + lineH, 1);
               int levelScore = 250 * (level + 1);
               addMessage(0, table.getString(10), 0, 50, 0);
               addMessage(0, (level + 1) + " X 250 = " + levelScore, 0, 50 + lineH, 1);
               // Mode 1 adds 5 points per whole second left; untimed levels show a fixed string
               // instead.
               int timeScore = (timeLimit - elapsedMs) / 1000 * 5;
               addMessage(0, table.getString(9), 0, 70, 0);
               addMessage(0, timeLimit == -1?table.getString(12):((timeLimit - elapsedMs) / 1000 + " X 5 = " + timeScore), 0, 70 + lineH, 1);
               if(difficulty > 0) {
                  int sumScore = stakeScore + levelScore + (timeLimit != -1?timeScore:0);
                  addMessage(0, table.getString(14), 0, 90, 0);
                  addMessage(0, "+" + LevelData.difficultyBonus[difficulty] + "% = " + sumScore * LevelData.difficultyBonus[difficulty] / 100, 0, 90 + lineH, 1);
               }

               if(totemBuilt) {
                  String[] totemLines2 = font.wrap(table.getString(15), innerWidth);
                  lineCount = 1;
                  textData = totemLines2;
                  textX = 0;
                  textY = 90;
                  break contentBlock;
               }
               break panelBlock;
            }
            case 8: {
               addMessage(4, GameCanvas.instance.getSprite(53), 0, 6, 0);
               int afterSprite = 6 + (GameCanvas.instance.getSprite(53).frameHeight + 3);
               lines = font.wrap(table.getString(67), innerWidth);
               linesTop = afterSprite + (textBottom - afterSprite - lineH * lines.length >> 1);
               break;
            }
            case 9:
               addMessage(0, table.getString(21), 0, 6, 0);
               lines = font.wrap(table.getString(103), innerWidth);
               linesTop = panelHeight - font.height * lines.length >> 1;
               break;
            case 10:
               addMessage(0, table.getString(16 + level), 0, 6, 0);
               lines = font.wrap(table.getString(104 + level), innerWidth);
               linesTop = panelHeight - font.height * lines.length >> 1;
               break;
            case 11:
               lineCount = 0;
               textData = table.getString(0);
               textX = 0;
               textY = (panelHeight >> 1) - font.height;
               break contentBlock;
            default:
               break panelBlock;
            }

            lineCount = 1;
            textData = lines;
            textX = 0;
            textY = linesTop;
         }

         addMessage(lineCount, textData, textX, textY, 1);
      }

      // Tall screens get the key bar at the panel's bottom.
      if(GameCanvas.playHeight >= 110) {
         addMessage(2, table.getString(6), 0, panelHeight - 6 - iconH, 1);
      }

      panelOpen = true;
      // Starts fully above the board and targets the board's vertical centre. With 12 rows,
      // originY 192 and panelHeight 160, it slides from -160 to 16.
      panelPos = originY - boardPixels - panelHeight;
      panelTarget = originY - ((boardPixels - panelHeight) / 2 + panelHeight);
      panelTimer = System.currentTimeMillis();
   }

   /**
    * Slides the panel one pixel per step, 2000 / panelHeight ms each. While closing (state 4) the
    * target moves below the screen, and arrival calls finishPanel.
    */
   private static void updatePanel() {
      int stepMs = 2000 / panelHeight;
      long elapsed;
      if((elapsed = System.currentTimeMillis() - panelTimer) > stepMs) {
         int steps = (int)(elapsed / stepMs);
         panelTimer += steps * stepMs;

         while(steps > 0) {
            if(uiState == 4 && panelTarget < GameCanvas.playHeight) {
               panelTarget = GameCanvas.playHeight + 2;
            }

            ++panelPos;
            if(panelPos >= panelTarget) {
               if(uiState != 4) {
                  panelPos = panelTarget;
                  break;
               }

               finishPanel();
               break;
            }

            --steps;
         }
      }

   }

   /**
    * Acts on the closed panel: game over ends the game, a mode 1 intro may chain to the special
    * intro, panel 8 ends the game as won, and results or milestones move to the next level. Any
    * other panel resumes play with fresh timers.
    */
   private static void finishPanel() {
      panelOpen = false;
      if(pendingMenu == 11) {
         GameCanvas.instance.endGame(false);
         pendingMenu = 0;
      } else if(pendingMenu == 4 && LevelData.introducesSpecial[level] > 0) {
         pendingMenu = 0;
         showPanel(6);
      } else if(pendingMenu == 8) {
         GameCanvas.instance.endGame(true);
         pendingMenu = 0;
      } else {
         if(pendingMenu == 2 || pendingMenu == 7 || pendingMenu == 3 || pendingMenu == 5) {
            clearEffects();
            advanceLevel();
            return;
         }

         uiState = 1;
         frameStart = lastTickTime = System.currentTimeMillis();
         elapsedMs = 0;
         pendingMenu = 0;
      }
   }

   /**
    * Appends without a bounds check, so a panel holds at most 10 messages.
    */
   private static void addMessage(int kind, Object data, int x, int y, int style) {
      messageKind[messageCount] = kind;
      messageY[messageCount] = y;
      messageX[messageCount] = x;
      messageData[messageCount] = data;
      messageFont[messageCount] = style;
      ++messageCount;
   }

   /**
    * Short screens draw the frame's top 91 pixels and its bottom 5 pixel edge, shortening it.
    */
   private static void drawFrame(Graphics graphics, int drawX, int drawY) {
      PngSprite frame = GameCanvas.instance.getSprite(42);
      if(GameCanvas.playHeight >= 110) {
         frame.drawAt(graphics, drawX, drawY);
      } else {
         frame.drawRegion(graphics, drawX, drawY, 0, 0, panelWidth, 91);
         frame.drawRegion(graphics, drawX, drawY + 91, 0, frame.frameHeight - 5, panelWidth, 5);
      }

   }

   private static void drawMessages(Graphics graphics, int baseY) {
      // Centres the panel over the board.
      int centerX = originX + (16 * columns - panelWidth) / 2;
      drawFrame(graphics, centerX, baseY);
      BitmapFont font = GameCanvas.instance.getFont(41);
      int textCenter = centerX + (panelWidth >> 1);

      for(int idx = 0; idx < messageCount; ++idx) {
         switch(messageKind[idx]) {
         case 0:
            GameCanvas.setTextStyle(font, messageFont[idx]);
            font.drawAligned(graphics, (String)messageData[idx], textCenter, baseY + messageY[idx], Graphics.TOP | Graphics.HCENTER);
            break;
         case 1: {
            String[] lines = (String[])messageData[idx];
            GameCanvas.setTextStyle(font, messageFont[idx]);

            for(int line = 0; line < lines.length; ++line) {
               font.drawAligned(graphics, lines[line], textCenter, baseY + messageY[idx] + line * font.height, Graphics.TOP | Graphics.HCENTER);
            }
            break;
         }
         case 2: {
            // Key bar: a 3 pixel left cap, 2 pixel middle pieces across the text width, and a 3
            // pixel right cap.
            int barWidth = font.measure((String)messageData[idx]) + 4;
            PngSprite bar;
            (bar = GameCanvas.instance.getSprite(59)).drawRegionAnchored(graphics, textCenter - barWidth / 2, baseY + messageY[idx], 0, 0, 3, bar.frameHeight, Graphics.TOP | Graphics.RIGHT);

            for(int bx = textCenter - barWidth / 2; bx < textCenter + barWidth / 2; bx += 2) {
               bar.drawRegionAnchored(graphics, bx, baseY + messageY[idx], 3, 0, 2, bar.frameHeight, Graphics.TOP | Graphics.LEFT);
            }

            bar.drawRegionAnchored(graphics, textCenter + barWidth / 2, baseY + messageY[idx], 5, 0, 3, bar.frameHeight, Graphics.TOP | Graphics.LEFT);
            GameCanvas.setTextStyle(font, messageFont[idx]);
            font.drawAligned(graphics, (String)messageData[idx], textCenter, baseY + messageY[idx] + (bar.frameHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
            break;
         }
         case 3:
            // A totem demo shows the three pieces stacked, index 2 on top.
            if(popupKind == 2) {
               for(int step = 0; step < 3; ++step) {
                  popupFrame = 2 - step;
                  drawTile(graphics, 2, -2, popupFrame, false, 0, textCenter - 8, baseY + messageY[idx] + 16 * step);
               }
               break;
            }

            drawTile(graphics, popupKind, popupGroup, 0, true, popupFrame, textCenter - 8, baseY + messageY[idx]);
            if(popupKind == 8) {
               PngSprite arrow;
               (arrow = GameCanvas.instance.getSprite(55)).setTransform(1);
               arrow.drawRegionAnchored(graphics, textCenter - 8, baseY + messageY[idx], 16 * (popupFrame ^ 1), 0, 16, 16, Graphics.TOP | Graphics.RIGHT);
            }

            // The demo advances every second tick and wraps at its kind's frame count; the
            // continue statements skip the reset to 0 before the wrap.
            if(GameCanvas.tickCount % 2 == 0) {
               ++popupFrame;
            }

            switch(popupKind) {
            case 1:
            case 3:
            case 4:
            case 5:
            case 9:
            case 10:
               if(popupFrame >= 4) {
                  break;
               }
               continue;
            case 7:
            case 8:
               if(popupFrame >= 2) {
                  break;
               }
               continue;
            default:
               break;
            }

            popupFrame = 0;
            break;
         case 4: {
            PngSprite icon;
            (icon = (PngSprite)messageData[idx]).drawAt(graphics, textCenter - (icon.frameWidth >> 1), baseY + messageY[idx]);
            break;
         }
         default:
            break;
         }
      }

   }

   /**
    * Draws the cached board image, then what moves: the falling queue, animating tiles, effects,
    * cursor, panel, HUD and menu, clipped to the board except while drawHud runs.
    */
   public static void paint(Graphics graphics) {
      graphics.setClip(originX, originY - 16 * rows - extraHeight, 16 * columns + frameWidth, 16 * rows + extraHeight);
      // Nothing is drawn until the board sprite is available.
      if(GameCanvas.instance.getSprite(37) == null) {
         return;
      }

      graphics.drawImage(boardImage, originX, originY - rows * 16 - extraHeight, 0);
      if(showingQueue) {
         for(int idx = 0; idx < queueSize; ++idx) {
            // dropOffset pushes the queue down toward its next row between steps.
            drawTile(graphics, queuedKind[idx], queuedGroup[idx], queuedDir[idx], false, 0, tilePosX(cursorCol), tilePosY(dropRow + idx) + dropOffset);
         }
      }

      for(int col = 0; col < columns; ++col) {
         for(int row = 0; row < rows; ++row) {
            int tile;
            // Animating tiles are drawn over the cached image here each frame.
            if((tile = board[col][row]) != -1 && tileVisible[tile] && tileAnimating[tile]) {
               drawTile(graphics, tileType[tile], tileGroup[tile], tileSlot[tile], tileAnimating[tile], tileFrame[tile], tilePosX(col), tilePosY(row));
            }
         }
      }

      for(int idx = 0; idx < effectCount; ++idx) {
         if(effectType[idx] != 0) {
            drawEffect(graphics, effectX[idx], effectY[idx], idx);
         }
      }

      if(showingQueue && uiState != 4 && uiState != 3) {
         drawCursor(graphics, tilePosX(cursorCol), tilePosY(cursorRow));
      }

      if(panelOpen && !menuActive) {
         drawMessages(graphics, panelPos);
      }

      drawHud(graphics);
      if(menuActive) {
         drawMenu(graphics);
      }

   }

   /**
    * Grows the dirty rectangle to include a cell. After drawBoardTiles it is inverted (min columns
    * - 1, max 0), so markDirty(3, 5) on a 12 row board leaves exactly column 3, row 5.
    */
   private static void markDirty(int col, int row) {
      if(col < dirtyMinCol) {
         dirtyMinCol = col;
      }

      if(col > dirtyMaxCol) {
         dirtyMaxCol = col;
      }

      if(row < dirtyMinRow) {
         dirtyMinRow = row;
      }

      if(row > dirtyMaxRow) {
         dirtyMaxRow = row;
      }

   }

   /**
    * Marks the whole board dirty.
    */
   private static void resetDirty() {
      dirtyMinCol = 0;
      dirtyMaxCol = columns - 1;
      dirtyMinRow = 0;
      dirtyMaxRow = rows - 1;
   }

   // Redraws the dirty rectangle of the off-screen board image.
   private static void drawBoardTiles(boolean fullFlag) {
      if(dirtyMinCol <= dirtyMaxCol && dirtyMinRow <= dirtyMaxRow) {
         PngSprite bgSprite = GameCanvas.instance.getSprite(37);
         int visible = visibleRows;
         // Clips to the dirty cells; image y grows downward, so row r spans height - (r + 1) * 16
         // upward 16 pixels. fullFlag also takes in the frame strip and extra height.
         boardGraphics.setClip(dirtyMinCol * 16, boardImage.getHeight() - (dirtyMaxRow + 1) * 16 - (fullFlag?extraHeight:0), (dirtyMaxCol - dirtyMinCol + 1) * 16 + (fullFlag?frameWidth:0), (dirtyMaxRow - dirtyMinRow + 1) * 16 + (fullFlag?extraHeight:0));
         bgSprite.drawAt(boardGraphics, 0, 0);

         for(int col = dirtyMinCol; col < columns && col <= dirtyMaxCol; ++col) {
            for(int row = dirtyMinRow; row < visible && row <= dirtyMaxRow; ++row) {
               int tile;
               if((tile = board[col][row]) != -1 && tileVisible[tile]) {
                  drawTile(boardGraphics, tileType[tile], tileGroup[tile], tileSlot[tile], false, 0, col * 16, boardImage.getHeight() - (row + 1) * 16);
               }
            }
         }

         // Leaves the rectangle empty, ready for markDirty.
         dirtyMinCol = columns - 1;
         dirtyMaxCol = 0;
         dirtyMinRow = rows - 1;
         dirtyMaxRow = 0;
      }
   }

   /**
    * Draws one 16 by 16 tile. Kinds 3, 4, 5, 7, 8 and 9 first draw a backing in their group colour
    * from sprite 57, and most kinds pick a column of sprite 54 with the frame as the row.
    */
   public static void drawTile(Graphics graphics, int kind, int group, int dir, boolean animating, int frame, int drawX, int drawY) {
      PngSprite tileSprite = GameCanvas.instance.getSprite(54);
      PngSprite effectSprite = GameCanvas.instance.getSprite(57);
      PngSprite target;
      int targetX;
      int targetY;
      int srcX;
      int srcY;
      switch(kind) {
      case 0:
         target = tileSprite;
         targetX = drawX;
         targetY = drawY;
         srcX = group * 16;
         srcY = frame * 16;
         break;
      case 1:
         target = tileSprite;
         targetX = drawX;
         targetY = drawY;
         srcX = 112;
         srcY = frame * 16;
         break;
      case 2:
         int sx = 0;
         int sy = 0;
         // A totem piece picks one of three cells by its index.
         switch(dir) {
         case 0:
            sx = 11;
            sy = 2;
            break;
         case 1:
            sx = 11;
            sy = 1;
            break;
         case 2:
            sx = 11;
            sy = 0;
         }

         target = tileSprite;
         targetX = drawX;
         targetY = drawY;
         srcX = sx * 16;
         srcY = sy * 16;
         break;
      case 3:
         effectSprite.setFrame(group);
         effectSprite.drawAnchored(graphics, drawX, drawY, 0);
         tileSprite.drawRegion(graphics, drawX, drawY, 128, 32, 16, 16);
         // Animated blast tiles add an overlay from sprite 58, offset 6 pixels up for rows or
         // right for columns.
         if(animating) {
            target = GameCanvas.instance.getSprite(58);
            targetX = drawX;
            targetY = drawY - 6;
            srcX = 0;
            srcY = frame * 16;
            break;
         }

         return;
      case 4:
         effectSprite.setFrame(group);
         effectSprite.drawAnchored(graphics, drawX, drawY, 0);
         tileSprite.drawRegion(graphics, drawX, drawY, 128, 16, 16, 16);
         if(animating) {
            target = GameCanvas.instance.getSprite(58);
            targetX = drawX + 6;
            targetY = drawY;
            srcX = 0;
            srcY = frame * 16;
            break;
         }

         return;
      case 5:
         effectSprite.setFrame(group);
         effectSprite.drawAnchored(graphics, drawX, drawY, 0);
         target = tileSprite;
         targetX = drawX;
         targetY = drawY;
         srcX = 96;
         srcY = frame * 16;
         break;
      case 6:
         target = tileSprite;
         targetX = drawX;
         targetY = drawY;
         srcX = 128;
         srcY = 0;
         break;
      case 7:
         if(group >= 0) {
            effectSprite.setFrame(group);
            effectSprite.drawAnchored(graphics, drawX, drawY, 0);
         }

         PngSprite arrowSprite;
         (arrowSprite = GameCanvas.instance.getSprite(55)).setTransform(0);
         target = arrowSprite;
         targetX = drawX;
         targetY = drawY;
         srcX = 0;
         srcY = 0;
         break;
      case 8:
         effectSprite.setFrame(group);
         effectSprite.drawAnchored(graphics, drawX, drawY, 0);
         (arrowSprite = GameCanvas.instance.getSprite(55)).setTransform(1);
         target = arrowSprite;
         targetX = drawX;
         targetY = drawY;
         srcX = 32;
         srcY = 0;
         break;
      case 9:
         effectSprite.setFrame(group);
         effectSprite.drawAnchored(graphics, drawX, drawY, 0);
         target = tileSprite;
         targetX = drawX;
         targetY = drawY;
         srcX = 144;
         srcY = frame * 16;
         break;
      case 10:
         tileSprite.drawRegion(graphics, drawX, drawY, 160, frame * 16, 16, 16);
         BitmapFont font = GameCanvas.instance.getFont(39);
         // An unarmed kind 10 carries a "2X" label.
         if(dir == 0) {
            GameCanvas.setTextStyle(font, 6);
            font.drawAligned(graphics, "2X", drawX + 8, drawY + 2, Graphics.TOP | Graphics.HCENTER);
         }

         return;
      case 11:
         // Walls are static, or animated from sprite 49 during the bonus.
         if(!animating) {
            target = tileSprite;
            targetX = drawX;
            targetY = drawY;
            srcX = 176;
            srcY = 48;
            break;
         }

         target = GameCanvas.instance.getSprite(49);
         targetX = drawX;
         targetY = drawY;
         srcX = 0;
         srcY = frame * 16;
         break;
      default:
         return;
      }

      target.drawRegion(graphics, targetX, targetY, srcX, srcY, 16, 16);
   }

   private static void drawCursor(Graphics graphics, int drawX, int drawY) {
      GameCanvas.instance.getSprite(54).drawRegion(graphics, drawX, drawY, 192, 48, 16, 16);
   }

   /**
    * Redraws only when needsHudRedraw is set, then restores the board clip that drawMenu relies
    * on.
    */
   private static void drawHud(Graphics graphics) {
      if(!needsHudRedraw) {
         return;
      } else {
         needsHudRedraw = false;
         graphics.setClip(0, 0, GameCanvas.playWidth, GameCanvas.playHeight);
         PngSprite hudBg = GameCanvas.instance.getSprite(50);
         int hudTop = originY + 13;
         hudBg.drawAnchored(graphics, GameCanvas.playWidth, hudTop, Graphics.BOTTOM | Graphics.RIGHT);
         StringTable table = GameCanvas.instance.getStrings(62);
         BitmapFont font = GameCanvas.instance.getFont(39);
         BitmapFont font2 = GameCanvas.instance.getFont(41);
         int rightX = GameCanvas.playWidth - 25;
         int baseY = hudTop - 190;
         GameCanvas.setTextStyle(font, 0);
         font.drawAligned(graphics, table.getString(0), rightX, baseY, Graphics.TOP | Graphics.HCENTER);
         GameCanvas.setTextStyle(font2, 1);
         font2.drawAligned(graphics, "" + score, rightX, baseY + 8, Graphics.TOP | Graphics.HCENTER);
         int pieceY = baseY + 76;

         for(int idx = 0; idx < previewCount; ++idx) {
            drawTile(graphics, previewKind[idx], previewGroup[idx], previewDir[idx], false, 0, GameCanvas.playWidth - 39, pieceY - (idx + 1) * 16);
         }

         int timerY = baseY + 91;
         GameCanvas.setTextStyle(font, 0);
         int labelId;
         if(timeLimit != -1) {
            labelId = 3;
         } else {
            labelId = 4;
         }

         font.drawAligned(graphics, table.getString(labelId), rightX, timerY, Graphics.TOP | Graphics.HCENTER);
         // Mode 1 shows time left for timeLimit or bonusTimeLimit, else elapsed time; other modes
         // show "--".
         String timeText = gameMode == 1?formatTime(timeLimit != -1?timeLimit - elapsedMs:(bonusTimeLimit != -1?bonusTimeLimit - elapsedMs:elapsedMs)):"--";
         GameCanvas.setTextStyle(font2, 1);
         font2.drawAligned(graphics, timeText, rightX, timerY + 8, Graphics.TOP | Graphics.HCENTER);
         int levelY = baseY + 118;
         GameCanvas.setTextStyle(font, 0);
         font.drawAligned(graphics, table.getString(1), rightX, levelY, Graphics.TOP | Graphics.HCENTER);
         GameCanvas.setTextStyle(font2, 1);
         // Modes 2 and 3 show the wave instead of the level, both 1-based.
         font2.drawAligned(graphics, "" + ((gameMode != 2 && gameMode != 3?level:wave) + 1), rightX, levelY + 8, Graphics.TOP | Graphics.HCENTER);
         int hintY = baseY + 145;
         int hintId;
         if(gameMode == 1) {
            hintId = 18 + level;
         } else {
            hintId = 2;
         }

         String[] hintLines = font.wrap(table.getString(hintId), 32);
         GameCanvas.setTextStyle(font, 0);

         for(int line = 0; line < hintLines.length; ++line) {
            font.drawAligned(graphics, hintLines[line], rightX, hintY, Graphics.TOP | Graphics.HCENTER);
            hintY += 9;
         }

         // The goal count is hidden on mode 1 levels with a goal of 0 and never shown below 0.
         if(gameMode != 1 || LevelData.puzzleGoals[level] != 0) {
            GameCanvas.setTextStyle(font2, 1);
            font2.drawAligned(graphics, "" + (goalLeft > 0?goalLeft:0), rightX, hintY, Graphics.TOP | Graphics.HCENTER);
         }

         if(needsRedraw) {
            needsRedraw = false;
            if(GameCanvas.playHeight > rows * 16) {
               PngSprite boardFloor;
               (boardFloor = GameCanvas.instance.getSprite(51)).drawAt(graphics, 0, originY);
               if(GameCanvas.playHeight > rows * 16 + 13) {
                  for(int px = 0; px < GameCanvas.playWidth; px += 36) {
                     boardFloor.drawRegion(graphics, px, originY + 13, 0, 0, 36, 12);
                     boardFloor.drawRegionAnchored(graphics, px, originY - rows * 16, 0, 0, 36, 12, Graphics.BOTTOM | Graphics.LEFT);
                  }
               }
            }
         }

         graphics.setClip(originX, originY - 16 * rows - extraHeight, 16 * columns + frameWidth, 16 * rows + extraHeight);
         return;
      }
   }

   // Draws the pause menu with the selected entry highlighted.
   private static void drawMenu(Graphics graphics) {
      // Centres the menu frame on the board like a panel at rest.
      int panelY = originY - ((16 * rows - panelHeight) / 2 + panelHeight);
      int centerX = originX + (16 * columns - panelWidth) / 2;
      drawFrame(graphics, centerX, panelY);
      PngSprite listSprite;
      int lineH = (listSprite = GameCanvas.instance.getSprite(59)).frameHeight;
      BitmapFont font;
      GameCanvas.setTextStyle(font = GameCanvas.instance.getFont(41), 0);
      int listY = panelY + (panelHeight - lineH * menuCount) / 2;
      int textCenter = centerX + (panelWidth >> 1);

      for(int idx = 0; idx < menuCount; ++idx) {
         int barW;
         if(idx == menuSelection) {
            barW = font.measure(menuLabels[idx]) + 4;
            listSprite.drawRegionAnchored(graphics, textCenter - barW / 2, listY, 0, 0, 3, listSprite.frameHeight, Graphics.TOP | Graphics.RIGHT);

            for(int bx = textCenter - barW / 2; bx < textCenter + barW / 2; bx += 2) {
               listSprite.drawRegionAnchored(graphics, bx, listY, 3, 0, 2, listSprite.frameHeight, Graphics.TOP | Graphics.LEFT);
            }

            listSprite.drawRegionAnchored(graphics, textCenter + barW / 2, listY, 5, 0, 3, listSprite.frameHeight, Graphics.TOP | Graphics.LEFT);
         }

         font.drawAligned(graphics, menuLabels[idx], textCenter, listY + (listSprite.frameHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
         listY += lineH;
      }

   }

   /**
    * Screen x of a column: column 3 with originX 0 is 48.
    */
   private static int tilePosX(int col) {
      return col * 16 + originX;
   }

   /**
    * Screen y of a row's top edge: row 0 with originY 192 is 176, so higher rows have smaller y.
    */
   private static int tilePosY(int row) {
      return originY - (row + 1) * 16;
   }

   /**
    * Sizes everything from the screen height; must run before any level starts.
    */
   public static void init() {
      try {
         panelWidth = 112;
         panelHeight = 160;
         if(GameCanvas.playHeight < 110) {
            panelHeight = 96;
         }

         difficulty = 1;
         suppressEvents = false;
         Runtime.getRuntime().freeMemory();
         columns = 8;
         // Screens of 192 pixels or more get 12 rows; shorter ones get 11 and put the spare pixels
         // into extraHeight.
         if(GameCanvas.playHeight >= 192) {
            rows = 12;
         } else {
            rows = 11;
            extraHeight = GameCanvas.playHeight - rows * 16;
         }

         frameWidth = 2;
         boardImage = Image.createImage(128 + frameWidth, rows * 16 + extraHeight);
         boardGraphics = boardImage.getGraphics();
         visibleRows = rows;
         // The board's bottom sits at the screen bottom below 192, at 192 from 192 to 204, and
         // above that is centred leaving a 13 pixel strip below. A 220 pixel screen gives 192 +
         // (220 - 192 - 13) / 2 = 199.
         originY = GameCanvas.playHeight < 192?GameCanvas.playHeight:(GameCanvas.playHeight < 205?16 * rows:16 * rows + (GameCanvas.playHeight - 16 * rows - 13 >> 1));
         originX = 0;
      } catch (Exception caught) {
      }

   }

   /**
    * Starts a level and shows its intro panel: kind 1 for mode 0, 4 for mode 1, 9 and 10 for modes
    * 2 and 3.
    */
   public static void newGame(int mode, int levelIndex) {
      pendingMenu = 0;
      startLevel(mode, levelIndex);
      // The whole board image is redrawn for the new level.
      resetDirty();
      drawBoardTiles(true);
      int startKind;
      switch(gameMode) {
      case 0:
         startKind = 1;
         break;
      case 1:
         startKind = 4;
         break;
      case 2:
         startKind = 9;
         break;
      case 3:
         startKind = 10;
         break;
      default:
         return;
      }

      showPanel(startKind);
   }

   /**
    * A record saved at a level end carries no board (savedWithoutBoard). Mode 0 then starts the
    * stored level fresh, and mode 1 returns to level selection.
    */
   public static void resumeGame() {
      needsRedraw = true;
      needsHudRedraw = true;
      pendingMenu = 0;
      loadGame();
      resetDirty();
      drawBoardTiles(true);
      if(savedWithoutBoard) {
         if(gameMode == 0) {
            newGame(gameMode, level);
         } else if(gameMode == 1) {
            GameCanvas.instance.selectLevel(level);
         }
      }

      boardDirty = true;
      lastTickTime = System.currentTimeMillis();
      // A running level resumes matching; a finished one goes straight to its result panel.
      int checkResult;
      if((checkResult = checkGameState()) == -1) {
         resolveMatches();
      } else if(checkResult == 0) {
         pendingMenu = gameMode == 0?2:7;
         emptyCellCount = countEmptyCells();
      }

      if(pendingMenu != 0) {
         // showPanel returns early while pendingMenu is set, so it is cleared first.
         int pendingPanel = pendingMenu;
         pendingMenu = 0;
         showPanel(pendingPanel);
      }

   }

   /**
    * Opens the pause menu once; pauseStart lets resumeFromPause shift the timers.
    */
   public static void setPaused(boolean pause) {
      if(menuActive) {
         return;
      }

      pauseStart = System.currentTimeMillis();
      if(pause) {
         GameCanvas.showPauseScreen();
      }

      menuActive = true;
   }

   public static void requestRedraw() {
      needsRedraw = true;
      needsHudRedraw = true;
   }

   /**
    * Closes the pause menu and shifts the time bases, so nothing jumps: the drop timer by the
    * pause length, and time-driven effects and the panel slide restart their step timing from now.
    */
   public static void resumeFromPause() {
      frameStart = System.currentTimeMillis();
      lastTickTime += System.currentTimeMillis() - pauseStart;

      for(int idx = 0; idx < effectCount; ++idx) {
         int kind;
         if((kind = effectType[idx]) != 0 && (kind == 1 || kind == 4 || kind == 5 || kind == 6 || kind == 7 || kind == 9 || kind == 10 || kind == 11 || kind == 12 || kind == 16)) {
            effectTime[idx] = System.currentTimeMillis();
         }
      }

      if(uiState == 4 || uiState == 3) {
         panelTimer = System.currentTimeMillis();
      }

      needsRedraw = true;
      needsHudRedraw = true;
      menuActive = false;
   }

   /**
    * Per-frame driver, doing nothing while paused: advances play time, checks time limits, runs
    * the state machine, then steps effects, animations, board image, bonus and panel.
    */
   public static void update() {
      if(menuActive) {
         return;
      }

      if(!menuActive && !bonusActive && uiState != 4 && uiState != 3) {
         lastFrameTime = System.currentTimeMillis();
         long previousElapsed = elapsedMs;
         elapsedMs = (int)(elapsedMs + (lastFrameTime - frameStart));
         frameStart = lastFrameTime;
         // Mode 1 repaints the HUD when a whole second passes, for the clock.
         if(gameMode == 1 && elapsedMs / 1000 - previousElapsed / 1000L >= 1L) {
            needsHudRedraw = true;
         }
      }

      // Timed levels check for their end every frame, outside panels and the bonus.
      if(uiState != 5 && uiState != 3 && uiState != 4 && (timeLimit != -1 || bonusTimeLimit != -1)) {
         actOnGameState();
      }

      switch(uiState) {
      case 0:
         // Wait state: unless the level ended, the next piece starts falling.
         if(!actOnGameState()) {
            prepareDrop();
            uiState = 1;
         }
         break;
      case 1:
         dropTimedTiles();
         if(showingQueue) {
            if(queueDone) {
               queueDone = false;
               // The piece has landed: puff at the cursor cell, place the tiles, then check for
               // overflow before matching.
               addEffect(8, tilePosX(cursorCol), tilePosY(cursorRow), -10000, -10000, 0, 0, 0, null);
               landPiece();
               if(checkGameState() == 1) {
                  actOnGameState();
               } else {
                  resolveMatches();
               }
               break;
            }

            // Between steps the piece slides 16 pixels during the first half of the delay. With
            // 736 ms it is 8 pixels down after 184 ms. Fast drop skips this.
            if(dropDelay != 41L) {
               long slowDelay = dropDelay / 2L;
               long slowElapsed;
               if((slowElapsed = System.currentTimeMillis() - lastTickTime) < slowDelay) {
                  dropOffset = (int)(16 * slowElapsed / slowDelay);
               }
            }

            long elapsedNow;
            if((elapsedNow = System.currentTimeMillis() - lastTickTime) > dropDelay) {
               // Catches up on missed steps after a slow frame; landing ends the fall.
               int dropSteps = (int)(elapsedNow / dropDelay);
               dropOffset = 0;
               if(!lowerPiece(dropSteps)) {
                  GameCanvas.playSound(-1);
                  queueDone = true;
                  break;
               }

               lastTickTime += dropDelay * dropSteps;
            }
         }

         // Tiles dropped from above also need a match check.
         if(dirtyCount > 0) {
            resolveMatches();
         }
         break;
      case 2:
         if(!hasActiveEffects()) {
            // uiState is set to 0 before resolveMatches, which returns to 2 if the fallen tiles
            // formed new lines.
            compactColumns();
            if(!actOnGameState()) {
               uiState = 0;
               resolveMatches();
            }
         }
         break;
      case 5:
         // Once the winning removals finish, the board is compacted and the wall bonus begins.
         if(!hasActiveEffects() && !bonusActive) {
            showingQueue = false;
            compactColumns();
            shining = false;
            GameCanvas.playSound(67);
            startBonus();
         }
      }

      // Every 200 ticks a sparkle starts.
      if(uiState != 4 && uiState != 3 && uiState != 5 && GameCanvas.tickCount % 200 == 0) {
         startShine();
      }

      updateEffects();
      animateTiles();
      updateShine();
      advanceEffects();
      if(boardDirty) {
         drawBoardTiles(false);
         refreshTop();
         boardDirty = false;
      }

      if(bonusActive) {
         updateBonus();
      }

      if(panelOpen) {
         updatePanel();
      }

   }

   // -1: level still running, 0: level goal reached, 1: board overflowed.
   private static int checkGameState() {
      // Checks in order: a forced win, then an overflow or expired timeLimit, then a survived
      // bonusTimeLimit or reached goal. Mode 1 level 4 also wins once the bottom row is empty.
      if(levelQuit) {
         return 0;
      } else if(!noMoreDrops && (timeLimit == -1 || elapsedMs < timeLimit)) {
         if(bonusTimeLimit != -1) {
            if(elapsedMs >= bonusTimeLimit) {
               return 0;
            }
         } else if(goalLeft <= 0) {
            needsHudRedraw = true;
            return 0;
         }

         if(gameMode == 1 && level == 4) {
            for(int col = 0; col < columns; ++col) {
               if(board[col][0] != -1) {
                  return -1;
               }
            }

            return 0;
         } else {
            return -1;
         }
      } else {
         return 1;
      }
   }

   /**
    * Acts on checkGameState and returns true unless the level is still running. A win computes the
    * bonus and enters state 5, or starts the next wave in modes 2 and 3; an overflow records that
    * the account cannot continue and opens the game-over panel.
    */
   private static boolean actOnGameState() {
      switch(checkGameState()) {
      case 0:
         switch(gameMode) {
         case 0:
            emptyCellCount = countEmptyCells();
            // 10 per empty cell plus 250 per level number, then the difficulty percentage. Level
            // index 4 with 30 empty cells gives 300 + 1250 = 1550.
            finalScore = 10 * emptyCellCount + 250 * (level + 1);
            if(difficulty > 0) {
               finalScore += finalScore * LevelData.difficultyBonus[difficulty] / 100;
            }

            uiState = 5;
            // accountCampaignLevel keeps the highest level finished in mode 0, 1-based, and
            // accountPuzzleLevel does the same for mode 1.
            if(level + 1 > GameCanvas.accountCampaignLevel[GameCanvas.currentAccount]) {
               GameCanvas.accountCampaignLevel[GameCanvas.currentAccount] = level + 1;
               GameCanvas.instance.saveAccount(GameCanvas.currentAccount);
            }

            // Scoring a totem on levels 2, 7, 12, 16 or 18 unlocks a matching account flag.
            if(totemBuilt) {
               switch(level) {
               case 2:
                  GameCanvas.accountUnlocks[GameCanvas.currentAccount][0] = true;
                  break;
               case 7:
                  GameCanvas.accountUnlocks[GameCanvas.currentAccount][1] = true;
                  break;
               case 12:
                  GameCanvas.accountUnlocks[GameCanvas.currentAccount][2] = true;
                  break;
               case 16:
                  GameCanvas.accountUnlocks[GameCanvas.currentAccount][3] = true;
                  break;
               case 18:
                  GameCanvas.accountUnlocks[GameCanvas.currentAccount][4] = true;
               }

               GameCanvas.instance.saveAccount(GameCanvas.currentAccount);
            }

            return true;
         case 1:
            emptyCellCount = countEmptyCells();
            int stakeScore = 10 * emptyCellCount;
            int levelScore = 250 * (level + 1);
            int timeScore = 0;
            if(timeLimit != -1) {
               timeScore = (timeLimit - elapsedMs) / 1000 * 5;
            }

            finalScore = stakeScore + levelScore + timeScore;
            if(difficulty > 0) {
               finalScore += finalScore * LevelData.difficultyBonus[difficulty] / 100;
            }

            uiState = 5;
            if(level + 1 > GameCanvas.accountPuzzleLevel[GameCanvas.currentAccount]) {
               GameCanvas.accountPuzzleLevel[GameCanvas.currentAccount] = level + 1;
               GameCanvas.instance.saveAccount(GameCanvas.currentAccount);
            }

            return true;
         case 2:
            // The next wave starts at once; state 2 then compacts the board and matches again.
            nextWave();
            String label = GameCanvas.instance.getStrings(62).getString(1);
            String labelText = label + " " + (wave + 1);
            addEffect(9, tilePosX(columns >> 1), tilePosY(2), tilePosX(columns >> 1), 0, -1, 6, 0, labelText);
            uiState = 2;
            return true;
         case 3:
            nextWave();
            // The sweep covers the bottom waveClearRows rows that nextWave() marked.
            addEffect(12, tilePosX(0), tilePosY(LevelData.waveClearRows[level] - 1), tilePosX(0), tilePosY(0), -1, -2, 0, null);
            String label2 = GameCanvas.instance.getStrings(62).getString(1);
            String labelText2 = label2 + " " + (wave + 1);
            addEffect(9, tilePosX(columns >> 1), tilePosY(2), tilePosX(columns >> 1), 0, -1, 6, 0, labelText2);
            uiState = 2;
            return true;
         default:
            return true;
         }
      case 1:
         GameCanvas.accountCanContinue[GameCanvas.currentAccount] = false;
         GameCanvas.instance.saveAccount(GameCanvas.currentAccount);
         showPanel(11);
         return true;
      default:
         return false;
      }
   }

   /**
    * Scan the whole board.
    */
   private static void resetBounds() {
      scanMinCol = 0;
      scanMinRow = 0;
      scanMaxCol = columns;
      scanMaxRow = rows;
   }

   // Shrinks the scan rectangle to the occupied part of the board.
   private static void computeBounds() {
      // Each of the four searches leaves its bound unchanged when the board is empty.
      int empty;
      int walkCol;
      for(walkCol = 0; walkCol < columns; ++walkCol) {
         empty = 1;

         for(int row = 0; row < rows; ++row) {
            if(board[walkCol][row] != -1) {
               empty = 0;
               break;
            }
         }

         if(empty == 0) {
            scanMinCol = walkCol;
            break;
         }
      }

      for(walkCol = columns - 1; walkCol >= 0; --walkCol) {
         empty = 1;

         for(int row = 0; row < rows; ++row) {
            if(board[walkCol][row] != -1) {
               empty = 0;
               break;
            }
         }

         if(empty == 0) {
            scanMaxCol = walkCol + 1;
            break;
         }
      }

      for(int walkRow = 0; walkRow < rows; ++walkRow) {
         empty = 1;

         for(int col = 0; col < columns; ++col) {
            if(board[col][walkRow] != -1) {
               empty = 0;
               break;
            }
         }

         if(empty == 0) {
            scanMinRow = walkRow;
            break;
         }
      }

      for(int walkRow = rows - 1; walkRow >= 0; --walkRow) {
         empty = 1;

         for(int col = 0; col < columns; ++col) {
            if(board[col][walkRow] != -1) {
               empty = 0;
               break;
            }
         }

         if(empty == 0) {
            scanMaxRow = walkRow + 1;
            return;
         }
      }

   }

   private static void addDirty(int tile) {
      dirtyCells[dirtyCount] = tile;
      ++dirtyCount;
   }

   // Updates the idle animation of special tiles, then resolves matches and starts their removal effects.
   private static void resolveMatches() {
      // Does nothing while removals are still playing out.
      if(uiState == 2) {
         return;
      }

      computeBounds();
      for(int col = scanMinCol; col < scanMaxCol; ++col) {
         for(int row = scanMinRow; row < scanMaxRow; ++row) {
            int tile;
            // Specials and wildcards animate when a neighbour in the eight surrounding cells
            // shares their group, or for a wildcard any neighbour at all.
            if((tile = board[col][row]) != -1 && (tileType[tile] == 3 || tileType[tile] == 4 || tileType[tile] == 5 || tileType[tile] == 9 || tileType[tile] == 10 || tileType[tile] == 1)) {
               neighbours:
               for(int dx = -1; dx < 2; ++dx) {
                  for(int dy = -1; dy < 2; ++dy) {
                     if(col + dx >= 0 && col + dx < columns && row + dy >= 0 && row + dy < rows && (dx != 0 || dy != 0)) {
                        if(board[col + dx][row + dy] != -1 && (tileType[tile] != 1 && tileGroup[board[col + dx][row + dy]] == tileGroup[tile] || tileType[tile] == 1)) {
                           if(!tileAnimating[tile]) {
                              tileAnimating[tile] = true;
                              tileFrame[tile] = 0;
                           }
                           break neighbours;
                        }

                        tileAnimating[tile] = false;
                     }
                  }
               }
            }
         }
      }

      // After marking, every marked tile gets its removal effect and state 2 waits for them;
      // otherwise play returns to the falling piece or the wait state.
      if(processMatches()) {
         uiState = 2;

         for(int col = scanMinCol; col < scanMaxCol; ++col) {
            for(int row = scanMinRow; row < scanMaxRow; ++row) {
               int tile;
               if((tile = board[col][row]) != -1) {
                  int tileX = tilePosX(col);
                  int tileY = tilePosY(row);
                  switch(tileState[tile]) {
                  case 1: {
                     int effType;
                     int effX;
                     int effY;
                     int effTX;
                     int effTY;
                     int effArg1;
                     int effArg2;
                     int effDir;
                     effectFlow: {
                        switch(tileType[tile]) {
                        // A matched totem piece turns into a spark.
                        case 2:
                           tileVisible[tile] = false;
                           effType = 13;
                           effX = tileX;
                           effY = tileY;
                           effTX = -10000;
                           effTY = -10000;
                           effArg1 = -1;
                           effArg2 = -2;
                           effDir = 0;
                           break effectFlow;
                        case 3:
                           tileVisible[tile] = false;
                           effType = 10;
                           break;
                        case 4:
                           tileVisible[tile] = false;
                           effType = 11;
                           break;
                        case 5:
                           tileVisible[tile] = false;
                           effType = 3;
                           break;
                        case 10:
                           effType = 12;
                           effX = tilePosX(0);
                           effY = tilePosY(row);
                           effTX = tilePosX(0);
                           // The sweep covers the blast rows, the tile's row down to two below it,
                           // stopping at row 0.
                           effTY = tilePosY(row >= 3?row - 3 + 1:0);
                           effArg1 = -1;
                           effArg2 = -2;
                           effDir = 0;
                           break effectFlow;
                        default:
                           tileVisible[tile] = false;
                           effType = 2;
                           break;
                        }

                        effX = tileX;
                        effY = tileY;
                        effTX = -10000;
                        effTY = -10000;
                        effArg1 = tileType[tile];
                        effArg2 = tileGroup[tile];
                        effDir = tileSlot[tile];
                     }

                     addEffect(effType, effX, effY, effTX, effTY, effArg1, effArg2, effDir, null);
                     break;
                  }
                  case 2:
                  case 3:
                  case 4:
                  case 5: {
                     tileVisible[tile] = false;
                     int effX = tileX;
                     int effY = tileY;
                     int effTX = effX;
                     int effTY = effY;
                     switch(tileState[tile]) {
                     case 2:
                        // Blasted tiles fly off the screen edge they were marked toward.
                        effTX = -16;
                        break;
                     case 3:
                        effTX = GameCanvas.playWidth;
                        break;
                     case 4:
                        effTY = -16;
                        break;
                     case 5:
                        effTY = GameCanvas.playHeight;
                     }

                     addEffect(4, effX, effY, effTX, effTY, tileType[tile], tileGroup[tile], tileSlot[tile], null);
                     markDirty(col, row);
                     boardDirty = true;
                     // The "+5" appears only for tiles that were not part of a scored line, the
                     // ones that earned it.
                     if(!tileSeen[tile]) {
                        addEffect(9, tileX, tileY, -10000, -10000, -1, 6, 0, "+5");
                     }
                     continue;
                  }
                  case 6:
                     tileVisible[tile] = false;
                     addEffect(3, tileX, tileY, -10000, -10000, tileType[tile], tileGroup[tile], tileSlot[tile], null);
                     markDirty(col, row);
                     boardDirty = true;
                     if(!tileSeen[tile]) {
                        addEffect(9, tileX, tileY, -10000, -10000, -1, 6, 0, "+5");
                     }
                     continue;
                  case 7:
                     tileVisible[tile] = false;
                     // The slide carries the tile id in effectPhase so settleSlider can settle it
                     // on arrival.
                     addEffect(tileType[tile] == 7?5:6, tileX, tileY, tilePosX(tileSlot[tile]), tilePosY(row), tileType[tile], tileGroup[tile], tile, null);
                     GameCanvas.playSound(70);
                     break;
                  case 8:
                     if(!tileSeen[tile]) {
                        addEffect(9, tileX, tileY, -10000, -10000, -1, 6, 0, "+5");
                     }
                     continue;
                  default:
                     continue;
                  }

                  markDirty(col, row);
                  boardDirty = true;
               }
            }
         }

      } else {
         uiState = showingQueue?1:0;
         actOnGameState();
      }
   }

   private static void startShine() {
      shining = true;
      shineStep = 0;
      shineSub = 0;
      // Picks one of three patterns: random tiles, a diagonal sweep, or a cell-by-cell scan.
      shineMode = GameCanvas.randomInt(3);
   }

   private static void updateShine() {
      try {
         if(uiState != 3 && uiState != 4) {
            if(!shining) {
               return;
            }

            // The sparkle moves one step every fourth update.
            ++shineSub;
            if(shineSub >= 4) {
               shineSub = 0;
               ++shineStep;
               int shineTile = -1;
               switch(shineMode) {
               case 0:
                  if(shineStep > 20) {
                     shining = false;
                     return;
                  }

                  for(int tries = 0; tries < 20; ++tries) {
                     int randCol = GameCanvas.randomInt(columns);
                     int randRow = GameCanvas.randomInt(rows);
                     if(board[randCol][randRow] != -1) {
                        shineTile = board[randCol][randRow];
                        break;
                     }
                  }
                  break;
               case 1:
                  if(shineStep >= columns + rows) {
                     shining = false;
                     return;
                  }

                  int startCol = 0;
                  // Diagonal sweep: step s visits cells where column + row equals s and sparkles
                  // the last occupied one. With 12 rows and 8 columns, s = 14 runs over columns 3
                  // to 7.
                  if(shineStep >= rows) {
                     startCol = shineStep - rows + 1;
                  }

                  int endCol = shineStep;
                  if(shineStep >= columns) {
                     endCol = columns - 1;
                  }

                  for(int diagCol = startCol; diagCol <= endCol; ++diagCol) {
                     if(board[diagCol][shineStep - diagCol] != -1) {
                        shineTile = board[diagCol][shineStep - diagCol];
                     }
                  }
                  break;
               case 2:
                  if(shineStep >= columns * rows) {
                     shining = false;
                     return;
                  }

                  if(board[shineStep % columns][shineStep / columns] != -1) {
                     shineTile = board[shineStep % columns][shineStep / columns];
                  }
               }

               // Blast, kind 9 and kind 10 tiles keep their own animation.
               if(shineTile != -1 && tileType[shineTile] != 4 && tileType[shineTile] != 3 && tileType[shineTile] != 10 && tileType[shineTile] != 9) {
                  tileAnimating[shineTile] = true;
                  tileFrame[shineTile] = 0;
               }
            }

            return;
         }

      } catch (Exception caught) {
      }
   }

   // End-of-level bonus: fills empty cells with walls and pays out the final score piecewise.
   private static void startBonus() {
      bonusTimer = System.currentTimeMillis();
      clearEffects();
      bonusActive = true;
      bonusPhase = 1;
      bonusMode = GameCanvas.randomInt(3);
      // The first wall pays finalScore modulo (cells - 1) and each later wall bonusPerTurn, so all
      // empty cells together pay finalScore. With 1550 and 25 empty cells: 1550 / 24 = 64 per wall
      // plus 14 now, and 24 * 64 + 14 = 1550.
      bonusPerTurn = finalScore / (emptyCellCount - 1);
      score += finalScore % (emptyCellCount - 1);

      // Places the first wall in the lowest empty cell, scanning rows bottom-up, and shows tiles
      // hidden by effects on the way.
      for(int row = 0; row < rows; ++row) {
         for(int col = 0; col < columns; ++col) {
            int tile;
            if((tile = board[col][row]) == -1) {
               bonusRow = row;
               bonusCol = col;
               placeWall(col, row);
               markDirty(col, row);
               boardDirty = true;
               return;
            }

            if(!tileVisible[tile]) {
               tileVisible[tile] = true;
               markDirty(col, row);
            }
         }
      }

   }

   private static void updateBonus() {
      switch(bonusPhase) {
      case 1: {
         long elapsedBonus = System.currentTimeMillis() - bonusTimer;
         // Phase 1 fills one empty cell per step, about 2000 / 96 = 20 ms each on a 12 row board.
         long stepBonus = 2000 / (columns * rows);
         if(elapsedBonus > stepBonus) {
            int steps = (int)(elapsedBonus / stepBonus);
            bonusTimer += steps * stepBonus;

            for(; steps > 0; --steps) {
               // After the last cell every wall starts its animation and phase 3 begins at the
               // top-left cell.
               if(bonusRow >= rows - 1 && bonusCol >= columns - 1) {
                  for(int col = 0; col < columns; ++col) {
                     for(int row = 0; row < rows; ++row) {
                        int tile;
                        if((tile = board[col][row]) != -1 && tileType[tile] == 11) {
                           tileAnimating[tile] = true;
                        }
                     }
                  }

                  bonusPhase = 3;
                  clearEffects();
                  bonusCol = 0;
                  bonusRow = rows - 1;
                  bonusTimer = 0L;
               }

               boolean found = false;

               for(int scanRow = bonusRow; scanRow < rows; ++scanRow) {
                  int scanCol = 0;

                  while(scanCol < columns) {
                     int tile;
                     if((tile = board[scanCol][scanRow]) != -1) {
                        if(!tileVisible[tile]) {
                           tileVisible[tile] = true;
                           markDirty(scanCol, scanRow);
                        }

                        ++scanCol;
                        continue;
                     }

                     score += bonusPerTurn;
                     needsHudRedraw = true;
                     bonusRow = scanRow;
                     bonusCol = scanCol;
                     placeWall(scanCol, scanRow);
                     markDirty(scanCol, scanRow);
                     boardDirty = true;
                     found = true;
                     break;
                  }

                  if(found) {
                     break;
                  }
               }
            }

            return;
         }
         break;
      }
      // Phase 3 drops one cell per update off the screen, row by row from the top.
      case 3: {
         boardDirty = true;
         switch(bonusMode) {
         case 0: {
            int tile = board[bonusCol][bonusRow];
            tileVisible[tile] = false;
            markDirty(bonusCol, bonusRow);
            addEffect(14, tilePosX(bonusCol), tilePosY(bonusRow), tilePosX(bonusCol), GameCanvas.playHeight, tileType[tile], tileGroup[tile], tileSlot[tile], null);
            break;
         }
         case 1: {
            // Pattern 1 snakes: even rows run right to left, odd rows left to right.
            int bcol = bonusRow % 2 == 0?columns - bonusCol - 1:bonusCol;
            int tile = board[bcol][bonusRow];
            tileVisible[tile] = false;
            markDirty(bcol, bonusRow);
            addEffect(14, tilePosX(bcol), tilePosY(bonusRow), tilePosX(bcol), GameCanvas.playHeight, tileType[tile], tileGroup[tile], tileSlot[tile], null);
            break;
         }
         case 2: {
            // Pattern 2 drops two cells on even steps. Odd rows spread from the centre: 3 and 4,
            // then 2 and 5, up to 0 and 7 on 8 columns. Even rows close in from the edges.
            if(bonusCol % 2 != 0) {
               break;
            }

            int half = (bonusRow % 2 != 0?bonusCol:columns - bonusCol - 1) / 2;
            int leftTile = board[(columns >> 1) - half - 1][bonusRow];
            addEffect(14, tilePosX((columns >> 1) - half - 1), tilePosY(bonusRow), tilePosX((columns >> 1) - half - 1), GameCanvas.playHeight, tileType[leftTile], tileGroup[leftTile], tileSlot[leftTile], null);
            tileVisible[leftTile] = false;
            markDirty((columns >> 1) - half - 1, bonusRow);
            int rightTile = board[(columns >> 1) + half][bonusRow];
            addEffect(14, tilePosX((columns >> 1) + half), tilePosY(bonusRow), tilePosX((columns >> 1) + half), GameCanvas.playHeight, tileType[rightTile], tileGroup[rightTile], tileSlot[rightTile], null);
            tileVisible[rightTile] = false;
            markDirty((columns >> 1) + half, bonusRow);
            break;
         }
         default:
            break;
         }

         ++bonusCol;
         if(bonusCol >= columns) {
            // Halfway down the result panel opens; at row 0 the bonus ends.
            if(bonusRow == rows / 2) {
               showPanel(gameMode == 0?2:7);
            }

            if(bonusRow == 0) {
               bonusActive = false;
               return;
            }

            --bonusRow;
            bonusCol = 0;
         }
         break;
      }
      default:
         break;
      }

   }

   /**
    * Puts a wall (kind 11) into an empty cell using a free tile id.
    */
   private static void placeWall(int col, int row) {
      int newTile = findFreeSlot();
      board[col][row] = newTile;
      tileType[newTile] = 11;
      tilePos[newTile] = row * columns + col;
      tileAnimating[newTile] = false;
      tileFrame[newTile] = 0;
      tileState[newTile] = 0;
      tileVisible[newTile] = true;
   }

   /**
    * Whether the saved game can be continued: true while the level runs, or after a win in modes 0
    * and 1 when another level follows.
    */
   private static boolean canContinue() {
      int checkResult;
      boolean result = (checkResult = checkGameState()) == -1;
      if(checkResult == 0) {
         switch(gameMode) {
         case 0:
            if(level < 19) {
               break;
            }

            return result;
         case 1:
            if(level < 19) {
               break;
            }

            return result;
         default:
            return result;
         }

         result = true;
      }

      return result;
   }

   /**
    * Pays every wall still due in one go, then saves with the board.
    */
   private static void finishGame() {
      if(bonusActive) {
         for(int row = bonusRow; row < rows; ++row) {
            for(int col = 0; col < columns; ++col) {
               if(board[col][row] == -1) {
                  score += bonusPerTurn;
               }
            }
         }

         bonusRow = rows - 1;
      }

      saveGame(false);
   }

   // Settles all pending animations and writes the game state to the record store.
   public static void saveGame(boolean withoutBoard) {
      try {
         suppressEvents = true;
         // A running level is settled before writing, with events off. Falling tiles land, slides
         // finish, a piece between rows is lowered once and landed if it stops, and compaction
         // repeats until no line remains.
         if(checkGameState() == -1) {
            for(int idx = 0; idx < 24; ++idx) {
               placeSlotTile(idx);
               slotUsed[idx] = false;
            }

            for(int idx = 0; idx < effectCount; ++idx) {
               if(effectType[idx] == 5 || effectType[idx] == 6) {
                  settleSlider(effectPhase[idx]);
               }
            }

            if(dropOffset > 0 && !lowerPiece(1)) {
               queueDone = true;
               landPiece();
               processMatches();
            }

            do {
               compactColumns();
            } while(processMatches());

            clearEffects();
         }

         suppressEvents = false;
         ByteArrayOutputStream stream = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(stream);
         // The first boolean records whether the game can be continued; loadGame skips it.
         boolean finished = canContinue();
         GameCanvas.accountCanContinue[GameCanvas.currentAccount] = finished;
         GameCanvas.accountSavedMode[GameCanvas.currentAccount] = gameMode;
         GameCanvas.instance.saveAccount(GameCanvas.currentAccount);
         out.writeBoolean(finished);
         out.writeByte(uiState);
         int pendingValue;
         // A panel kind is stored only when a panel is open or closing.
         if(uiState != 4 && uiState != 3) {
            pendingValue = 0;
         } else {
            pendingValue = pendingMenu;
         }

         out.writeByte(pendingValue);
         out.writeByte(gameMode);
         out.writeByte(level);
         out.writeByte(difficulty);
         out.writeByte(totemsBuilt);
         out.writeBoolean(totemBuilt);
         out.writeInt(score);
         out.writeInt(goalLeft);
         out.writeInt(elapsedMs);
         out.writeByte(cascadeCount);
         out.writeByte(wave);
         out.writeBoolean(withoutBoard);
         if(!withoutBoard) {
            for(int col = 0; col < columns; ++col) {
               for(int row = 0; row < rows; ++row) {
                  int tile;
                  // Walls are not saved: their cells are written as empty and their ids freed.
                  if((tile = board[col][row]) != -1 && tileType[tile] == 11) {
                     tileType[tile] = -1;
                     tile = -1;
                  }

                  // Values fit signed bytes: ids up to 95 and -1 for empty.
                  out.writeByte(tile);
               }
            }

            for(int idx = 0; idx < 96; ++idx) {
               out.writeByte(tileType[idx]);
               out.writeByte(tileGroup[idx]);
               out.writeByte(tileSlot[idx]);
               out.writeInt(tilePos[idx]);
            }

            out.writeBoolean(showingQueue);
            out.writeBoolean(noMoreDrops);

            for(int idx = 0; idx < 3; ++idx) {
               out.writeByte(queuedKind[idx]);
               out.writeByte(queuedGroup[idx]);
               out.writeByte(queuedDir[idx]);
            }

            out.writeByte(queueSize);
            out.writeByte(dropRow);

            for(int idx = 0; idx < 3; ++idx) {
               out.writeByte(previewKind[idx]);
               out.writeByte(previewGroup[idx]);
               out.writeByte(previewDir[idx]);
            }

            out.writeByte(previewCount);
            out.writeLong(dropDelay);
            out.writeLong(dropDelayBase);
            out.writeByte(cursorCol);
            out.writeByte(cursorRow);
            out.writeInt(nextPopTime);
            out.writeInt(popInterval);
            out.writeByte(popSlot);
         }

         byte[] bytes = stream.toByteArray();
         GameCanvas2.saveRecord(GameCanvas.saveFileName + GameCanvas.currentAccount, bytes);
      } catch (IOException caught) {
      }

   }

   /**
    * Reads the record in the exact order saveGame writes it. startLevel rebuilds what is not
    * stored, and any read failure is swallowed, leaving what was read so far.
    */
   private static void loadGame() {
      try {
         byte[] bytes = GameCanvas2.loadRecord(GameCanvas.saveFileName + GameCanvas.currentAccount);
         ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
         DataInputStream in;
         (in = new DataInputStream(stream)).readBoolean();
         uiState = in.readByte();
         pendingMenu = in.readByte();
         gameMode = in.readByte();
         level = in.readByte();
         int savedDifficulty = in.readByte();
         // startLevel rebuilds what is not stored (delays, packs, thresholds, a fresh field) with
         // events suppressed. The stored values, the difficulty first, then overwrite it.
         boolean savedSuppress = suppressEvents;
         suppressEvents = true;
         startLevel(gameMode, level);
         difficulty = savedDifficulty;
         suppressEvents = savedSuppress;
         totemsBuilt = in.readByte();
         totemBuilt = in.readBoolean();
         score = in.readInt();
         goalLeft = in.readInt();
         elapsedMs = in.readInt();
         cascadeCount = in.readByte();
         wave = in.readByte();
         savedWithoutBoard = in.readBoolean();
         if(!savedWithoutBoard) {
            for(int col = 0; col < columns; ++col) {
               for(int row = 0; row < rows; ++row) {
                  board[col][row] = in.readByte();
               }
            }

            // Every restored tile is made visible, since effects are not saved.
            for(int idx = 0; idx < 96; ++idx) {
               tileType[idx] = in.readByte();
               tileGroup[idx] = in.readByte();
               tileSlot[idx] = in.readByte();
               tilePos[idx] = in.readInt();
               tileVisible[idx] = true;
            }

            showingQueue = in.readBoolean();
            noMoreDrops = in.readBoolean();

            for(int idx = 0; idx < 3; ++idx) {
               queuedKind[idx] = in.readByte();
               queuedGroup[idx] = in.readByte();
               queuedDir[idx] = in.readByte();
            }

            queueSize = in.readByte();
            dropRow = in.readByte();

            for(int idx = 0; idx < 3; ++idx) {
               previewKind[idx] = in.readByte();
               previewGroup[idx] = in.readByte();
               previewDir[idx] = in.readByte();
            }

            previewCount = in.readByte();
            dropDelay = in.readLong();
            dropDelayBase = in.readLong();
            cursorCol = in.readByte();
            cursorRow = in.readByte();
            nextPopTime = in.readInt();
            popInterval = in.readInt();
            popSlot = in.readByte();
         }
      } catch (Exception caught) {
      }

   }

   /**
    * Pays out and saves the game, drops the board image, then returns to the main menu.
    */
   public static void exitGame() {
      finishGame();
      menuActive = false;
      boardImage = null;
      System.gc();
      GameCanvas.instance.quitToMenu();
   }

   /**
    * Routes keys: the right soft key pauses, the menu takes keys while open, the bonus and panels
    * take confirm keys, and state 1 moves, rotates and fast-drops the piece.
    */
   public static void onKey(int eventType, int key) {
      if(key == GameCanvas2.softKeyRight && !menuActive) {
         setPaused(true);
         return;
      }

      if(menuActive) {
         int gameAction;
         // The selection wraps at both ends.
         if((gameAction = GameCanvas.instance.getGameAction(key)) == Canvas.UP) {
            --menuSelection;
            if(menuSelection < 0) {
               menuSelection = menuCount - 1;
               return;
            }
         } else if(gameAction == Canvas.DOWN) {
            ++menuSelection;
            if(menuSelection >= menuCount) {
               menuSelection = 0;
               return;
            }
         } else {
            // Confirm runs the selected entry's action; sound toggling relabels its entry and
            // saves the setting at once.
            if(gameAction == Canvas.FIRE) {
               StringTable menuTable = GameCanvas.instance.getStrings(61);
               switch(menuActions[menuSelection]) {
               case 0:
                  resumeFromPause();
                  return;
               case 1:
                  GameCanvas.soundOn = !GameCanvas.soundOn;
                  SoundPlayer.setEnabled(GameCanvas.soundOn);
                  menuLabels[menuSelection] = menuTable.getString(GameCanvas.soundOn?18:19);
                  GameCanvas.instance.saveAppData();
                  return;
               case 3:
                  exitGame();
                  break;
               default:
                  break;
               }
               return;
            }

            if(key == GameCanvas2.softKeyRight) {
               exitGame();
            }
         }
         return;
      }

      // During the bonus, confirm closes an open panel or opens the result panel early.
      if(bonusActive && eventType == GameCanvas2.EVENT_KEY_PRESSED && (key == Canvas.KEY_NUM5 || key == -5 || key == GameCanvas2.softKeyLeft)) {
         if(uiState == 3) {
            uiState = 4;
            return;
         }

         showPanel(gameMode == 0?2:7);
         return;
      }

      switch(uiState) {
      case 1:
         // Moves are ignored once the piece has landed.
         if(!queueDone && (key == -3 || key == Canvas.KEY_NUM4)) {
            if(cursorCol > 0) {
               setCursor(cursorCol - 1);
               return;
            }
            break;
         }

         if(!queueDone && (key == -4 || key == Canvas.KEY_NUM6)) {
            if(cursorCol < columns - 1) {
               setCursor(cursorCol + 1);
               return;
            }
            break;
         }

         // Rotation needs more than one piece.
         if(eventType == GameCanvas2.EVENT_KEY_PRESSED && (key == GameCanvas2.softKeyLeft || key == -1 || key == Canvas.KEY_NUM5 || key == -5 || key == Canvas.KEY_NUM2)) {
            if(queueSize > 1) {
               GameCanvas.playSound(-1);
               rotateQueue();
               return;
            }
            break;
         }

         // Fast drop saves the current delay as the base, restored for the next piece by
         // prepareDrop, and drops at 41 ms per row from now.
         if(eventType == GameCanvas2.EVENT_KEY_PRESSED && (key == -2 || key == Canvas.KEY_NUM8) && dropDelay > 41L) {
            lastTickTime = System.currentTimeMillis();
            dropDelayBase = dropDelay;
            dropDelay = 41L;
         }
         break;
      case 3:
         if(eventType == GameCanvas2.EVENT_KEY_PRESSED && (key == Canvas.KEY_NUM5 || key == -5 || key == GameCanvas2.softKeyLeft)) {
            uiState = 4;
            return;
         }
         break;
      default:
         break;
      }
   }

   /**
    * Formats milliseconds as two-digit minutes and seconds: 125000 gives "02:05".
    */
   private static String formatTime(int millis) {
      String text = "";
      int minutes = millis / 60000;
      int seconds = millis / 1000 % 60;
      if(minutes < 10) {
         text = text + "0";
      }

      String withMinutes = text + minutes + ":";
      if(seconds < 10) {
         withMinutes = withMinutes + "0";
      }

      return withMinutes + seconds;
   }

   // Debug key sequences: restart, finish level, play a sound or choose the next piece.
   public static boolean handleCheat(int key) {
      // Works only while GameCanvas.debugKeysOn is set, and each completed sequence clears it. Key
      // 0 restarts the level, and key 1 ends it as won through levelQuit.
      if(cheatState == 0 && GameCanvas.debugKeysOn) {
         if(key == Canvas.KEY_NUM0) {
            startLevel(gameMode, level);
            cheatState = 0;
         }

         if(key == Canvas.KEY_NUM1) {
            levelQuit = true;
            cheatState = 0;
            GameCanvas.debugKeysOn = false;
            goalLeft = 0;
            return true;
         }

         // 8 starts choosing the next piece and 7 a sound; the next keys complete the sequence.
         if(key == Canvas.KEY_NUM8 || key == Canvas.KEY_NUM7) {
            cheatKeys[cheatState] = key;
            ++cheatState;
            return true;
         }
      }

      if(cheatState == 1) {
         if(cheatKeys[0] == Canvas.KEY_NUM8 && key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
            cheatKeys[cheatState] = key - Canvas.KEY_NUM0;
            ++cheatState;
            return true;
         }

         if(cheatKeys[0] == Canvas.KEY_NUM7) {
            if(key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM7) {
               // 7 then digit d plays sound d - 1; 7 then 8 cancels.
               GameCanvas.playSound(-1 + key - Canvas.KEY_NUM0);
               GameCanvas.debugKeysOn = false;
               cheatState = 0;
               return true;
            }

            if(key == Canvas.KEY_NUM8) {
               GameCanvas.debugKeysOn = false;
               cheatState = 0;
               return true;
            }
         }
      }

      // 8, digit d, then a key 0..5 makes preview slot 0 kind d + 1. For plain kinds the last key
      // picks the group, and a fourth totem is refused.
      if(cheatState == 2 && cheatKeys[0] == Canvas.KEY_NUM8 && key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM5) {
         if(cheatKeys[1] + 1 == 2 && totemsBuilt >= 3) {
            cheatState = 0;
            return false;
         }

         previewKind[0] = cheatKeys[1] + 1;
         switch(previewKind[0]) {
         case 1:
            previewGroup[0] = -1;
            break;
         case 2:
            previewGroup[0] = -2;
            previewDir[0] = totemsBuilt;
            ++totemsBuilt;
            break;
         case 6:
            previewGroup[0] = -2;
            break;
         case 10:
            previewGroup[0] = 2;
            previewDir[0] = 1;
            break;
         default:
            previewGroup[0] = key - Canvas.KEY_NUM0;
            break;
         }

         cheatState = 0;
         GameCanvas.debugKeysOn = false;
         return true;
      } else {
         cheatState = 0;
         return false;
      }
   }
}
