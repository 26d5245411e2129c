import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import java.io.IOException;
import java.io.DataOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.util.Hashtable;

// Game canvas: the screen and the game. It loads the game data and the levels, holds the map,
// the units, buildings and zones, runs the rules, the scripts and the computer players,
// and draws the map, the panels and the messages.
public class GameCanvas extends FullCanvas implements Runnable {
   GameMidlet owner;
   boolean running = true;
   boolean busy = false;
   boolean ready = false;
   boolean finished = false;
   long lastFrameTime;
   Thread gameThread = null;
   static int screenWidth = 0;
   static int screenHeight = 0;
   static int[] colors;
   static Font[] fonts;
   static long frameTicks = 0L;
   static long deadline = -1L;
   static Image backBuffer = null;
   static int colorIndex = 0;
   boolean loading = false;
   LoadTask loader;
   public static short[][] frameTable2;
   public static short[] imageIds;
   public static Image[] images;
   public static boolean[] flagTable;
   public static byte[] frameIndexes;
   public static short[] spriteX;
   public static short[] spriteY;
   public boolean imagesLoaded = false;
   static int hoverIndex = 0;
   static int turnCount = 0;
   static int tilesPerRow = 0;
   static int tilesPerColumn = 0;
   static int drawX = 0;
   static int drawY = 0;
   static int hoveredUnit = 0;
   static int hoveredHp = 0;
   static int pendingAction;
   static int pressedKeys;
   static int dirty;
   static int clipHeight;
   String[] labels;
   int labelScroll;
   int visibleLineCount;
   String levelTitle;
   int headerIndex = -1;
   boolean canScrollDown = false;
   boolean canScrollUp = false;
   static long scrollDelayUntil = 0L;
   String[] menuItems;
   int itemScroll;
   int visibleItemCount;
   boolean canScrollDownItems = false;
   boolean canScrollUpItems = false;
   public boolean quitAllowed = false;
   public boolean retry = false;
   public static int viewX;
   public static int viewWidth;
   public static int viewHeight;
   public int cellWidth;
   public int cellHeight;
   public int mapWidthPx;
   public int mapHeightPx;
   public int borderColor;
   public int cursorStep;
   public int listY;
   public int menuBottom;
   public int menuWidth;
   public int badgeOffsetX;
   public int badgeOffsetY;
   public int itemOffset;
   public int itemWidth;
   public int progressMaxWidth;
   public int progressHeight;
   public int highlightColor;
   public byte closeIcon;
   public byte overlayIcon;
   public byte dimColor;
   public byte iconSize;
   public int panelHeight2;
   public int panelTop;
   public int panelMargin;
   public int panelHeight;
   public int buttonHeight;
   public int buttonGap;
   public int buttonPadding;
   public int detailPanelX;
   public int detailTitleColor;
   public int detailTextColor;
   public int detailBackColor;
   public int detailInnerX;
   public int detailInnerY;
   public int detailInnerWidth;
   public int blockCount;
   public int detailInnerColor;
   public int detailPadX;
   public int detailPadY;
   public int lineHeight;
   public int lineGap;
   public int bgIndex;
   public int gridY;
   public int gridWidth;
   public int gridHeight;
   public int infoInset;
   public int infoPadding;
   public int infoMargin;
   public short[] animFrames;
   public byte cursorSprite;
   public byte fillSprite;
   public byte keyLeft;
   /**
    * Panel mode: -1 none, 0 build list, 1 placement, 2 building panel, 3 units selected, 4
    * demolish, 5 control groups.
    */
   byte mode = -1;
   byte pendingParam = -1;
   byte loadStage = 0;
   /**
    * Selected units; a direct pick stops adding at 15.
    */
   Vector eventQueue = new Vector();
   boolean attackMode = false;
   /**
    * Selected building, or null.
    */
   Unit2 currentRegion;
   /**
    * Four control groups; each holds one building or up to 15 units.
    */
   Vector[] groups;
   public byte bgFrame;
   public byte badgeSprite;
   public byte keyRightSoft;
   public byte blockedSprite;
   /**
    * Counts 10 down to 0 once per update and drives the blinking icons.
    */
   public int level;
   public byte keyMenu;
   public byte alertSprite;
   public byte checkSprite;
   public byte keyStart;
   public byte baseX;
   public byte baseY;
   public byte fontHeightSmall;
   public byte fontHeight;
   public int visibleRows;
   public byte[] cornerTiles;
   public int highlightColor2;
   public byte[] dirDy;
   public int[] gradientColors;
   public byte activeSide;
   public byte[] layerCount;
   public byte currentLayer;
   public byte[][] layerTiles;
   public int[][] layerFlags;
   public byte[][][] tileFrames;
   public byte[][][] tileLayers;
   public byte[][][] regionTiles;
   public byte[][] spriteSets;
   public Vector shots = new Vector();
   public byte[][] frameTable;
   public Vector effects = new Vector();
   public byte[][] buildingEntries;
   public int[] buyNameIds;
   public int[] buyDescIds;
   public short[] roadCounts;
   public short[] spawnY;
   public short[] spawnSize;
   public boolean[][] activeFlags;
   public short[][] buyPrices;
   public byte[][] spawnData;
   public byte[][][] tileGrid;
   public byte[] visibleIds;
   public byte[] floorTiles;
   public byte[] activeIds;
   public byte[] availableIds;
   public short[][] hpValues;
   public short[][] npcTable;
   public int[] npcIds;
   public byte[][][] npcPaths;
   public int[] doorIds;
   public byte[][] doorNames;
   public byte[][] doorData;
   public Vector units = new Vector();
   public byte[][] actorTable;
   public int[] creatureIcons;
   public int[] monsterFlags;
   public short[] unitMaxHp;
   public byte[][][] monsterPaths;
   public byte[][] allowedTypes;
   public short[][] monsterLoot;
   public byte[][] monsterAttack;
   public byte[][] monsterDefense;
   public short[][] monsterSpeed;
   public byte[][] monsterSprites;
   public byte[][] blockerTypes;
   public Vector buildings = new Vector();
   public byte[][] buildingSprites;
   public int[] buildingIcons;
   public int[] descTextIds;
   public short[] buildingMaxHp;
   public byte[][][] itemPaths;
   public short[][] buildingYields;
   public byte[][] itemNames;
   public byte[][] itemDescs;
   public byte[][] categorySubIds;
   public byte[][] entryNeeds;
   public byte[][] entryReqs;
   public byte[][] buildingLists;
   public short[][] buildCosts;
   /**
    * {side, upgrade id} pairs for side-wide upgrades.
    */
   public Vector events = new Vector();
   public byte[][] cellFlags;
   public int[] eventIds;
   public int[] eventTargets;
   public byte[][] eventData;
   public short[][] eventStats;
   public short[][][] eventPaths;
   /**
    * Objective status: 0 open, 1 done, 2 failed.
    */
   public byte[] flagBytes;
   public int[] spawnIds;
   public String[][] rows;
   public int scrollOffset;
   /**
    * Per rule: [0] disabled flag, [1] delay, [2] script id.
    */
   public short[][] points;
   public byte[][] rangeRules;
   public byte[][] spriteFramesB;
   public short[] healthCounts;
   public short[] lastCounts;
   public byte[][] paletteIndex;
   public short[][][] animKeysA;
   public byte[][][] animKeysB;
   public byte[][][] animKeysC;
   public byte[][][] animKeysD;
   public byte[][] mapGrid;
   public long elapsedTicks;
   public long elapsedMs;
   public short[] levels;
   public short[] scrollY;
   public short[] cameraX;
   public short[][] cameraTiles;
   public short[] buildingCounts;
   public short[][] buildingStatsByTeam;
   public short[] buildingValues;
   public static int[] globalIds;
   public static byte[][] globalNames;
   public static byte[] bestStars;
   public static byte lastLevel;
   public static byte[] footer;
   public static byte currentTab;
   public static byte currentIndex;
   public static int startLevel;
   public static int[] globalValues;
   byte[][] pendingTriggers;
   byte[][] pendingPortals;
   byte backgroundSprite;
   byte tileWidth;
   byte tileHeight;
   public int pixelX;
   public int pixelY;
   public byte cursorX;
   public byte cursorRow;
   public short gridOriginX;
   public short gridOriginY;
   Vector bufferListA;
   Vector bufferListB;
   Vector backItems;
   int firstColumn;
   int endColumn;
   int firstRow;
   int endRow;
   Image mapImage;
   int animRow;
   Image backBuffer2;
   Graphics backGraphics2;
   Image selectionImage;
   Graphics backGraphics;
   byte[] actionCodes;
   boolean[] entryHighlighted;
   byte[] actionCounts;
   byte[] entryProgress;
   short[] entryValues;
   short[] entryLevels;
   String detailTitle;
   String[] detailLines;
   int cursorSlot;
   byte savedCursor = 0;
   int menuScroll = 0;
   int cursorWidthCells = 1;
   int cursorHeightCells = 1;
   int listOffset = 0;
   public int scrollX = 0;
   public int titleScrollStep = 0;
   public int titleScrollDelay = 0;
   int messageTimer = 20;
   /**
    * Upgrade bonuses per resource; [3] adds to production.
    */
   short[][] accum;
   private static int[] sortKeys;
   static byte[][] blobTable = null;
   /**
    * Eight script slots of 13 ints each; the layout is described in runScript.
    */
   static int[][] scriptSlots = new int[8][13];
   static int blobCount = 0;
   int state = -1;
   boolean initialized = false;
   /**
    * Pairs of a key code and the text id that names the key. towerKeyIndexes uses them to list an
    * action's keys in messages.
    */
   static final int[][] keyCodeTable = new int[][]{
           {-1, 90}, {-2, 87}, {-3, 88}, {-4, 89}, {-5, 86},
           {48, 91}, {49, 92}, {50, 93}, {51, 94}, {52, 95}, {53, 96}, {54, 97}, {55, 98}, {56, 99}, {57, 100}, {35, 101}, {42, 102}, {-7, 104}, {-6, 103}
   };
   /**
    * One entry per action: {action id, 15 if holding repeats the action and 0 if not, repeat delay
    * in ms, then the key slots that trigger it}. Example: {1, 15, 500, 0, 6} is action 1,
    * triggered by key slot 0 or 6 and reported again on every update once held for 500 ms. Action
    * ids must be unique, because findTowerIndex takes the last match.
    */
   static final short[][] itemDefinitions = new short[][]{
           {1, 15, 500, 0, 6}, {2, 15, 500, 3, 8}, {3, 15, 500, 1, 7}, {4, 15, 500, 2, 14}, {5, 15, 500, 6}, {6, 15, 500, 14}, {7, 15, 500, 7}, {8, 15, 500, 8}, {9, 15, 500, 4, 5, 18},
           {10, 0, 0, 4, 5}, {13, 0, 0, 17}, {12, 0, 0, 18}, {11, 0, 0, 16}, {14, 0, 0, 9}, {15, 0, 0, 10}, {16, 0, 0, 11}, {17, 0, 0, 12}, {18, 0, 0, 13}, {19, 0, 0, 15}, {20, 0, 0, 0, 6}, {21, 0, 0, 3, 8}, {22, 0, 0, 4, 5}, {24, 0, 0, 17}, {23, 0, 0, 18}, {25, 0, 0, 16}
   };
   static int shapeCount = itemDefinitions.length;
   /**
    * Per action, in itemDefinitions order: the time of its last fresh press, and its state. States
    * are 0 up, 5 pressed since the last update, 10 held past the repeat delay, and 15 held within
    * it.
    */
   static long[] lastFireTime = new long[shapeCount];
   static byte[] frameStates = new byte[shapeCount];
   /**
    * Per key slot of keyPressed (0 to 18). keyHeld is 10 for up, 20 for newly pressed and 30 for
    * held. A keyReleaseTimer of 10 (or 40) asks updateKeyStates to release the slot.
    */
   static byte[] keyHeld = new byte[20];
   static byte[] keyReleaseTimer = new byte[20];
   /**
    * 10 shorts per text item (see drawItemString).
    */
   short[] itemBounds = new short[100];
   short[] scratchValues = new short[30];
   short[] itemState = new short[10];
   String[] labels2 = new String[1];
   int frameCounter;
   static int[][] slotTable = new int[6][4];
   int cornerIdTop = 8;
   int barLeftSprite = 20;
   int barMidSprite = 21;
   int barRightSprite = 22;
   int gridSprite = 23;
   int tileIdBase24 = 24;
   int tileIdBase25 = 25;
   int tileIdBase26 = 26;
   int runnerSpriteA = 27;
   int tileIdBase28 = 28;
   int runnerSpriteB = 29;
   int arrowIndex = 30;
   static boolean layoutReady = false;

   /**
    * Loads every flagged image not yet loaded and releases unflagged ones. A failed load stays
    * null, and drawSpriteClipped skips sprites whose image is null.
    */
   public void loadImages() {
      if (this.imagesLoaded) {
         return;
      }
      int lastNeeded = -1;
      int index;
      for(index = 0; index < imageIds.length; ++index) {
         if (!flagTable[index]) {
            images[index] = null;
         } else if (images[index] == null) {
            lastNeeded = index;
         }
      }
      index = 0;
      if (lastNeeded >= 0) {
         for(index = 0; index <= lastNeeded; ++index) {
            if (flagTable[index] && images[index] == null) {
               try {
                  // image files are named by their id, zero-padded to three digits
                  String folder = "/";
                  short imageId = imageIds[index];
                  if (imageId < 10) {
                     folder = new StringBuffer().append("/").append("00").toString();
                  } else if (imageId < 100) {
                     folder = new StringBuffer().append("/").append("0").toString();
                  }

                  // Example: id 7 gives /007.png, id 42 gives /042.png, and id 130 gives /130.png.
                  String path = new StringBuffer().append(folder).append(imageId).append(".png").toString();
                  images[index] = Image.createImage(path);
               } catch (Exception e) {
               }
            }
         }
      }

      // This is set even when some loads failed; beginLoading clears it for the next level.
      this.imagesLoaded = true;
   }

   public void reset() {
   }

   // a level is loaded: it is freed before the next one
   boolean levelLoaded = false;
   // cleared by save and quit
   boolean inGame = false;
   // cheats: the whole map shown, the player's side takes no damage
   static boolean debugMode = false;
   static boolean noFriendlyFire = false;

   // the in-game menu's resume: back to play (the level stays until beginLoading frees it)
   public void unloadLevel() {
      this.exitDialog();
   }

   // frees the previous level and lets the images of the new one load
   public void beginLoading() {
      if (this.levelLoaded) {
         this.releaseLevel();
      }
      this.levelLoaded = true;
      this.imagesLoaded = false;
   }

   // a new level starts its clock at zero
   public void prepareSave() {
      this.elapsedMs = 0L;
   }

   public void restoreHealth() {
      Vector units = this.objectsOfKind(0);
      for(int i = 0; i < units.size(); ++i) {
         Unit unit = (Unit)units.elementAt(i);
         if (unit.isAlive()) {
            unit.health = this.unitMaxHp[unit.typeId];
         }
      }
      Vector buildings = this.regionsOfGroup(0);
      for(int i = 0; i < buildings.size(); ++i) {
         Unit2 building = (Unit2)buildings.elementAt(i);
         if (building.isActive()) {
            building.stamina = this.buildingMaxHp[building.type];
         }
      }
   }

   public void toggleInvincibility() {
      noFriendlyFire = !noFriendlyFire;
   }

   // draws one frame of a sprite sheet, clipped to the given rectangle
   public static void drawSpriteClipped(Graphics graphics, int index, int clipX, int clipY, int clipW, int clipH) {
      short[] spec = frameTable2[index];
      if (images[spec[0]] != null) {
         // The static fields used here are scratch values shared by every draw, so drawing must
         // stay on one thread.
         hoverIndex = spec[3];
         turnCount = spec[4];
         tilesPerRow = spec[1];
         drawX = spriteX[index] + spec[5];
         drawY = spriteY[index] + spec[6];
         // Example: with 4 frames per sheet row, frame 6 is column 2, row 1. The sheet is drawn 2
         // frame widths left and 1 frame height up, so that frame lands at drawX, drawY.
         hoveredUnit = frameIndexes[index] % tilesPerRow;
         hoveredHp = frameIndexes[index] / tilesPerRow % spec[2];
         dirty = hoverIndex;
         clipHeight = turnCount;
         if (drawX > clipX) {
            pendingAction = drawX;
         } else {
            pendingAction = clipX;
            dirty -= clipX - drawX;
         }

         if (drawY > clipY) {
            pressedKeys = drawY;
         } else {
            pressedKeys = clipY;
            clipHeight -= clipY - drawY;
         }

         int clipRight = clipX + clipW;
         if (pendingAction + dirty > clipRight) {
            dirty = clipRight - pendingAction;
         }

         int clipBottom = clipY + clipH;
         if (pressedKeys + clipHeight > clipBottom) {
            clipHeight = clipBottom - pressedKeys;
         }

         // Clips to the frame's box within the given rectangle, then restores the given rectangle
         // as the clip.
         graphics.setClip(pendingAction, pressedKeys, dirty, clipHeight);
         // Anchor 20 is TOP | LEFT.
         graphics.drawImage(images[spec[0]], drawX - hoveredUnit * hoverIndex, drawY - hoveredHp * turnCount, 20);
         graphics.setClip(clipX, clipY, clipW, clipH);
      }
   }

   public void showMessage(int textId, int labelIndex, int listId) {
      String text = GameMidlet.getString(textId);
      this.headerIndex = labelIndex;
      if (labelIndex != -1) {
         this.levelTitle = new StringBuffer().append(GameMidlet.getString(this.creatureIcons[labelIndex])).append(":").toString();
      }

      if (listId != -1) {
         int[] ids = this.towerKeyIndexes(listId);
         if (ids != null) {
            for(int index = 0; index < ids.length; ++index) {
               String part = GameMidlet.getString(ids[index]);
               if (part != null) {
                  text = new StringBuffer().append(text).append(part).toString();
                  if (index < ids.length - 1) {
                     text = new StringBuffer().append(text).append(", ").toString();
                  }
               }
            }
         }
      }

      // For 300 ms, keys do not close the message, and the confirm arrow stays hidden.
      scrollDelayUntil = System.currentTimeMillis() + 300L;
      this.layoutMessage(text);
   }

   public void layoutMessage(String text) {
      this.labels = GameMidlet.wrapText(text, fonts[2], screenWidth - 36, 0);
      this.labelScroll = 0;
      if (this.headerIndex != -1) {
         int headerHalf = frameTable2[bgFrame][4] / 2 + 3;
         // Lines fit the lower two thirds of the screen, less padding and the header. Example: a
         // 208-pixel screen with a 13-pixel font and no header gives (208 - 69 - 36 - 13) / 13 = 6
         // lines.
         this.visibleLineCount = (screenHeight - screenHeight / 3 - 36 - headerHalf) / fonts[2].getHeight();
      } else {
         this.visibleLineCount = (screenHeight - screenHeight / 3 - 36 - fonts[2].getHeight()) / fonts[2].getHeight();
      }

      this.setState(8);
   }

   public void updateMessage() {
      if (isKeyPressed(1) && this.labelScroll > 0) {
         --this.labelScroll;
      }

      if (isKeyPressed(2) && this.labelScroll < this.labels.length - this.visibleLineCount) {
         ++this.labelScroll;
      }

      // With quitAllowed set, the level is over and closing the message leads to the statistics.
      if ((isKeyPressed(10) || isKeyPressed(12)) && System.currentTimeMillis() > scrollDelayUntil) {
         if (this.quitAllowed) {
            this.buildStatsText(this.levels, this.cameraX, this.cameraTiles, this.buildingCounts, this.buildingStatsByTeam);
         } else {
            this.setState(6);
         }
      }
   }

   public void paintMessage(Graphics graphics) {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      int lineCount = this.labels.length < this.visibleLineCount ? this.labels.length : this.visibleLineCount;
      Font font = fonts[2];
      int height = font.getHeight();
      graphics.setFont(font);
      short[] panelSprite = frameTable2[8];
      int panelY = screenHeight * 1 / 3;
      short frameW = panelSprite[3];
      short frameH = panelSprite[4];
      this.drawNineSlice(graphics, 8, 0, panelY, screenWidth, screenHeight - panelY);
      graphics.setColor(colors[8]);
      int textOffset = 0;
      if (this.headerIndex != -1) {
         this.setTileAndDraw(graphics, this.bgFrame, actorTable[this.headerIndex][27], 0 + frameW / 2, panelY + frameH / 2, 0, viewX, viewWidth, viewHeight);
         short[] headerSprite = frameTable2[this.bgFrame];
         // Flags 785 (0x311): shadowed, limited to the item's area, scrolling, left aligned.
         this.setItemBounds(6, 0 + frameW / 2 + headerSprite[3] + 2, panelY + frameH / 2, screenWidth - frameW - headerSprite[3], height, 785);
         this.drawItemText(this.levelTitle, 6, font, graphics);
         textOffset = headerSprite[4] / 2 + 3;
      }

      for(int lineIndex = 0; lineIndex < lineCount; ++lineIndex) {
         // Flags 25: scrolling, vertically centred, left aligned.
         this.setItemBounds(5, 0 + frameW, panelY + frameH + textOffset + fonts[2].getHeight() * lineIndex, screenWidth - frameW, fonts[2].getHeight(), 25);
         this.drawItemText(this.labels[lineIndex + this.labelScroll], 5, font, graphics);
      }

      if (this.labelScroll > 0) {
         this.canScrollUp = true;
      } else {
         this.canScrollUp = false;
      }

      if (this.labelScroll < this.labels.length - this.visibleLineCount) {
         this.canScrollDown = true;
      } else {
         this.canScrollDown = false;
      }

      if (this.labelScroll > 0 && this.labelScroll < this.labels.length - this.visibleLineCount) {
         this.canScrollUp = true;
         this.canScrollDown = true;
      }

      short[] arrowSprite = frameTable2[this.arrowIndex];
      short[] frame8 = frameTable2[8];
      if (System.currentTimeMillis() > scrollDelayUntil) {
         frameIndexes[this.arrowIndex] = 0;
         spriteX[this.arrowIndex] = (short)(frame8[3] / 2);
         spriteY[this.arrowIndex] = (short)(screenHeight - arrowSprite[4] - frame8[4] / 2);
         graphics.setClip(0, 0, screenWidth, screenHeight);
         drawSpriteClipped(graphics, this.arrowIndex, 0, 0, screenWidth, screenHeight);
      }

      if (this.canScrollUp) {
         frameIndexes[this.arrowIndex] = 4;
         spriteX[this.arrowIndex] = (short)(screenWidth / 2 - arrowSprite[3]);
         spriteY[this.arrowIndex] = (short)(screenHeight - arrowSprite[4] - frame8[4] / 2);
         drawSpriteClipped(graphics, this.arrowIndex, 0, 0, screenWidth, screenHeight);
      }

      if (this.canScrollDown) {
         frameIndexes[this.arrowIndex] = 3;
         spriteX[this.arrowIndex] = (short)(screenWidth / 2);
         spriteY[this.arrowIndex] = (short)(screenHeight - arrowSprite[4] - frame8[4] / 2);
         drawSpriteClipped(graphics, this.arrowIndex, 0, 0, screenWidth, screenHeight);
      }

   }

   public int sumRow(short[][] table, int row) {
      int total = 0;

      for(int column = 0; column < table[row].length; ++column) {
         total += table[row][column];
      }

      return total;
   }

   public int sumValues(short[] values) {
      int total = 0;

      for(int index = 0; index < values.length; ++index) {
         total += values[index];
      }

      return total;
   }

   public void buildStatsText(short[] levelTiles, short[] scores, short[][] progressA, short[] buildingA, short[][] buildingB) {
      String text = new StringBuffer().append(GameMidlet.getString(81)).append("\n\n").toString();
      String text1 = new StringBuffer().append(text).append(GameMidlet.getString(83)).append("\n").append(this.sumValues(scores)).append("\n").toString();
      String text2 = new StringBuffer().append(text1).append(GameMidlet.getString(84)).append("\n").append(this.sumRow(progressA, 1)).append("\n").toString();
      String text3 = new StringBuffer().append(text2).append(GameMidlet.getString(85)).append("\n").append(this.sumRow(progressA, 0)).append("\n").toString();
      String text4 = new StringBuffer().append(text3).append(GameMidlet.getString(62)).append("\n").append(this.sumValues(buildingA)).append("\n").toString();
      String text5 = new StringBuffer().append(text4).append(GameMidlet.getString(63)).append("\n").append(this.sumRow(buildingB, 1)).append("\n").toString();
      String text6 = new StringBuffer().append(text5).append(GameMidlet.getString(64)).append("\n").append(this.sumRow(buildingB, 0)).append("\n").toString();
      String text7 = new StringBuffer().append(text6).append(GameMidlet.getString(72)).append("\n").append(this.sumValues(levelTiles)).append("\n").toString();
      String text8 = new StringBuffer().append(text7).append(GameMidlet.getString(73)).append("\n").append(this.sumValues(this.scrollY)).append("\n").toString();
      String text9;
      // Example: 125000 ms gives 2 minutes and 5 seconds. Under a minute only seconds show, and 0
      // seconds are left out.
      if (this.elapsedMs / 1000L / 60L < 1L) {
         text9 = new StringBuffer().append(text8).append(GameMidlet.getString(82)).append("\n").toString();
         if (this.elapsedMs / 1000L % 60L != 0L) {
            if (this.elapsedMs / 1000L % 60L <= 1L) {
               text9 = new StringBuffer().append(text9).append(this.elapsedMs / 1000L % 60L).append(" ").append(GameMidlet.getString(79)).toString();
            } else {
               text9 = new StringBuffer().append(text9).append(this.elapsedMs / 1000L % 60L).append(" ").append(GameMidlet.getString(80)).toString();
            }
         }
      } else if (this.elapsedMs / 1000L / 60L == 1L) {
         text9 = new StringBuffer().append(text8).append(GameMidlet.getString(82)).append("\n").append(this.elapsedMs / 1000L / 60L).append(" ").append(GameMidlet.getString(70)).append(" ").toString();
         if (this.elapsedMs / 1000L % 60L != 0L) {
            if (this.elapsedMs / 1000L % 60L <= 1L) {
               text9 = new StringBuffer().append(text9).append(this.elapsedMs / 1000L % 60L).append(" ").append(GameMidlet.getString(79)).toString();
            } else {
               text9 = new StringBuffer().append(text9).append(this.elapsedMs / 1000L % 60L).append(" ").append(GameMidlet.getString(80)).toString();
            }
         }
      } else {
         text9 = new StringBuffer().append(text8).append(GameMidlet.getString(82)).append("\n").append(this.elapsedMs / 1000L / 60L).append(" ").append(GameMidlet.getString(71)).append(" ").toString();
         if (this.elapsedMs / 1000L % 60L != 0L) {
            if (this.elapsedMs / 1000L % 60L <= 1L) {
               text9 = new StringBuffer().append(text9).append(this.elapsedMs / 1000L % 60L).append(" ").append(GameMidlet.getString(79)).toString();
            } else {
               text9 = new StringBuffer().append(text9).append(this.elapsedMs / 1000L % 60L).append(" ").append(GameMidlet.getString(80)).toString();
            }
         }
      }

      this.showScrollableText(text9);
   }

   public void showScrollableText(String text) {
      this.menuItems = GameMidlet.wrapText(text, fonts[2], screenWidth - 36, 0);
      this.itemScroll = 0;
      this.visibleItemCount = (screenHeight - 36) / fonts[2].getHeight();
      this.setState(10);
   }

   public void updateScrollable() {
      if (isKeyPressed(1) && this.itemScroll > 0) {
         --this.itemScroll;
      }

      if (isKeyPressed(2) && this.itemScroll < this.menuItems.length - this.visibleItemCount) {
         ++this.itemScroll;
      }

      // With quitAllowed set, closing sets retry, which update uses to leave the level.
      if (isKeyPressed(10) || isKeyPressed(12)) {
         if (this.quitAllowed) {
            this.retry = true;
         }

         this.setState(6);
      }

   }

   public void paintScrollable(Graphics graphics) {
      int lineCount = this.menuItems.length < this.visibleItemCount ? this.menuItems.length : this.visibleItemCount;
      Font font = fonts[2];
      graphics.setFont(font);
      short[] panelSprite = frameTable2[8];
      short frameW = panelSprite[3];
      short frameH = panelSprite[4];
      this.drawNineSlice(graphics, 8, 0, 0, screenWidth, screenHeight - 0);
      graphics.setColor(colors[8]);

      for(int lineIndex = 0; lineIndex < lineCount; ++lineIndex) {
         this.setItemBounds(5, 0 + frameW, 0 + frameH + fonts[2].getHeight() * lineIndex, screenWidth - frameW, fonts[2].getHeight(), 25);
         this.drawItemText(this.menuItems[lineIndex + this.itemScroll], 5, font, graphics);
      }

      if (this.itemScroll > 0) {
         this.canScrollUpItems = true;
      } else {
         this.canScrollUpItems = false;
      }

      if (this.itemScroll < this.menuItems.length - this.visibleItemCount) {
         this.canScrollDownItems = true;
      } else {
         this.canScrollDownItems = false;
      }

      if (this.itemScroll > 0 && this.itemScroll < this.menuItems.length - this.visibleItemCount) {
         this.canScrollUpItems = true;
         this.canScrollDownItems = true;
      }

      short[] arrowSprite = frameTable2[this.arrowIndex];
      short[] frame8 = frameTable2[8];
      frameIndexes[this.arrowIndex] = 0;
      spriteX[this.arrowIndex] = (short)(frame8[3] / 2);
      spriteY[this.arrowIndex] = (short)(screenHeight - arrowSprite[4] - frame8[4] / 2);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      drawSpriteClipped(graphics, this.arrowIndex, 0, 0, screenWidth, screenHeight);
      if (this.canScrollUpItems) {
         frameIndexes[this.arrowIndex] = 4;
         spriteX[this.arrowIndex] = (short)(screenWidth / 2 - arrowSprite[3]);
         spriteY[this.arrowIndex] = (short)(screenHeight - arrowSprite[4] - frame8[4] / 2);
         drawSpriteClipped(graphics, this.arrowIndex, 0, 0, screenWidth, screenHeight);
      }

      if (this.canScrollDownItems) {
         frameIndexes[this.arrowIndex] = 3;
         spriteX[this.arrowIndex] = (short)(screenWidth / 2);
         spriteY[this.arrowIndex] = (short)(screenHeight - arrowSprite[4] - frame8[4] / 2);
         drawSpriteClipped(graphics, this.arrowIndex, 0, 0, screenWidth, screenHeight);
      }

   }

   /**
    * flagBytes: 0 open, 1 done, 2 failed. A failed objective decides the result at once, and an
    * empty list counts as all done.
    */
   public int summarizeFlags() {
      int result = 0;

      for(int index = 0; index < flagBytes.length; ++index) {
         if (flagBytes[index] == 2) {
            result = 1;
            break;
         } else if (flagBytes[index] == 0) {
            result = 2;
         }
      }

      return result;
   }

   public void goBack() {
      GameMidlet.sceneHistory.removeAllElements();
      GameMidlet.openScene(0);
      GameMidlet.subMenuOpen = true;
      this.setState(-1);
   }

   /**
    * After a win past the campaign's last level, the saved game (record 2) is deleted and the menu
    * opens. Tabs 1 and 0 return to the menu, and tab 0 also deletes record 3. Any other tab loads
    * the next level in state 5.
    */
   public void handleChoice() {
      if (currentIndex > globalNames[currentTab].length - 1) {
         GameMidlet.deleteRecord(2);
         GameMidlet.sceneHistory.removeAllElements();
         GameMidlet.openScene(0);
         GameMidlet.subMenuOpen = true;
         this.setState(-1);
      } else if (currentTab == 1) {
         GameMidlet.sceneHistory.removeAllElements();
         GameMidlet.openScene(0);
         GameMidlet.subMenuOpen = true;
         this.setState(-1);
      } else if (currentTab == 0) {
         GameMidlet.deleteRecord(3);
         GameMidlet.sceneHistory.removeAllElements();
         GameMidlet.openScene(0);
         GameMidlet.subMenuOpen = true;
         this.setState(-1);
      } else {
         this.setState(5);
         GameMidlet.subMenuOpen = false;
      }

   }

   /**
    * Marks every objective done, so the next update counts a win.
    */
   public void completeLevel() {
      for(int index = 0; index < flagBytes.length; ++index) {
         flagBytes[index] = 1;
      }

   }

   /**
    * Fails the first objective, so the next update counts a defeat.
    */
   public void markFirstFlag() {
      if (flagBytes.length > 0) {
         flagBytes[0] = 2;
      }

   }

   /**
    * Opens every campaign up to its last level and saves at once.
    */
   public void unlockLevels() {
      for(int index = 0; index < bestStars.length; ++index) {
         bestStars[index] = (byte)(globalNames[index].length - 1);
      }

      this.saveRecord(1);
   }

   /**
    * The data file is a chain of sections, each starting with a 16-bit length that the readers
    * skip over. They must be read in this order. Resources (npcTable) come before upgrades,
    * building, zone and unit types, whose cost rows are sized by the resource count. loadLevel
    * skips exactly these 13 sections to reach the levels.
    */
   public void loadGameData() {
      InputStream resource = null;
      DataInputStream data = null;

      try {
         resource = GameMidlet.instance.getClass().getResourceAsStream("/d");
         data = new DataInputStream(resource);
         this.loadHeader(data);
         this.loadSprites(data);
         this.loadSequences(data);
         this.loadShotKinds(data);
         this.loadTilesets(data);
         this.loadResources(data);
         this.loadUpgrades(data);
         this.loadBuildingTypes(data);
         this.loadZoneTypes(data);
         this.loadArmour(data);
         this.skipSection(data);
         this.loadCampaigns(data);
         this.loadUnitTypes(data);
      } catch (Exception e) {
         // A read error returns with the tables read so far; later tables stay unset.
         return;
      } finally {
         try {
            data.close();
            resource.close();
         } catch (Exception e) {
         }

      }

   }

   /**
    * Sprite sheet image ids come first; loadSprites sizes flagTable and images from them.
    */
   public void loadHeader(DataInputStream stream) throws Exception {
      stream.readShort();
      imageIds = new short[stream.readByte() & 255];
      this.readShorts(stream, imageIds, 0);
      int rows = stream.readByte() & 255;
      int columns = stream.readByte() & 255;
      mapGrid = new byte[rows][columns];

      for(int row = 0; row < rows; ++row) {
         for(int column = 0; column < columns; ++column) {
            mapGrid[row][column] = stream.readByte();
         }
      }

   }


	/**
	 * Per sprite: [0] image index, [1] frames per sheet row, [2] sheet rows, [3] frame width, [4]
	 * frame height, [5] and [6] the offset added to the draw position.
	 */
	public void loadSprites(DataInputStream stream) throws Exception {
		stream.readShort();
		short count = stream.readShort();
		frameTable2 = new short[count][7];
		for (int i = 0; i < frameTable2.length; ++i) {
			frameTable2[i][0] = stream.readShort();
			frameTable2[i][1] = stream.readShort();
			frameTable2[i][2] = stream.readShort();
			short width = stream.readShort();
			frameTable2[i][3] = width;
			short height = stream.readShort();
			frameTable2[i][4] = height ;
			short anchorOffsetX = stream.readShort();
			frameTable2[i][5] = anchorOffsetX;
			short anchorOffsetY = stream.readShort();
			frameTable2[i][6] = anchorOffsetY;
		}
		images = new Image[imageIds.length];
		flagTable = new boolean[imageIds.length];
		frameIndexes = new byte[frameTable2.length];
		spriteX = new short[frameTable2.length];
		spriteY = new short[frameTable2.length];
	}

	public void loadSequences(DataInputStream stream) throws Exception {
		stream.readShort();
		short count = stream.readShort();
		spriteSets = new byte[count][];
		for (int i = 0; i < count; ++i) {
			int length = stream.readByte() & 255;
			spriteSets[i] = new byte[length];
			stream.readFully(spriteSets[i]);
		}
	}

	/**
	 * Shot kinds are 11-byte records. Bytes 0, 2 and 4 name sprites, with -1 for none (see
	 * markAllUsed).
	 */
	public void loadShotKinds(DataInputStream stream) throws Exception {
		stream.readShort();
		short count = stream.readShort();
		shots = new Vector();
		frameTable = new byte[count][11];
		for (int i = 0; i < frameTable.length; ++i) {
			stream.readFully(frameTable[i]);
		}
	}

	/**
	 * Per tileset: the sprite whose frames are the tiles, then for each tile its terrain class
	 * (layerTiles), three byte lists and a 24-bit minimap colour.
	 */
	public void loadTilesets(DataInputStream stream) throws Exception {
		stream.readShort();
		short count = stream.readShort();
		layerCount = new byte[count];
		layerTiles = new byte[count][];
		layerFlags = new int[count][];
		tileFrames = new byte[count][][];
		tileLayers = new byte[count][][];
		regionTiles = new byte[count][][];
		for (int i = 0; i < count; ++i) {
			layerCount[i] = stream.readByte();
			short tileCount = stream.readShort();
			layerTiles[i] = new byte[tileCount];
			layerFlags[i] = new int[tileCount];
			tileFrames[i] = new byte[tileCount][];
			tileLayers[i] = new byte[tileCount][];
			regionTiles[i] = new byte[tileCount][];
			for (int j = 0; j < tileCount; ++j) {
				layerTiles[i][j] = stream.readByte();
				int length = stream.readByte() & 255;
				tileFrames[i][j] = new byte[length];
				stream.readFully(tileFrames[i][j]);
				length = stream.readByte() & 255;
				tileLayers[i][j] = new byte[length];
				stream.readFully(tileLayers[i][j]);
				length = stream.readByte() & 255;
				regionTiles[i][j] = new byte[length];
				stream.readFully(regionTiles[i][j]);
				// createTileImage uses this value as the tile's minimap colour, in 0xRRGGBB form.
				int flags = readUnsigned24(stream);
				layerFlags[i][j] = flags;
			}
		}
	}

	public void loadResources(DataInputStream stream) throws Exception {
		stream.readShort();
		short count = stream.readShort();
		npcTable = new short[count][6];
		npcIds = new int[count];
		npcPaths = new byte[count][][];
		for (int i = 0; i < count; ++i) {
			npcIds[i] = readUnsigned24(stream);
			readShorts(stream, npcTable[i], 0);
			int pathCount = stream.readByte() & 255;
			npcPaths[i] = new byte[pathCount][2];
			for (int j = 0; j < pathCount; ++j) {
				npcPaths[i][j][0] = stream.readByte();
				npcPaths[i][j][1] = stream.readByte();
			}
		}
	}

	/**
	 * Per upgrade: name and description text ids; six bytes in cellFlags ([0] side, [2] build
	 * time, [3] 1 when side-wide, [5] icon); prerequisite upgrades; cost per resource; effect
	 * steps of four shorts each.
	 */
	public void loadUpgrades(DataInputStream stream) throws Exception {
		stream.readShort();
		short count = stream.readShort();
		cellFlags = new byte[count][6];
		eventIds = new int[count];
		eventTargets = new int[count];
		eventData = new byte[count][];
		eventStats = new short[count][npcTable.length];
		eventPaths = new short[count][][];
		for (int i = 0; i < count; ++i) {
			eventIds[i] = readUnsigned24(stream);
			eventTargets[i] = readUnsigned24(stream);
			stream.readFully(cellFlags[i]);
			int dataLength = stream.readByte() & 255;
			eventData[i] = new byte[dataLength];
			if(dataLength > 0)
				stream.readFully(eventData[i]);
			readShorts(stream,eventStats[i],0);
			int pathCount = stream.readByte() & 255;
			eventPaths[i] = new short[pathCount][4];
			if(pathCount>0){
				for (int j = 0; j < pathCount; ++j) {
					readShorts(stream,eventPaths[i][j],0);
				}
			}
		}
	}

	/**
	 * Each building type is a 35-byte record; if byte 34 is not -1, a point list follows. Bytes
	 * used: [0] side, [2] adds command 36 when 1, [9] visibility radius, [12] cap per side (-1
	 * none), [13] body sprite, [14] ground sprite, [19] and [20] further sprites, [21] and [22]
	 * sprite offset, [23] and [24] size in pixels, [25] icon, [26] power radius (0 for none), [29]
	 * adds command 37 when not -1, [30] sound.
	 */
	public void loadBuildingTypes(DataInputStream stream) throws Exception {
		stream.readShort();
		short count = stream.readShort();
		buildingSprites = new byte[count][35];
		buildingIcons = new int[count];
		descTextIds = new int[count];
		buildingMaxHp = new short[count];
		itemPaths = new byte[count][][];
		buildingYields = new short[count][npcTable.length];
		buildCosts = new short[count][npcTable.length];
		itemDescs = new byte[count][];
		itemNames = new byte[count][];
		categorySubIds = new byte[count][];
		buildingLists = new byte[count][];
		entryNeeds = new byte[count][];
		entryReqs = new byte[count][];
		for (int i = 0; i < count; ++i) {
			stream.readShort();
			buildingIcons[i] = readUnsigned24(stream);
			descTextIds[i] = readUnsigned24(stream);
			buildingMaxHp[i] = stream.readShort();
			stream.readFully(buildingSprites[i]);

			if (buildingSprites[i][34] != -1) {
				byte pointCount = stream.readByte();
				itemPaths[i] = new byte[pointCount][2];
				for (int j = 0; j < pointCount; ++j) {
					stream.readFully(itemPaths[i][j]);
				}
			}
			readShorts(stream, buildingYields[i], 0);
			readShorts(stream, buildCosts[i], 0);
			int length = stream.readByte() & 255;
			itemDescs[i] = new byte[length];
			stream.readFully(itemDescs[i]);
			length = stream.readByte() & 255;
			itemNames[i] = new byte[length];
			stream.readFully(itemNames[i]);
			length = stream.readByte() & 255;
			categorySubIds[i] = new byte[length];
			stream.readFully(categorySubIds[i]);
			length = stream.readByte() & 255;
			buildingLists[i] = new byte[length];
			stream.readFully(buildingLists[i]);
			length = stream.readByte() & 255;
			entryNeeds[i] = new byte[length];
			stream.readFully(entryNeeds[i]);
			length = stream.readByte() & 255;
			entryReqs[i] = new byte[length];
			stream.readFully(entryReqs[i]);
		}
	}

	/**
	 * Each unit type is a 34-byte record; if byte 33 is not -1, a point list follows. Bytes used:
	 * [1] side, [10] visibility radius, [13] frames per facing, [14] production time, [15] cap per
	 * side (-1 none), [16] main sprite, [17] second sprite, [18] walk and [19] idle frame
	 * sequences, [20] and [21] sequence and sprite for state 4, [22] sprite for states 4 and 5 in
	 * the lower list, [23] and [24] sprite offset, [25] and [26] size in pixels, [27] icon, [30]
	 * -1 when it cannot become a building, [31] sound.
	 */
	public void loadUnitTypes(DataInputStream stream) throws Exception {
		stream.readShort();
		short count = stream.readShort();
		actorTable = new byte[count][34];
		creatureIcons = new int[count];
		monsterFlags = new int[count];
		unitMaxHp = new short[count];
		monsterPaths = new byte[count][][];
		allowedTypes = new byte[count][];
		monsterLoot = new short[count][npcTable.length];
		monsterSpeed = new short[count][npcTable.length];
		monsterAttack = new byte[count][];
		monsterDefense = new byte[count][];
		monsterSprites = new byte[count][];
		blockerTypes = new byte[count][];
		for (int i = 0; i < count; ++i) {
			stream.readShort();
			creatureIcons[i] = readUnsigned24(stream);
			monsterFlags[i] = readUnsigned24(stream);
			unitMaxHp[i] = stream.readShort();
			stream.readFully(actorTable[i], 0, 34);

			if (actorTable[i][33] != -1) {
				byte pointCount = stream.readByte();
				monsterPaths[i] = new byte[pointCount][2];
				for (int j = 0; j < pointCount; ++j) {
					stream.readFully(monsterPaths[i][j]);
				}
			}
			int length = stream.readByte() & 255;
			allowedTypes[i] = new byte[length];
			stream.readFully(allowedTypes[i]);
			readShorts(stream, monsterLoot[i], 0);
			readShorts(stream, monsterSpeed[i], 0);
			length = stream.readByte() & 255;
			monsterAttack[i] = new byte[length];
			stream.readFully(monsterAttack[i]);
			length = stream.readByte() & 255;
			monsterDefense[i] = new byte[length];
			stream.readFully(monsterDefense[i]);
			length = stream.readByte() & 255;
			monsterSprites[i] = new byte[length];
			stream.readFully(monsterSprites[i]);
			length = stream.readByte() & 255;
			blockerTypes[i] = new byte[length];
			stream.readFully(blockerTypes[i]);
		}
	}

	/**
	 * Each zone type is a 13-byte record: [0] and [1] upper and lower sprites, [2] and [3] sprite
	 * offset, [4] and [5] size in pixels, [6] and [7] frame sequences, [8] icon, [9] terrain class
	 * used by canOccupy, [10] sprite for state 2, [11] the resource shown with its count. A cost
	 * row follows only when the zone can be bought (activeFlags [1]).
	 */
	public void loadZoneTypes(DataInputStream stream) throws Exception {
		stream.readShort();
		short count = stream.readShort();
		buildingEntries = new byte[count][13];
		buyNameIds = new int[count];
		buyDescIds = new int[count];
		roadCounts = new short[count];
		spawnY = new short[count];
		spawnSize = new short[count];
		activeFlags = new boolean[count][2];
		buyPrices = new short[count][];
		spawnData = new byte[count][];
		for (int i = 0; i < count; ++i) {
			stream.readShort();
			buyNameIds[i] = readUnsigned24(stream);
			buyDescIds[i] = readUnsigned24(stream);
			stream.readFully(buildingEntries[i], 0, 13);
			roadCounts[i] = stream.readShort();
			spawnY[i] = stream.readShort();
			spawnSize[i] = stream.readShort();
			activeFlags[i][0] = stream.readBoolean();
			activeFlags[i][1] = stream.readBoolean();
			if (activeFlags[i][1]) {
				buyPrices[i] = new short[npcTable.length];
				readShorts(stream, buyPrices[i], 0);
			}
			int length = stream.readByte() & 255;
			spawnData[i] = new byte[length];
			stream.readFully(spawnData[i]);
		}
	}

	public void loadArmour(DataInputStream stream) throws Exception {
		stream.readShort();
		short count = stream.readShort();
		doorIds = new int[count];
		doorNames = new byte[count][];
		doorData = new byte[count][];
		for (int i = 0; i < count; ++i) {
			doorIds[i] = readUnsigned24(stream);
			int length = stream.readByte() & 255;
			doorNames[i] = new byte[length];
			stream.readFully(doorNames[i]);
			length = stream.readByte() & 255;
			doorData[i] = new byte[length];
			stream.readFully(doorData[i]);
		}
	}

	/**
	 * A section whose contents are not read; only its length is used, to skip it.
	 */
	public void skipSection(DataInputStream stream) throws Exception {
		stream.skipBytes(stream.readUnsignedShort());
	}

	/**
	 * Per campaign: a 24-bit text id, the list of its level indexes, and a flag that opens all its
	 * levels. Then comes one 24-bit text id per level, shown on the loading screen.
	 */
	public void loadCampaigns(DataInputStream stream) throws Exception {
		stream.readShort();
		short count = stream.readShort();
        globalIds = new int[count];
        globalNames = new byte[count][];
        bestStars = new byte[count];
		footer = new byte[count];
		for (int i = 0; i < count; ++i) {
            globalIds[i] = readUnsigned24(stream);
			byte nameLength = stream.readByte();
            globalNames[i] = new byte[nameLength];
            stream.readFully(globalNames[i]);

			if (stream.readBoolean()) {
                bestStars[i] = (byte) (nameLength-1);
			}
		}

		short count2=stream.readShort();
		globalValues=new int[count2];
		for (int i = 0; i < count2; ++i) {
			globalValues[i] = readUnsigned24(stream);

		}
	}

	/**
	 * viewX is used as the top of the map view, 12 pixels below the top of the screen; the view
	 * fills the rest.
	 */
	public void initLayout() {
		gradientColors = new int[2];
		gradientColors[0] = 65280;
		gradientColors[1] = 16744192;
		viewX = 12;
		viewWidth = screenWidth;
		viewHeight = screenHeight - viewX;
		borderColor = 16711680;
		(animFrames = new short[19])[0] = 36;
		// animFrames: [0] to [3] the status bar's end cap, spacer, second cap and filler sprites;
		// [4] and [5] further sprites that are also loaded; [6] and [7] normal and warning digit
		// sprites; [8] gauge sprite; [9] to [12] gauge inset x, y, width and height; [13] and [14]
		// bar position; [15] and [16] first number position; [17] and [18] step per resource.
		animFrames[1] = 35;
		animFrames[2] = 34;
		animFrames[3] = 33;
		animFrames[4] = 32;
		animFrames[5] = 31;
		animFrames[6] = 2;
		animFrames[7] = 12;
		animFrames[8] = 37;
		animFrames[9] = 2;
		animFrames[10] = 2;
		animFrames[11] = 3;
		animFrames[12] = 9;
		animFrames[13] = 0;
		animFrames[14] = 0;
		animFrames[15] = (short) (screenWidth - 1);
		animFrames[16] = 1;
		animFrames[17] = 0;
		animFrames[18] = 12;
		cursorSprite = 3;
		fillSprite = 19;
		keyLeft = 17;
		bgFrame = 4;
		badgeSprite = 13;
		keyRightSoft = 9;
		blockedSprite = 14;
		keyMenu = 15;
		alertSprite = 16;
		checkSprite = 18;
		keyStart = 11;
		baseX = 10;
		baseY = (byte) (fonts[1].getHeight() * 3 + 10);
		fontHeightSmall = 13;
		fontHeight = (byte) fonts[1].getHeight();
		visibleRows = (screenHeight - baseY - 18) / (fonts[1].getHeight() + 0);
		cursorStep = 2;
		listY = screenHeight - frameTable2[bgFrame][4] - 2;
		menuBottom = screenWidth - 28;
		menuWidth = frameTable2[bgFrame][4];
		badgeOffsetX = 2;
		badgeOffsetY = 1;
		progressMaxWidth = frameTable2[bgFrame][3] - 4;
		progressHeight = 3;
		itemOffset = 2;
		itemWidth = frameTable2[bgFrame][4] - progressHeight - 2;
		highlightColor = 10468925;
		closeIcon = 51;
		overlayIcon = 52;
		dimColor = 2;
		iconSize = 12;
		detailPanelX = 39;
		detailTitleColor = 5689101;
		detailTextColor = 16777215;
		detailBackColor = 2247429;
		detailPadX = 8;
		detailPadY = 8;
		detailInnerX = 50;
		// The detail panel is three text lines plus padding tall and ends 26 pixels above the
		// bottom.
		detailInnerY = screenHeight - 26 - (fonts[2].getHeight() * 3 + detailPadY * 2);
		detailInnerWidth = screenWidth - detailInnerX;
		blockCount = fonts[2].getHeight() * 3 + detailPadY * 2;
		detailInnerColor = screenHeight - detailInnerY;
		lineHeight = fonts[2].getHeight();
		lineGap = 3;
		panelHeight2 = 38;
		panelTop = detailInnerY;
		panelMargin = 50;
		panelHeight = detailInnerColor;
		buttonHeight = 50;
		buttonGap = 13;
		buttonPadding = 12;
		bgIndex = 8;
		infoInset = 7;
		infoPadding = 8;
		gridWidth = 35 + infoInset * 2;
		gridHeight = 110 + infoPadding * 2;
		gridY = screenHeight - 26 - gridHeight;
		infoMargin = 28;
		(cornerTiles = new byte[9])[0] = 5;
		// Bar layouts for drawBar: sprite, length, line count, first offset x and y, step x and y,
		// then the icon offset that drawUnit adds. cornerTiles serves buildings; dirDy serves
		// units and zones.
		cornerTiles[1] = 43;
		cornerTiles[2] = 5;
		cornerTiles[3] = 5;
		cornerTiles[4] = 1;
		cornerTiles[5] = -1;
		cornerTiles[6] = 1;
		cornerTiles[7] = 5;
		cornerTiles[8] = -24;
		(dirDy = new byte[9])[0] = 6;
		dirDy[1] = 26;
		dirDy[2] = 3;
		dirDy[3] = 3;
		dirDy[4] = 1;
		dirDy[5] = -1;
		dirDy[6] = 1;
		dirDy[7] = 5;
		dirDy[8] = -24;
		highlightColor2 = 1276671;
		cornerFrame = 7;
	}

	/**
	 * Levels follow the 13 data sections: one 16-bit field, then one length-prefixed block per
	 * level. `level` blocks are skipped to reach this one.
	 */
	public boolean loadLevel(byte level) {
		if (level >= globalValues.length) return false;
		boolean ok = true;
		InputStream resource = null;
		DataInputStream data = null;
		try {
			resource = GameMidlet.instance.getClass().getResourceAsStream("/d");
			data = new DataInputStream(resource);
			for (int i = 0; i < 13; i++) {
				data.skipBytes(data.readUnsignedShort());
			}
			data.readShort();
			for (int i = 0; i < level; i++) {
				data.skipBytes(data.readUnsignedShort());
			}
			data.readShort();
			// accum is sized by the resource count before anything reads it.
			accum = new short[npcTable.length][4];
			loader.progress = 0;
			loadTiles(data);
			loader.progress = 10;
			loadTriggers(data);
			loadPortals(data);
			loader.progress = 20;
			readColorTable(data);
			readLevelHeader(data);
			loader.progress = 30;
			readSpawns(data);
			readSprites(data);
			loader.progress = 40;
			readBlobs(data);
			readAnimations(data);

			events= new Vector();

		} catch (Exception e) {
			ok = false;
		} finally {
			try {
				data.close();
				resource.close();
			} catch (Exception e) {}
		}
		try {
			// Objects are created only after the stream is closed. Any failure here, including
			// lists left unset by a read error, also clears ok.
			for (int i = 0; i < pendingTriggers.length; ++i) {
				addRegion(pendingTriggers[i][0], pendingTriggers[i][1], pendingTriggers[i][2], pendingTriggers[i][3]);
			}
			pendingTriggers = null;
			for (int i = 0; i < pendingPortals.length; ++i) {
				addObject(pendingPortals[i][0], pendingPortals[i][1], pendingPortals[i][2], pendingPortals[i][3]);
			}
			pendingPortals = null;
			for (int i = 0; i < colorEntries.length; ++i) {
				addZone(colorEntries[i][0], colorEntries[i][1], colorEntries[i][2], colorEntries[i][3]);
			}
			colorEntries = null;
			for (int i = 0; i < units.size(); i++) {
				Unit unit = (Unit) units.elementAt(i);
				// Each unit's typeIndex is worked out only after every unit exists.
				unit.typeIndex = unit.findTypeIndex();
			}
		} catch (Exception e) {
			ok = false;
		}
		return ok;
	}

	public boolean reloadLevel(byte level) {
		if (level >= globalValues.length) return false;
		boolean ok = true;
		InputStream resource = null;
		DataInputStream data = null;
		try {
			resource = GameMidlet.instance.getClass().getResourceAsStream("/d");
			data = new DataInputStream(resource);
			for (int i = 0; i < 13; i++) {
				data.skipBytes(data.readUnsignedShort());
			}
			data.readShort();
			for (int i = 0; i < level; i++) {
				data.skipBytes(data.readUnsignedShort());
			}
			data.readShort();
			accum = new short[npcTable.length][4];
			loadTiles(data);
			// The trigger, portal and zone lists hold 4 bytes per entry. They are skipped because
			// the saved record supplies those objects.
			data.skipBytes(data.readByte() * 4);
			data.skipBytes(data.readByte() * 4);
			data.skipBytes(data.readByte() * 4);
			readLevelHeader(data);
			readSpawns(data);
			readSprites(data);
			readBlobs(data);
			readAnimations(data);
		} catch (Exception e) {
			ok = false;
		} finally {
			try {
				data.close();
				resource.close();
			} catch (Exception e) {}
		}
		return ok;
	}

	/**
	 * The tileset byte selects the tile sprite, and the tile size is that sprite's frame size.
	 */
	public void loadTiles(DataInputStream stream) throws Exception {
		currentLayer = stream.readByte();
		backgroundSprite = layerCount[currentLayer];
		tileWidth = (byte) frameTable2[layerCount[currentLayer]][3];
		tileHeight = (byte) frameTable2[layerCount[currentLayer]][4];
		short cols = stream.readShort();
		short rows = stream.readShort();
		byte numLayers = stream.readByte();
		// Per cell: [0] and [1] tile layers (-1 none); [2] zone type (-1 none); [3] flags, with
		// bits 0-1 the visibility level, bit 2 (value 4) set when a building covers the cell, and
		// bit 3 (value 8) set when an object stands on it.
		tileGrid = new byte[rows][cols][4];
		for (int y = 0; y < rows; ++y) {
			for (int x = 0; x < cols; ++x) {
				tileGrid[y][x][0] = -1;
				tileGrid[y][x][1] = -1;
				tileGrid[y][x][3] = 0;
				tileGrid[y][x][2] = -1;
			}
		}
		// Only two layers can be read; a third makes the read fail.
		int[] layers = {0, 1};
		for (int l = 0; l < numLayers; ++l) {
			readLayer(stream, tileGrid, layers[l]);
		}
	}

	// Mode 0 holds one byte per cell; mode 1 is run-length coded: a negative
	// count marks that many empty cells, a positive one is followed by that many bytes.
	public byte[][][] readLayer(DataInputStream stream, byte[][][] grid, int layer) throws IOException {
		byte mode = stream.readByte();
		int rows = grid.length;
		int cols = grid[0].length;

		switch (mode) {
			case 0:
				for (int y = 0; y < rows; ++y) {
					for (int x = 0; x < cols; ++x) {
						grid[y][x][layer] = stream.readByte();
					}
				}
				break;
			case 1:
				int column = 0;
				for (int row = 0; row < rows; ) {
					// Example: count -3 writes three empty cells, and count 2 copies the next two
					// bytes. Runs carry across row ends, and together they must fill the grid
					// exactly.
					int count = stream.readByte();
					if (count < 0) {
						++count;
						for (; count <= 0; ++count) {
							grid[row][column][layer] = -1;

							if (++column >= cols) {
								column = 0;
								row++;
							}
						}
					} else {
						for (--count; count >= 0; --count) {
							grid[row][column][layer] = stream.readByte();

							if (++column >= cols) {
								column = 0;
								row++;
							}
						}
					}
				}
				break;
			default:
				throw new IOException();
		}
		return grid;
	}

	public void loadTriggers(DataInputStream stream) throws Exception {
		buildings = new Vector();
		byte count = stream.readByte();
		pendingTriggers = new byte[count][4];
		for (int i = 0; i < count; ++i) {
			byte value1 = stream.readByte();
			byte value2 = stream.readByte();
			byte value3 = stream.readByte();
			byte value4 = stream.readByte();
			// The file stores the owner last; it is moved to the front to match addRegion(owner,
			// type, col, row).
			pendingTriggers[i][0] = value4;
			pendingTriggers[i][1] = value1;
			pendingTriggers[i][2] = value2;
			pendingTriggers[i][3] = value3;
		}
	}

	public void loadPortals(DataInputStream stream) throws Exception {
		this.units = new Vector();
		byte count = stream.readByte();
		pendingPortals = new byte[count][4];
		for (int i = 0; i < count; ++i) {
			byte value1 = stream.readByte();
			byte value2 = stream.readByte();
			byte value3 = stream.readByte();
			byte value4 = stream.readByte();
			// As in loadTriggers, the last byte moves to the front to match addObject's argument
			// order.
			pendingPortals[i][0] = value4;
			pendingPortals[i][1] = value1;
			pendingPortals[i][2] = value2;
			pendingPortals[i][3] = value3;
		}
	}


	
	byte[][] colorEntries;
	
	public byte[][]pointExtras;
	public short[][][]pointLinks;
	public short[][][]pointTargets;
	public short[][][]pointEvents;
	public byte[][]pointCodes;
	
	public short []savedCounts;
	public short []savedLimits;
	public short []savedTotals;
	public short[][]savedTable;
	public short []resultValues;
	public short[][]resultTable;
	public short []resultTotals;
	
	public byte levelKind;
	public byte levelVariant;
	
	Vector spareList, extraList, auxList;
	
	byte[] detailIds;
	boolean[] detailFlags;
	byte[] detailKinds;
	byte[] detailLevels;
	short[] detailValues;
	short[] detailLimits;
	
	byte messageStage = 0;
	
	short[][] pathTable;
	private static int[] cachedValues;

	public void readColorTable(DataInputStream ds) throws Exception
	{
		effects = new Vector();
		
		byte count = ds.readByte();
		colorEntries = new byte[count][4];
		for(int i=0;i<count;i++)
		{
			byte b1 = ds.readByte();
			byte b2 = ds.readByte();
			byte b3 = ds.readByte();
			byte b4 = ds.readByte();
			// The same reordering, to match addZone(owner, type, col, row).
			colorEntries[i][0] = b4;
			colorEntries[i][1] = b1;
			colorEntries[i][2] = b2;
			colorEntries[i][3] = b3;
		}
	}
	public void readLevelHeader(DataInputStream ds) throws Exception
	{		
		activeSide = ds.readByte();
		levelKind = ds.readByte();
		levelVariant = ds.readByte();
		ds.skipBytes(3);
		ds.skipBytes(ds.readByte()&0xff);
		// Row 0 holds the player's resources, and row a + 1 holds those of computer side a, filled
		// in readAnimations; the byte gives the number of computer sides. Starting amounts arrive
		// as index and value pairs, and unlisted resources start at 0.
		hpValues = new short[ds.readByte()+1][npcTable.length];
		int groupsCount = ds.readByte()&0xff;
		for(int i=0; i<groupsCount; i++)
		{
			int index = ds.readByte()&0xff;
			hpValues[0][index] = ds.readShort();
		}
		// Id lists for this level: units shown in building menus, buildings the player may build,
		// zones the player may buy, and the upgrades offered.
		visibleIds = new byte[ds.readByte()&0xff];
		ds.readFully(visibleIds);
		floorTiles = new byte[ds.readByte()&0xff];
		ds.readFully(floorTiles);
		activeIds = new byte[ds.readByte()&0xff];
		ds.readFully(activeIds);
		availableIds = new byte[ds.readByte()&0xff];
		ds.readFully(availableIds);
	}
	public void readSpawns(DataInputStream ds) throws Exception
	{
		int count = ds.readByte()&0xff;
		// One objective per entry. Its status starts at 0 and its text id goes into spawnIds.
		flagBytes = new byte[count];
		spawnIds = new int[count];
		for(int i=0;i<count;i++)
		{
			ds.readByte();
			spawnIds[i] = readUnsigned24(ds);
		}
	}
	public void readSprites(DataInputStream ds) throws Exception
	{		
		int count = ds.readByte()&0xff;
		points = new short[count][3];
		rangeRules = new byte[count][];
		spriteFramesB = new byte[count][];
		pointExtras = new byte[count][];
		pointLinks = new short[count][][];
		pointTargets = new short[count][][];
		pointEvents = new short[count][][];
		pointCodes = new byte[count][1];
		// points[s][0] is left at 0, so every rule starts enabled. Each optional block is preceded
		// by a boolean.
		for(int s=0; s<count; s++)
		{
			points[s][1] = ds.readShort();
			points[s][2] = (short) (ds.readByte()&0xff);
			
			
			if(ds.readBoolean())
			{
				rangeRules[s] = new byte[6];
				ds.readFully(rangeRules[s]);
			}
			if(ds.readBoolean())
			{
				spriteFramesB[s] = new byte[3];
				ds.readFully(spriteFramesB[s]);
			}
			if(ds.readBoolean())
			{
				pointExtras[s] = new byte[3];
				ds.readFully(pointExtras[s]);
			}
			
			int jCount = ds.readByte()&0xff;
			
			pointLinks[s] = new short[jCount][3];
			for(int j=0; j<jCount; j++)
			{
				pointLinks[s][j][0] = (short) (ds.readByte()&0xff);
				pointLinks[s][j][1] = ds.readShort();
				pointLinks[s][j][2] = ds.readShort();
			}
			int kCount = ds.readByte()&0xff;
			
			pointTargets[s] = new short[kCount][3];
			for(int k=0; k<kCount; k++)
			{
				short[] k1 = pointTargets[s][k];
				
				k1[0] = (short) (ds.readByte()&0xff);
				readShorts(ds, k1, 1);
			}
			int lCount = ds.readByte()&0xff;
			
			pointEvents[s] = new short[lCount][3];
			for(int l=0; l<lCount; l++)
			{
				short[]l1 = pointEvents[s][l];
				
				l1[0] = (short) (ds.readByte()&0xff);
				
				readShorts(ds, l1, 1);
			}
			int mCount = ds.readByte()&0xff;
			
			pointCodes[s] = new byte[mCount];
			ds.readFully(pointCodes[s]);
		}
	}
	public void readBlobs(DataInputStream ds) throws Exception
	{
		int count = ds.readByte()&0xff;
		
		// One script blob per entry, started by startScript and run by runScript.
		blobTable = new byte[count][];
		
		for(int b=0; b<count; b++)
		{
			short bCount = ds.readShort();
			blobTable[b] = new byte[bCount];
			ds.readFully(blobTable[b], 0, bCount);
		}
	}
	public void readAnimations(DataInputStream ds) throws Exception
	{
		int count = ds.readByte()&0xff;
		
		paletteIndex = new byte[count][4];
		animKeysA = new short[count][][];
		animKeysB = new byte[count][][];
		animKeysC = new byte[count][][];
		animKeysD = new byte[count][][];
		for(int a=0; a<count; a++)
		{
			// Per computer side: paletteIndex [0] its side id, [1] points kept back, [2] extra
			// points needed to attack. Then come its starting resources, then its building, unit
			// and upgrade wish lists for updateAgents.
			ds.readShort();
			ds.readFully(paletteIndex[a]);
			
			int cCount = ds.readByte()&0xff;
			for(int c=0; c<cCount; c++)
			{
				int index = ds.readByte()&0xff;
				hpValues[a+1][index] = ds.readShort();
			}
			int gCount = ds.readByte()&0xff;
			animKeysA[a] = new short[gCount][4];
			for(int g=0; g<gCount; g++)
			{
				animKeysA[a][g][0] = (short)(ds.readByte()&0xff);
				animKeysA[a][g][1] = (short)ds.readByte();
				animKeysA[a][g][2] = ds.readShort();
				animKeysA[a][g][3] = ds.readShort();
			}
			int hCount = ds.readByte()&0xff;
			
			animKeysB[a] = new byte[hCount][5];
			for(int h=0; h<hCount; h++)
			{
				ds.readFully(animKeysB[a][h]);
			}

			int iCount = ds.readByte()&0xff;
			
			animKeysC[a] = new byte[iCount][5];
			for(int i=0; i<iCount; i++)
			{
				ds.readFully(animKeysC[a][i]);
			}
			int jCount = ds.readByte()&0xff;
			
			animKeysD[a] = new byte[jCount][3];
			for(int j=0; j<jCount; j++)
			{
				ds.readFully(animKeysD[a][j]);
			}
		}
	}
	//отмечаем спрайты, которые нужны всегда
	public void markUsedTiles()
	{        
		flagTable[frameTable2[cornerIdTop][0]] = true;
		flagTable[frameTable2[barLeftSprite][0]] = true;
		flagTable[frameTable2[barMidSprite][0]] = true;
		flagTable[frameTable2[barRightSprite][0]] = true;
		flagTable[frameTable2[gridSprite][0]] = true;
		flagTable[frameTable2[tileIdBase24][0]] = true;
		flagTable[frameTable2[tileIdBase25][0]] = true;
		flagTable[frameTable2[tileIdBase26][0]] = true;
		flagTable[frameTable2[runnerSpriteA][0]] = true;
		flagTable[frameTable2[tileIdBase28][0]] = true;
		flagTable[frameTable2[runnerSpriteB][0]] = true;
		flagTable[frameTable2[arrowIndex][0]] = true;
		flagTable[frameTable2[bgFrame][0]] = true;
		flagTable[frameTable2 [ bgIndex][0]] = true;
		flagTable[frameTable2[111][0]] = true;
		flagTable[frameTable2[115][0]] = true;
		
		for(int i=0;i<actorTable.length;i++)
		{
			if(actorTable[i][16]!=-1)
				flagTable[frameTable2[actorTable[i][16]][0]] = true;
		}
		for(int i=0;i<buildingSprites.length;i++)
		{
			if(buildingSprites[i][13]!=-1)
				flagTable[frameTable2[buildingSprites[i][13]][0]] = true;
		}
	}
	
	//отмечаем все спрайты уровня и загружаем отмеченные
	public void markAllUsed()
	{
		markUsedTiles();
		for(int i=0;i<layerCount.length;i++)
			flagTable[frameTable2[layerCount[i]][0]] = true;
		for(int i=0; i<frameTable.length; i++)
		{
			if(frameTable[i][0] != -1)
				flagTable[frameTable2[frameTable[i][0]][0]] = true;
			if(frameTable[i][2] != -1)
				flagTable[frameTable2[frameTable[i][2]][0]] = true;
			if(frameTable[i][4] != -1)
				flagTable[frameTable2[frameTable[i][4]][0]] = true;
		}
		for(int i=0;i<buildingEntries.length;i++)
		{
			if(buildingEntries[i][0]!=-1)
				flagTable[frameTable2[buildingEntries[i][0]][0]] = true;
			if(buildingEntries[i][1]!=-1)
				flagTable[frameTable2[buildingEntries[i][1]][0]] = true;
			if(buildingEntries[i][10]!=-1)
				flagTable[frameTable2[buildingEntries[i][10]][0]] = true;
		}
		for(int i=0;i<actorTable.length;i++)
		{
			if(actorTable[i][16]!=-1)
				flagTable[frameTable2[actorTable[i][16]][0]] = true;
			if(actorTable[i][17]!=-1)
				flagTable[frameTable2[actorTable[i][17]][0]] = true;
			if(actorTable[i][21]!=-1)
				flagTable[frameTable2[actorTable[i][21]][0]] = true;
			if(actorTable[i][22]!=-1)
				flagTable[frameTable2[actorTable[i][22]][0]] = true;
		}
		for(int i=0;i<buildingSprites.length;i++)
		{
			if(buildingSprites[i][13]!=-1)
				flagTable[frameTable2[buildingSprites[i][13]][0]] = true;
			
			if(buildingSprites[i][14]!=-1)
				flagTable[frameTable2[buildingSprites[i][14]][0]] = true;
			
			if(buildingSprites[i][19]!=-1)
				flagTable[frameTable2[buildingSprites[i][19]][0]] = true;
			
			if(buildingSprites[i][20]!=-1)
				flagTable[frameTable2[buildingSprites[i][20]][0]] = true;
		}
		flagTable[frameTable2[89][0]] = true;
		flagTable[frameTable2[90][0]] = true;
		
		flagTable[frameTable2[animFrames[0]][0]] = true;
		flagTable[frameTable2[animFrames[1]][0]] = true;
		flagTable[frameTable2[animFrames[2]][0]] = true;
		flagTable[frameTable2[animFrames[3]][0]] = true;
		flagTable[frameTable2[animFrames[4]][0]] = true;
		flagTable[frameTable2[animFrames[5]][0]] = true;
		flagTable[frameTable2[animFrames[6]][0]] = true;
		flagTable[frameTable2[animFrames[7]][0]] = true;
		flagTable[frameTable2[animFrames[8]][0]] = true;

		flagTable[frameTable2[cursorSprite][0]] = true;
		flagTable[frameTable2[fillSprite][0]] = true;
		
		flagTable[frameTable2[keyLeft][0]] = true;
		flagTable[frameTable2[bgFrame][0]] = true;
		flagTable[frameTable2[badgeSprite][0]] = true;
		flagTable[frameTable2[keyRightSoft][0]] = true;
		flagTable[frameTable2[blockedSprite][0]] = true;
		flagTable[frameTable2[keyMenu][0]] = true;
		flagTable[frameTable2[alertSprite][0]] = true;
		flagTable[frameTable2[checkSprite][0]] = true;
		flagTable[frameTable2[keyStart][0]] = true;
		flagTable[frameTable2[dimColor][0]] = true;
		flagTable[frameTable2[iconSize][0]] = true;
		
		flagTable[frameTable2[panelHeight2][0]] = true;
		flagTable[frameTable2[detailPanelX][0]] = true;
		flagTable[frameTable2[bgIndex][0]] = true;
		flagTable[frameTable2[cornerTiles[0]][0]] = true;
		flagTable[frameTable2[dirDy[0]][0]] = true;
		
		flagTable[frameTable2[cornerFrame][0]] = true;
		
		loadImages();
	}
	public void readShorts(DataInputStream ds, short[]array, int from) throws Exception
	{
		for(int i=from; i<array.length; i++)
		{
			array[i] = ds.readShort();
		}
	}
	//беззнаковое 24-битное число, старший байт первым
	public int readUnsigned24(DataInputStream ds) throws Exception
	{
		return ((ds.readByte()&0xff)<<16)
		|((ds.readByte()&0xff)<<8)
		|(ds.readByte()&0xff);
	}
	public void writeShorts(DataOutputStream ds, short[]array) throws Exception
	{
		for(int i=0; i<array.length; i++)
		{
			ds.writeShort(array[i]);
		}		
	}
	
	/**
	 * New level: layout, control groups, level data, statistics, images, view and map images, with
	 * progress values for the loading bar. Returns loadLevel's result even when the later steps
	 * have run.
	 */
	public boolean loadLevel()
	{
		try
		{
			beginLoading();
			
			loader.progress = 0;
			initLayout();
			groups = new Vector[4];
			for(int i = 0;i < 4; i++)
			{
				groups[i] = new Vector();
			}
			mode = -1;
			boolean happy = loadLevel(globalNames[currentTab][currentIndex]);
			
			loader.progress = 10;
			
			resetStatArrays();
			
			healthCounts = new short[points.length];
			lastCounts = new short[points.length];
			loader.progress = 50;			
			markAllUsed();
			loader.progress = 75;
			updateCursorPixels();
			resetState();
			loader.progress = 90;
	
			Unit.costGrid = new byte[tileGrid.length][tileGrid[0].length];
			
			buildMap();
			return happy;
		}
		catch(Exception e)
		{
			return false;
		}
	}
	public boolean restoreLevel()
	{
		try
		{
			beginLoading();
			loader.progress = 0;
			groups = new Vector[4];
			for(int i = 0;i < 4; i++)
			{
				groups[i] = new Vector();
			}
			mode = -1;
			boolean happy = loadGame(startLevel);
			
			loader.progress = 50;			
			markAllUsed();
			loader.progress = 90;
			updateCursorPixels();
			resetState();
			buildMap();
			
			return happy;
		}
		catch(Exception e)
		{
			return false;
		}
	}
	/**
	 * Per-level panel state. Objective texts are wrapped once, here.
	 */
	public void resetState()
	{
		eventQueue = new Vector();
		messageStage = 0;
		
		loadStage = 0;
		
		attackMode = false;
		messageTimer = 20;
		
		elapsedTicks = 0;

		rows = new String[spawnIds.length][];
		for(int i=0; i<spawnIds.length; i++)
		{
			rows[i] = GameMidlet.wrapText(GameMidlet.getString(spawnIds[i]), fonts[1], screenWidth-baseX*2-fontHeightSmall,
			0);
		}
		
		scrollOffset = 0;
	}
	/**
	 * Drops per-level data before another level loads; the data-file tables stay.
	 */
	public void releaseLevel()
	{
		eventQueue = null;
		
		currentRegion = null;
		
		detailIds = null;
		detailFlags = null;
		detailKinds = null;
		detailLevels = null;
		detailValues = null;
		detailLimits = null;
		
		detailTitle = null;
		detailLines = null;
		
		labels = null;
		
		levelTitle = null;
		
		spareList = null;
		extraList = null;
		auxList = null;
		
		menuItems = null;
		
		blobTable = null;
		blobCount = 0;
		
		clearScripts();
		
		cachedValues = null;
		
		groups = null;
		
		shots = new Vector();
		effects = new Vector();
		
		tileGrid = null;
		visibleIds = null;
		floorTiles = null;
		activeIds = null;
		availableIds = null;
		
		hpValues = null;
		pathTable = null;
		
		units = new Vector();
		Unit.costGrid = null;
		buildings = new Vector();
		events = new Vector();
		
		flagBytes = null;
		
		spawnIds = null;
		rows = null;
		
		points = null;
		rangeRules = null;
		spriteFramesB = null;
		
		healthCounts = null;
		pointExtras = null;
		lastCounts = null;
		pointLinks = null;
		pointTargets = null;
		pointEvents = null;
		pointCodes = null;
		paletteIndex = null;
		animKeysA = null;
		animKeysB = null;
		animKeysC = null;
		animKeysD = null;
		
		savedCounts = null;
		savedLimits = null;
		savedTotals = null;
		savedTable = null;
		resultValues = null;
		resultTable = null;
		resultTotals = null;
		
		mapImage = null;
		backBuffer2 = null;
		backGraphics2 = null;
		
		selectionImage = null;
		backGraphics = null;
	}
	public void buildMap()
	{
        // Example: a 176-pixel screen and 40 columns give 4-pixel cells and a 162-pixel map image,
        // counting a 1-pixel border on each side.
        cellWidth = (screenWidth - 2) / tileGrid[0].length;
        cellHeight = (screenHeight - 2) / tileGrid.length;
        mapWidthPx = cellWidth * tileGrid[0].length + 
        2 ;
        mapHeightPx = cellHeight
         * tileGrid.length + 2 ;
        mapImage = createTileImage(cellWidth, cellHeight, mapWidthPx, mapHeightPx);
        backBuffer2 = Image.createImage(mapWidthPx, mapHeightPx);
        backGraphics2 = backBuffer2.getGraphics();
        selectionImage = Image.createImage(mapWidthPx, mapHeightPx);
		backGraphics = selectionImage.getGraphics();
		refreshMarks();
		animRow = 0;
		// rows + 1 calls of five rows each cover every row and copy a finished pass out before
		// play starts.
		for(int i = 0; i <= tileGrid.length; i++)
		{
			animateTiles();
		}
	}
	public void addObject(int g, int b, int x, int y)
	{
		Unit unit = new Unit(this, g, b, x, y);
		
		units.addElement(unit);;
		
	}
	
	public Unit objectAt(int col, int row)
	{
		//бит 8 - на клетке есть объект
		if((tileGrid[row][col][3] & 8) > 0)
		{
			int rl = col*tileWidth;
			int rr = rl + tileWidth;
			int rt = row*tileHeight;
			int rb = rt + tileHeight;
			
			for(int k=0; k < units.size(); k++)
			{
				Unit r2 = (Unit)units.elementAt(k);
				// Pixel edges count on both sides, and the first unit in list order wins.
				if(rl <= r2.pixelX && rr >= r2.pixelX && 
				rt <= r2.pixelY && rb >= r2.pixelY)
				{
					return r2;
				}    
			}
		}
		return null;
	}
	
	public Vector objectsOfKind(int g)
	{
		Vector v = new Vector();
		int size = units.size();
		for(int i=0;i<size;i++)
		{
			Unit t = (Unit)units.elementAt(i);
			if(t.ownerId == g)
				v.addElement(t);
		}
		return v;
	}
	
	public Vector objectsInView()
	{
		Vector v = new Vector();
		int size = units.size();
		for(int i=0;i<size;i++)
		{
			Unit t = (Unit)units.elementAt(i);
			if(hasTerrainAtLeast(t.pixelX/tileWidth, t.pixelX/tileWidth, t.pixelY/tileHeight, t.pixelY/tileHeight, 2))
				v.addElement(t);
		}
		return v;
	}
	
	public Vector objectsByTypeAndU(int g, int u)
	{
		Vector v = new Vector();
		int size = units.size();
		for(int i=0;i<size;i++)
		{
			Unit t = (Unit)units.elementAt(i);
			if(t.ownerId == g)	if(t.state == u)
			{
				v.addElement(t);
			}
		}
		return v;
	}
	
	public Vector unitsOfType(int g, int b)
	{
		Vector v = new Vector();
		int size = units.size();
		for(int i = 0;i < size; i++)
		{
			Unit t = (Unit)units.elementAt(i);
			if(t.ownerId == g)	if(t.typeId == b)
			{
				v.addElement(t);
			}
		}
		return v;
	}
	
	public int countActiveOfKind(int g, int b)
	{
		int size = units.size();
		
		int result = 0;
		
		for(int i = 0; i < size; i++)
		{
			Unit t = (Unit)units.elementAt(i);
			if(t.ownerId == g)
			if(t.typeId == b)
			{
				if(t.isAlive())
				result++;
			}
		}
		return result;
	}
	
	public int countActiveObjects(int g)
	{
		int size = units.size();
		
		int result = 0;
		
		for(int i = 0; i < size; i++)
		{
			Unit t = (Unit)units.elementAt(i);
			if(t.ownerId == g)
			{
				if(t.isAlive())
				result++;
			}
		}
		return result;
	}
	/**
	 * Counts units being made (walkTarget) and queued production orders (kind 0).
	 */
	public int countZones(int occ)
	{
		int result = 0;
		for(int i = 0; i < buildings.size(); i++)
		{
			Unit2 z = (Unit2) buildings.elementAt(i);
			if(z.owner == occ)
			{
				if(z.walkTarget != -1)
				{
					result++;
				}
				for(int k = 0; k < z.orders.size(); k++)
				{
					int []lc = (int[]) z.orders.elementAt(k);
					if(lc[0] == 0)
					{
						result++;
					}
				}
			}
		}
		return result;
	}
	public int countMatchingA(int occ, int stay)
	{
		int result = 0;
		for(int i = 0; i < buildings.size(); i++)
		{
			Unit2 z = (Unit2) buildings.elementAt(i);
			if(z.owner == occ)
			{
				if(z.walkTarget == stay)
				{
					result++;
				}
				for(int k = 0; k < z.orders.size(); k++)
				{
					int []lc = (int[]) z.orders.elementAt(k);
					if(lc[0] == 0 && lc[1] == stay)
					{
						result++;
					}
				}
			}
		}
		return result;
	}
	/**
	 * Counts upgrades of one type in progress (buildJob) and queued upgrade orders (kind 1).
	 */
	public int countMatchingB(int occ, int move)
	{
		int result = 0;
		for(int i = 0; i < buildings.size(); i++)
		{
			Unit2 z = (Unit2) buildings.elementAt(i);
			if(z.owner == occ)
			{
				if(z.buildJob == move)
				{
					result++;
				}
				for(int k = 0; k < z.orders.size(); k++)
				{
					int []lc = (int[]) z.orders.elementAt(k);
					if(lc[0] == 1 && lc[1] == move)
					{
						result++;
					}
				}
			}
		}
		return result;
	}
	public void updateObjects()
	{
		for(int i = 0; i < units.size(); i++)
		{
			Unit t = (Unit) units.elementAt(i);
			t.update();
		}
	}
	public void addRegion(int owner, int type, int col, int row)
	{
		Unit2 zone = new Unit2(this, owner, type, col, row);
		buildings.addElement(zone);
		markRegionFlag(zone.tileX, zone.tileY, zone.rightEdge, zone.bottomEdge);
	}
	//бит 4 - клетка занята зоной
	public void markRegionFlag(int left, int top, int right, int bottom)
	{
				for(; top <= bottom; top++)
				{
					for(int col = left; col <= right; col++)
					{
						tileGrid[top][col][3] |= 0x4;
					}
				}
	}
	public void setTileValue(int modify, int left, int top, int right, int bottom)
	{
				for(; top <= bottom; top++)
				{
					for(int col = left; col <= right; col++)
					{
						tileGrid[top][col][2] = (byte) modify;
					}
				}
	}	
	public Unit2 regionAt(int col, int row)
	{
		//проверяем, есть ли здесь зона
		if((tileGrid[row][col][3] & 0x4) > 0)
		{
			//если да - ищем её
			for(int i = 0; i < buildings.size(); i++)
			{
				Unit2 zozone = (Unit2) buildings.elementAt(i);
				if(col >= zozone.tileX && col <= zozone.rightEdge && 
					row >= zozone.tileY && row <= zozone.bottomEdge)
				{
					return zozone;
				}
			} 
		}
		return null;
	}
	public Vector regionsOfGroup(int group)
	{
		Vector v = new Vector();
		int size = buildings.size();
		for(int i=0;i<size;i++)
		{
			Unit2 r = (Unit2)buildings.elementAt(i);
			if(r.owner == group)
			v.addElement(r);
		}
		return v;
	}
	public Vector regionsInView()
	{
		Vector v = new Vector();
		int size = buildings.size();
		for(int i=0;i<size;i++)
		{
			Unit2 r = (Unit2)buildings.elementAt(i);
			if(hasTerrainAtLeast(r.tileX, r.rightEdge, r.tileY,  r.bottomEdge, 2))
			v.addElement(r);
		}
		return v;
	}
	public Vector buildingsOfType(int occ, int type)
	{
		Vector v = new Vector();
		for(int i = 0;i < buildings.size(); i++)
		{
			Unit2 z = (Unit2)buildings.elementAt(i);
			if(z.owner == occ)	if(z.type == type)
				v.addElement(z);
		}
		return v;
	}

    static int counter = 0;

    public int status;

    public void fastCopySelection(Vector selected) {
        eventQueue = new Vector();
        currentRegion = null;
        for (int i = 0; i < selected.size(); i++) {
            if (selected.elementAt(i) instanceof Unit2) {
                currentRegion = (Unit2) selected.elementAt(i);
                cursorX = currentRegion.tileX;
                cursorRow = currentRegion.tileY;
                updateCursorPixels();
                changeState(2);
            } else {
                this.eventQueue.addElement(selected.elementAt(i));
                if (i == 0) {
                    Unit first = (Unit) selected.elementAt(i);
                    cursorX = (byte) (first.pixelX / tileWidth);
                    cursorRow = (byte) (first.pixelY / tileHeight);
                    updateCursorPixels();
                }
                changeState(3);
            }
        }
    }

    public void removeFromLists(Object obj) {
        for (int i = 0; i < groups.length; i++) {
            if (groups[i].contains(obj))
                groups[i].removeElement(obj);
        }
    }

    public boolean meetsRequirements(int player1, int requirement) {
        for (int i = 0; i < entryNeeds[requirement].length; i++) {
            if (!hasOccupant(player1, entryNeeds[requirement][i]))
                return false;
        }
        for (int i = 0; i < entryReqs[requirement].length; i++) {
            if (!isBlocked(player1, entryReqs[requirement][i]))
                return false;
        }
        return true;
    }

    /**
     * Check if player can build a building
     * Includes: Requirements check + resource check + building limits
     */
    public boolean canBuild(int player, int building) {
        // Check requirements first
        if (!meetsRequirements(player, building)) {
            return false;
        }
        for (int buildCosts1 = 0; buildCosts1 < buildCosts[building].length; buildCosts1++) {
            if (hpValues[player][buildCosts1] < buildCosts[building][buildCosts1])
                return false;
        }
        // [12] caps buildings of this type per side; -1 means no cap.
        if (buildingsOfType(player, building).size() >= buildingSprites[building][12]
                && buildingSprites[building][12] != -1)
            return false;
        return true;
    }

    public void payBuildCost(int player1, int building1) {
        for (int i = 0; i < buildCosts[building1].length; i++) {
            hpValues[player1][i] -= buildCosts[building1][i];
            // Player 0's spending is summed in scrollY for the end-of-level statistics.
            if (player1 == 0)
                scrollY[i] += buildCosts[building1][i];
        }
    }

    public boolean canPay(int player1, int monsterSprite) {
        for (int i = 0; i < buyPrices[monsterSprite].length; i++) {
            if (hpValues[player1][i] < buyPrices[monsterSprite][i])
                return false;
        }
        return true;
    }

    public void payCost(int player, int monsterSprite) {
        for (int i = 0; i < buyPrices[monsterSprite].length; i++) {
            hpValues[player][i] -= buyPrices[monsterSprite][i];
            if (player == 0)
                scrollY[i] += buyPrices[monsterSprite][i];
        }
    }

    /**
     * Check if prerequisites are met (buildings and features)
     */
    public boolean meetsPrerequisites(int player1, int monsterType) {
        for (int i = 0; i < monsterSprites[monsterType].length; i++) {
            if (!hasOccupant(player1, monsterSprites[monsterType][i]))
                return false;
        }
        for (int i = 0; i < blockerTypes[monsterType].length; i++) {
            if (!isBlocked(player1, blockerTypes[monsterType][i]))
                return false;
        }
        return true;
    }

    public boolean canProduce(int player1, int monsterType) {
        // At most 25 units, counting the queued ones
        Vector playerUnits = objectsOfKind(player1);
        int totalUnits = playerUnits.size();
        // Counts living units plus units queued or being made, and refuses the 25th. The player's
        // side also gets message 105.
        if (totalUnits + countZones(player1) >= 25) {
            if (player1 == 0) {
                showMessage(105, -1, -1);
            }
            return false;
        }
        if (!meetsPrerequisites(player1, monsterType))
            return false;
        for (int i = 0; i < monsterSpeed[monsterType].length; i++) {
            if (hpValues[player1][i] < monsterSpeed[monsterType][i])
                return false;
        }
        // Check monsterLoot values against sum of production
        for (int i = 0; i < monsterLoot[monsterType].length; i++) {
            if (monsterLoot[monsterType][i] > 0) {
                // Example: production 10, 8 already reserved, and this unit needs 3. Since 11
                // exceeds 10, it is refused.
                if (sumReservedAmount(player1, i) + monsterLoot[monsterType][i]
                        > sumProduction(player1, i))
                    return false;
            }
        }
        // [15] caps units of this type per side; -1 means no cap. A building that produces the
        // type must also exist.
        if (unitsOfType(player1, monsterType).size() >= actorTable[monsterType][15]
                && actorTable[monsterType][15] != -1)
            return false;
        if (pickSquadById(player1, monsterType) == null)
            return false;
        return true;
    }

    public void payUpkeep(int player1, int monsterType) {
        for (int i = 0; i < monsterSpeed[monsterType].length; i++) {
            hpValues[player1][i] -= monsterSpeed[monsterType][i];
            if (player1 == 0)
                scrollY[i] += monsterSpeed[monsterType][i];
        }
    }

    /**
     * Check if placement requirements are met
     */
    public boolean meetsPlacement(int player1, int placeType) {
        for (int i = 0; i < eventData[placeType].length; i++) {
            if (!isBlocked(player1, eventData[placeType][i]))
                return false;
        }
        return true;
    }

    /**
     * Can be ordered when not yet owned, not already queued or in progress anywhere, its
     * prerequisite upgrades are owned, and some building of the side offers it.
     */
    public boolean canPlaceAt(int player1, int placeType) {
        if (isBlocked(player1, placeType))
            return false;
        if (countMatchingB(player1, placeType) > 0)
            return false;

        if (!meetsPlacement(player1, placeType))
            return false;

        if (pickSquadByOwner(player1, placeType) == null)
            return false;
        return true;
    }

    public boolean canAffordUpgrade(int player1, int targetType) {
        for (int eventStats1 = 0; eventStats1 < eventStats[targetType].length; eventStats1++) {
            if (hpValues[player1][eventStats1] < eventStats[targetType][eventStats1])
                return false;
        }
        return true;
    }

    public void payUpgrade(int player1, int building) {
        for (int i = 0; i < eventStats[building].length; i++) {
            hpValues[player1][i] -= eventStats[building][i];
            if (player1 == 0)
                scrollY[i] += eventStats[building][i];
        }
    }

    public boolean hasOccupant(int player1, int occupantType) {
        Vector regions = buildingsOfType(player1, occupantType);
        for (int i = 0; i < regions.size(); i++) {
            if (((Unit2) regions.elementAt(i)).order != 1)
                return true;
        }
        return false;
    }

    /**
     * True when the side owns upgrade objectModel. Side-wide upgrades (cellFlags [3] == 1) are
     * kept as {side, id} pairs in events; others count once any building of the side has completed
     * them.
     */
    public boolean isBlocked(int player1, int objectModel) {
        if (cellFlags[objectModel][3] == 1) {
            // Look in the marked pairs
            for (int i = 0; i < events.size(); i++) {
                int[] e = (int[]) events.elementAt(i);
                if (e[0] == player1 && e[1] == objectModel)
                    return true;
            }
        } else {
            // Look in the player's regions
            Vector regions = regionsOfGroup(player1);
            for (int i = 0; i < regions.size(); i++) {
                if (((Unit2) regions.elementAt(i)).hasCompleted(objectModel))
                    return true;
            }
        }
        return false;
    }

    public void unmarkCell(int player1, int object) {
        for (int i = 0; i < events.size(); i++) {
            int[] e = (int[]) events.elementAt(i);
            if (e[0] == player1 && e[1] == object) {
                events.removeElementAt(i);
                return;
            }
        }
    }

    public void markCell(int player1, int object) {
        // The pair is added only once, so one unmarkCell removes it.
        if (!isBlocked(player1, object)) {
            int[] e = {player1, object};
            events.addElement(e);
        }
    }

    public void selectUnit(Unit u) {
        if (eventQueue.size() >= 15) return;
        currentRegion = null;
        for (int i = 0; i < eventQueue.size(); i++) {
            Unit s = (Unit) eventQueue.elementAt(i);
            if (u == s && eventQueue.size() < 15) { // Selected again: add nearby units of the same owner
                // Example: 16-pixel tiles give a box 48 pixels each way around the unit.
                int squadX = (s.pixelX - tileWidth * 3);
                int squadY = (s.pixelY - tileHeight * 3);
                int squadX2 = (s.pixelX + tileWidth * 3);
                int squadY2 = (s.pixelY + tileHeight * 3);
                for (int j = 0; j < units.size(); j++) {
                    Unit w = (Unit) units.elementAt(j);
                    if (isSelected(w) == false) {
                        if (squadX <= w.pixelX && squadX2 >= w.pixelX) {
                            if (squadY <= w.pixelY && squadY2 >= w.pixelY) {
                                if (w.ownerId == s.ownerId) {
                                    eventQueue.addElement(w);
                                }
                            }
                        }
                    }
                }
                return;
            }
        }
        eventQueue.addElement(u);
    }

    public boolean isSelected(Unit u) {
        for (int i = 0; i < eventQueue.size(); i++) {
            if (u == (Unit) eventQueue.elementAt(i)) return true;
        }
        return false;
    }

    public void moveSelection(int px, int py) {
        byte minRemainingTime = -1;
        if (attackMode) {
            minRemainingTime = minRemainingTime();
        }
        for (int i = 0; i < eventQueue.size(); i++) {
            Unit s = (Unit) eventQueue.elementAt(i);
            s.setState(0);
            s.target = null;
            s.moveTo(px, py, (int) minRemainingTime);
        }
    }

    /**
     * Get the smallest base speed plus bonus among the selected units
     */
    public byte minRemainingTime() {
        byte c = 100;
        for (int i = 0; i < eventQueue.size(); i++) {
            Unit unit = (Unit) eventQueue.elementAt(i);
            if (c > unit.baseSpeed + unit.speedBonus)
                c = (byte) (unit.baseSpeed + unit.speedBonus);
        }
        return c;
    }

    /**
     * -1 gives each unit its own base speed plus bonus; any other value becomes the speed of all
     * of them. Only units that pass isAreaOpen and can target a are sent.
     */
    public void assignTarget(Object a, Vector selected, int stamina) {
        for (int i = 0; i < selected.size(); i++) {
            Unit s = (Unit) selected.elementAt(i);
            if (s.isAreaOpen() && s.canTarget(a)) {
                s.target = a;
                if (stamina == -1)
                    s.speed = (byte) (s.baseSpeed + s.speedBonus);
                else
                    s.speed = (byte) stamina;
                s.setState(2);
            }
        }
    }

    public boolean isTargeted(Object p) {
        for (int i = 0; i < units.size(); i++) {
            Unit w = (Unit) units.elementAt(i);
            if (w.target == p && w.state == 3)
                return true;
        }
        for (int i = 0; i < buildings.size(); i++) {
            if (((Unit2) buildings.elementAt(i)).target == p)
                return true;
        }
        return false;
    }

    // Sum of production of resource for given player
    public int sumProduction(int player, int resType) {
        // The base amount from npcTable [5], plus upgrade bonuses in accum [3], plus the yield and
        // own bonus of each finished, powered building.
        int res = npcTable[resType][5] + accum[resType][3];

        Vector regions = regionsOfGroup(player);
        for (int i = 0; i < regions.size(); i++) {
            Unit2 u = (Unit2) regions.elementAt(i);
            if (u.order != 0) continue;
            if (buildingYields[u.type][resType] <= 0)
                continue;
            boolean survive = isPowered(u.owner, u.type, u.tileX, u.tileY,
                    u.rightEdge,
                    u.bottomEdge, u.carryBonus);
            if (survive)
                res += buildingYields[u.type][resType] + u.effects[resType][3];
        }
        return res;
    }

    // Cost of ordered and building units
    public int sumReservedAmount(int player, int resType) {
        // The upkeep of units being made, queued and alive. Only positive entries count.
        int res = 0;
        Vector regions = regionsOfGroup(player);
        for (int i = 0; i < regions.size(); i++) {
            Unit2 region = (Unit2) regions.elementAt(i);
            if (region.walkTarget != -1) {

                if (monsterLoot[region.walkTarget][resType] > 0)
                    res += monsterLoot[region.walkTarget][resType];
            }
            for (int j = 0; j < region.orders.size(); j++) {
                int[] order = (int[]) region.orders.elementAt(j);
                if (order[0] != 0) continue;
                if (monsterLoot[order[1]][resType] > 0)
                    res += monsterLoot[order[1]][resType];
            }
        }
        Vector its = objectsOfKind(player);
        for (int i = 0; i < its.size(); i++) {
            Unit w = (Unit) its.elementAt(i);
            if (monsterLoot[w.typeId][resType] > 0)
                res += monsterLoot[w.typeId][resType];

        }
        return res;
    }

    /**
     * Minimap cursor: each press steps a tenth of the map, so maps under 10 tiles across get a
     * step of 0. Cursor cells are bytes, which limits columns and rows to 127.
     */
    public void moveCursor() {
        // Handle key movement for cell selection, a tenth of the map per step
        boolean moved = false;
        if (isKeyPressed(3) || isKeyPressed(5) || isKeyPressed(7)) {
            if (cursorX > 0) {
                cursorX -= tileGrid[0].length / 10;
                if (cursorX < 0) cursorX = 0;
                moved = true;
            }
        }
        if (isKeyPressed(4) || isKeyPressed(6) || isKeyPressed(8)) {
            if (cursorX < tileGrid[0].length - 1) {
                cursorX += tileGrid[0].length / 10;
                if (cursorX > tileGrid[0].length - 1)
                    cursorX = (byte) (tileGrid[0].length - 1);
                moved = true;
            }
        }
        if (isKeyPressed(1) || isKeyPressed(5) || isKeyPressed(6)) {
            if (cursorRow > 0) {
                cursorRow -= tileGrid.length / 10;
                if (cursorRow < 0) cursorRow = 0;
                moved = true;
            }
        }
        if (isKeyPressed(2) || isKeyPressed(7) || isKeyPressed(8)) {
            if (cursorRow < tileGrid.length - 1) {
                cursorRow += tileGrid.length / 10;
                if (cursorRow > tileGrid.length - 1)
                    cursorRow = (byte) (tileGrid.length - 1);
                moved = true;
            }
        }
        if (isKeyPressed(19) || isKeyPressed(10)) {
            setState(6);
        }
        if (moved) {
            updateCursorPixels();
            clampScroll();
        }
    }

    /**
     * Moves the map so the cursor stays 52 pixels from the left edge and from the view top, and 40
     * pixels from the right and bottom edges. A multi-cell cursor counts with its full footprint.
     */
    public void clampScroll() {
        // Keep the cursor inside the visible map area
        if (gridOriginX + pixelX
                < 52)
            gridOriginX = (short) (52 - pixelX);
        if (gridOriginX + pixelX + (cursorWidthCells - 1) * tileWidth + tileWidth / 2
                > 0 + viewWidth - 40)
            gridOriginX = (short) (0 + viewWidth - 40 -
                    (pixelX + (cursorWidthCells - 1) * tileWidth + tileWidth / 2));
        if (gridOriginY + pixelY
                < viewX + 40 + 12)
            gridOriginY = (short) (viewX + 40 + 12 - pixelY);
        if (gridOriginY + pixelY + (cursorHeightCells - 1) * tileHeight + tileHeight / 2
                > viewX + viewHeight - 40)
            gridOriginY = (short) (viewX + viewHeight - 40 -
                    (pixelY + (cursorHeightCells - 1) * tileHeight + tileHeight / 2));
    }

    public boolean rectsOverlap(int[] mins, int[] maxs) {
        // Check if two rectangles overlap
        // both are arrays of {x1, x2, y1, y2}
        // Returns true if rectangles overlap
        if (mins[0] < maxs[1] && mins[2] < maxs[3] &&
                mins[1] > maxs[0] && mins[2] < maxs[3] &&
                mins[0] < maxs[1] && mins[3] > maxs[2] &&
                mins[1] > maxs[0] && mins[3] > maxs[2]) {
            return true;
        }
        return false;
    }

    public boolean hasTerrainAtLeast(int x1, int x2, int y1, int y2,
                                     int minTerrain) {
        // Check if any terrain in rectangle has level >= minTerrain
        for (int i = y1; i <= y2; i++) {
            for (int j = x1; j <= x2; j++) {
                if ((tileGrid[i][j][3] & 3) >= minTerrain) return true;
            }
        }
        return false;
    }


	/**
	 * Drawing order: tiles; buildings' ground sprites; zones' lower sprites and units' second
	 * sprites; building bodies, zones' upper sprites and units' main sprites; shots; black strips
	 * past the map edges; status bars; fog edges; then the cursor. Each object list is sorted by
	 * bottom edge, so lower items overdraw higher ones.
	 */
	public void paintScene(Graphics graphics) {
		graphics.setClip(0, viewX, viewWidth, viewHeight);
		// range of tiles that fall inside the view
		this.firstColumn = (this.gridOriginX * -1 + 0) / this.tileWidth;
		// Two extra tiles cover the partly visible columns and rows on both sides.
		this.endColumn = this.firstColumn + viewWidth / this.tileWidth + 2;
		this.firstRow = (this.gridOriginY * -1 + viewX) / this.tileHeight;
		this.endRow = this.firstRow + viewHeight / this.tileHeight + 2;
		if (this.firstColumn < 0) {
			this.firstColumn = 0;
		}

		if (this.firstRow < 0) {
			this.firstRow = 0;
		}

		if (this.endColumn > this.tileGrid[0].length) {
			this.endColumn = this.tileGrid[0].length;
		}

		if (this.endRow > this.tileGrid.length) {
			this.endRow = this.tileGrid.length;
		}

		this.bufferListA = new Vector();
		this.bufferListB = new Vector();
		this.backItems = new Vector();
		// view rectangle in map pixels: left, right, top, bottom
		int[] viewBounds = new int[]{this.gridOriginX * -1 + 0,
				this.gridOriginX * -1 + 0 + viewWidth,
				this.gridOriginY * -1 + viewX,
				this.gridOriginY * -1 + viewX + viewHeight};

		short[] frame;
		int[] bounds;
		int index;
		Unit2 region;
		for (index = 0; index < this.buildings.size(); ++index) {
			region = (Unit2) this.buildings.elementAt(index);
			if (this.buildingSprites[region.type][14] != -1) {
				frame = frameTable2[this.buildingSprites[region.type][14]];
				bounds = new int[]{region.tileX * this.tileWidth
								- this.buildingSprites[region.type][21] + frame[5],
						0, region.tileY * this.tileHeight
						- this.buildingSprites[region.type][22] + frame[6],
						0};
				bounds[1] = bounds[0] + frame[3];
				bounds[3] = bounds[2] + frame[4];
				// Buildings and units are listed only on tiles at visibility 2; zones are listed
				// from visibility 1.
				if (rectsOverlap(bounds, viewBounds)
						&& hasTerrainAtLeast(region.tileX, region.rightEdge, region.tileY, region.bottomEdge, 2)) {
					this.bufferListA.addElement(region);
				}
			}

			if (this.buildingSprites[region.type][13] != -1) {
				frame = frameTable2[this.buildingSprites[region.type][13]];
				bounds = new int[]{region.tileX * this.tileWidth
								- this.buildingSprites[region.type][21] + frame[5],
						0, region.tileY * this.tileHeight
						- this.buildingSprites[region.type][22] + frame[6],
						0};
				bounds[1] = bounds[0] + frame[3];
				bounds[3] = bounds[2] + frame[4];
				if (rectsOverlap(bounds, viewBounds)
						&& hasTerrainAtLeast(region.tileX, region.rightEdge, region.tileY, region.bottomEdge, 2)) {
					this.backItems.addElement(region);
				}
			}
		}

		Structure zone;
		for (index = 0; index < this.effects.size(); ++index) {
			zone = (Structure) this.effects.elementAt(index);
			if (this.buildingEntries[zone.type][1] != -1) {
				frame = frameTable2[this.buildingEntries[zone.type][1]];
				bounds = new int[]{zone.tileX * this.tileWidth
								- this.buildingEntries[zone.type][2] + frame[5],
						0, zone.tileY * this.tileHeight
						- this.buildingEntries[zone.type][3] + frame[6],
						0};
				bounds[1] = bounds[0] + frame[3];
				bounds[3] = bounds[2] + frame[4];
				if (rectsOverlap(bounds, viewBounds)
						&& hasTerrainAtLeast(zone.tileX, zone.rightEdge, zone.tileY, zone.bottomEdge, 1)) {
					this.bufferListB.addElement(zone);
				}
			}

			if (this.buildingEntries[zone.type][0] != -1) {
				frame = frameTable2[this.buildingEntries[zone.type][0]];
				bounds = new int[]{zone.tileX * this.tileWidth
								- this.buildingEntries[zone.type][2] + frame[5],
						0, zone.tileY * this.tileHeight
						- this.buildingEntries[zone.type][3] + frame[6],
						0};
				bounds[1] = bounds[0] + frame[3];
				bounds[3] = bounds[2] + frame[4];
				if (rectsOverlap(bounds, viewBounds)
						&& hasTerrainAtLeast(zone.tileX, zone.rightEdge, zone.tileY, zone.bottomEdge, 1)) {
					this.backItems.addElement(zone);
				}
			}
		}

		Unit unit;
		for (index = 0; index < this.units.size(); ++index) {
			unit = (Unit) this.units.elementAt(index);
			frame = frameTable2[this.actorTable[unit.typeId][16]];
			bounds = new int[]{unit.pixelX - this.tileWidth / 2
							- this.actorTable[unit.typeId][23], 0, unit.pixelY - this.tileHeight
					/ 2 - this.actorTable[unit.typeId][24], 0};
			bounds[1] = bounds[0] + frame[3];
			bounds[3] = bounds[2] + frame[4];
			if (rectsOverlap(bounds, viewBounds)
					&& hasTerrainAtLeast(unit.pixelX / this.tileWidth, unit.pixelX / this.tileWidth,
					unit.pixelY / this.tileHeight, unit.pixelY / this.tileHeight, 2)) {
				this.bufferListB.addElement(unit);
				this.backItems.addElement(unit);
			}
		}

		// depth keys: the bottom edge of each item
		int[] keysA = new int[this.bufferListA.size()];

		for (index = 0; index < this.bufferListA.size(); ++index) {
			Object item = this.bufferListA.elementAt(index);
			if (item instanceof Unit2) {
				// Example: a building whose bottom row is 4 on 16-pixel tiles gets key 80. A unit
				// at pixelY 70 with a 20-pixel sprite also gets 80.
				keysA[index] = (((Unit2) item).bottomEdge + 1) * this.tileHeight;
			} else if (item instanceof Structure) {
				keysA[index] = (((Structure) item).bottomEdge + 1) * this.tileHeight;
			} else if (item instanceof Unit) {
				unit = (Unit) item;
				keysA[index] = unit.pixelY + unit.spriteHeight / 2;
			}
		}

		int[] keysB = new int[this.bufferListB.size()];

		for (index = 0; index < this.bufferListB.size(); ++index) {
			Object item = this.bufferListB.elementAt(index);
			if (item instanceof Unit2) {
				keysB[index] = (((Unit2) item).bottomEdge + 1) * this.tileHeight;
			} else if (item instanceof Structure) {
				keysB[index] = (((Structure) item).bottomEdge + 1) * this.tileHeight;
			} else if (item instanceof Unit) {
				unit = (Unit) item;
				keysB[index] = unit.pixelY + unit.spriteHeight / 2;
			}
		}

		int[] backKeys = new int[this.backItems.size()];

		for (index = 0; index < this.backItems.size(); ++index) {
			Object item = this.backItems.elementAt(index);
			if (item instanceof Unit2) {
				backKeys[index] = (((Unit2) item).bottomEdge + 1) * this.tileHeight;
			} else if (item instanceof Structure) {
				backKeys[index] = (((Structure) item).bottomEdge + 1) * this.tileHeight;
			} else if (item instanceof Unit) {
				unit = (Unit) item;
				backKeys[index] = unit.pixelY + unit.spriteHeight / 2;
			}
		}

		if (this.bufferListA.size() > 0) {
			// Items with equal keys keep no fixed order from one frame to the next.
			this.sortByKey(keysA, this.bufferListA);
		}

		if (this.bufferListB.size() > 0) {
			this.sortByKey(keysB, this.bufferListB);
		}

		if (this.backItems.size() > 0) {
			this.sortByKey(backKeys, this.backItems);
		}

		this.paintTiles(graphics);

		byte sprite;
		for (index = 0; index < this.bufferListA.size(); ++index) {
			Object item = this.bufferListA.elementAt(index);
			if (item instanceof Unit2) {
				region = (Unit2) item;
				if (this.buildingSprites[region.type][14] != -1) {
					sprite = this.buildingSprites[region.type][14];
					frameIndexes[sprite] = 0;
					spriteX[sprite] = (short) (this.gridOriginX
							+ this.tileWidth * region.tileX);
					spriteY[sprite] = (short) (this.gridOriginY
							+ this.tileHeight * region.tileY);
					drawSpriteClipped(graphics, sprite, 0, viewX, viewWidth,
							viewHeight);
				}
			}
		}

		for (index = 0; index < this.bufferListB.size(); ++index) {
			Object item = this.bufferListB.elementAt(index);
			if (item instanceof Structure) {
				zone = (Structure) item;
				if (zone.state != 2 && zone.state != 3) {
					if (this.buildingEntries[zone.type][1] != -1) {
						sprite = this.buildingEntries[zone.type][1];
						if (zone.frame >= 0) {
							byte frameSet = this.buildingEntries[zone.type][6];
							frameIndexes[sprite] = this.spriteSets[frameSet][zone.frame];
						} else {
							frameIndexes[sprite] = 0;
						}

						spriteX[sprite] = (short) (this.gridOriginX
								+ this.tileWidth * zone.tileX);
						spriteY[sprite] = (short) (this.gridOriginY
								+ this.tileHeight * zone.tileY);
						drawSpriteClipped(graphics, sprite, 0, viewX, viewWidth,
								viewHeight);
					}
				} else if (zone.state == 2
						&& this.buildingEntries[zone.type][10] != -1) {
					sprite = this.buildingEntries[zone.type][10];
					byte frameSet = this.buildingEntries[zone.type][7];
					frameIndexes[sprite] = this.spriteSets[frameSet][zone.ticks];
					spriteX[sprite] = (short) (this.gridOriginX
							+ this.tileWidth
							* zone.tileX + (zone.rightEdge + 1 - zone.tileX)
							* this.tileWidth / 2);
					spriteY[sprite] = (short) (this.gridOriginY
							+ this.tileHeight
							* zone.tileY + (zone.bottomEdge + 1 - zone.tileY)
							* this.tileHeight / 2);
					drawSpriteClipped(graphics, sprite, 0, viewX, viewWidth,
							viewHeight);
				}
			} else if (item instanceof Unit) {
				unit = (Unit) item;
				if (unit.state != 4 && unit.state != 5) {
					if (this.actorTable[unit.typeId][17] != -1) {
						sprite = this.actorTable[unit.typeId][17];
						byte idleSet = this.actorTable[unit.typeId][19];
						if ((unit.state == 0 || unit.state == 3)
								&& this.spriteSets[idleSet].length > 0) {
							// The frame is the sequence frame plus frames per facing times facing.
							// Example: 4 frames per facing, facing 2 and sequence frame 1 give
							// frame 9.
							frameIndexes[sprite] = (byte) (this.spriteSets[idleSet][unit.idleFrame] + this.actorTable[unit.typeId][13]
									* unit.facing);
						} else {
							frameIndexes[sprite] = (byte) (this.spriteSets[this.actorTable[unit.typeId][18]][unit.walkFrame] + this.actorTable[unit.typeId][13]
									* unit.facing);
						}

						spriteX[sprite] = (short) (this.gridOriginX + unit.pixelX
								- this.tileWidth / 2);
						spriteY[sprite] = (short) (this.gridOriginY + unit.pixelY
								- this.tileHeight / 2);
						drawSpriteClipped(graphics, sprite, 0, viewX, viewWidth,
								viewHeight);
					}
				} else if (this.actorTable[unit.typeId][22] != -1) {
					sprite = this.actorTable[unit.typeId][22];
					frameIndexes[sprite] = 0;
					spriteX[sprite] = (short) (this.gridOriginX + unit.pixelX);
					spriteY[sprite] = (short) (this.gridOriginY + unit.pixelY);
					drawSpriteClipped(graphics, sprite, 0, viewX, viewWidth,
							viewHeight);
				}
			}
		}

		for (index = 0; index < this.backItems.size(); ++index) {
			Object item = this.backItems.elementAt(index);
			if (item instanceof Unit2 && this.mode == 2) {
				region = (Unit2) item;
				if (region == this.currentRegion) {
					this.drawCornerSprites(graphics, region.tileX * this.tileWidth,
							region.tileY * this.tileHeight,
							(region.rightEdge + 1) * this.tileWidth,
							(region.bottomEdge + 1) * this.tileHeight);
				}
			} else if (item instanceof Unit && this.mode == 3) {
				unit = (Unit) item;
				if (this.isSelected(unit)) {
					this.drawCornerSprites(graphics, unit.pixelX - unit.spriteWidth / 2,
							unit.pixelY - unit.spriteHeight / 2, unit.pixelX + unit.spriteWidth / 2, unit.pixelY
									+ unit.spriteHeight / 2);
				}
			}
		}

		Unit2 hoveredRegion = this.regionAt(this.cursorX, this.cursorRow);
		Structure hoveredZone = this.findZoneAt(this.cursorX, this.cursorRow);
		Unit hoveredObject = this.objectAt(this.cursorX, this.cursorRow);

		for (index = 0; index < this.backItems.size(); ++index) {
			Object item = this.backItems.elementAt(index);
			if (item instanceof Unit2) {
				Unit2 building = (Unit2) item;
				if (building.order != 2 && building.order != 3) {
					if (this.buildingSprites[building.type][13] != -1) {
						// spare offsets the sprite index itself, not the frame.
						int bodySprite = this.buildingSprites[building.type][13] + building.spare;
						if (this.isPowered(building.owner, building.type, building.tileX,
								building.tileY, building.rightEdge, building.bottomEdge, building.carryBonus)
								&& building.order != 1) {
							frameIndexes[bodySprite] = (byte) (this.spriteSets[this.buildingSprites[building.type][15]][building.frame] + this.buildingSprites[building.type][33]
									* building.facing);
						} else {
							frameIndexes[bodySprite] = 0;
						}

						spriteX[bodySprite] = (short) (this.gridOriginX
								+ this.tileWidth
								* building.tileX - this.buildingSprites[building.type][21]);
						spriteY[bodySprite] = (short) (this.gridOriginY
								+ this.tileHeight
								* building.tileY - this.buildingSprites[building.type][22]);
						drawSpriteClipped(graphics, bodySprite, 0, viewX, viewWidth,
								viewHeight);
					}

					if (this.buildingSprites[building.type][20] != -1
							&& building.effectFrame != -1) {
						sprite = this.buildingSprites[building.type][20];
						frameIndexes[sprite] = this.spriteSets[this.buildingSprites[building.type][17]][building.effectFrame];
						spriteX[sprite] = (short) (this.gridOriginX
								+ this.tileWidth
								* building.tileX - this.buildingSprites[building.type][21]);
						spriteY[sprite] = (short) (this.gridOriginY
								+ this.tileHeight
								* building.tileY - this.buildingSprites[building.type][22]);
						drawSpriteClipped(graphics, sprite, 0, viewX, viewWidth,
								viewHeight);
					}

					if (building.moveFrame != -1) {
						sprite = this.keyLeft;
						frameIndexes[sprite] = this.spriteSets[0][building.moveFrame];
						spriteX[sprite] = (short) (this.gridOriginX
								+ this.tileWidth
								* building.tileX + (building.rightEdge + 1 - building.tileX)
								* this.tileWidth / 2);
						spriteY[sprite] = (short) (this.gridOriginY
								+ this.tileHeight
								* building.tileY + (building.bottomEdge + 1 - building.tileY)
								* this.tileHeight / 2);
						drawSpriteClipped(graphics, sprite, 0, viewX, viewWidth,
								viewHeight);
					}

					// level counts 10 down to 0 once per update, so these icons show on 5 of every
					// 11 updates and blink.
					if (this.level > 5
							&& !this.isPowered(building.owner, building.type, building.tileX,
							building.tileY, building.rightEdge, building.bottomEdge, building.carryBonus)) {
						frameIndexes[this.blockedSprite] = 0;
						spriteX[this.blockedSprite] = (short) (this.gridOriginX + building.tileX
								* this.tileWidth);
						spriteY[this.blockedSprite] = (short) (this.gridOriginY + building.tileY
								* this.tileHeight);
						drawSpriteClipped(graphics, this.blockedSprite, 0,
								viewX, viewWidth, viewHeight);
					} else if (this.level > 5 && building.resting) {
						frameIndexes[this.alertSprite] = 0;
						spriteX[this.alertSprite] = (short) (this.gridOriginX + building.tileX
								* this.tileWidth);
						spriteY[this.alertSprite] = (short) (this.gridOriginY + building.tileY
								* this.tileHeight);
						drawSpriteClipped(graphics, this.alertSprite, 0, viewX,
								viewWidth, viewHeight);
					}
				} else if (this.buildingSprites[building.type][19] != -1) {
					sprite = this.buildingSprites[building.type][19];
					frameIndexes[sprite] = 0;
					spriteX[sprite] = (short) (this.gridOriginX
							+ this.tileWidth
							* building.tileX - this.buildingSprites[building.type][21]);
					spriteY[sprite] = (short) (this.gridOriginY
							+ this.tileHeight
							* building.tileY - this.buildingSprites[building.type][22]);
					drawSpriteClipped(graphics, sprite, 0, viewX, viewWidth,
							viewHeight);
				}

				if (building.order == 2
						&& this.buildingSprites[building.type][18] != -1) {
					sprite = this.buildingSprites[building.type][18];
					frameIndexes[sprite] = this.spriteSets[this.buildingSprites[building.type][16]][building.ticks];
					spriteX[sprite] = (short) (this.gridOriginX + this.tileWidth
							* building.tileX + (building.rightEdge + 1 - building.tileX)
							* this.tileWidth / 2);
					spriteY[sprite] = (short) (this.gridOriginY + this.tileHeight
							* building.tileY + (building.bottomEdge + 1 - building.tileY)
							* this.tileHeight / 2);
					drawSpriteClipped(graphics, sprite, 0, viewX, viewWidth,
							viewHeight);
				}
			} else if (item instanceof Structure) {
				zone = (Structure) item;
				if (zone.state != 2 && zone.state != 3) {
					if (this.buildingEntries[zone.type][0] != -1) {
						sprite = this.buildingEntries[zone.type][0];
						if (zone.frame >= 0) {
							byte frameSet = this.buildingEntries[zone.type][6];
							frameIndexes[sprite] = this.spriteSets[frameSet][zone.frame];
						} else {
							frameIndexes[sprite] = 0;
						}

						spriteX[sprite] = (short) (this.gridOriginX
								+ this.tileWidth
								* zone.tileX - this.buildingEntries[zone.type][2]);
						spriteY[sprite] = (short) (this.gridOriginY
								+ this.tileHeight
								* zone.tileY - this.buildingEntries[zone.type][3]);
						drawSpriteClipped(graphics, sprite, 0, viewX, viewWidth,
								viewHeight);
					}
				} else if (zone.state == 2
						&& this.buildingEntries[zone.type][10] != -1) {
					sprite = this.buildingEntries[zone.type][10];
					byte frameSet = this.buildingEntries[zone.type][7];
					frameIndexes[sprite] = this.spriteSets[frameSet][zone.ticks];
					spriteX[sprite] = (short) (this.gridOriginX
							+ this.tileWidth
							* zone.tileX + (zone.rightEdge + 1 - zone.tileX)
							* this.tileWidth / 2);
					spriteY[sprite] = (short) (this.gridOriginY
							+ this.tileHeight
							* zone.tileY + (zone.bottomEdge + 1 - zone.tileY)
							* this.tileHeight / 2);
					drawSpriteClipped(graphics, sprite, 0, viewX, viewWidth,
							viewHeight);
				}
			} else if (item instanceof Unit) {
				Unit actor = (Unit) item;
				if (actor.state != 4 && actor.state != 5) {
					if (this.actorTable[actor.typeId][16] != -1) {
						sprite = this.actorTable[actor.typeId][16];
						byte idleSet = this.actorTable[actor.typeId][19];
						if ((actor.state == 0 || actor.state == 3)
								&& this.spriteSets[idleSet].length > 0) {
							frameIndexes[sprite] = (byte) (this.spriteSets[idleSet][actor.idleFrame] + this.actorTable[actor.typeId][13]
									* actor.facing);
						} else {
							frameIndexes[sprite] = (byte) (this.spriteSets[this.actorTable[actor.typeId][18]][actor.walkFrame] + this.actorTable[actor.typeId][13]
									* actor.facing);
						}

						spriteX[sprite] = (short) (this.gridOriginX + actor.pixelX
								- this.tileWidth / 2 - this.actorTable[actor.typeId][23]);
						spriteY[sprite] = (short) (this.gridOriginY + actor.pixelY
								- this.tileHeight / 2 - this.actorTable[actor.typeId][24]);
						drawSpriteClipped(graphics, sprite, 0, viewX, viewWidth,
								viewHeight);
					}
				} else if (actor.state == 4
						&& this.actorTable[actor.typeId][21] != -1) {
					sprite = this.actorTable[actor.typeId][21];
					frameIndexes[sprite] = this.spriteSets[this.actorTable[actor.typeId][20]][actor.actionTimer];
					spriteX[sprite] = (short) (this.gridOriginX + actor.pixelX);
					spriteY[sprite] = (short) (this.gridOriginY + actor.pixelY);
					drawSpriteClipped(graphics, sprite, 0, viewX, viewWidth,
							viewHeight);
				}
			}
		}

		this.drawEffects(graphics);
		// black out the area around the map edges
		graphics.setColor(0);
		// 40-pixel strips just past the bottom, left and right map edges; paintGround covers the
		// top.
		graphics.fillRect(0, this.gridOriginY + this.tileHeight
				* this.tileGrid.length, screenWidth, 40);
		graphics.fillRect(this.gridOriginX - 40, 0, 40, screenHeight);
		graphics.fillRect(
				this.gridOriginX + this.tileWidth * this.tileGrid[0].length, 0,
				40, screenHeight);

		for (index = 0; index < this.bufferListB.size(); ++index) {
			Object item = this.bufferListB.elementAt(index);
			if (item instanceof Structure) {
				zone = (Structure) item;
				if (zone.state != 2 && zone.state != 3
						&& (hoveredZone == zone || zone.state == 1)) {
					this.drawTile(graphics, zone);
				}
			}
		}

		for (index = 0; index < this.backItems.size(); ++index) {
			Object item = this.backItems.elementAt(index);
			if (item instanceof Unit2) {
				Unit2 building = (Unit2) item;
				if (building.order != 2 && building.order != 3
						&& (building.walkTarget != -1 && building.owner == 0 || building.buildJob != -1
						&& building.owner == 0 || building.target != null
						|| this.isTargeted(building) || building.order == 1
						|| hoveredRegion == building)) {
					this.drawUnit(graphics, building);
				}
			} else if (item instanceof Structure) {
				zone = (Structure) item;
				if (zone.state != 2 && zone.state != 3
						&& (hoveredZone == zone || zone.state == 1)) {
					this.drawTile(graphics, zone);
				}
			} else if (item instanceof Unit) {
				Unit actor = (Unit) item;
				if (actor.state != 4 && actor.state != 5
						&& (this.isSelected(actor) || actor.target != null
						|| hoveredObject == actor)) {
					this.drawItem(graphics, actor);
				}
			}
		}

		// Fog edges and black hidden cells go on top of everything drawn so far.
		this.paintGround(graphics);
		if (this.mode != 1) {
			if (hoveredRegion != null && hoveredRegion.isActive()
					&& (this.tileGrid[this.cursorRow][this.cursorX][3] & 3) > 0) {
				// This reduces to the building's left edge; the cursor is centred on the whole
				// footprint.
				int boxX = this.gridOriginX + hoveredRegion.rightEdge * this.tileWidth
						- (hoveredRegion.rightEdge - hoveredRegion.tileX) * this.tileWidth;
				int boxY = this.gridOriginY + hoveredRegion.bottomEdge * this.tileHeight
						- (hoveredRegion.bottomEdge - hoveredRegion.tileY) * this.tileHeight;
				int boxWidth = (hoveredRegion.rightEdge - hoveredRegion.tileX + 1) * this.tileWidth;
				int boxHeight = (hoveredRegion.bottomEdge - hoveredRegion.tileY + 1) * this.tileHeight;
				if (hoveredRegion.owner == 0) {
					frameIndexes[this.cursorSprite] = 1;
				} else if (this.eventQueue.size() > 0) {
					frameIndexes[this.cursorSprite] = 3;
				} else {
					frameIndexes[this.cursorSprite] = 0;
				}

				spriteX[this.cursorSprite] = (short) (boxX + boxWidth / 2);
				spriteY[this.cursorSprite] = (short) (boxY + boxHeight / 2);
				drawSpriteClipped(graphics, this.cursorSprite, 0, viewX,
						viewWidth, viewHeight);
				this.drawCenteredText(graphics, GameMidlet
						.getString(this.buildingIcons[hoveredRegion.type]));
			} else if (hoveredObject != null && hoveredObject.isAlive()
					&& (this.tileGrid[this.cursorRow][this.cursorX][3] & 3) > 0) {
				if (hoveredObject.ownerId == 0) {
					frameIndexes[this.cursorSprite] = 1;
				} else if (this.eventQueue.size() > 0) {
					frameIndexes[this.cursorSprite] = 3;
				} else {
					frameIndexes[this.cursorSprite] = 0;
				}

				spriteX[this.cursorSprite] = (short) (this.gridOriginX
						+ this.cursorX * this.tileWidth + this.tileWidth / 2);
				spriteY[this.cursorSprite] = (short) (this.gridOriginY
						+ this.cursorRow * this.tileHeight + this.tileHeight
						/ 2);
				drawSpriteClipped(graphics, this.cursorSprite, 0, viewX,
						viewWidth, viewHeight);
				this.drawCenteredText(graphics, GameMidlet
						.getString(this.creatureIcons[hoveredObject.typeId]));
			} else if (hoveredZone != null
					&& (this.tileGrid[this.cursorRow][this.cursorX][3] & 3) >= 1) {
				int boxX = this.gridOriginX + hoveredZone.rightEdge * this.tileWidth
						- (hoveredZone.rightEdge - hoveredZone.tileX) * this.tileWidth;
				int boxY = this.gridOriginY + hoveredZone.bottomEdge * this.tileHeight
						- (hoveredZone.bottomEdge - hoveredZone.tileY) * this.tileHeight;
				int boxWidth = (hoveredZone.rightEdge - hoveredZone.tileX + 1) * this.tileWidth;
				int boxHeight = (hoveredZone.bottomEdge - hoveredZone.tileY + 1) * this.tileHeight;
				if (this.activeFlags[hoveredZone.type][0] && hoveredZone.owner != 0) {
					frameIndexes[this.cursorSprite] = 3;
				} else {
					frameIndexes[this.cursorSprite] = 0;
				}

				spriteX[this.cursorSprite] = (short) (boxX + boxWidth / 2);
				spriteY[this.cursorSprite] = (short) (boxY + boxHeight / 2);
				drawSpriteClipped(graphics, this.cursorSprite, 0, viewX,
						viewWidth, viewHeight);
				this.drawCenteredText(graphics, GameMidlet
						.getString(this.buyNameIds[hoveredZone.type]));
			} else {
				// Frame 2 appears in mode 3 when some selected unit could stand on the tile.
				if ((this.tileGrid[this.cursorRow][this.cursorX][3] & 3) == 0) {
					frameIndexes[this.cursorSprite] = 0;
				} else {
					frameIndexes[this.cursorSprite] = 0;
					if (this.mode == 3
							&& !this.isAnyBuildingAt(this.cursorX,
							this.cursorRow)) {
						frameIndexes[this.cursorSprite] = 2;
					}
				}

				spriteX[this.cursorSprite] = (short) (this.gridOriginX + this.pixelX);
				spriteY[this.cursorSprite] = (short) (this.gridOriginY + this.pixelY);
				drawSpriteClipped(graphics, this.cursorSprite, 0, viewX,
						viewWidth, viewHeight);
			}
		}

		if (hoveredZone != null
				&& (this.tileGrid[this.cursorRow][this.cursorX][3] & 3) >= 1
				&& this.roadCounts[hoveredZone.type] > 0) {
			String countText = "" + hoveredZone.maxEnergy;
			this.drawNumberText(graphics,
					this.buildingEntries[hoveredZone.type][11], this.dimColor,
					screenWidth
							/ 2
							+ (frameTable2[this.keyRightSoft][3] + 1 + (frameTable2[this.dimColor][3] + 1)
							* countText.length()) / 2,
					screenHeight - fonts[2].getHeight() - 1
							- frameTable2[this.dimColor][4] - 1, countText, false);
		}

		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Hidden cells (visibility 0) are skipped here and painted black by paintGround.
	 */
	public void paintTiles(Graphics graphics) {
		short[] frame = frameTable2[this.backgroundSprite];
		Image tileImage = images[frame[0]];
		if (tileImage != null) {
			tilesPerRow = frame[1];
			tilesPerColumn = frame[2];
			graphics.setClip(0, viewX, viewWidth, viewHeight);
			drawY = this.gridOriginY + this.tileHeight * this.firstRow;

			for (int row = this.firstRow; row < this.endRow; ++row) {
				drawX = this.gridOriginX + this.tileWidth * this.firstColumn;
				if (drawY > -this.tileHeight
						&& drawY < viewX + viewHeight
						+ this.tileHeight) {
					for (int column = this.firstColumn; column < this.endColumn; ++column) {
						if (drawX > -this.tileWidth
								&& drawX < 0 + viewWidth + this.tileWidth
								&& (this.tileGrid[row][column][3] & 3) > 0) {
							// two tile layers per cell, each an index into the tile sheet
							byte tile = this.tileGrid[row][column][0];
							if (tile >= 0) {
								// Example: with 8 tiles per sheet row, tile 19 sits in column 3,
								// row 2.
								hoveredUnit = tile % tilesPerRow;
								hoveredHp = tile / tilesPerRow % tilesPerColumn;
								graphics.setClip(drawX, drawY, this.tileWidth,
										this.tileHeight);
								graphics.drawImage(tileImage,
										drawX - hoveredUnit * this.tileWidth,
										drawY - hoveredHp * this.tileHeight, 20);
							}

							tile = this.tileGrid[row][column][1];
							if (tile >= 0) {
								hoveredUnit = tile % tilesPerRow;
								hoveredHp = tile / tilesPerRow % tilesPerColumn;
								graphics.setClip(drawX, drawY, this.tileWidth,
										this.tileHeight);
								graphics.drawImage(tileImage,
										drawX - hoveredUnit * this.tileWidth,
										drawY - hoveredHp * this.tileHeight, 20);
							}
						}

						drawX += this.tileWidth;
					}
				}

				drawY += this.tileHeight;
			}

		}
	}

	/**
	 * Hidden cells are filled black. Visible cells next to hidden ones get an edge frame from
	 * getTileShape.
	 */
	public void paintGround(Graphics graphics) {
		graphics.setColor(0);
		spriteY[this.fillSprite] = (short) (this.gridOriginY + this.tileHeight
				* this.firstRow);

		for (int row = this.firstRow; row < this.endRow; ++row) {
			spriteX[this.fillSprite] = (short) (this.gridOriginX + this.tileWidth
					* this.firstColumn);
			if (spriteY[this.fillSprite] > -this.tileHeight
					&& spriteY[this.fillSprite] < viewX
					+ viewHeight + this.tileHeight) {
				for (int column = this.firstColumn; column < this.endColumn; ++column) {
					if (spriteX[this.fillSprite] > -this.tileWidth
							&& spriteX[this.fillSprite] < 0 + viewWidth
							+ this.tileWidth) {
						if ((this.tileGrid[row][column][3] & 3) > 0) {
							byte shape = (byte) this.getTileShape(column, row);
							if (shape >= 0) {
								frameIndexes[this.fillSprite] = shape;
								drawSpriteClipped(graphics, this.fillSprite, 0,
										viewX, viewWidth,
										viewHeight);
							}
						} else {
							graphics.fillRect(spriteX[this.fillSprite],
									spriteY[this.fillSprite], this.tileWidth,
									this.tileHeight);
						}
					}

					spriteX[this.fillSprite] += this.tileWidth;
				}
			}

			spriteY[this.fillSprite] += this.tileHeight;
		}

		graphics.setColor(0);

		// cover the strip above columns whose top cell is empty
		for (int column = this.firstColumn; column < this.endColumn; ++column) {
			if ((this.tileGrid[0][column][3] & 3) == 0) {
				graphics.fillRect(
						this.gridOriginX + this.tileWidth * column,
						this.gridOriginY - 40, this.tileWidth, 40);
			}
		}

	}

	public void drawCenteredText(Graphics graphics, String text) {
		this.drawShadowText(graphics, text, screenWidth / 2
				- fonts[2].stringWidth(text) / 2, screenHeight
				- fonts[2].getHeight() - 1, this.detailTextColor,
				this.detailBackColor, 2);
	}


    static int hoveredSlot = 0;

    static int hoveredFrame = 0;

    public int detailInnerHeight;

    public byte cornerFrame;


    public long fixedUpdateTimer;





    public void drawCornerSprites(Graphics g2, int x1, int y1, int x2, int y2) {

        frameIndexes[cornerFrame] = 0;
        spriteX[cornerFrame] = (short) (gridOriginX + x1);
        spriteY[cornerFrame] = (short) (gridOriginY + y1);
        drawSpriteClipped(g2, cornerFrame, 0, viewX, viewWidth, viewHeight);
        frameIndexes[cornerFrame] = 1;
        spriteX[cornerFrame] = (short) (gridOriginX + x2);
        spriteY[cornerFrame] = (short) (gridOriginY + y1);
        drawSpriteClipped(g2, cornerFrame, 0, viewX, viewWidth, viewHeight);
        frameIndexes[cornerFrame] = 2;
        spriteX[cornerFrame] = (short) (gridOriginX + x1);
        spriteY[cornerFrame] = (short) (gridOriginY + y2);
        drawSpriteClipped(g2, cornerFrame, 0, viewX, viewWidth, viewHeight);
        frameIndexes[cornerFrame] = 3;
        spriteX[cornerFrame] = (short) (gridOriginX + x2);
        spriteY[cornerFrame] = (short) (gridOriginY + y2);
        drawSpriteClipped(g2, cornerFrame, 0, viewX, viewWidth, viewHeight);
    }

    public void drawUnit(Graphics g2, Unit2 v) {
        int x1 = gridOriginX + v.tileX * tileWidth
            + (1 + v.rightEdge - v.tileX) * tileWidth / 2
            - frameTable2[cornerTiles[0]][3] / 2;
        int y1 = gridOriginY + v.tileY * tileHeight
            - frameTable2[cornerTiles[0]][4] - 1;
        // Example: stamina 50, minStamina -50 and max 200 give 100 * 100 / 250 = 40 percent. The
        // maximum and minStamina must differ.
        int healthPercent = (v.stamina - v.minStamina)
            * 100 / (buildingMaxHp[v.type] - v.minStamina);
        int progressPercent = 0;
        if (v.walkTarget != -1) {
            // The timers count down: a production time of 40 with 10 left shows 75 percent.
            progressPercent = 100 - v.walkTimer*100/actorTable[v.walkTarget][14];
        } else if (v.buildJob != -1) {
            progressPercent = 100 - v.buildTimer * 100
                / cellFlags[v.buildJob][2];
        }

        // The player's own busy buildings show the item being made above the bar, with progress in
        // the bar's second half. Other buildings show health in both halves.
        if (v.order != 1 && v.owner == 0
            && (v.walkTarget != -1 || v.buildJob != -1)) {

            if (v.walkTarget != -1) {
                setTileAndDraw(g2, bgFrame,
                                 actorTable[v.walkTarget][27]
                                 , x1 + cornerTiles[7],
                                 y1 + cornerTiles[8], 0, viewX, viewWidth,
                                 viewHeight);
            } else if (v.buildJob != -1) {
                setTileAndDraw(g2, bgFrame, cellFlags[v.buildJob][5], x1
                                 + cornerTiles[7], y1 + cornerTiles[8], 0,
                                 viewX, viewWidth, viewHeight);
            }
            drawBar(g2, x1, y1, cornerTiles, healthPercent,
                    gradientColors[v.owner], progressPercent, highlightColor2);
        } else {
            drawBar(g2, x1, y1, cornerTiles, healthPercent,
                    gradientColors[v.owner], healthPercent,
                    gradientColors[v.owner]);
        }
    }

    public void drawItem(Graphics g2, Unit v) {
        int x1 = gridOriginX + v.pixelX - frameTable2[dirDy[0]][3] / 2;
        int y1 = gridOriginY + v.pixelY
            - frameTable2[actorTable[v.typeId][16]][4] / 2
            - frameTable2[dirDy[0]][4] - 1;
        // The same scale as drawUnit, with fleeThreshold as the floor.
        int percent = (v.health - v.fleeThreshold) * 100
            / (unitMaxHp[v.typeId] - v.fleeThreshold);
        drawBar(g2, x1, y1, dirDy, percent, gradientColors[v.ownerId],
                percent, gradientColors[v.ownerId]);
    }

    public void drawTile(Graphics g2, Structure v) {
        int x1 = gridOriginX + v.tileX * tileWidth
            + (1 + v.rightEdge - v.tileX) * tileWidth / 2
            - frameTable2[dirDy[0]][3] / 2;
        int y1 = gridOriginY + v.tileY * tileHeight
            - frameTable2[dirDy[0]][4] - 1;
        if (activeFlags[v.type][0]) {
            // Energy over the zone type's spawnY. An unowned zone (owner -1) uses colour entry 0.
            int percent = v.energy * 100 / spawnY[v.type];
            byte player = 0;
            if (v.owner >= 0) {
                player = v.owner;
            }

            drawBar(g2, x1, y1, dirDy, percent, gradientColors[player],
                    percent, gradientColors[player]);
        }
    }

    public void drawBar(Graphics g2, int x1, int y1, byte[] spriteData,
                         int percent1, int color1, int percent2, int color2) {

        byte spriteId = spriteData[0];

        frameIndexes[spriteId] = 0;
        spriteX[spriteId] = (short) x1;
        spriteY[spriteId] = (short) y1;
        drawSpriteClipped(g2, spriteId, 0, viewX, viewWidth, viewHeight);

        g2.setColor(color1);

        // The first half of the lines shows percent1, the second half percent2
        for (int i = 0; i < spriteData[2]; i++) {
            if (i < spriteData[2] / 2) {
                g2
                    .drawRect(x1 + spriteData[3] + spriteData[5] * i,
                              y1 + spriteData[4] + spriteData[6] * i,
                              spriteData[1] * percent1 / 100, 0);
            } else {
                // Once switched, color2 stays set for the remaining lines.
                g2.setColor(color2);
                g2
                    .drawRect(x1 + spriteData[3] + spriteData[5] * i,
                              y1 + spriteData[4] + spriteData[6] * i,
                              spriteData[1] * percent2 / 100, 0);
            }
        }
    }

    /**
     * Built right to left from the screen edge: an end cap, enough spacers for the longest label,
     * a second cap, then filler tiles out to x 0.
     */
    public void drawStatusBar(Graphics g2, int labelX, int screenY1) {
        short tileId = animFrames[0];
        short[] tileTr = frameTable2[tileId];
        int screenX1 = screenWidth - tileTr[3];

        frameIndexes[tileId] = 0;
        spriteX[tileId] = (short) screenX1;
        spriteY[tileId] = (short) screenY1;

        drawSpriteClipped(g2, tileId, 0, 0, screenWidth, screenHeight);

        // The bar is sized for the longer of the first two resource labels
        String tempStr1 = "" + hpValues[0][0];
        String tempStr2 = (new StringBuffer()).append(sumReservedAmount(0, 1))
            .append("/").append(sumProduction(0, 1)).toString();
        if (tempStr2.length() > tempStr1.length()) {
            tempStr1 = tempStr2;
        }
        int k1 = (tempStr1.length() + 1)
            * (frameTable2[animFrames[6]][3] + 1)
            - tileTr[3];

        int spacerTileId = animFrames[1];
        short[] spacerTileTr = frameTable2[spacerTileId];
        // Ceiling division: 25 pixels with 8-pixel spacers gives 3 + 1 = 4 tiles. A width of 0 or
        // less gives none.
        for (k1 = (k1 / spacerTileTr[3]) + (k1 % spacerTileTr[3] <= 0 ? 0 : 1);
            k1 > 0; k1--) {

            screenX1 -= spacerTileTr[3];
            frameIndexes[spacerTileId] = 0;
            spriteX[spacerTileId] = (short) screenX1;
            spriteY[spacerTileId] = (short) screenY1;
            drawSpriteClipped(g2, spacerTileId, 0, 0, screenWidth, screenHeight);
        }

        short endTileId = animFrames[2];
        screenX1 -= frameTable2[endTileId][3];
        frameIndexes[endTileId] = 0;
        spriteX[endTileId] = (short) screenX1;
        spriteY[endTileId] = (short) screenY1;
        drawSpriteClipped(g2, endTileId, 0, 0, screenWidth, screenHeight);

        short startTileId = animFrames[3];
        short[] startTileTr = frameTable2[startTileId];
        for (int l1 = screenX1 - startTileTr[3]; l1 > 0 - startTileTr[3]; l1 -= startTileTr[3]) {
            frameIndexes[startTileId] = 0;
            spriteX[startTileId] = (short) l1;
            spriteY[startTileId] = (short) screenY1;
            drawSpriteClipped(g2, startTileId, 0, 0, screenWidth, screenHeight);
        }

        for (int j = 0; j < npcTable.length; j++) {
            // Resources of kind 2 show reserved/production and switch to the warning digits when
            // reserved exceeds production. Other resources show the stock and warn once it reaches
            // production.
            switch (npcTable[j][0]) {
                case 2:
                    short tempFrame1 = animFrames[6];
                    if (sumReservedAmount(0, j) > sumProduction(0, j)) {
                        tempFrame1 = animFrames[7];
                    }
                    drawNumberText(g2, j, tempFrame1, labelX
                                   + animFrames[15] + animFrames[17] * j,
                                   screenY1 + animFrames[16]
                                   + animFrames[18] * j,
                                   (new StringBuffer()).append(
                                       sumReservedAmount(0, j)).append(
                                       "/").append(sumProduction(0, j)).
                                   toString(), false);
                    break;

                default:
                    short tempFrame2 = animFrames[6];
                    if (hpValues[0][j] >= sumProduction(0, j)) {
                        tempFrame2 = animFrames[7];
                    }
                    drawNumberText(g2, j, tempFrame2, labelX
                                   + animFrames[15] + animFrames[17] * j,
                                   screenY1 + animFrames[16]
                                   + animFrames[18] * j,
                                   "" + hpValues[0][j], true);

                    break;
            }
        }
    }

    /**
     * The text may hold only digits and '/', because each character is parsed as a digit frame;
     * '/' uses frame 10. It is drawn right to left, so its last character ends at screenX1.
     */
    public void drawNumberText(Graphics g2, int resourceIndex, int itemIndex, int screenX1, int screenY1, String numberText, boolean showGauge) {
        spriteX[itemIndex] = (short) screenX1;
        spriteY[itemIndex] = (short) screenY1;
        // Digits are drawn right to left, ending at screenX1
        for (int numIndex = 0; numIndex < numberText.length(); numIndex++) {
            spriteX[itemIndex] -= frameTable2[itemIndex][3] + 1;

            char current = numberText.charAt(numberText.length() - 1 - numIndex);
            if (current != '/') {
                frameIndexes[itemIndex] = Byte.parseByte("" + current);
                drawSpriteClipped(g2, itemIndex, 0, 0, screenWidth, screenHeight);
            } else {
                frameIndexes[itemIndex] = 10;
                drawSpriteClipped(g2, itemIndex, 0, 0, screenWidth, screenHeight);
            }
        }

        // With a resource index, the resource icon goes left of the number. With showGauge, and
        // only for resources not of kind 2, a gauge goes left of the icon.
        if (resourceIndex > -1) {
            int bgTileId = keyRightSoft;
            int bgTileTileX = screenX1 - (frameTable2[itemIndex][3] + 1)
                * numberText.length() - 1
                - frameTable2[bgTileId][3];
            frameIndexes[bgTileId] = (byte) resourceIndex;
            spriteX[bgTileId] = (short) bgTileTileX;
            spriteY[bgTileId] = (short) (screenY1 + (frameTable2[itemIndex][4]
                - frameTable2[bgTileId][4])
                / 2);
            drawSpriteClipped(g2, bgTileId, 0, 0, screenWidth, screenHeight);
            short barTileId;
            int barTileY;
            if (npcTable[resourceIndex][0] != 2 && showGauge) {
                barTileId = animFrames[8];
                bgTileTileX -= 1 + frameTable2[barTileId][3];
                barTileY = screenY1 + (frameTable2[itemIndex][4]
                    - frameTable2[barTileId][4])
                    / 2;
                frameIndexes[barTileId] = 0;
                spriteX[barTileId] = (short) bgTileTileX;
                spriteY[barTileId] = (short) barTileY;
                drawSpriteClipped(g2, barTileId, 0, 0, screenWidth, screenHeight);
                // Example: gauge height 9, stock 30 and production 60 give 4 pixels, capped at
                // full height. Production must not be 0 here.
                int hpHeight = animFrames[12]
                    * hpValues[0][resourceIndex]
                    / sumProduction(0, resourceIndex);
                if (hpHeight > animFrames[12]) {
                    hpHeight = animFrames[12];
                }
                g2.setColor(0x56cf0d);
                g2.fillRect(bgTileTileX + animFrames[9],
                            barTileY + animFrames[10] + animFrames[12] - hpHeight,
                            animFrames[11], hpHeight);
            }
        }
    }

    /**
     * Draws the map into a new image, one colored cell per tile.
     *
     * @param startX
     *            the width of one cell in pixels
     * @param startY
     *            the height of one cell in pixels
     * @param width
     *            the width of the image
     * @param height
     *            the height of the image
     * @return an image of the map
     */
    public Image createTileImage(int startX, int startY, int width, int height) {

        Graphics gContext;
        int drawX = 1;
        int drawY = 1;

        Image tempImage = Image.createImage(width, height);
        gContext = tempImage.getGraphics();

        try {
            // Draw background
            gContext.setColor(0x000000);
            gContext.fillRect(0, 0, width - 1, height - 1);

            gContext.setColor(0x000000);
            gContext.drawRect(0, 0, width - 1, height - 1);

            // Draw individual tiles
            int t1 = tileGrid.length;
            int t2 = tileGrid[0].length;

            for (int row = 0; row < t1; row++) {
                drawX = 1;
                for (int tile = 0; tile < t2; tile++) {
                    // Each cell's colour is the layer-1 tile's 24-bit layerFlags value, as
                    // 0xRRGGBB.
                    gContext.setColor(layerFlags[currentLayer][tileGrid[row][tile][1]]);
                    gContext.fillRect(drawX, drawY, startX, startY);
                    drawX += startX;
                }
                drawY += startY;
            }

        } catch (Exception e) {
        }
        return tempImage;
    }

    /**
     * Redraws five rows of the map buffer per call and copies the buffer
     * out once its last row is done.
     */
    public void animateTiles() {

        backGraphics2.setColor(0x000000);
        for (int i = 0; i < 5; i++) {
            // If at the top, reset the background.
            if (animRow == 0) {
                try {
                    backGraphics2.drawImage(mapImage, 0, 0, Graphics.TOP
                                            | Graphics.LEFT);
                } catch (Exception e) {
                }
            }
            // Black out the cells whose two low flag bits are clear
            try {
                for (int ii = 0; ii < tileGrid[animRow].length; ii++) {
                    if ((tileGrid[animRow][ii][3] & 3) == 0) {
                        backGraphics2.fillRect(ii*cellWidth + 1, (animRow)*cellHeight + 1,
                                               cellWidth, cellHeight);
                    }
                }
            } catch (Exception e) {
            }

            // Increment row
            if (animRow < tileGrid.length - 1) {
                animRow++;
            } else {
                try {
                    // Only a finished pass is copied to selectionImage, which the minimap draws,
                    // so the minimap never shows a half-redrawn map.
                    backGraphics.drawImage(backBuffer2, 0, 0, Graphics.TOP
                                           | Graphics.LEFT);
                } catch (Exception e) {
                }
                animRow = 0;
            }
        }
    }

    /**
     * Render a representation of the game world scaled to the interface.
     *
     * @param g2
     *            a graphics context
     * @param startX
     *            the start location to begin from on the X axis
     * @param startY
     *            the start location to begin from on the Y axis
     * @param parentState
     *            a value indicating if a full minimap should be drawn
     */
    public void drawMinimap(Graphics g2, int startX, int startY, boolean parentState) {

        int cellW = 0;
        int cellH = 0;
        int width3 = 0;
        int height3 = 0;

        if (parentState) {
            cellW = cellWidth;
            cellH = cellHeight;
            width3 = mapWidthPx;
            height3 = mapHeightPx;
            g2.drawImage(selectionImage, startX, startY, Graphics.TOP | Graphics.LEFT);
        } else {
            g2.drawImage(null, startX, startY, Graphics.TOP | Graphics.LEFT);
        }

        // Iterate and draw units
        Unit o1;
        Vector objList = objectsInView();
        for (int b = 0; b < objList.size(); b++) {
            o1 = ((Unit) objList.elementAt(b));
            g2.setColor(gradientColors[o1.ownerId]);
            g2.fillRect(startX + (o1.pixelX / tileWidth) * cellW + 1,
                        startY + (o1.pixelY / tileHeight) * cellH + 1, cellW,
                        cellH);
        }

        // Iterate and draw buildings
        Unit2 r1;
        Vector regList = regionsInView();
        for (int u = 0; u < regList.size(); u++) {
            r1 = ((Unit2) regList.elementAt(u));
            g2.setColor(gradientColors[r1.owner]);
            g2.fillRect(startX + (r1.tileX) * cellW + 1,
                        startY + (r1.tileY) * cellH + 1,
                        cellW * (1 + r1.rightEdge - r1.tileX), cellH
                        * (1 + r1.bottomEdge - r1.tileY));
        }

        // Outline the visible part of the map
        int boxX = startX + 1 + (0 + gridOriginX * -1) * cellW / tileWidth;
        int boxY = startY + 1 + (viewX + gridOriginY * -1) * cellH / tileHeight;
        // View pixels scale by cellW over tileWidth. A 176-pixel view on 16-pixel tiles with
        // 4-pixel cells makes a 44-pixel box, capped at the map size.
        int boxW = viewWidth * cellW / tileWidth;
        int boxH = viewHeight * cellH / tileHeight;
        if (boxW > width3) {
            boxW = width3;
        }
        if (boxH > height3) {
            boxH = height3;
        }

        g2.setColor(borderColor);
        g2.drawRect(boxX, boxY, boxW, boxH);

    }

    /**
     * Reset the statistics arrays and ready them for use.
     */
    public void resetStatArrays() {

        fixedUpdateTimer = 0;
        levels = new short[npcTable.length];
        scrollY = new short[npcTable.length];
        cameraX = new short[actorTable.length];
        cameraTiles = new short[1 + paletteIndex.length][actorTable.length];
        buildingCounts = new short[buildingSprites.length];
        buildingStatsByTeam = new short[1 + paletteIndex.length][buildingSprites.length];
        buildingValues = new short[buildingSprites.length];
        frameCounter = 0;
    }

    /**
     * pendingParam keeps the mode being left, and the back key returns to it from modes 1, 4 and
     * 5. Modes: -1 none, 0 build list, 1 placement, 2 building panel, 3 units selected, 4
     * demolish, 5 groups.
     */
    public void changeState(int state) {
        leaveState();
        pendingParam = mode;
        mode = (byte) state;
        enterState();
    }

    public void enterState() {
        int k = 0;
        switch (mode) {
            case 0:
                loadStage = savedCursor;
                listOffset = cursorStep;
                actionCodes = new byte[countCategoryEntries(activeSide)
                    + countActiveItems()];
                entryHighlighted = new boolean[actionCodes.length];
                actionCounts = new byte[actionCodes.length];
                entryProgress = new byte[actionCodes.length];

                int l = 0;
                for(int i = 0; i < buildingSprites.length; i++) {
                    if(buildingSprites[i][0] == activeSide && isOwned(i)) {
                        actionCodes[l] = buildingSprites[i][25];

                        if(!meetsRequirements(0, i)) {
                            entryHighlighted[l] = true;
                        }

                        l++;
                    }
                }
                for(int j = 0; j < buildingEntries.length; j++) {
                    if(activeFlags[j][1] && isActive(j)) {
                        actionCodes[l] = buildingEntries[j][8];
                        l++;
                    }
                }

                refreshEntryDetail();
                if(actionCodes.length == 0) {
                    // An empty list leaves the mode straight away, through a nested changeState.
                    changeState(-1);
                }

                break;

            case 1:  // build state
                if (loadStage < countCategoryEntries(activeSide)) {
                    byte tr[] = buildingSprites[findCategoryEntry(activeSide, loadStage)];
                    // The footprint is rounded up to whole cells: 40 pixels on 16-pixel tiles
                    // gives 3.
                    cursorWidthCells = tr[23] / tileWidth;
                    if (tr[23]%tileWidth > 0) cursorWidthCells++;
                    cursorHeightCells = tr[24] / tileHeight;
                    if (tr[24]%tileHeight > 0) cursorHeightCells++;
                } else {
                    byte tr[] = buildingEntries[findActiveItem(loadStage - countCategoryEntries(activeSide))];
                    cursorWidthCells = tr[4] / tileWidth;
                    if (tr[4]%tileWidth > 0) cursorWidthCells++;
                    cursorHeightCells = tr[5] / tileHeight;
                    if (tr[5]%tileHeight > 0) cursorHeightCells++;
                }
                // Keeps the footprint inside the map.
                if (cursorX > tileGrid[0].length - (cursorWidthCells - 1) - 1) {
                    cursorX = (byte) (tileGrid[0].length - (cursorWidthCells - 1) - 1);
                }
                if (cursorRow > tileGrid.length - (cursorHeightCells - 1) - 1) {
                    cursorRow = (byte) (tileGrid.length - (cursorHeightCells - 1) - 1);
                }

                pixelX = tileWidth * cursorX + tileWidth/2;
                pixelY = tileHeight * cursorRow + tileHeight/2;

                break;

            case 2:  // viewing BU menu
                listOffset = cursorStep;
                // Two fixed commands (39 and 38), plus 36 when [2] is 1 and 37 when [29] is set.
                int itemMiscLen = 2;
                if (buildingSprites[currentRegion.type][2] == 1) {
                    itemMiscLen++;
                }
                if (buildingSprites[currentRegion.type][29] != -1) {
                    itemMiscLen++;
                }
                actionCodes = new byte[countVisibleEntries(buildingLists[currentRegion.type])
                                     + countAvailableEntries(categorySubIds[currentRegion.type]) + itemMiscLen];
                entryHighlighted = new boolean[actionCodes.length];
                actionCounts = new byte[actionCodes.length];
                entryProgress = new byte[actionCodes.length];

                l = 0;
                for (int x = 0; x < buildingLists[currentRegion.type].length; x++) {
                    if (actorTable[buildingLists[currentRegion.type][x]][1] == activeSide
                        && isVisible(buildingLists[currentRegion.type][x])) {
                        actionCodes[l]= actorTable[buildingLists[currentRegion.type][x]][27];
                        if (!meetsPrerequisites(0, buildingLists[currentRegion.type][x])) {
                            entryHighlighted[l] = true;
                        }
                        actionCounts[l] = countEntries(currentRegion, 0, buildingLists[currentRegion.type][x]);
                        if (currentRegion.walkTarget == buildingLists[currentRegion.type][x]) {
                            entryProgress[l] = (byte)(100 - (currentRegion.walkTimer)*100/actorTable[buildingLists[currentRegion.type][x]][14]);
                        }
                        l++;
                    }
                }
                for (int x = 0; x < categorySubIds[currentRegion.type].length; x++) {
                    if (cellFlags[categorySubIds[currentRegion.type][x]][0] == activeSide
                        && isAvailable(categorySubIds[currentRegion.type][x])) {
                        actionCodes[l]= cellFlags[categorySubIds[currentRegion.type][x]][5];
                        if (cellFlags[categorySubIds[currentRegion.type][x]][3] == 1 && canPlaceAt(0, categorySubIds[currentRegion.type][x])
                            || cellFlags[categorySubIds[currentRegion.type][x]][3] == 0 && currentRegion.canStart(categorySubIds[currentRegion.type][x])) {
                            entryHighlighted[l] = false;
                        } else {
                            entryHighlighted[l] = true;
                        }
                        actionCounts[l] = countEntries(currentRegion, 1, categorySubIds[currentRegion.type][x]);
                        if (currentRegion.buildJob == categorySubIds[currentRegion.type][x]) {
                            entryProgress[l] = (byte)(100 - currentRegion.buildTimer * 100 / cellFlags[categorySubIds[currentRegion.type][x]][2]);
                        }
                        l++;
                    }
                }
                // The tail is 36, 37, 39, 38. These icon numbers double as command ids in
                // handleInput and refreshPageDetail.
                k = actionCodes.length - itemMiscLen;
                if (buildingSprites[currentRegion.type][2] == 1) {
                    actionCodes[k] = 36;
                    if (currentRegion.stamina == buildingMaxHp[currentRegion.type]) {
                        entryHighlighted[k] = true;
                    }
                    k++;
                }
                if (buildingSprites[currentRegion.type][29] != -1) {
                    actionCodes[k] = 37;
                    k++;
                }
                actionCodes[k] = 39;
                k++;
                actionCodes[k] = 38;

                refreshPageDetail();
                if (actionCodes.length == 0) {
                    changeState(-1);
                }
                break;

            case 4:  // destroy state
                listOffset = cursorStep;
                actionCodes = new byte[1];
                actionCodes[0] = 50;
                entryHighlighted = new boolean[actionCodes.length];
                actionCounts = new byte[actionCodes.length];
                entryProgress = new byte[actionCodes.length];
                entryValues = new short[buildCosts[currentRegion.type].length];
                for (int i = 0; i < entryValues.length; i++) {
                    // The refund is 75 percent of the cost, scaled by remaining stamina. Example:
                    // a cost of 200 at 50 of 100 stamina gives 150, then 75.
                    entryValues[i] = (short)(buildCosts[currentRegion.type][i] * 75 / 100);
                    entryValues[i] = (short)(entryValues[i] * currentRegion.stamina / buildingMaxHp[currentRegion.type]);
                }

                detailTitle = GameMidlet.getString(65);
                detailLines = GameMidlet.wrapText(GameMidlet.getString(66),
                                          fonts[2],
                                          detailInnerWidth - detailPadX
                                          * 2 - lineGap - 1, 0);
                scrollX = 0;
                titleScrollStep = 0;
                menuScroll = 0;

                break;

            case 5:
                listOffset = cursorStep;
                cursorSlot = 0;
                actionCodes = new byte[1];
                actionCodes[0] = 50;
                entryValues = new short[4];
                entryLevels = new short[4];
                // For each group, find the icon that occurs most often
                for (int i = 0; i < 4; i++) {
                    Vector vec = groups[i];
                    // One counter per icon on the bgFrame sheet. The most frequent icon wins, ties
                    // keep the lower one, and entryLevels keeps its count.
                    int[] values = new int[frameTable2[bgFrame][1] * frameTable2[bgFrame][2]];
                    if (vec.size() > 0) {
                        for (int i2 = 0; i2 < vec.size(); i2++) {
                            if (vec.elementAt(i2 ) instanceof Unit2) {
                                Unit2 u = (Unit2) vec.elementAt(i2);
                                values[buildingSprites[u.type][25]]++;
                            } else {
                                Unit bu = (Unit) vec.elementAt(i2);
                                values[actorTable[bu.typeId][27]]++;
                            }
                        }
                        for (int i2 = 0; i2 < values.length; i2++) {
                            if (values[i2] > entryLevels[i]) {
                                entryValues[i] = (short) i2;
                                entryLevels[i] = (short) values[i2];
                            }
                        }
                    } else {
                        entryValues[i] = -1;
                    }
                }
                break;

            case -1:
            default:
                break;
        }
    }


    public void leaveState() {
        switch (mode) {
            case -1:
                loadStage = 0;
                clearDetailData();
                break;

            case 0:  // viewing build page
                // The build list position is kept for the next visit.
                savedCursor = loadStage;
                clearDetailData();
                break;

            case 1:  // build state
                cursorWidthCells = 1;
                cursorHeightCells = 1;
                clearDetailData();
                break;

            case 2:  // viewing BU menu
                clearDetailData();
                break;

            case 3:
                clearDetailData();
                break;

            case 4:  // destroy state
                clearDetailData();
                break;

            case 5:
                clearDetailData();
                break;

            default:
                break;
        }
    }

    /**
     * Recomputes highlights, counts and progress every update while a panel is open.
     */
    public void refreshState() {
        int k = 0;
        switch (mode) {
            case 0:  // viewing build page
                entryHighlighted = new boolean[actionCodes.length];
                int l = 0;
                for(int i = 0; i < buildingSprites.length; i++) {
                    if(buildingSprites[i][0] == activeSide && isOwned(i)) {
                        if(!meetsRequirements(0, i)) {
                            entryHighlighted[l] = true;
                        }
                        l++;
                    }
                }

                keepCursorVisible();
                scrollTitle();
                break;

            case 2:  // viewing BU menu
                int itemMiscLen = 2;
                if (buildingSprites[currentRegion.type][2] == 1) {
                    itemMiscLen++;
                }
                if (buildingSprites[currentRegion.type][29] != -1) {
                    itemMiscLen++;
                }

                l = 0;
                for (int x = 0; x < buildingLists[currentRegion.type].length; x++) {
                    if (actorTable[buildingLists[currentRegion.type][x]][1] == activeSide
                        && isVisible(buildingLists[currentRegion.type][x])) {
                        if (!meetsPrerequisites(0, buildingLists[currentRegion.type][x])) {
                            entryHighlighted[l] = true;
                        } else {
                            entryHighlighted[l] = false;
                        }
                        actionCounts[l] = countEntries(currentRegion, 0, buildingLists[currentRegion.type][x]);
                        if (currentRegion.walkTarget == buildingLists[currentRegion.type][x]) {
                            entryProgress[l] = (byte)(100 - (currentRegion.walkTimer)*100/actorTable[buildingLists[currentRegion.type][x]][14]);
                        } else {
                            entryProgress[l] = 0;
                        }
                        l++;
                    }
                }
                for (int x = 0; x < categorySubIds[currentRegion.type].length; x++) {
                    if (cellFlags[categorySubIds[currentRegion.type][x]][0] == activeSide
                        && isAvailable(categorySubIds[currentRegion.type][x])) {
                        if (cellFlags[categorySubIds[currentRegion.type][x]][3] == 1 && canPlaceAt(0, categorySubIds[currentRegion.type][x])
                            || cellFlags[categorySubIds[currentRegion.type][x]][3] == 0 && currentRegion.canStart(categorySubIds[currentRegion.type][x])) {
                            entryHighlighted[l] = false;
                        } else {
                            entryHighlighted[l] = true;
                        }
                        actionCounts[l] = countEntries(currentRegion, 1, categorySubIds[currentRegion.type][x]);
                        if (currentRegion.buildJob == categorySubIds[currentRegion.type][x]) {
                            entryProgress[l] = (byte)(100 - currentRegion.buildTimer * 100 / cellFlags[categorySubIds[currentRegion.type][x]][2]);
                        } else {
                            entryProgress[l] = 0;
                        }
                        l++;
                    }
                }
                k = actionCodes.length - itemMiscLen;
                if (buildingSprites[currentRegion.type][2] == 1) {
                    actionCodes[k] = 36;
                    if (currentRegion.stamina == buildingMaxHp[currentRegion.type]) {
                        entryHighlighted[k] = true;
                    }
                    k++;
                }
                if (buildingSprites[currentRegion.type][29] != -1) {
                    actionCodes[k] = 37;
                    if (currentRegion.isIdle() == false) {
                        entryHighlighted[k] = true;
                    }
                    k++;
                }

                keepCursorVisible();
                scrollTitle();
                break;

            case 4:  // destroy state
                entryValues = new short[buildCosts[currentRegion.type].length];
                for (int i = 0; i < entryValues.length; i++) {
                    entryValues[i] = (short)(buildCosts[currentRegion.type][i] * 75 / 100);
                    entryValues[i] = (short)(entryValues[i] * currentRegion.stamina / buildingMaxHp[currentRegion.type]);
                }
                scrollTitle();
                break;

            default:
                break;
        }
    }



    public void clearDetailData() {
        actionCodes = null;
        actionCounts = null;
        entryProgress = null;
        entryValues = null;
        entryLevels = null;
        detailTitle = null;
        detailLines = null;
    }

    public int countCategoryEntries(int category) {
        int count = 0;
        for (int index = 0; index < buildingSprites.length; index++) {
            if (buildingSprites[index][0] == category && isOwned(index)) {
                count++;
            }
        }
        return count;
    }

    public boolean isOwned(int id) {
        for (int index = 0; index < floorTiles.length; index++) {
            if (floorTiles[index] == id) {
                return true;
            }
        }
        return false;
    }

    public int findCategoryEntry(int category, int index) {
        int found = 0;
        for (int position = 0; position < buildingSprites.length; position++) {
            if (buildingSprites[position][0] == category && isOwned(position)) {
                if (index == found) {
                    return position;
                }
                found++;
            }
        }
        return found;
    }

    public int countActiveItems() {
        int count = 0;
        for (int index = 0; index < buildingEntries.length; index++) {
            if (activeFlags[index][1] && isActive(index)) {
                count++;
            }
        }
        return count;
    }

    public boolean isActive(int id) {
        for (int index = 0; index < activeIds.length; index++) {
            if (activeIds[index] == id) {
                return true;
            }
        }
        return false;
    }

    public int findActiveItem(int index) {
        int found = 0;
        for (int position = 0; position < buildingEntries.length; position++) {
            if (activeFlags[position][1] && isActive(position)) {
                if (index == found) {
                    return position;
                }
                found++;
            }
        }
        return found;
    }

    public int countVisibleEntries(byte[] entries) {
        int count = 0;
        for (int index = 0; index < entries.length; index++) {
            if (actorTable[entries[index]][1] == activeSide && isVisible(entries[index])) {
                count++;
            }
        }
        return count;
    }

    public boolean isVisible(int id) {
        for (int index = 0; index < visibleIds.length; index++) {
            if (visibleIds[index] == id) {
                return true;
            }
        }
        return false;
    }

    public int findVisibleEntry(byte[] entries, int index) {
        int found = 0;
        for (int position = 0; position < entries.length; position++) {
            if (actorTable[entries[position]][1] == activeSide && isVisible(entries[position])) {
                if (index == found) {
                    return entries[position];
                }
                found++;
            }
        }
        return found;
    }

    public int countAvailableEntries(byte[] entries) {
        int count = 0;
        for (int index = 0; index < entries.length; index++) {
            if (cellFlags[entries[index]][0] == activeSide && isAvailable(entries[index])) {
                count++;
            }
        }
        return count;
    }

    public boolean isAvailable(int id) {
        for (int index = 0; index < availableIds.length; index++) {
            if (availableIds[index] == id) {
                return true;
            }
        }
        return false;
    }

    public int findAvailableEntry(byte[] entries, int index) {
        int found = 0;
        for (int position = 0; position < entries.length; position++) {
            if (cellFlags[entries[position]][0] == activeSide && isAvailable(entries[position])) {
                if (index == found) {
                    return entries[position];
                }
                found++;
            }
        }
        return found;
    }

    public boolean isAreaFree(int x, int y, int width, int height, int type, int flags) {
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                if (!hasTileType(x + col, y + row, type, flags)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Zone placement: every cell must be visible, free of buildings, objects and zones, and its
     * terrain tile must be listed for this zone type.
     */
    public boolean canPlaceItem(int region, int x, int y, int width, int height) {
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                byte[] bs = tileGrid[y + row][x + col];
                if ((bs[3] & 3) == 0) {
                    return false;
                }
                if ((bs[3] & 12) > 0 || bs[2] != -1 || !hasRegionTile(region, bs[1])) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean hasRegionTile(int value, int index) {
        byte[] bs = regionTiles[currentLayer][index];
        for (int position = 0; position < bs.length; position++) {
            if (value == bs[position]) {
                return true;
            }
        }
        return false;
    }

    public void refreshEntryDetail() {
        entryValues = null;
        entryLevels = null;
        if (loadStage < countCategoryEntries(activeSide)) {
            int index = findCategoryEntry(activeSide, loadStage);
            entryValues = buildCosts[index];
            detailTitle = GameMidlet.getString(buildingIcons[index]);
            String text = "";
            if (!meetsRequirements(0, index)) {
                String listText = new StringBuffer().append("").append(GameMidlet.getString(76)).append("\n").toString();
                for (int j = 0; j < entryNeeds[index].length; j++) {
                    if (!hasOccupant(0, entryNeeds[index][j])) {
                        listText = new StringBuffer().append(listText).append("- ").append(GameMidlet.getString(buildingIcons[entryNeeds[index][j]])).append("\n")
                                .toString();
                    }
                }
                for (int j = 0; j < entryReqs[index].length; j++) {
                    if (!isBlocked(0, entryReqs[index][j])) {   // isBlocked tells player-wide and per-building upgrades apart, as in meetsRequirements
                        listText = new StringBuffer().append(listText).append("- ").append(GameMidlet.getString(eventIds[entryReqs[index][j]])).append("\n")
                                .toString();
                    }
                }
                text = new StringBuffer().append(listText).append("\n").toString();
            }
            detailLines = GameMidlet.wrapText(new StringBuffer().append(text).append(GameMidlet.getString(descTextIds[index])).toString(), fonts[2], detailInnerWidth - detailPadX * 2 - lineGap - 1, 0);
        } else {
            int index = findActiveItem(loadStage - countCategoryEntries(activeSide));
            entryValues = buyPrices[index];
            detailTitle = GameMidlet.getString(buyNameIds[index]);
            detailLines = GameMidlet.wrapText(GameMidlet.getString(buyDescIds[index]), fonts[2], detailInnerWidth - detailPadX * 2 - lineGap - 1, 0);
        }
        scrollX = 0;
        titleScrollStep = 0;
        menuScroll = 0;
    }

    public void refreshPageDetail() {
        entryValues = null;
        entryLevels = null;
        if (loadStage < countVisibleEntries(buildingLists[currentRegion.type])) {
            int index = findVisibleEntry(buildingLists[currentRegion.type], loadStage);
            entryValues = monsterSpeed[index];
            entryLevels = monsterLoot[index];
            detailTitle = GameMidlet.getString(creatureIcons[index]);
            String text = "";
            if (!meetsPrerequisites(0, index)) {
                String listText = new StringBuffer().append("").append(GameMidlet.getString(76)).append("\n").toString();
                for (int j = 0; j < monsterSprites[index].length; j++) {
                    if (!hasOccupant(0, monsterSprites[index][j])) {
                        listText = new StringBuffer().append(listText).append("- ").append(GameMidlet.getString(buildingIcons[monsterSprites[index][j]])).append("\n")
                                .toString();
                    }
                }
                for (int j = 0; j < blockerTypes[index].length; j++) {
                    if (cellFlags[blockerTypes[index][j]][3] == 1 && !isBlocked(0, blockerTypes[index][j]) || cellFlags[blockerTypes[index][j]][3] == 0 && !currentRegion.hasCompleted(blockerTypes[index][j])) {
                        listText = new StringBuffer().append(listText).append("- ").append(GameMidlet.getString(eventIds[blockerTypes[index][j]])).append("\n")
                                .toString();
                    }
                }
                text = new StringBuffer().append(listText).append("\n").toString();
            }
            detailLines = GameMidlet.wrapText(new StringBuffer().append(text).append(GameMidlet.getString(monsterFlags[index])).toString(), fonts[2], detailInnerWidth - detailPadX * 2 - lineGap - 1, 0);
        } else if (loadStage < countVisibleEntries(buildingLists[currentRegion.type]) + countAvailableEntries(categorySubIds[currentRegion.type])) {
            int index = findAvailableEntry(categorySubIds[currentRegion.type], loadStage - countVisibleEntries(buildingLists[currentRegion.type]));
            entryValues = eventStats[index];
            detailTitle = GameMidlet.getString(eventIds[index]);
            String text = "";
            if (cellFlags[index][3] == 1 && !meetsPlacement(0, index) || cellFlags[index][3] == 0 && !currentRegion.hasRequirements(index)) {
                String listText = new StringBuffer().append("").append(GameMidlet.getString(76)).append("\n").toString();
                for (int j = 0; j < eventData[index].length; j++) {
                    if (cellFlags[eventData[index][j]][3] == 1 && !isBlocked(0, eventData[index][j]) || cellFlags[eventData[index][j]][3] == 0 && !currentRegion.hasCompleted(eventData[index][j])) {
                        listText = new StringBuffer().append(listText).append("- ").append(GameMidlet.getString(eventIds[eventData[index][j]])).append("\n")
                                .toString();
                    }
                }
                text = new StringBuffer().append(listText).append("\n").toString();
            } else if (cellFlags[index][3] == 1 && isBlocked(0, index) || cellFlags[index][3] == 0 && currentRegion.hasCompleted(index)) {
                text = new StringBuffer().append("").append("- ").append(GameMidlet.getString(237)).append("\n\n").toString();
            }
            detailLines = GameMidlet.wrapText(new StringBuffer().append(text).append(GameMidlet.getString(eventTargets[index])).toString(), fonts[2], detailInnerWidth - detailPadX * 2 - lineGap - 1, 0);
        } else {
            switch (actionCodes[loadStage]) {
                case 36:
                    detailTitle = GameMidlet.getString(77);
                    detailLines = GameMidlet.wrapText(GameMidlet.getString(78), fonts[2], detailInnerWidth - detailPadX * 2 - lineGap - 1, 0);
                    break;
                case 37:
                    detailTitle = GameMidlet.getString(74);
                    detailLines = GameMidlet.wrapText(GameMidlet.getString(75), fonts[2], detailInnerWidth - detailPadX * 2 - lineGap - 1, 0);
                    break;
                case 38:
                    detailTitle = GameMidlet.getString(68);
                    detailLines = GameMidlet.wrapText(GameMidlet.getString(69), fonts[2], detailInnerWidth - detailPadX * 2 - lineGap - 1, 0);
                    break;
                case 39:
                    detailTitle = GameMidlet.getString(65);
                    detailLines = GameMidlet.wrapText(GameMidlet.getString(66), fonts[2], detailInnerWidth - detailPadX * 2 - lineGap - 1, 0);
                    break;
            }

        }
        scrollX = 0;
        titleScrollStep = 0;
        menuScroll = 0;
    }

    public void paintScreen(Graphics graphics) {
        switch (mode) {
            case 0:
            case 2:
            case 4:
                drawNineSlice(graphics, panelHeight2, 0, panelTop, panelMargin, panelHeight);
                drawNineSlice(graphics, detailPanelX, detailInnerX, detailInnerY, detailInnerWidth, detailInnerColor);
                if (actionCodes != null) {
                    for (int index = 0; index < actionCodes.length; index++) {
                        // Icons are laid out in a row from listOffset; only those overlapping the
                        // visible band are drawn.
                        int x = listOffset + frameTable2[bgFrame][3] * index;
                        if (x + frameTable2[bgFrame][3] >= cursorStep && x <= cursorStep + menuBottom) {
                            setTileAndDraw(graphics, bgFrame, actionCodes[index], x, listY, cursorStep, listY, menuBottom, menuWidth);
                            if (entryHighlighted[index]) {
                                setTileAndDraw(graphics, bgFrame, overlayIcon, x, listY, cursorStep, listY, menuBottom, menuWidth);
                            }
                            if (actionCounts[index] > 0) {
                                setCurrentTileAndDraw(graphics, actionCounts[index], x + badgeOffsetX, listY + badgeOffsetY, cursorStep, listY, menuBottom, menuWidth);
                            }
                            if (entryProgress[index] > 0) {
                                graphics.setColor(highlightColor2);
                                graphics.fillRect(x + itemOffset, listY + itemWidth, progressMaxWidth * entryProgress[index] / 100, progressHeight);
                            }
                            if (index == loadStage && mode != 4) {
                                graphics.setColor(16777215);
                                graphics.drawRect(x, listY, frameTable2[bgFrame][3] - 1, frameTable2[bgFrame][4] - 1);
                                graphics.setColor(highlightColor);
                                graphics.drawRect(x + 1, listY + 1, frameTable2[bgFrame][3] - 3, frameTable2[bgFrame][4] - 3);
                            }
                        }
                    }
                    if (entryValues != null) {
                        for (int index = 0; index < entryValues.length; index++) {
                            if (entryValues[index] > 0) {
                                // Amounts above the player's stock use sprite iconSize, and the
                                // others use dimColor. Demolition (mode 4) always uses dimColor.
                                if (entryValues[index] > hpValues[0][index] && mode != 4) {
                                    drawNumberText(graphics, index, iconSize, 0 + buttonHeight + 0 * index, panelTop + buttonGap + buttonPadding * index, new StringBuffer().append("").append(entryValues[index]).toString(), false);
                                } else {
                                    drawNumberText(graphics, index, dimColor, 0 + buttonHeight + 0 * index, panelTop + buttonGap + buttonPadding * index, new StringBuffer().append("").append(entryValues[index]).toString(), false);
                                }
                            }
                            if (entryLevels != null && entryLevels[index] > 0 && mode != 4) {
                                if (entryLevels[index] > sumProduction(0, index) - sumReservedAmount(0, index)) {
                                    drawNumberText(graphics, index, iconSize, 0 + buttonHeight + 0 * index, panelTop + buttonGap + buttonPadding * index, new StringBuffer().append("").append(entryLevels[index]).toString(), false);
                                } else {
                                    drawNumberText(graphics, index, dimColor, 0 + buttonHeight + 0 * index, panelTop + buttonGap + buttonPadding * index, new StringBuffer().append("").append(entryLevels[index]).toString(), false);
                                }
                            }
                        }
                    }
                    if (detailTitle != null) {
                        graphics.setClip(detailInnerX + detailPadX, detailInnerY + detailPadY, detailInnerWidth - detailPadX * 2, this.blockCount - detailPadY * 2);
                        drawShadowText(graphics, detailTitle, detailInnerX + detailPadX + scrollX, detailInnerY + detailPadY, detailTitleColor, detailBackColor, 2);
                        graphics.setClip(0, 0, screenWidth, GameCanvas.screenHeight);
                    }
                    if (detailLines != null) {
                        // Example: with a 12-pixel font and 8-pixel padding, blockCount 52 gives
                        // (52 - 16) / 12 - 1 = 2 lines under the title.
                        int visibleLines = (this.blockCount - detailPadY * 2) / fonts[2].getHeight() - 1;
                        int length = detailLines.length;
                        if (length - this.menuScroll > visibleLines) {
                            length = visibleLines + this.menuScroll;
                        }
                        int textX = detailInnerX + detailPadX + 0;
                        int textY = detailInnerY + detailPadY + lineHeight;
                        for (int line = this.menuScroll; line < length; line++) {
                            if (detailLines[line] != null && textY <= detailInnerY + this.blockCount - detailPadY - fonts[2].getHeight()) {
                                drawShadowText(graphics, detailLines[line], textX, textY, detailTextColor, detailBackColor, 2);
                            }
                            textX += 0;
                            textY += lineHeight;
                        }
                        // scroll bar when the text does not fit
                        if (visibleLines < detailLines.length) {
                            int barHeight = lineHeight * visibleLines - 4;
                            int barX = detailInnerX + detailInnerWidth - detailPadX - lineGap;
                            int barY = detailInnerY + detailPadY + lineHeight + 2;
                            graphics.setColor(detailBackColor);
                            graphics.fillRect(barX, barY, lineGap, barHeight);
                            graphics.setColor(detailTitleColor);
                            graphics.fillRect(barX, barY - 1, lineGap, 1);
                            graphics.fillRect(barX + 1, barY - 2, 1, 1);
                            graphics.fillRect(barX, barY + barHeight, lineGap, 1);
                            graphics.fillRect(barX + 1, barY + barHeight + 1, 1, 1);
                            // The thumb's position and length are the scroll offset and the
                            // visible share of the line count.
                            graphics.fillRect(barX, barY + barHeight * this.menuScroll / detailLines.length, lineGap, barHeight * visibleLines / detailLines.length);
                        }
                    }
                }
                break;
            case 1:
                for (int row = 0; row < cursorHeightCells; row++) {
                    for (int col = 0; col < cursorWidthCells; col++) {
                        if (loadStage < countCategoryEntries(activeSide)) {
                            int index = findCategoryEntry(activeSide, loadStage);
                            int px = gridOriginX + (cursorX + col) * tileWidth;
                            int py = gridOriginY + (cursorRow + row) * tileHeight;
                            // The first colour marks a cell where the building may stand, the
                            // second a cell where it may not.
                            if (hasTileType(cursorX + col, cursorRow + row, index, 0)) {
                                graphics.setColor(65280);
                            } else {
                                graphics.setColor(16711680);
                            }
                            graphics.fillRect(px, py, tileWidth, tileHeight);
                            if (buildingSprites[index][13] != -1) {
                                byte spriteId = buildingSprites[index][13];
                                frameIndexes[spriteId] = 0;
                                spriteX[spriteId] = (short) (gridOriginX + tileWidth * cursorX - buildingSprites[index][21]);
                                spriteY[spriteId] = (short) (gridOriginY + tileHeight * cursorRow - buildingSprites[index][22]);
                                drawSpriteClipped(graphics, buildingSprites[index][13], 0, viewX, viewWidth, viewHeight);
                                if (!isPowered(0, index, cursorX, cursorRow, cursorX + cursorWidthCells - 1, cursorRow + cursorHeightCells - 1, 0)) {
                                    frameIndexes[blockedSprite] = 0;
                                    spriteX[blockedSprite] = (short) (gridOriginX + cursorX * tileWidth);
                                    spriteY[blockedSprite] = (short) (gridOriginY + cursorRow * tileHeight);
                                    drawSpriteClipped(graphics, blockedSprite, 0, viewX, viewWidth, viewHeight);
                                }
                            }
                        } else {
                            int index = findActiveItem(loadStage - countCategoryEntries(activeSide));
                            int px = gridOriginX + (cursorX + col) * tileWidth;
                            int py = gridOriginY + (cursorRow + row) * tileHeight;
                            if (canPlaceItem(index, cursorX + col, cursorRow + row, 1, 1)) {
                                graphics.setColor(65280);
                            } else {
                                graphics.setColor(16711680);
                            }
                            graphics.fillRect(px, py, tileWidth, tileHeight);
                            if (buildingEntries[index][1] != -1) {
                                byte spriteId = buildingEntries[index][1];
                                frameIndexes[spriteId] = 0;
                                spriteX[spriteId] = (short) (gridOriginX + tileWidth * cursorX - buildingEntries[index][2]);
                                spriteY[spriteId] = (short) (gridOriginY + tileHeight * cursorRow - buildingEntries[index][3]);
                                drawSpriteClipped(graphics, spriteId, 0, viewX, viewWidth, viewHeight);
                            }
                            if (buildingEntries[index][0] != -1) {
                                byte spriteId = buildingEntries[index][0];
                                frameIndexes[spriteId] = 0;
                                spriteX[spriteId] = (short) (gridOriginX + tileWidth * cursorX - buildingEntries[index][2]);
                                spriteY[spriteId] = (short) (gridOriginY + tileHeight * cursorRow - buildingEntries[index][3]);
                                drawSpriteClipped(graphics, spriteId, 0, viewX, viewWidth, viewHeight);
                            }
                        }
                    }
                }
                break;
            case 3:
                if (eventQueue.size() == 1) {
                    Unit unit = (Unit) eventQueue.elementAt(0);
                    if (actorTable[unit.typeId][30] != -1) {
                        if (unit.canPlaceHere()) {
                            frameIndexes[keyMenu] = 0;
                        } else {
                            frameIndexes[keyMenu] = 1;
                        }
                        spriteX[keyMenu] = 0;
                        spriteY[keyMenu] = (short) (GameCanvas.screenHeight - frameTable2[keyMenu][4]);
                        drawSpriteClipped(graphics, keyMenu, 0, viewX, viewWidth, viewHeight);
                        break;
                    } else {
                        if (attackMode) {
                            frameIndexes[checkSprite] = 0;
                        } else {
                            frameIndexes[checkSprite] = 1;
                        }
                        spriteX[checkSprite] = 0;
                        spriteY[checkSprite] = (short) (GameCanvas.screenHeight - frameTable2[checkSprite][4]);
                        drawSpriteClipped(graphics, checkSprite, 0, viewX, viewWidth, viewHeight);
                        break;
                    }
                }
                if (attackMode) {
                    frameIndexes[checkSprite] = 0;
                } else {
                    frameIndexes[checkSprite] = 1;
                }
                spriteX[checkSprite] = 0;
                spriteY[checkSprite] = (short) (GameCanvas.screenHeight - frameTable2[checkSprite][4]);
                drawSpriteClipped(graphics, checkSprite, 0, viewX, viewWidth, viewHeight);
                break;
            case 5:
                drawNineSlice(graphics, bgIndex, 0, gridY, gridWidth, gridHeight);
                if (actionCodes != null) {
                    for (int index = 0; index < actionCodes.length; index++) {
                        int x = listOffset + frameTable2[bgFrame][3] * index;
                        if (x + frameTable2[bgFrame][3] >= cursorStep && x <= cursorStep + menuBottom) {
                            setTileAndDraw(graphics, bgFrame, actionCodes[index], x, listY, cursorStep, listY, menuBottom, menuWidth);
                        }
                    }
                    if (entryValues != null) {
                        for (int index = 0; index < entryValues.length; index++) {
                            int x = 0 + infoInset + 0 * index;
                            int y = gridY + infoPadding + infoMargin * index;
                            int frame = 0;
                            switch (index) {
                                case 0:
                                    frame = 4;
                                    break;
                                case 1:
                                    frame = 5;
                                    break;
                                case 2:
                                    frame = 6;
                                    break;
                                case 3:
                                    frame = 7;
                                    break;
                            }
                            setTileAndDraw(graphics, dimColor, frame, x, y + (frameTable2[bgFrame][4] - frameTable2[dimColor][4]) / 2, 0, viewX, viewWidth, viewHeight);
                            if (entryValues[index] != -1) {
                                if (entryLevels[index] > 2) {
                                    setTileAndDraw(graphics, bgFrame, entryValues[index], x + frameTable2[dimColor][3] + 3, y + 2, 0, viewX, viewWidth, viewHeight);
                                }
                                if (entryLevels[index] > 1) {
                                    setTileAndDraw(graphics, bgFrame, entryValues[index], x + frameTable2[dimColor][3] + 2, y + 1, 0, viewX, viewWidth, viewHeight);
                                }
                                setTileAndDraw(graphics, bgFrame, entryValues[index], x + frameTable2[dimColor][3] + 1, y, 0, viewX, viewWidth, viewHeight);
                            }
                            if (index == cursorSlot) {
                                graphics.setColor(highlightColor);
                                graphics.drawRect(x, y, gridWidth - infoInset * 2 - 1, infoMargin - 2 - 1);
                                graphics.setColor(16777215);
                                graphics.drawRect(x - 1, y - 1, gridWidth - infoInset * 2 - 1 + 2, infoMargin - 2 - 1 + 2);
                            }
                        }
                    }
                }
                break;
        } // end switch
        if (mode != -1) {
            setTileAndDraw(graphics, bgFrame, closeIcon, screenWidth - frameTable2[bgFrame][3] - 2, GameCanvas.screenHeight - frameTable2[bgFrame][4] - 2, 0, viewX, viewWidth, viewHeight);
        }
        graphics.setClip(0, 0, screenWidth, GameCanvas.screenHeight);
    } // end method paintScreen

    /**
     * Example: with 24-pixel icons and a band from 2 to 150, selection 7 ends at listOffset + 192,
     * so listOffset becomes -42.
     */
    public void keepCursorVisible() {
        if (cursorStep > listOffset + loadStage * frameTable2[bgFrame][3]) {
            listOffset = cursorStep - loadStage * frameTable2[bgFrame][3];
        }
        if (cursorStep + menuBottom < listOffset + (loadStage + 1) * frameTable2[bgFrame][3]) {
            listOffset = cursorStep + menuBottom - (loadStage + 1) * frameTable2[bgFrame][3];
        }
    }

    /**
     * Titles wider than the panel bounce left and right one pixel per update, pausing 5 updates at
     * each end.
     */
    public void scrollTitle() {
        int textWidth = fonts[2].stringWidth(detailTitle) + 1;
        int maxWidth = detailInnerWidth - detailPadX * 2;
        if (textWidth > maxWidth) {
            if (titleScrollDelay > 0) {
                titleScrollDelay--;
            } else {
                scrollX += titleScrollStep;
                if (scrollX == 0) {
                    titleScrollStep = -1;
                    titleScrollDelay = 5;
                } else {
                    if (textWidth + scrollX == maxWidth) {
                        titleScrollStep = 1;
                        titleScrollDelay = 5;
                    }
                }
            }
        }
    }

    public void drawShadowText(Graphics graphics, String text, int x, int y, int textColor, int shadowColor, int fontIndex) {
        graphics.setFont(fonts[fontIndex]);
        graphics.setColor(shadowColor);
        graphics.drawString(text, x + 1, y + 1, 20);
        graphics.setColor(textColor);
        graphics.drawString(text, x, y, 20);
    }


    static int[][] enemies = new int[6][4]; //x, y, sprite and frame of each runner
    //===========nine slice================
    public void drawNineSlice(Graphics graphics, int sprite, 
            int x, int y, int width, int height) {
        // Frames 0 to 8 form a 3 by 3 grid: 0, 1, 2 are the top row, 3, 4, 5 the middle and 6, 7,
        // 8 the bottom. The centre and edges are tiled in whole frames, and the corners are drawn
        // last, over any overlap. A frame width or height of 0 keeps the loops from ending.
        short[] frame = frameTable2[sprite];
        // fill the middle:
        for (int s = y + frame[4]; s < y + height - frame[4]; s += frame[4]) {
            for (int k = x + frame[3]; k < x + width - frame[3]; k += frame[3]) {
                frameIndexes[sprite] = 4;
                spriteX[sprite] = (short) k;
                spriteY[sprite] = (short) s;
                drawSpriteClipped(graphics, sprite, 0, 0, screenWidth, screenHeight );
            }
        }
        // draw the edges:
        for (int r = x + frame[3]; r < x + width - frame[3]; r += frame[3]) {
//draw top row
            frameIndexes[sprite] = 1;
            spriteX[sprite] = (short) r;
            spriteY[sprite] = (short) y;
            drawSpriteClipped(graphics, sprite, 0, 0, screenWidth, screenHeight );
//draw bottom row
            frameIndexes[sprite] = 7;
            spriteX[sprite] = (short) r;
            spriteY[sprite] = (short) (y + height - frame[4]);
            drawSpriteClipped(graphics, sprite, 0, 0, screenWidth, screenHeight );
        }
        for (int j = y + frame[4]; j < y + height - frame[4]; j += frame[4]) {
//draw left column
            frameIndexes[sprite] = 3;
            spriteX[sprite] = (short) x;
            spriteY[sprite] = (short) j;
            drawSpriteClipped(graphics, sprite, 0, 0, screenWidth, screenHeight );
//draw right column
            frameIndexes[sprite] = 5;
            spriteX[sprite] = (short) (x + width - frame[3]);
            spriteY[sprite] = (short) j;
            drawSpriteClipped(graphics, sprite, 0, 0, screenWidth, screenHeight );
        }
        // draw the 4 corners:
        frameIndexes[sprite] = 0;
        spriteX[sprite] = (short) x;
        spriteY[sprite] = (short) y;
        drawSpriteClipped(graphics, sprite, 0, 0, screenWidth, screenHeight );
        frameIndexes[sprite] = 2;
        spriteX[sprite] = (short) (x + width - frame[3]);
        spriteY[sprite] = (short) y;
        drawSpriteClipped(graphics, sprite, 0, 0, screenWidth, screenHeight );
        frameIndexes[sprite] = 6;
        spriteX[sprite] = (short) x;
        spriteY[sprite] = (short) (y + height - frame[4]);
        drawSpriteClipped(graphics, sprite, 0, 0, screenWidth, screenHeight );
        frameIndexes[sprite] = 8;
        spriteX[sprite] = (short) (x + width - frame[3]);
        spriteY[sprite] = (short) (y + height - frame[4]);
        drawSpriteClipped(graphics, sprite, 0, 0, screenWidth, screenHeight );
    }
    //set frame and position of a sprite, then draw it
    public void setTileAndDraw(Graphics graphics, int sprite, int frame, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight) {
        frameIndexes[sprite] = (byte) frame;
        spriteX[sprite] = (short) x;
        spriteY[sprite] = (short) y;
        drawSpriteClipped(graphics, sprite, clipX, clipY, clipWidth, clipHeight);
    }
    //set frame and position of the current sprite, then draw it =========
    public void setCurrentTileAndDraw(Graphics graphics, int frame, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight) {
        int sprite = badgeSprite;
        frameIndexes[sprite] = (byte) frame;
        spriteX[sprite] = (short) x;
        spriteY[sprite] = (short) y;
        drawSpriteClipped(graphics, badgeSprite, clipX, clipY, clipWidth, clipHeight);
    }
    //count the orders of the given kind and id
    public byte countEntries(Unit2 pSq, int a, int b) {
        byte count = 0;
        for (int i = 0; i < pSq.orders.size(); i++) {
            int[] mission1 = (int[]) pSq.orders.elementAt(i);
            if (mission1[0] == a && mission1[1] == b) {
                count++;
            }
        }
        return count;
    }
    public void drawScene(Graphics graphics) {
//draw background=================================
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(colors[5]);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        short[] gridFrame = frameTable2[gridSprite];
        int gridCount = screenWidth / gridFrame[3];
        for (int k = 0; k <= gridCount; k++) {
            frameIndexes[gridSprite] = 0;
            spriteX[gridSprite] = (short) (gridFrame[3] * k);
            spriteY[gridSprite] = 0;
            drawSpriteClipped(graphics, gridSprite, 0, 0, screenWidth, screenHeight);
        }
        short[] centerFrame = frameTable2[tileIdBase24];
        frameIndexes[tileIdBase24] = 0;
        spriteX[tileIdBase24] = (short) (screenWidth / 2 - centerFrame[3] / 2);
        spriteY[tileIdBase24] = 0;
        drawSpriteClipped(graphics, tileIdBase24, 0, 0, screenWidth, screenHeight);
//draw bottom bar===========================================
        short[] leftFrame = frameTable2[barLeftSprite];
        short[] midFrame = frameTable2[barMidSprite];
        short[] rightFrame = frameTable2[barRightSprite];
        frameIndexes[barLeftSprite] = 0;
        spriteX[barLeftSprite] = 0;
        spriteY[barLeftSprite] = (short) (screenHeight - leftFrame[4]);
        drawSpriteClipped(graphics, barLeftSprite, 0, 0, screenWidth, screenHeight);
        int midCount = (screenWidth - rightFrame[3] - leftFrame[3]) / midFrame[3];
        for (int j = 0; j <= midCount; j++) {
            frameIndexes[barMidSprite] = 0;
            if (j == 0) {
                spriteX[barMidSprite] = (leftFrame[3]);
            }
            spriteX[barMidSprite] = (short) (leftFrame[3] + midFrame[3] * j);
            spriteY[barMidSprite] = (short) (screenHeight - leftFrame[4]);
            drawSpriteClipped(graphics, barMidSprite, 0, 0, screenWidth, screenHeight);
        }

        int rightX;
        
        if (screenWidth <= leftFrame[3] + rightFrame[3]) {
            rightX = leftFrame[3];
        } else {
            rightX = screenWidth - rightFrame[3];
        }
        frameIndexes[barRightSprite] = 0;
        spriteX[barRightSprite] = (short) rightX;
        spriteY[barRightSprite] = (short) (screenHeight - rightFrame[4]);
        drawSpriteClipped(graphics, barRightSprite, 0, 0, screenWidth, screenHeight);
//move and animate the runners ==========
        for (int k1 = 0; k1 < enemies.length; k1++) {
            // Runner B has two frames and runner A three. A runner past the right edge respawns
            // behind the leftmost one.
            enemies[k1][0]++;
            if (enemies[k1][2] == runnerSpriteB) {
                if (enemies[k1][3] >= 1) {
                    enemies[k1][3] = 0;
                } else {
                    enemies[k1][3]++;
                }
            }
            if (enemies[k1][2] == runnerSpriteA) {
                if (enemies[k1][3] >= 2) {
                    enemies[k1][3] = 0;
                } else {
                    enemies[k1][3]++;
                }
            }
            if (enemies[k1][0] > screenWidth) {
                spawnEntity(k1, minEntityX());
            }
        }
//draw the runners
        for (int i4 = 0; i4 < enemies.length; i4++) {
            frameIndexes[enemies[i4][2]] = (byte) enemies[i4][3];
            spriteX[enemies[i4][2]] = (short) enemies[i4][0];
            spriteY[enemies[i4][2]] = (short) enemies[i4][1];
            drawSpriteClipped(graphics, enemies[i4][2], 0, 0, screenWidth, screenHeight);
        }
    }

    public void spawnEntity(int index, int startX) {
        short[] x1 = frameTable2[runnerSpriteA];
        short[] x2 = frameTable2[runnerSpriteB];
        // 0 picks runner B; 1 or 2 picks runner A. With a start position given, the new runner
        // starts three frame widths (A) or two and a half (B) left of it.
        enemies[index][2] = GameMidlet.randomRange(0, 2);
        if (enemies[index][2] == 1 || enemies[index][2] == 2) {
            enemies[index][2] = runnerSpriteA;
            enemies[index][1] = screenHeight - 33;
            if (startX != 0) {
                int xx = (startX - (x1[3] * 3));
                enemies[index][0] = xx;
            } else {
                int xy = (GameMidlet.randomRange(x1[3] * -3, 0));
                enemies[index][0] = xy;
            }
        } else {
            enemies[index][2] = runnerSpriteB;
            enemies[index][1] = screenHeight - 37;
            if (startX != 0) {
                int xx = (startX - (x2[3] * 2 + x2[3] / 2));
                enemies[index][0] = xx;
            } else {
                int xy = (GameMidlet.randomRange(x2[3] * -2, 0));
                enemies[index][0] = xy;
            }
        }
        enemies[index][3] = 0;
    }

    /**
     * Never above 0, so 0 means no runner is off the left edge.
     */
    public int minEntityX() {
        int startX = 0;
        for (int i = 0; i < 6; i++) {
            if (enemies[i][0] < startX) {
                startX = enemies[i][0];
            }
        }
        return startX;
    }
    // computer factions, decided every 20 frames===============================================
    public void updateAgents() {
        // The counter runs down from 20 before each decision, so each side decides once every 21
        // updates, about once a second at the frame cap.
        if (messageTimer > 0) {
            messageTimer--;
        } else {
            for (int faction = 0; faction < paletteIndex.length; faction++) {
                int availablePoints = totalCost(faction);

                int highCap = paletteIndex[faction][1] + paletteIndex[faction][2];
                // A side attacks when its idle units' total cost reaches [1] + [2]. Units join
                // while at least [1] points stay home. Example: with [1] 10, [2] 20 and five idle
                // units costing 8, the total of 40 qualifies; three units go and 16 points stay.
                if (availablePoints >= highCap) { // will choose a troop;
                    Vector combatUnits = new Vector();

// Assign combat units first
                    for (int j = 0; j < units.size(); j++) {
                        Unit p = (Unit) units.elementAt(j);
                        if (p.typeIndex == faction && p.state == 0) {
                            int availablePoints2 = availablePoints - costOf(p);
                            if (availablePoints2 >= paletteIndex[faction][1]) {
                                combatUnits.addElement(p);
                                availablePoints -= costOf(p);
                            }
                        }
                    }
                    if (combatUnits.size() > 0) {
                        // 1 to 10 aims at a zone and then a building or unit, 11 to 55 prefers
                        // units, and 56 to 100 prefers buildings. A later assignTarget replaces
                        // the earlier target for units that accept both.
                        int action = GameMidlet.randomRange(1, 100);
                        if (action > 55) {
                            if (hasSpareSquad(faction)) {
                                Unit2 s1 = findSpareSquad(faction);
                                assignTarget(s1, combatUnits, -1);
                            } else if (hasSpareUnit(faction)) {
                                Unit p1 = findSpareUnit(faction);
                                assignTarget(p1, combatUnits, -1);
                            }
                        } else if (action > 10) {
                            if (hasSpareUnit(faction)) {
                                Unit p1 = findSpareUnit(faction);
                                assignTarget(p1, combatUnits, -1);
                            } else if (hasSpareSquad(faction)) {
                                Unit2 s1 = findSpareSquad(faction);
                                assignTarget(s1, combatUnits, -1);
                            }
                        } else {
                            if (hasSpareEffect(faction)) {
                                Structure es1 = findSpareEffect(faction);
                                assignTarget(es1, combatUnits, -1);
                            }
                            if (hasSpareSquad(faction)) {
                                Unit2 s1 = findSpareSquad(faction);
                                assignTarget(s1, combatUnits, -1);
                            } else if (hasSpareUnit(faction)) {
                                Unit p1 = findSpareUnit(faction);
                                assignTarget(p1, combatUnits, -1);
                            }
                        }
                    }
                }
// Ai builds regions first, then produces, then upgrades
// in order urgency > priority > building choice
// order: 0= produce, 1=update
                Vector priorityNeedsA = new Vector(); 
                Vector chanceNeedsA = new Vector();
                Vector priorityNeedsB = new Vector(); 
                Vector chanceNeedsB = new Vector();
                Vector priorityNeedsC = new Vector(); 
                Vector chanceNeedsC = new Vector();

                // animKeysC entries: [0] building type, [1] 1 when urgent, [2] priority, [3] how
                // many are wanted urgently, [4] how many are wanted at all.
                for (int j = 0; j < animKeysC[faction].length; j++) {
                    if (canBuild(paletteIndex[faction][0], animKeysC[faction][j][0])) {
                        Vector buildingList = buildingsOfType(paletteIndex[faction][0], animKeysC[faction][j][0]);
                        int priority = buildingList.size();
                        if (animKeysC[faction][j][1] == 1 && animKeysC[faction][j][3] > priority) {
                            priorityNeedsA.addElement(new byte[]{animKeysC[faction][j][0], animKeysC[faction][j][2]});
                        } else if (animKeysC[faction][j][4] > priority) {
                            chanceNeedsA.addElement(new byte[]{animKeysC[faction][j][0], animKeysC[faction][j][2]});
                        }
                    }
                }
                // The lowest priority value wins and ties keep the first. Only values under 100
                // can be chosen.
                if (priorityNeedsA.size() > 0) { // use highest priority to choose, we need this
                    byte[] priorityNeed = new byte[]{-1, 100};
                    for (int j = 0; j < priorityNeedsA.size(); j++) {
                        byte[] t = (byte[]) priorityNeedsA.elementAt(j);
                        if (t[1] < priorityNeed[1]) { // lower = higher priority
                            priorityNeed = t;
                        }
                    }
// Find a free site and build there
                    int[] p = findFreeSlot(paletteIndex[faction][0], priorityNeed[0]);
                    if (p != null) {
                        payBuildCost(paletteIndex[faction][0], priorityNeed[0]);
                        addRegion(paletteIndex[faction][0], priorityNeed[0], p[0], p[1]);
                        Unit2 s2 = regionAt(p[0], p[1]);
                        // New computer buildings start in order 1, like the player's.
                        s2.setOrder(1);
                    }
                } else { //skip building if have lower priority
//See if needs any creature.================
                    for (int j = 0; j < animKeysB[faction].length; j++) {
                        if (canProduce(paletteIndex[faction][0], animKeysB[faction][j][0])) {
                            Vector objectList = unitsOfType(paletteIndex[faction][0], animKeysB[faction][j][0]);
                            int quantity2 = objectList.size() + countMatchingA(paletteIndex[faction][0], animKeysB[faction][j][0]);
                            if (animKeysB[faction][j][1] == 1 && animKeysB[faction][j][3] > quantity2) {
                                priorityNeedsB.addElement(new byte[]{animKeysB[faction][j][0]});
                            } else if (animKeysB[faction][j][4] > quantity2) {
                                chanceNeedsB.addElement(new byte[]{animKeysB[faction][j][0]});
                            }
                        }
                    } 
                    if (priorityNeedsB.size() > 0) { // pick one of the urgent needs
                        // Urgent unit needs are picked at random rather than by priority.
                        byte[] r = (byte[]) priorityNeedsB.elementAt(GameMidlet.randomRange(0, priorityNeedsB.size() - 1));
// Pick a free squad and add 'production order'
                        Unit2 s = pickSquadById(paletteIndex[faction][0], r[0]);
                        if (s != null) {
                            payUpkeep(paletteIndex[faction][0], r[0]);
                            int[] mission = new int[2];
                            mission[0] = 0;
                            mission[1] = r[0];
                            s.orders.addElement(mission);
                        }
                    } else { //skip creature production if have lower priority
//See if needs any update or upgrade =================
                        for (int j = 0; j < animKeysD[faction].length; j++) {
                            // Only side-wide upgrades are considered.
                            if (cellFlags[animKeysD[faction][j][0]][3] != 1) {
                                continue;
                            }
                            if (!canPlaceAt(paletteIndex[faction][0], animKeysD[faction][j][0])) {
                                continue;
                            }
                            if (!canAffordUpgrade(paletteIndex[faction][0], animKeysD[faction][j][0])) {
                                continue;
                            }
                            if (animKeysD[faction][j][1] == 1) {
                                priorityNeedsC.addElement(new byte[]{animKeysD[faction][j][0], animKeysD[faction][j][2]});
                            } else {
                                chanceNeedsC.addElement(new byte[]{animKeysD[faction][j][0], animKeysD[faction][j][2]});
                            }
                        } 
                        if (priorityNeedsC.size() > 0) { // use highest priority to choose, we need this
                            byte[] priorityNeed = new byte[]{-1, 100};
                            for (int j = 0; j < priorityNeedsC.size(); j++) {
                                byte[] t = (byte[]) priorityNeedsC.elementAt(j);
                                if (t[1] < priorityNeed[1]) { // lower = higher priority
                                    priorityNeed = t;
                                }
                            }

// Pick a free squad and add 'update order'
                            Unit2 s = pickSquadByOwner(paletteIndex[faction][0], priorityNeed[0]);
                            if (s != null) {
                                payUpgrade(paletteIndex[faction][0], priorityNeed[0]);
                                int[] mission = new int[2];
                                mission[0] = 1;
                                mission[1] = priorityNeed[0];
                                s.orders.addElement(mission);
                            }
                        } else {
//Pick random order.==============================
                            int availableSelect = 0;
                            if (chanceNeedsA.size() > 0) {
                                availableSelect++;
                            }
                            if (chanceNeedsB.size() > 0) {
                                availableSelect++;
                            }
                            if (chanceNeedsC.size() > 0) {
                                availableSelect++;
                            }
                            if (availableSelect > 0) {
                                int selected = GameMidlet.randomRange(1, availableSelect);
                                if (selected == 1 && chanceNeedsA.size() > 0) {
                                    byte[] priorityNeed = (byte[]) chanceNeedsA.elementAt(GameMidlet.randomRange(0, chanceNeedsA.size() - 1));
                                    int[] p = findFreeSlot(paletteIndex[faction][0], priorityNeed[0]);
                                    if (p != null) {
                                        payBuildCost(paletteIndex[faction][0], priorityNeed[0]);
                                        addRegion(paletteIndex[faction][0], priorityNeed[0], p[0], p[1]);
                                        Unit2 s2 = regionAt(p[0], p[1]);
                                        s2.setOrder(1);
                                    }
                                } else if ((selected == 1 && chanceNeedsA.size() == 0 && chanceNeedsB.size() > 0)
                                        || (selected == 2 && chanceNeedsB.size() > 0)) {
                                    byte[] r = (byte[]) chanceNeedsB.elementAt(GameMidlet.randomRange(0, chanceNeedsB.size() - 1));
                                    Unit2 s = pickSquadById(paletteIndex[faction][0], r[0]);
                                    if (s != null) {
                                        payUpkeep(paletteIndex[faction][0], r[0]);
                                        int[] mission = new int[2];
                                        mission[0] = 0;
                                        mission[1] = r[0];
                                        s.orders.addElement(mission);
                                    }
                                } else if (chanceNeedsC.size() > 0) {
                                    byte[] priorityNeed = (byte[]) chanceNeedsC.elementAt(GameMidlet.randomRange(0, chanceNeedsC.size() - 1));
                                    Unit2 s = pickSquadByOwner(paletteIndex[faction][0], priorityNeed[0]);
                                    if (s != null) {
                                        payUpgrade(paletteIndex[faction][0], priorityNeed[0]);
                                        int[] mission = new int[2];
                                        mission[0] = 1;
                                        mission[1] = priorityNeed[0];
                                        s.orders.addElement(mission);
                                    }
                                }
                            }
                        }//random order
                    }//upgrade or random order
                } // production or upgrade
            }// each faction
//restart the countdown
            messageTimer = 20;
        }
    }

    public int totalCost(int faction) {
        int cost = 0;
        for (int j = 0; j < units.size(); j++) {
            Unit p = (Unit) units.elementAt(j);
            if (p.typeIndex == faction && p.state == 0) {
                cost += costOf(p);
            }
        }
        return cost;
    }

    /**
     * The point cost comes from the side's animKeysB; types not listed cost 0.
     */
    public int costOf(Unit p) {
        for (int i = 0; i < animKeysB[p.typeIndex].length; i++) {
            if (p.typeId == animKeysB[p.typeIndex][i][0]) {
                return animKeysB[p.typeIndex][i][2];
            }
        }
        return 0;
    }

    public boolean hasSpareSquad(int faction) {
        for (int j = 0; j < buildings.size(); j++) {
            Unit2 s = (Unit2) buildings.elementAt(j);
            if (s.owner != paletteIndex[faction][0] && s.stamina > s.minStamina) {
                return true;
            }
        }
        return false;
    }

    public boolean hasSpareUnit(int faction) {
        for (int j = 0; j < units.size(); j++) {
            Unit p = (Unit) units.elementAt(j);
            if (p.ownerId != paletteIndex[faction][0] && p.health > p.fleeThreshold) {
                return true;
            }
        }
        return false;
    }

    public boolean hasSpareEffect(int faction) {
        for (int j = 0; j < effects.size(); j++) {
            Structure es = (Structure) effects.elementAt(j);
            if (es.owner != paletteIndex[faction][0] && es.owner != -1
                    && activeFlags[es.type][0] && es.energy > 0) {
                return true;
            }
        }
        return false;
    }

    public Unit2 findSpareSquad(int faction) {
        // Starts at a random index and then rescans from 0, spreading targets over the list.
        // Callers check hasSpareSquad first.
        for (int j = GameMidlet.randomRange(0, buildings.size() - 1); j < buildings.size(); j++) {
            Unit2 s = (Unit2) buildings.elementAt(j);
            if (s.owner != paletteIndex[faction][0] && s.stamina > s.minStamina) {
                return s;
            }
        }
        for (int j = 0; j < buildings.size(); j++) {
            Unit2 s = (Unit2) buildings.elementAt(j);
            if (s.owner != paletteIndex[faction][0] && s.stamina > s.minStamina) {
                return s;
            }
        }
        return null;
    }

    public Unit findSpareUnit(int faction) {
        for (int j = GameMidlet.randomRange(0, units.size() - 1); j < units.size(); j++) {
            Unit p = (Unit) units.elementAt(j);
            if (p.ownerId != paletteIndex[faction][0] && p.health > p.fleeThreshold) {
                return p;
            }
        }
        for (int j = 0; j < units.size(); j++) {
            Unit p = (Unit) units.elementAt(j);
            if (p.ownerId != paletteIndex[faction][0] && p.health > p.fleeThreshold) {
                return p;
            }
        }
        return null;
    }

    public Structure findSpareEffect(int faction) {
        for (int j = GameMidlet.randomRange(0, effects.size() - 1); j < effects.size(); j++) {
            Structure es = (Structure) effects.elementAt(j);
            if (es.owner != paletteIndex[faction][0] && es.owner != -1
                    && activeFlags[es.type][0] && es.energy > 0) {
                return es;
            }
        }
        for (int j = 0; j < effects.size(); j++) {
            Structure es = (Structure) effects.elementAt(j);
            if (es.owner != paletteIndex[faction][0] && es.owner != -1
                    && activeFlags[es.type][0] && es.energy > 0) {
                return es;
            }
        }
        return null;
    }

    /**
     * Searches rings up to 6 tiles around a random own building, or around a random tile when
     * there is none. The first pass demands a free one-tile margin round the footprint; the second
     * drops it. The site must also be powered. Returns the top-left tile, or null.
     */
    public int[] findFreeSlot(int faction, int structType) {
        Unit2 s = pickSquad(faction);
        int startX, startY, endX, endY;
        if (s != null) {
            startX = s.tileX;
            startY = s.tileY;
            endX = s.rightEdge;
            endY = s.bottomEdge;
        } else { //not found, random then
            startX = GameMidlet.randomRange(0, tileGrid[0].length - 1);
            startY = GameMidlet.randomRange(0, tileGrid.length - 1);
            endX = startX;
            endY = startY;
        }
        int searchRange = 1;
        boolean repeat = true;
        // The footprint here uses whole-tile division, whereas placement mode rounds up.
        int tilesNeededW = buildingSprites[structType][23] / tileWidth;
        int tilesNeededH = buildingSprites[structType][24] / tileHeight;

        do {
            int leftX = startX - searchRange;
            int topY = startY - searchRange;
            int rightX = endX + searchRange;
            int bottomY = endY + searchRange;
//fix borders
            if (leftX < 0) {
                leftX = 0;
            }
            if (topY < 0) {
                topY = 0;
            }
            if (rightX >= tileGrid[0].length - tilesNeededW) {
                rightX = tileGrid[0].length - 1 - tilesNeededW;
            }
            if (bottomY >= tileGrid.length - tilesNeededH) {
                bottomY = tileGrid.length - 1 - tilesNeededH;
            }
            for (int i = topY; i <= bottomY; i++) {
                for (int j = leftX; j <= rightX; j++) {
                    // faction is passed as requireFlag, and hasTileType demands visible ground
                    // only when that is 0. So the player's side needs visibility and computer
                    // sides do not.
                    if (isAreaFree(j - 1, i - 1, tilesNeededW + 2, tilesNeededH + 2,
                            structType, faction)) {
                        if (isPowered(faction, structType, j, i, j + tilesNeededW - 1,
                                i + tilesNeededH - 1, 0)) {
                            int resultTiles[] = new int[2];
                            resultTiles[0] = j;
                            resultTiles[1] = i;
                            return resultTiles;
                        }
                    }
                }
            }
            if (leftX == 0 && topY == 0 && rightX == tileGrid[0].length - 1 - tilesNeededW && bottomY == tileGrid.length - 1 - tilesNeededH) {
                repeat = false;
            }
            searchRange++;
            if (searchRange > 6) {
                repeat = false;
            }
        } while (repeat);
//if not result so far, find again allowing close edges
        searchRange = 1;
        repeat = true;
        do {
            int leftX = startX - searchRange;
            int topY = startY - searchRange;
            int rightX = endX + searchRange;
            int bottomY = endY + searchRange;
            if (leftX < 0) {
                leftX = 0;
            }
            if (topY < 0) {
                topY = 0;
            }
            if (rightX >= tileGrid[0].length - tilesNeededW) {
                rightX = tileGrid[0].length - 1 - tilesNeededW;
            }
            if (bottomY >= tileGrid.length - tilesNeededH) {
                bottomY = tileGrid.length - 1 - tilesNeededH;
            }
            for (int i = topY; i <= bottomY; i++) {
                for (int j = leftX; j <= rightX; j++) {
                    if (isAreaFree(j, i, tilesNeededW, tilesNeededH, structType, faction)) {
                        if (isPowered(faction, structType, j, i, j + tilesNeededW - 1, i + tilesNeededH - 1, 0)) {
                            int resultTiles[] = new int[2];
                            resultTiles[0] = j;
                            resultTiles[1] = i;
                            return resultTiles;
                        }
                    }
                }
            }
            if (leftX == 0 && topY == 0 && rightX == tileGrid[0].length - 1 - tilesNeededW
                    && bottomY == tileGrid.length - 1 - tilesNeededH) {
                repeat = false;
            }
            searchRange++;
            if (searchRange > 6) {
                repeat = false;
            }
        } while (repeat);

        return null;
    }

    public Unit2 pickSquad(int faction) {
        Vector v = regionsOfGroup(faction);
        if (v.size() > 0) {
            int q = GameMidlet.randomRange(0, v.size() - 1);
            return (Unit2) v.elementAt(q);
        } else {
            return null;
        }
    }

    public Unit2 pickSquadById(int faction, int selectedId) {
        Vector v = filterSquadsById(faction, selectedId);
        if (v.size() > 0) {
            int q = GameMidlet.randomRange(0, v.size() - 1);
            return (Unit2) v.elementAt(q);
        } else {
            return null;
        }
    }

    public Vector filterSquadsById(int faction, int selectedId) {
        Vector result = new Vector();
        Vector v = regionsOfGroup(faction);
        for (int i = 0; i < v.size(); i++) {
            Unit2 s = (Unit2) v.elementAt(i);
            for (int j = 0; j < buildingLists[s.type].length; j++) {
                if (buildingLists[s.type][j] == selectedId) {
                    result.addElement(s);
                    break;
                }
            }
        }
        return result;
    }

    public Unit2 pickSquadByOwner(int faction, int selectedId) {
        Vector v = filterSquadsByOwner(faction, selectedId);
        if (v.size() > 0) {
            int q = GameMidlet.randomRange(0, v.size() - 1);
            return (Unit2) v.elementAt(q);
        } else {
            return null;
        }
    }

    public Vector filterSquadsByOwner(int faction, int selectedId) {
        Vector result = new Vector();
        Vector v = regionsOfGroup(faction);
        for (int i = 0; i < v.size(); i++) {
            Unit2 s = (Unit2) v.elementAt(i);
            for (int j = 0; j < categorySubIds[s.type].length; j++) {
                if (categorySubIds[s.type][j] == selectedId) {
                    result.addElement(s);
                    break;
                }
            }
        }
        return result;
    }


	/**
	 * Sets visibility 2 around the player's units (radius [10] plus armorBonus), buildings ([9]
	 * plus speedBonus) and owned zones (2 tiles), clamped to the map.
	 */
	public void refreshMarks() {
		Vector units = objectsOfKind(0);
		for (int index = 0; index < units.size(); index++) {
			Unit unit = (Unit) units.elementAt(index);
			int radius = actorTable[unit.typeId][10] + unit.armorBonus;

			int left = (unit.pixelX / tileWidth) - radius;
			int top = (unit.pixelY / tileHeight) - radius;
			int right = (unit.pixelX / tileWidth) + radius;
			int bottom = (unit.pixelY / tileHeight) + radius;

			if (left < 0) {
				left = 0;
			}

			if (top < 0) {
				top = 0;
			}

			if (right > tileGrid[0].length - 1) {
				right = tileGrid[0].length - 1;
			}

			if (bottom > tileGrid.length - 1) {
				bottom = tileGrid.length - 1;
			}

			setMarkValue(left, top, right, bottom, 2);
		}

		Vector buildings = regionsOfGroup(0);
		for (int index = 0; index < buildings.size(); index++) {
			Unit2 building = (Unit2) buildings.elementAt(index);
			int radius = buildingSprites[building.type][9] + building.speedBonus;

			int left = building.tileX - radius;
			int top = building.tileY - radius;
			int right = building.rightEdge + radius;
			int bottom = building.bottomEdge + radius;

			if (left < 0) {
				left = 0;
			}

			if (top < 0) {
				top = 0;
			}

			if (right > tileGrid[0].length - 1) {
				right = tileGrid[0].length - 1;
			}

			if (bottom > tileGrid.length - 1) {
				bottom = tileGrid.length - 1;
			}

			setMarkValue(left, top, right, bottom, 2);
		}

		for (int index = 0; index < effects.size(); index++) {
			Structure effect = (Structure) effects.elementAt(index);

			if (effect.owner == 0) {
				int left = effect.tileX - 2;
				int top = effect.tileY - 2;
				int right = effect.rightEdge + 2;
				int bottom = effect.bottomEdge + 2;

				if (left < 0) {
					left = 0;
				}

				if (top < 0) {
					top = 0;
				}

				if (right > tileGrid[0].length - 1) {
					right = tileGrid[0].length - 1;
				}

				if (bottom > tileGrid.length - 1) {
					bottom = tileGrid.length - 1;
				}

				setMarkValue(left, top, right, bottom, 2);
			}
		}
	}

	public void setMarkValue(int left, int top, int right, int bottom, int value) {
		for (int row = top; row <= bottom; row++) {
			for (int col = left; col <= right; col++) {
				tileGrid[row][col][3] &= ~3; // clear bits 0-1
				tileGrid[row][col][3] |= value;
			}
		}
	}

	/**
	 * Used with debugMode, every update after refreshMarks, to show the whole map.
	 */
	public void markAll() {
		setMarkValue(0, 0, tileGrid[0].length - 1, tileGrid.length - 1, 2);
	}

	/**
	 * Neighbours, from getNeighbours: 0 left, 1 right, 2 up, 3 down, 4 up-left, 5 down-left, 6
	 * up-right, 7 down-right; each is true when visible. Shapes 0 to 7 cover a hidden side or a
	 * pair of hidden sides, and 8 to 11 a single hidden diagonal. The first matching test wins,
	 * and -1 draws nothing.
	 */
	public int getTileShape(int col, int row) {

		int shape = -1;

		boolean[] neighbors = getNeighbours(col, row);

		// Border columns only get shape 1 or 4, and border rows only shape 6 or 7, chosen from the
		// neighbours along the border.
		if ((col == 0) || (col == tileGrid[0].length - 1)) {
			if ((neighbors[2] == false) && (neighbors[3] == true) && (row > 0)) {
				shape = 1;
			}

			if ((neighbors[2] == true) && (neighbors[3] == false) && (row < tileGrid.length - 1)) {
				shape = 4;
			}

			return shape;
		}

		if ((row == 0) || (row == tileGrid.length - 1)) {
			if ((neighbors[0] == false) && (neighbors[1] == true) && (col > 0)) {
				shape = 6;
			}

			if ((neighbors[0] == true) && (neighbors[1] == false) && (col < tileGrid[0].length - 1)) {
				shape = 7;
			}

			return shape;
		}

		if ((neighbors[0] == false) && (neighbors[2] == false) && (neighbors[1]) && (neighbors[3])) {
			shape = 0;
		} else if ((neighbors[2] == false) && (neighbors[0]) && (neighbors[1]) && (neighbors[3])) {
			shape = 1;
		} else if ((neighbors[0]) && (neighbors[2] == false) && (neighbors[1] == false) && (neighbors[3])) {
			shape = 2;
		} else if ((neighbors[0] == false) && (neighbors[3] == false) && (neighbors[2]) && (neighbors[1])) {
			shape = 3;
		} else if ((neighbors[3] == false) && (neighbors[2]) && (neighbors[1]) && (neighbors[0])) {
			shape = 4;
		} else if ((neighbors[3] == false) && (neighbors[1] == false) && (neighbors[2]) && (neighbors[0])) {
			shape = 5;
		} else if ((neighbors[0] == false) && (neighbors[2]) && (neighbors[3]) && (neighbors[1])) {
			shape = 6;
		} else if ((neighbors[1] == false) && (neighbors[2]) && (neighbors[3]) && (neighbors[0])) {
			shape = 7;
		} else if ((neighbors[7] == false) && (neighbors[2]) && (neighbors[3]) && (neighbors[0]) && (neighbors[1])) {
			shape = 8;
		} else if ((neighbors[5] == false) && (neighbors[2]) && (neighbors[3]) && (neighbors[0]) && (neighbors[1])) {
			shape = 9;
		} else if ((neighbors[6] == false) && (neighbors[2]) && (neighbors[3]) && (neighbors[0]) && (neighbors[1])) {
			shape = 10;
		} else if ((neighbors[4] == false) && (neighbors[2]) && (neighbors[3]) && (neighbors[0]) && (neighbors[1])) {
			shape = 11;
		}

		return shape;
	}

	public boolean[] getNeighbours(int col, int row) {
		boolean[] neighbors = new boolean[8];

		if ((inBounds(col - 1, row)) && ((tileGrid[row][col - 1][3] & 3) > 0))
			neighbors[0] = true;
		if ((inBounds(col + 1, row)) && ((tileGrid[row][col + 1][3] & 3) > 0))
			neighbors[1] = true;
		if ((inBounds(col, row - 1)) && ((tileGrid[row - 1][col][3] & 3) > 0))
			neighbors[2] = true;
		if ((inBounds(col, row + 1)) && ((tileGrid[row + 1][col][3] & 3) > 0))
			neighbors[3] = true;
		if ((inBounds(col - 1, row - 1)) && ((tileGrid[row - 1][col - 1][3] & 3) > 0))
			neighbors[4] = true;
		if ((inBounds(col - 1, row + 1)) && ((tileGrid[row + 1][col - 1][3] & 3) > 0))
			neighbors[5] = true;
		if ((inBounds(col + 1, row - 1)) && ((tileGrid[row - 1][col + 1][3] & 3) > 0))
			neighbors[6] = true;
		if ((inBounds(col + 1, row + 1)) && ((tileGrid[row + 1][col + 1][3] & 3) > 0))
			neighbors[7] = true;

		return neighbors;
	}

	public boolean inBounds(int col, int row) {
		if ((col >= 0) && (col < tileGrid[0].length) && (row >= 0) && (row < tileGrid.length))
			return true;
		return false;
	}

	// Reset modifier fields and accumulate scripted effect contributions from active events
	public void applyEffects() {
		int index;
		int step;
		int k;
		Unit unit;
		Unit2 building;
		int[] event;
		Vector list;
		// Everything is rebuilt from zero every update, so adding or removing an upgrade pair
		// takes effect on the next update.
		accum = new short[npcTable.length][4];
		for (index = 0; index < buildings.size(); ++index) {
			building = (Unit2) this.buildings.elementAt(index);
			building.minStamina = 0;
			building.staminaBonus = 0;
			building.damageBonus = 0;
			building.armorBonus = 0;
			building.rangeBonus = 0;
			building.speedBonus = 0;
			building.carryBonus = 0;
			building.buildBonus = 0;
		}

		for (index = 0; index < this.units.size(); ++index) {
			unit = (Unit) this.units.elementAt(index);
			unit.fleeThreshold = 0;
			unit.regenBonus = 0;
			unit.damageBonus = 0;
			unit.reloadBonus = 0;
			unit.speedBonus = 0;
			unit.rangeBonus = 0;
			unit.armorBonus = 0;
		}

		for (index = 0; index < this.events.size(); ++index) {
			event = (int[]) this.events.elementAt(index);

			// Step layout: [0] kind (0 resource bonus, 1 building types, 2 unit types), [1]
			// resource or type, [2] field, [3] amount.
			for (step = 0; step < this.eventPaths[event[1]].length; ++step) {
				switch (this.eventPaths[event[1]][step][0]) {
					case 0:
						this.accum[this.eventPaths[event[1]][step][1]][this.eventPaths[event[1]][step][2]] +=this.eventPaths[event[1]][step][3];
						break;
					case 1:
						list = this.buildingsOfType(event[0], this.eventPaths[event[1]][step][1]);
						if (list.size() > 0) {
							for (k = 0; k < list.size(); ++k) {
								building = (Unit2) list.elementAt(k);
								// Building fields add up across events.
								switch (this.eventPaths[event[1]][step][2]) {
									case 0:
										building.minStamina -= this.eventPaths[event[1]][step][3];
										break;
									case 1:
										building.staminaBonus += this.eventPaths[event[1]][step][3];
										break;
									case 2:
										building.damageBonus += this.eventPaths[event[1]][step][3];
										break;
									case 3:
										building.armorBonus += this.eventPaths[event[1]][step][3];
										break;
									case 4:
										building.rangeBonus += this.eventPaths[event[1]][step][3];
										break;
									case 5:
										building.speedBonus += this.eventPaths[event[1]][step][3];
										break;
									case 6:
										building.carryBonus += this.eventPaths[event[1]][step][3];
										break;
									case 7:
										building.buildBonus += this.eventPaths[event[1]][step][3];
								}
							}
						}
						break;
					case 2:
						list = this.unitsOfType(event[0], this.eventPaths[event[1]][step][1]);
						if (list.size() > 0) {
							for (k = 0; k < list.size(); ++k) {
								unit = (Unit) list.elementAt(k);
								// Unit fields are assigned rather than added, so when two events
								// touch one field, the later one in the list wins. The flee
								// threshold is stored negated, as minStamina is lowered for
								// buildings.
								switch (this.eventPaths[event[1]][step][2]) {
									case 0:
										unit.fleeThreshold = (short) -this.eventPaths[event[1]][step][3];
										break;
									case 1:
										unit.regenBonus = this.eventPaths[event[1]][step][3];
										break;
									case 2:
										unit.damageBonus = this.eventPaths[event[1]][step][3];
										break;
									case 3:
										unit.reloadBonus = this.eventPaths[event[1]][step][3];
										break;
									case 4:
										unit.speedBonus = this.eventPaths[event[1]][step][3];
										break;
									case 5:
										unit.rangeBonus = this.eventPaths[event[1]][step][3];
										break;
									case 6:
										unit.armorBonus = this.eventPaths[event[1]][step][3];
								}
							}
						}
				}
			}
		}

	} // applyEffects

	/**
	 * sortKeys is static, so one sort must finish before another starts. Keys and items move
	 * together, in ascending order.
	 */
	public static void sortByKey(int[] keys, Vector items) {
		sortKeys = keys;
		quickSort(0, sortKeys.length - 1, items);
	}

	private static void quickSort(int left, int right, Vector items) {
		int lo = left, hi = right;
		int pivot = sortKeys[(left + right) / 2];

		while (lo <= hi) {
			while (sortKeys[lo] < pivot)
				lo++;
			while (sortKeys[hi] > pivot)
				hi--;
			if (lo <= hi) {
				swapEntries(lo, hi, items);
				lo++;
				hi--;
			}
		}
		if (left < hi)
			quickSort(left, hi, items);
		if (lo < right)
			quickSort(lo, right, items);
	}

	public static void swapEntries(int element1, int element2, Vector items) {
		int tmp = sortKeys[element1];
		sortKeys[element1] = sortKeys[element2];
		sortKeys[element2] = tmp;

		Object o = items.elementAt(element2);
		items.setElementAt(items.elementAt(element1), element2);
		items.setElementAt(o, element1);
	}

	// Return true if the rule has no area, or a matching unit stands inside the rule's area bounds
	public boolean checkArea(int ruleIndex) {
		if (this.rangeRules[ruleIndex] == null) {
			return true; // no targeting set
		}

		byte[] rule = this.rangeRules[ruleIndex];
		boolean found = false;
		// Rule bytes: [0] left, [1] top, [2] right and [3] bottom tile, all inclusive; [4] a unit
		// type, or -1 for any; [5] the owner whose units count.
		byte kind = rule[4];
		Vector list;
		if (kind == -1) {
			list = this.objectsOfKind(rule[5]);
		} else {
			list = this.unitsOfType(rule[5], kind);
		}

		int size = list.size();
		int index;
		Unit unit;
		int col;
		int row;
		for (index = 0; index < size; ++index) {
			unit = (Unit) list.elementAt(index);
			col = unit.pixelX / this.tileWidth;
			row = unit.pixelY / this.tileHeight;
			if ((col <= rule[2]) && (row <= rule[3]) && (col >= rule[0])
					&& (row >= rule[1])) {
				found = true;
				break;
			}
			found = false;
		}

		return found;
	}

	// Return true if the watched value reaches its threshold and has grown since the last check
	public boolean checkValueThreshold(int ruleIndex) {
		if (this.spriteFramesB[ruleIndex] == null) {
			return true; // no condition
		}

		byte[] rule = this.spriteFramesB[ruleIndex];
		byte column = rule[0];
		byte group = rule[1];
		// Rule bytes: [0] a column of cameraTiles, or -1 for the sum of all columns; [1] the row;
		// [2] the threshold.
		byte threshold = rule[2];
		int total = 0;
		if (column == -1) {
			for (int index = 0; index < this.cameraTiles[group].length; ++index) {
				total += this.cameraTiles[group][index];
			}
		} else {
			total = this.cameraTiles[group][column];
		}

		// Example: with threshold 3, a stored 2 and a current total of 3, the check fires. On the
		// next check the total is still 3, so it does not fire again until the total rises.
		short previous = this.healthCounts[ruleIndex];
		this.healthCounts[ruleIndex] = (short) total;
		if (total >= threshold && total > previous) {
			return true;
		}
		return false;
	}

	// Return true if the watched count reaches its threshold and has grown since the last check
	public boolean checkCountThreshold(int ruleIndex) {
		if (this.pointExtras[ruleIndex] == null) {
			return true; // no condition
		}

		byte[] rule = this.pointExtras[ruleIndex];
		byte column = rule[0];
		byte group = rule[1];
		byte threshold = rule[2];
		int total = 0;
		if (column == -1) {
			for (int index = 0; index < this.buildingStatsByTeam[group].length; ++index) {
				total = total + this.buildingStatsByTeam[group][index]
						+ this.buildingValues[index];
			}
		} else {
			// The total adds buildingValues for the same type to the side's row. Example: a row
			// value of 2 and buildingValues of 1 give 3.
			total = this.buildingStatsByTeam[group][column] + this.buildingValues[column];
		}

		short previous = this.lastCounts[ruleIndex];
		this.lastCounts[ruleIndex] = (short) total;
		if ((total >= threshold) && (total > previous)) {
			return true;
		}
		return false;
	}

	// Return true if every requirement of the rule is met by hpValues[0] and levels
	public boolean checkLevels(int ruleIndex) {
		if (this.pointLinks[ruleIndex].length == 0) {
			return true; // no requirements
		}

		for (int index = 0; index < this.pointLinks[ruleIndex].length; ++index) {
			// Each requirement is [0] a resource, [1] the minimum in levels and [2] the minimum
			// the player holds. Every requirement must hold.
			short[] requirement = this.pointLinks[ruleIndex][index];
			if (this.hpValues[0][requirement[0]] < requirement[2]) {
				return false;
			}
			if (this.levels[requirement[0]] < requirement[1]) {
				return false;
			}
		}

		return true;
	}

	// Return true if every requirement of the rule is met by the active count and cameraX
	public boolean checkCosts(int ruleIndex) {
		if (this.pointTargets[ruleIndex].length == 0) {
			return true; // no requirements
		}

		for (int index = 0; index < this.pointTargets[ruleIndex].length; ++index) {
			short[] requirement = this.pointTargets[ruleIndex][index];
			// Each requirement is [0] a unit type, [1] the minimum in cameraX and [2] the minimum
			// number of the player's living units of that type.
			short type = requirement[0];
			if (countActiveOfKind(0, requirement[0]) < requirement[2]) {
				return false;
			}
			if (this.cameraX[type] < requirement[1]) {
				return false;
			}
		}

		return true;
	}

	// Return true if every requirement of the rule is met by the movable unit count and buildingCounts
	public boolean checkDependencies(int ruleIndex) {
		if (this.pointEvents[ruleIndex].length == 0) {
			return true; // no requirements
		}

		for (int index = 0; index < this.pointEvents[ruleIndex].length; ++index) {
			short[] requirement = this.pointEvents[ruleIndex][index];
			// Each requirement is [0] a building type, [1] the minimum in buildingCounts and [2]
			// the minimum number of the player's active buildings of that type that are not in
			// order 1.
			short type = requirement[0];
			if (countMovableUnits(0, type) < requirement[2]) {
				return false;
			}
			if (this.buildingCounts[type] < requirement[1]) {
				return false;
			}
		}

		return true;
	}

	// Return true if all flags required by the rule are set
	public boolean checkPrerequisites(int ruleIndex) {
		if (this.pointCodes[ruleIndex].length == 0) {
			return true; // no requirements
		}

		for (int index = 0; index < this.pointCodes[ruleIndex].length; ++index) {
			// The codes are upgrade ids the player must own, as isBlocked reports them.
			if (!isBlocked(0, this.pointCodes[ruleIndex][index])) {
				return false;
			}
		}

		return true;
	}

	// Start the rule's script once its delay has run out and all its conditions are met
	public void tryActivate(int ruleIndex) {

		// points[r] holds [0], which is 0 when the rule is enabled and 1 when disabled; [1], a
		// delay counted down once per update; and [2], the script id. Once the delay is spent, the
		// conditions are checked every update and the script starts on every update they hold. A
		// script meant to run once must disable its own rule with 0x12 or 0x11.
		if (this.points[ruleIndex][0] == 0) {
			if (this.points[ruleIndex][1] > 0) {
				--this.points[ruleIndex][1];
			} else {
				// The checks stop at the first failure. The two threshold checks store the current
				// total as they run, so they only refresh it on updates where the area and level
				// checks have passed. Moving them earlier or later changes what "grown since last
				// time" is measured against.
				if (!this.checkArea(ruleIndex)) {
					return;
				}

				if (!this.checkLevels (ruleIndex)) {
					return;
				}

				if (!this.checkValueThreshold(ruleIndex)) {
					return;
				}

				if (!this.checkCountThreshold(ruleIndex)) {
					return;
				}

				if (!this.checkCosts(ruleIndex)) {
					return;
				}

				if (!this.checkDependencies(ruleIndex)) {
					return;
				}

				if (!this.checkPrerequisites(ruleIndex)) {
					return;
				}

				this.startScript(this.points[ruleIndex][2], ruleIndex);
			}
		}
	}

	public void updateAll() {
		for (int index = 0; index < this.points.length; ++index) {
			this.tryActivate(index);
		}
	}

	// Start a script slot from the given script index and rule index
	public void startScript(int scriptId, int ruleIndex) {
		// An out-of-range script id is ignored, so a rule pointing past the level's blob table
		// does nothing and stays armed.
		if ((scriptId < 0) || (scriptId >= blobTable.length)) {
			return;
		}

		// 空きスロットを末尾から検索
		int[] slot = null;
		int si = 8;
		while (--si >= 0) {
			if (scriptSlots[si][0] == 0) {
				slot = scriptSlots[si];
				break;
			}
		}
		if (slot == null) return; // all 8 slots busy: the rule stays armed and tries again

		// The program counter and pending opcode start at 0, so the first run fetches from the
		// blob's first byte. The argument fields keep whatever the previous user of this slot left
		// in them.
		slot[0] = 1;
		slot[1] = ruleIndex;
		slot[2] = scriptId;
		slot[3] = 0;
		slot[4] = 0;
		slot[8] = 9; // スタックをリセット
	}

	/**
	 * Counts the slots whose flag is 1; saveGame writes exactly this many slots.
	 */
	public int countActiveScripts() {
		int count = 0;
		for (int index = 0; index < 8; index++) {
			if (scriptSlots[index][0] == 1)
				count++;
		}
		return count;
	}

	// Deactivate all running script slots
	public void clearScripts() {
		// Only the active flags are cleared; the rest of each slot is overwritten when the slot is
		// started again.
		for (int index = 0; index < 8; index++) {
			scriptSlots[index][0] = 0;
		}
	}

	// Advance one active script slot through its bytecode instruction stream
	public void runScript(int[] slot) {
		int ruleIndex = slot[1];
		byte[] blob = blobTable[slot[2]];
		int pc = slot[3];
		int opcode = slot[4];
		int argA = slot[5];
		int argB = slot[6];
		int argC = slot[7];
		// argD only gets a real value when opcode 0x04 is decoded, and 0x04 is the only
		// instruction that reads it. It is never saved back into the slot.
		int argD = slot[8];
		// Slot layout, 13 ints: [0] active flag, [1] rule index, [2] script index, [3] program
		// counter, [4] pending opcode, [5] to [7] arguments A to C, [8] stack pointer. Pushed
		// values go to index 9 and up, so the stack has room for four values; a fifth push runs
		// past the slot.
		int sp = slot[8];
		boolean ended = false;
		boolean yielded = false;

		do {
			// Opcode 0 means "fetch the next instruction". The loop always resets the opcode to 0
			// before it exits, so slot[4] is saved as 0 and a resumed script always starts with a
			// fresh fetch.
			if (opcode == 0) {
				// Running off the end of the blob, including after 0x14, frees the slot instead of
				// saving a position.
				if (pc >= blob.length) {
					ended = true;
					break;
				}

				opcode = blob[pc++];
				// Operand bytes per opcode: 0x01 takes 5; 0x04 takes 4; 0x05, 0x41 and 0x42 take
				// 3; 0x06, 0x07, 0x13, 0x44, 0x46, the jumps and 0x31 take 2; 0x02, 0x03, 0x10,
				// 0x11, 0x40, 0x43 and 0x45 take 1; 0x12, 0x14 and 0x30 take none. An opcode not
				// listed reads no operands and does nothing.
				switch (opcode) {
					case 0x01:
						// The text id is an unsigned 24-bit value, high byte first. It is followed
						// by two signed bytes that showMessage takes as the header index and the
						// key list id; -1 in either leaves that part out.
						argA = (blob[pc++] & 0xFF) << 16 | (blob[pc++] & 0xFF) << 8 | (blob[pc++] & 0xFF);
						argB = blob[pc++];
						argC = blob[pc++];
						break;
					case 0x02:
					case 0x03:
					case 0x10:
					case 0x11:
					case 0x40:
					case 0x43:
					case 0x45:
						argA = blob[pc++] & 0xFF;
						break;
					case 0x04:
						argA = blob[pc++] & 0xFF;
						argB = blob[pc++] & 0xFF;
						argC = blob[pc++] & 0xFF;
						argD = blob[pc++] & 0xFF;
						break;
					case 0x05:
						argA = blob[pc++] & 0xFF;
						argB = blob[pc++] & 0xFF;
						argC = blob[pc++] & 0xFF;
						break;

					case 0x06:
					case 0x07:
					case 0x44:
					case 0x46:
						argA = blob[pc++] & 0xFF;
						argB = blob[pc++] & 0xFF;
						break;
					case 0x13:
						argA = blob[pc++] & 0xFF;
						argB = blob[pc++]; // signed byte
						break;

					// パラメータ1: u16
					case 0x20:
					case 0x21:
					case 0x22:
					case 0x23:
					case 0x24:
						// Jump targets are absolute byte offsets into this script's own blob.
						argA = ((blob[pc++] & 0xFF) << 8) | (blob[pc++] & 0xFF);
						break;
					case 0x31:
						argA = ((blob[pc++] & 0xFF) << 8) | (blob[pc++] & 0xFF);
						argA = (short) argA; // 符号拡張
						break;

					// パラメータ: u8 + s16
					case 0x41:
					case 0x42:
						argA = blob[pc++] & 0xFF;
						// Example: the operand bytes 02 FF FE give variable 2 and the value -2.
						argB = (short) (((blob[pc++] & 0xFF) << 8) | (blob[pc++] & 0xFF));
						break;
				}
			}

			switch (opcode) {
				case 0x01: // spawn, then yield
					// showMessage switches to state 8, and update only runs the game in states 6
					// and 7. The script therefore yields here and resumes only after the player
					// has closed the message.
					showMessage(argA, argB, argC);
					yielded = true;
					break;

				case 0x02: // SE 再生
					GameMidlet.triggerSound(argA);
					break;

				case 0x04: { // place an actor at a free tile below the given position
					int unitIndex = argA;
					int x = argB;
					int y = argC;
					// The footprint in tiles comes from the actor's pixel size: 32 by 16 pixels on
					// 16-pixel tiles gives 2 by 1. argD is passed to addObject as its first
					// argument.
					int width = actorTable[unitIndex][25] / tileWidth;
					int height = actorTable[unitIndex][26] / tileHeight;
					int objType = argD;
					int[] spot;

					// When the tile just below the footprint is usable, findNearestTileWithin
					// returns that tile at once. Otherwise the nearest usable tile around it is
					// searched in growing squares. With no spot, nothing is placed.
					if (canOccupy(x + (width / 2), y + height + 1, unitIndex)) {
						spot = findNearestTileWithin(x + (width / 2), y + (height / 2),
								x + (width / 2), y + height + 1, unitIndex);
					} else {
						spot = findNearestFreeTile(x + (width / 2), y + height + 1, unitIndex);
					}

					if (spot != null) {
						addObject(objType, unitIndex, spot[0], spot[1]);
					}

					break;
				}

				case 0x05: { // zero the stamina of up to argB matching regions
					Vector list = buildingsOfType(argC, argA);
					int size = list.size();

					// The count is clamped, so a count larger than the list zeroes every match
					// instead of reading past the end.
					if (argB > size) {
						argB = size;
					}

					for (int k = 0; k < argB; k++) {
						((Unit2) list.elementAt(k)).stamina = 0;
					}

					break;
				}

				case 0x06: // argB: 0 = unmark, 1 = mark
					if (argB == 0) {
						unmarkCell(0, argA);
					} else if (argB == 1) {
						markCell(0, argA);
					}

					break;

				case 0x07: // set cursor tile
					setCursorTile(argA, argB);
					updateCursorPixels();
					break;

				case 0x10: // enable rule argA
					points[argA][0] = 0;
					break;

				case 0x11: // disable rule argA
					points[argA][0] = 1;
					break;

				case 0x12: // disable this script's own rule
					points[ruleIndex][0] = 1;
					break;

				case 0x13: // set flag byte (signed value)
					// Objective status: 1 marks the objective done, and 2 fails it. A failed
					// objective ends the level in defeat later in this same update, when
					// summarizeFlags runs.
					flagBytes[argA] = (byte) argB;
					break;

				case 0x14: // end this script
					pc = blob.length;
					break;

				case 0x20: // unconditional jump
					pc = argA;
					break;

				case 0x21: // スタックトップ > 0 ならジャンプ
					// Every conditional jump pops its operand whether or not it jumps, so each
					// test consumes one stack value.
					sp--;
					if (slot[sp] > 0)
						pc = argA;
					break;

				case 0x22: // スタックトップ < 0 ならジャンプ
					sp--;
					if (slot[sp] < 0)
						pc = argA;
					break;

				case 0x23: // スタックトップ == 0 ならジャンプ
					sp--;
					if (slot[sp] == 0)
						pc = argA;
					break;

				case 0x24: // スタックトップ != 0 ならジャンプ
					sp--;
					if (slot[sp] != 0)
						pc = argA;
					break;

				case 0x30: // pop the right operand, then compare as 0x31
					sp--;
					argA = slot[sp];
				case 0x31: // pop the left operand, push the sign of (left - right)
					sp--;
					argB = slot[sp];
					// 0x31 uses its own signed 16-bit operand as the right side. Example: left 5
					// and right 3 push 1, and equal values push 0, so 0x23 after a compare jumps
					// on equality.
					int cmp = 0;
					if (argB > argA)
						cmp = 1; // 左辺 > 右辺 → 1
					else if (argB < argA)
						cmp = -1; // 左辺 < 右辺 → -1
					slot[sp++] = cmp;
					break;

				case 0x40: // push variable argA
					int value = getVar(argA);
					slot[sp++] = value;
					break;

				case 0x41: // set variable argA to argB
					setVar(argA, argB);
					break;

				case 0x42: // add argB to variable argA
					setVar(argA, argB + getVar(argA));
					break;

				case 0x43: // push count
					// The counts for 0x43 to 0x46 come from countActiveObjects, countActiveOfKind,
					// countUnitsOf and countUnitsAt. The last two count the owner's active
					// buildings rather than units.
					value = countActiveObjects(argA);
					slot[sp++] = value;
					break;

				case 0x44: // push count
					value = countActiveOfKind(argA, argB);
					slot[sp++] = value;
					break;

				case 0x45: // push count
					value = countUnitsOf(argA);
					slot[sp++] = value;
					break;

				case 0x46: // push count
					value = countUnitsAt(argA, argB);
					slot[sp++] = value;
					break;
			}

			opcode = 0; // reset for next instruction fetch

		} while (!yielded);

		// スロット状態を保存
		if (ended) {
			slot[0] = 0; // 自動解放
		} else {
			// Only the position, the arguments and the stack pointer need saving; the stack values
			// already live in the slot itself.
			slot[3] = pc;
			slot[4] = opcode;
			slot[5] = argA;
			slot[6] = argB;
			slot[7] = argC;
			slot[8] = sp;
		}
	} // runScript

	/**
	 * Script variables: 0 is the shared counter blobCount, 1 is the frame counter, 2 is the
	 * player's first resource. Any other id reads as 0.
	 */
	public int getVar(int id) {
		switch (id) {
			case 0:
				return blobCount;
			case 1:
				return frameCounter;
			case 2:
				return hpValues[0][0];
			default:
				return 0;
		}
	}

	/**
	 * Writes to variable 1 or to unknown ids are ignored. A value written to variable 2 is cut to
	 * 16 bits.
	 */
	public void setVar(int id, int value) {
		switch (id) {
			case 0:
				blobCount = value;
				break;
			case 2:
				hpValues[0][0] = (short) value;
				break;
		}
	}

	public void runScripts() {
		// 後ろから走らせる
		int si = 8;
		while (--si >= 0) {
			int[] slot = scriptSlots[si];
			if (slot[0] == 0) continue;
			// runScripts runs right after updateAll in update, so a script that a rule started
			// this update runs its first instructions in the same update.
			runScript(slot);
		}
	}

	// Write bestStars, lastLevel and footer as one record
	public boolean saveRecord(int recordId) {
		ByteArrayOutputStream byteStream = null;
		DataOutputStream dataStream = null;
		boolean result = false;

		try {
			byteStream = new ByteArrayOutputStream();
			dataStream = new DataOutputStream(byteStream);
			dataStream.write(bestStars);
			dataStream.writeByte(lastLevel);
			dataStream.write(footer);
			// Record 1 holds this progress; records 2 and 3 hold running games written by
			// saveGame.
			GameMidlet.writeRecord(recordId, byteStream.toByteArray());
			result = true;
		} catch (Exception e) {
			result = false;
		}

		try {
			dataStream.close();
			byteStream.close();
		} catch (Exception ignored) {
		}

		return result;
	}


    boolean paused = false;
    public int stage;
    /**
     * 3 shorts per text item (see drawWrappedText).
     */
    short[] animStates= new short[30];
    String[] singleLine= new String[1];

    /**
     * Record layout, as written by saveRecord: bestStars, lastLevel, footer. The arrays must
     * already be sized by the campaign count from the data file.
     */
    public boolean loadProgress(int recordId){
        ByteArrayInputStream f = null;
        DataInputStream in = null;
        try{
            byte[] buffer=GameMidlet.readRecord(recordId);
            f = new ByteArrayInputStream(buffer);
            in = new DataInputStream(f);
            in.read(bestStars);            
            lastLevel=in.readByte();
            in.read(footer);
        }catch(Exception ex){
            return false;
        }finally{
            try{
                in.close();
                f.close();
            }catch(Exception ex){

            }
        }
        return true;
    }
    
    /**
     * Rebuilds the level data through reloadLevel, which leaves out the level's starting objects.
     * It then replaces objects, counters and visibility from the record. On any read error it
     * returns false, with the level only partly restored.
     */
    public boolean loadGame(int recordId){
        if(!reloadLevel(globalNames[currentTab][currentIndex])){
            return false;
        }
        initLayout();              
        resetStatArrays();
        healthCounts=new short[points.length];
        lastCounts=new short[points.length];
        Unit.costGrid=new byte[tileGrid.length][tileGrid[0].length];
                
        ByteArrayInputStream bais = null;
        DataInputStream in = null;
        
        try{
            byte [] buffer = GameMidlet.readRecord(recordId);
            bais = new ByteArrayInputStream(buffer);
            in = new DataInputStream(bais);


            // Maps saved ids to loaded objects. It is filled while the three lists are read, so
            // that targets and group members can be relinked afterwards.
            Hashtable ht = new Hashtable();

            buildings = new Vector();
            int count = in.readShort();
            for (int i = 0; i < count; i++) {
                Integer id = new Integer(in.readInt());
                Unit2 t = new Unit2(this,in);
                ht.put(id, t);
                buildings.addElement(t);
                // reloadLevel built a fresh grid with no region bits, so each loaded building
                // marks its tiles again.
                markRegionFlag(t.tileX, t.tileY, t.rightEdge, t.bottomEdge);

            }

            units = new Vector();
            int unitCount = in.readShort();
            for (int i = 0; i < unitCount; i++) {              
                Integer id = new Integer(in.readInt());
                Unit c = new Unit(this,in);
                ht.put(id, c);
                units.addElement(c);
            }

            effects = new Vector();
            count = in.readShort();
            for (int i = 0; i < count; i++) {
                Integer id = new Integer(in.readInt());
                Structure e = new Structure(this,in);
                ht.put(id, e);
                effects.addElement(e);
                // Writes the zone type into the zone's tiles, where findZoneAt, canOccupy and
                // hasTileType read it.
                setTileValue(e.type, e.tileX, e.tileY, e.rightEdge, e.bottomEdge);
            }

            // resolve saved target ids to the loaded objects
            for (int i=0;i<unitCount;i++){
                Unit c=(Unit)units.elementAt(i);
                c.target=ht.get(c.target);
            }
            
            for (int i=0;i<unitCount;i++){
                Unit c=(Unit)units.elementAt(i);
                // Units that were in state 1 or 2 set out again toward their first saved waypoint.
                // -1 in either coordinate means there is none.
                if ((c.state==1 || c.state==2) && c.path!=null){
                    int x=c.path[0][0];
                    int y=c.path[0][1];
                    if (x!=-1 && y!=-1){                            
                        c.moveTo(x,y,c.speed);
                    }
                }
            }  

            events = new Vector();
            int len = in.readShort();
            for (int i = 0; i < len; i++) {
                int[] arr = new int[2];
                arr[0] = in.readByte();
                arr[1] = in.readByte();
                events.addElement(arr);
            }

            // One row per side, sized by the reloaded level's header.
            for (int i = 0; i < hpValues.length; i++) {                
                readShorts(in,hpValues[i],0);
            }
            
            elapsedMs = in.readLong();
            
            readShorts(in,levels,0);
            readShorts(in,scrollY,0);            
            readShorts(in,cameraX,0);
            
            for (int i = 0; i < cameraTiles.length; i++) {                
                readShorts(in,cameraTiles[i],0);
            }
            
            
            readShorts(in,buildingCounts,0);           
            for (int i = 0; i < buildingStatsByTeam.length; i++) {                
                readShorts(in,buildingStatsByTeam[i],0);
            }            
            readShorts(in,buildingValues,0);
            frameCounter = in.readInt();
            
            in.read(flagBytes);
            for(int i=0;i<points.length;i++){
                points[i][0]=in.readShort();
                points[i][1]=in.readShort();
            }
            
            readShorts(in,healthCounts,0);           
            readShorts(in,lastCounts,0);
            
            byte len4=in.readByte();
            blobCount=in.readInt();
            
            for (int i=0;i<len4;i++){                
                for(int j=0;j<13;j++){
                    // Saved slots are loaded into slots 0 upward rather than their old positions,
                    // so after a load runScripts may visit them in a different order.
                    scriptSlots[i][j]=in.readInt();
                }
            }
            
            for (int i=len4;i<8;i++){
                scriptSlots[i][0]=0;
            }
            

            
            cursorX=in.readByte();
            cursorRow=in.readByte();
            
           
            groups= new Vector[4];
            for (int j=0;j<4;j++){
                Vector t= new Vector();
                groups[j]= t;
                int size = in.readByte();
                while(--size>=0){
                    int id = in.readInt();
                    // Ids with no object in this record are dropped from the group.
                    Object c = ht.get(new Integer(id));
                    if(c!=null){
                        t.addElement(c);
                    }
                }
            }
            
            // tile flag bits, packed four tiles per byte
            int w=tileGrid[0].length;
            int h=tileGrid.length;
            len4 =0;
            // c = -2 forces a byte read on the first tile of every row, matching the row-aligned
            // bytes written by saveGame.
            int c = -2;
            for(int i = 0;i<h;i++){
                for(int j=0;j<w;j++){
                    if(c < 0){
                        len4 = in.readByte();
                        c = 6;
                    }
                    // Only the two visibility bits come from the record; the other flag bits keep
                    // their values.
                    tileGrid[i][j][3]&=(~3);
                    tileGrid[i][j][3]|=(byte)(3&(len4>>c));
                    c-=2;
                }
                c=-2;
            }
                
        }catch(Exception ex){
            return false;
        }finally{
            try{
                in.close();
                bais.close();
            }catch(Exception ex){}
        }
        return true;
        
    }
    
    /**
     * Writes the running level into record recordId. loadGame reads the same fields back in the
     * same order: buildings, units and zones (each a count, then an id and a body per object);
     * upgrade pairs; every side's resources; elapsed time; statistics; the frame counter;
     * objective flags; rule state; threshold totals; active script slots; the cursor; groups;
     * visibility bits. A change on one side must be mirrored on the other.
     */
    public boolean saveGame(int recordId){
        
        ByteArrayOutputStream f = null;
        DataOutputStream out = null;
        try{
            f = new ByteArrayOutputStream();
            out= new DataOutputStream(f);
            int len2= buildings.size();
            out.writeShort(len2);
            for (int i=0;i<len2;i++){
                Unit2 t=(Unit2)buildings.elementAt(i);                
                // Ids are hashCode values. They only link unit targets and group members back to
                // objects within this one record.
                out.writeInt(t.hashCode());
                t.save(out);                
            }
            
            len2= units.size();
            out.writeShort(len2);
            for (int i=0;i<len2;i++){
                Unit c = (Unit) units.elementAt(i);
                out.writeInt(c.hashCode());
                c.writeState(out);
            }
            
            len2 = effects.size();
            out.writeShort(len2);
            for (int i=0;i<len2;i++){
                Structure e = (Structure) effects.elementAt(i);
                out.writeInt(e.hashCode());
                e.save(out);
            }            

            len2 = events.size();
            out.writeShort(len2);
            for (int i = 0; i < len2; i++) {
                int[] arr = (int[]) events.elementAt(i);
                // Each pair is written as two single bytes, so side and upgrade ids must fit in a
                // signed byte.
                out.writeByte(arr[0]);
                out.writeByte(arr[1]);
            }          
                        
            for (int i = 0; i < hpValues.length; i++) {
                writeShorts(out,hpValues[i]);
            }
            out.writeLong(elapsedMs);            
            
            writeShorts(out,levels);
            writeShorts(out,scrollY);           
            writeShorts(out,cameraX);
            for (int i = 0; i < cameraTiles.length; i++) {
                writeShorts(out,cameraTiles[i]);
            }
           
            writeShorts(out,buildingCounts);
           
            for (int i = 0; i < buildingStatsByTeam.length; i++) {
                writeShorts(out,buildingStatsByTeam[i]);
            }
            
            writeShorts(out,buildingValues);
            out.writeInt(frameCounter);
            
            out.write(flagBytes);
            // Only each rule's enabled flag and delay are saved; the script id comes from the
            // level data.
            for(int i=0;i<points.length;i++){
               out.writeShort(points[i][0]);
               out.writeShort(points[i][1]);
            }
            writeShorts(out,healthCounts);
            writeShorts(out,lastCounts);            
            len2=countActiveScripts();
            // The slot count comes first, and blobCount sits between it and the slots.
            out.writeByte(len2);
            out.writeInt(blobCount);

            for (int i = 0; i < 8; i++) {
                int[] arr=scriptSlots[i];
                if (arr[0] == 1) {
                    for(int j=0;j<13;j++){
                        out.writeInt(arr[j]);
                    }
                }
            }
   
            out.writeByte(cursorX);
            out.writeByte(cursorRow);
            
            for (int i=0;i<4;i++){                
                Vector t=groups[i];                
                len2 = t.size();
                // Group sizes are written as one byte. The code that fills groups keeps unit
                // groups at 15 or fewer.
                out.writeByte(len2);
                for (int j=0;j<len2;j++){
                    Object c=t.elementAt(j);
                    out.writeInt(c.hashCode());
                }
            }
            //save tile values
            int w=tileGrid[0].length;
            int h=tileGrid.length;
            len2 =0;
            // Two visibility bits per tile, four tiles per byte, with the first tile in bits 6 and
            // 7. Each row ends with a flush, so every row starts on a byte boundary. Example: a
            // row of 5 tiles takes 2 bytes, and the second byte holds only the fifth tile, in its
            // top bits.
            int c = 6;
            for(int i = 0;i<h;i++){
                for(int j=0;j<w;j++){
                    len2|=(3&(tileGrid[i][j][3]))<<c;
                    c-=2;
                    if(c < 0 || j >= w-1){
                        out.writeByte(len2);
                        len2 = 0;
                        c = 6;
                    }
                }
            }
     
            GameMidlet.writeRecord(recordId, f.toByteArray());
        }catch(Exception ex){
            return false;
        }finally{
            try{
                out.close();
                f.close();
            }catch(Exception ex){}
        }
        return true;
        
    }

   /**
    * Screen state, separate from the in-game panel mode set by changeState. States: 1 start-up
    * loading, 2 splash slides, 3 exit, 5 level load, 6 play, 7 minimap, 8 message, 9 saved-game
    * load, 10 scrolling text, 11 error text.
    */
   public void setState(int state){
      suspendState();
      this.state= state;
      enterState2();
   }

   /**
    * initialized is false while a state is being entered, so update and paint skip a half-prepared
    * state.
    */
   public void enterState2(){
      initialized= false;

      switch(state){
         case 1: {
            try{
               backBuffer= Image.createImage("/hgsplash.png");
            }catch(Exception e){
               ;
            }
            loader= new LoadTask(GameMidlet.canvas,1);
            (new Thread(loader)).start();
            deadline= -1;
         }break; // 1

         case 2: {
            backBuffer= null;
            GameMidlet.subMenuOpen=false;
            GameMidlet.triggerSound(0);
         }break; // 2

         case 5: {
            GameMidlet.stopAllSounds();
            loader= new LoadTask(GameMidlet.canvas,5);
            (new Thread(loader)).start();
         }break; // 5

         case 9: {
            GameMidlet.stopAllSounds();
            loader= new LoadTask(GameMidlet.canvas,9);
            (new Thread(loader)).start();            
         }break; // 9

         case 11: {
            GameMidlet.subMenuOpen=false;
         }break; // 11

         default:
            break;
      }

      initialized= true;
   }


   public void suspendState(){
      initialized= false;
   }

   public void update(){
      if(!initialized) return;

      switch(state){
         case 1: {
            if(loader!=null && loader.progress>=100){
               // Waits one second after loading reaches 100 before leaving the splash.
               if(deadline<0){
                  deadline= System.currentTimeMillis()+1000;
               }

               if (deadline< System.currentTimeMillis()) {
                  colorIndex= 0;
                  setState(4);
                  GameMidlet.openScene(7);
                  GameMidlet.subMenuOpen=true;
               }
            }
         }break; // 1

         case 2: {
            // Each slide shows for 3000 ms, and a frameTicks of 0 (set by a key press) moves on at
            // once. Slides run from /splash00.png up to the first missing number.
            if (System.currentTimeMillis()<frameTicks+3000 && frameTicks!=0){
               break;
            }
            frameTicks= System.currentTimeMillis();
            try{
               if(colorIndex<10){
                  backBuffer= Image.createImage("/splash0"+colorIndex+".png");
               }else{
                  backBuffer= Image.createImage("/splash"+colorIndex+".png");
               }
               colorIndex++;
            }catch(Exception ex){
               backBuffer= null;
               setState(4);
               GameMidlet.openScene(0);
               GameMidlet.subMenuOpen=true;
               break;
            }
         }break; // 2

         case 3:
            GameMidlet.instance.destroyApp(false);
            break;
         case 6:
         case 7:
            // While paused or in a menu the clock keeps resetting, so that time is not added to
            // elapsedMs.
            if (finished || GameMidlet.subMenuOpen){
               elapsedTicks= System.currentTimeMillis();
               break;
            }
            
            if (elapsedTicks!=0){
               elapsedMs+=System.currentTimeMillis()-elapsedTicks;               
            }            
            elapsedTicks= System.currentTimeMillis();

           /*-----------------------------------------------
            * Update Logic
            *-----------------------------------------------*/
            if(level>0) level--; else level=10;        
            
            // Bonuses are rebuilt before buildings, units and zones read them, and rules run just
            // before scripts.
            applyEffects();
            updateUnits();
            updateObjects();
            updateZones();
            updateEffects();
            updateAgents();
            refreshMarks();
            if (debugMode) markAll();
            animateTiles();
            refreshState();
            updateAll();
            runScripts();
                        
            
            // 0 means all objectives are done (or none exist), 1 that one has failed, and 2 that
            // some are still open.
            switch(summarizeFlags()){
            case 0:
                    // victory
                    quitAllowed=true;
                    // Win flow: this branch advances the level and shows the message. Closing the
                    // message shows the statistics (quitAllowed); closing those sets retry and
                    // returns to state 6. The next update then takes the retry branch into
                    // handleChoice.
                    if (!retry){
                        if(currentTab!=0 && currentTab!=1){
                            // The index moves past the last level when the campaign is complete.
                            // Progress is saved only while the index is still in range.
                            if (currentIndex<=globalNames[currentTab].length-1){
                                currentIndex++;
                            }
                            if (currentIndex<globalNames[currentTab].length){
                                if(currentIndex>bestStars[currentTab]){
                                    bestStars[currentTab]=(byte)currentIndex;
                                }
                                lastLevel=(byte)currentTab;
                                footer[currentTab]=(byte)currentIndex;
                                saveRecord(1);
                            }
                        }
                        showMessage(209,-1,-1);
                        GameMidlet.triggerSound(5);
                    }else{
                        quitAllowed=false;
                        retry=false;
                        handleChoice();
                    }
                    break;
            case 1:
                    // defeat
                    quitAllowed=true;
                    // Defeat follows the same message, statistics and retry path, and ends in
                    // goBack.
                    if (!retry){
                        showMessage(172,-1,-1);
                        GameMidlet.triggerSound(6);
                    }else{
                        quitAllowed=false;
                        retry=false;
                        goBack();
                    }
                    break;
            default:
               break;                    
            }
           
            frameCounter++;

         break; // 6,7

         default:
            break;
      }
   }

   /**
    * Each press first releases every other key, so only the newest key counts as held. In the
    * splash and loading states the press instead zeroes frameTicks, which makes the splash
    * slideshow move on at once.
    */
   protected synchronized void keyPressed(int keyCode) {
        markAllKeysReleased();
        updateKeyStates();
        int action=-1;
        switch (keyCode) {
            case -1:
              action=0;
              break;
            case -3:
              action=1;
              break;
            case -4:
              action=2;
              break;
            case -2:
              action=3;
              break;
            case -5:
              action=4;
              break;
            case KEY_NUM0:
              action=5;
              break;
            case KEY_NUM1:
              action=6;
              break;
            case KEY_NUM2:
              action=7;
              break;
            case KEY_NUM3:
              action=8;
              break;
            case KEY_NUM4:
              action=9;
              break;
            case KEY_NUM5:
              action=10;
              break;
            case KEY_NUM6:
              action=11;
              break;
            case KEY_NUM7:
              action=12;
              break;
            case KEY_NUM9:
              action=14;
              break;
            case KEY_NUM8:
              action=13;
              break;
            case KEY_POUND:
              action=15;
              break;
            case KEY_STAR:
              action=16;
              break;
            case -6:
              action=18;
              break;
            case -7:
              action=17;
              break;
        }
        if (action>=0){
            if (state==2 || state==1){
                frameTicks=0;
            }else{
                keyHeld[action]=(byte)20;
                keyReleaseTimer[action]=0;
            }
        }
        // On the objective screen in play or message state, the raw key code is kept for
        // updateInput to pass to the midlet.
        if (finished && (state==6|| state==8)){
            GameMidlet.fireKeyCode=keyCode;
        }
   }

    protected void keyRepeated(int keyCode) {
    }
   
    protected void keyReleased(int keyCode) {
        switch (keyCode) {
            case -1:
                keyReleaseTimer[0] = 10;
                break;
            case -3:
                keyReleaseTimer[1] = 10;
                break;
            case -2:
                keyReleaseTimer[3] = 10;
                break;
            case -4:
                keyReleaseTimer[2] = 10;
                break;
            case -5:
                keyReleaseTimer[4] = 10;
                break;
            case -6:
              keyReleaseTimer[18] = (byte)10;
              break;
            case -7:
              keyReleaseTimer[17] = (byte)10;
              break;
            case KEY_NUM0:
                keyReleaseTimer[5] = 10;
                break;
            case KEY_NUM1:
                keyReleaseTimer[6] = 10;
                break;
            case KEY_NUM2:
                keyReleaseTimer[7] = 10;
                break;
            case KEY_NUM3:
                keyReleaseTimer[8] = 10;
                break;
            case KEY_NUM4:
                keyReleaseTimer[9] = 10;
                break;
            case KEY_NUM5:
                keyReleaseTimer[10] = 10;
                break;
            case KEY_NUM6:
                keyReleaseTimer[11] = 10;
                break;
            case KEY_NUM7:
                keyReleaseTimer[12] = 10;
                break;
            case KEY_NUM8:
                keyReleaseTimer[13] = 10;
                break;
            case KEY_NUM9:
                keyReleaseTimer[14] = 10;
                break;
            case KEY_POUND:
              keyReleaseTimer[15] = 10;
              break;
            case KEY_STAR:
              keyReleaseTimer[16] = 10;
              break;
        }
    }
    
    static void markAllKeysReleased() {
        for (int z = 0; z < keyReleaseTimer.length; z++) {
            keyReleaseTimer[z] = 10;
        }
    }
    
    /**
     * Turns key slots into action states. updateInput reads the states before calling this, so a
     * new press is reported for exactly one pass: the pass after the one that picks it up here.
     */
    static void updateKeyStates() {     
        for (int i = 0; i < shapeCount; i++) {
            short[] tower = itemDefinitions[i];
            int index = findTowerIndex(tower[0]);
            boolean firing = false;
            boolean downAlready = false;            
            for (int o = 3; o < tower.length; o++) {
                if (keyHeld[tower[o]] == 20) {
                    firing = true;
                } else {
                    if (keyHeld[tower[o]] == 30) {
                        downAlready = true;
                    }
                }
            }    
                  
            if (firing) {                
                frameStates[index] = 5;
                lastFireTime[index] = System.currentTimeMillis();             
            } else {
                if (downAlready) {
                    // Example: a key pressed at time t and then held is in state 15 until t + 500
                    // ms, then in state 10 on every later update.
                    if (lastFireTime[index] + tower[2] < System.currentTimeMillis()) {
                        frameStates[index] = 10;
                    } else {                        
                        frameStates[index] = 15;
                    }
                } else {
                    frameStates[index] = 0;
                }
            }      
        }
        // Slots move from 20 to 30 only after the action states are computed, so a fresh press
        // produces state 5 exactly once.
        for (int i=0;i<20;i++){
            if(keyHeld[i]==20){
                keyHeld[i]=30;//first time pressed to already down
            }
            if (keyReleaseTimer[i] == 10 || keyReleaseTimer[i]==40) {
                keyHeld[i]=10;
                keyReleaseTimer[i] = 0;
            }
        }
    }
    
    /**
     * Searches from the end, so with duplicate ids the last entry wins. Returns -1 when the id is
     * absent.
     */
    static int findTowerIndex(int key) {
        int Towerindex = -1;        
        for (int i = shapeCount - 1; i >= 0; i--) {
            if (key == itemDefinitions[i][0]) {
                Towerindex = i;
                break;
            }
        }
        return Towerindex;
    }
    
    /**
     * True for one pass on a fresh press, and on every pass while held past the delay if the
     * action repeats. Ids not in itemDefinitions are never reported pressed.
     */
    static boolean isKeyPressed(int key) {
        boolean down = false;
        int ix = findTowerIndex(key);
        if (ix>=0){            
            down = frameStates[ix]==5;
            if (!down){
                short[] t= itemDefinitions[ix];
                boolean isRapid = frameStates[ix]==10;
                if (isRapid)
                    down = t[1]==15;
            }
        }
        return down;
    }
    
    static int mapCode(int action) {
        int index = -1;
        for (int g = 0; g < keyCodeTable.length; g++) {
            if (keyCodeTable[g][0] == action) {
                index = keyCodeTable[g][1];
                break;
            }
        }
        return index;
    }

    /**
     * The inverse of keyPressed's slot mapping. Unknown slots give a value that is not in
     * keyCodeTable, so mapCode turns it into -1.
     */
    static int keyAction(int code) {
        switch (code) {
            case 0:
                return -1;
            case 1:
                return -3;
            case 2:
                return -4;
            case 3:
                return -2;
            case 4:
                return -5;
            case 5:
                return KEY_NUM0;
            case 6:
                return KEY_NUM1;
            case 7:
                return KEY_NUM2;
            case 8:
                return KEY_NUM3;
            case 9:
                return KEY_NUM4;
            case 10:
                return KEY_NUM5;
            case 11:
                return KEY_NUM6;
            case 12:
                return KEY_NUM7;
            case 13:
                return KEY_NUM8;
            case 14:
                return KEY_NUM9;
            case 15:
                return KEY_POUND;
            case 16:
                return KEY_STAR;
            case 17:
                return -7;
            case 18:
                return -6;
        }
        return -252645136;
    }

    /**
     * Example: action 1 has slots 0 and 6, which map to key codes -1 and KEY_NUM1 and so to text
     * ids 90 and 92. Returns null when the action is unknown or has no keys.
     */
    static int[] towerKeyIndexes(int towerId) {
        short[] tower = null;
        for (int i = 0; i < itemDefinitions.length; i++) {
            if (itemDefinitions[i][0] == towerId) {
                tower = itemDefinitions[i];
                break;
            }
        }
        if (tower == null) {
            return null;
        }
        int len = tower.length - 3;
        if (len == 0) {
            return null;
        }
        int[] ar = new int[len];
        for (int z = 0; z < ar.length; z++) {
            int action = keyAction(tower[3 + z]);
            ar[z] = mapCode(action);
        }
        return ar;
    }

    /**
     * itemBounds holds 10 shorts per item: [0] to [3] the clip rectangle, [4] flags, [5] visible,
     * [6] to [9] the area that flag 0x100 limits the clip to. Its 100 entries allow items 0 to 9.
     */
    public void drawItemString(String text, int x, int y, int item, Graphics g) {
        short flags = itemBounds[item * 10 + 4];
        short clipX = itemBounds[item * 10 + 0];
        short clipY = itemBounds[item * 10 + 1];
        int clipW = itemBounds[item * 10 + 2];
        int clipH = itemBounds[item * 10 + 3];
        // Flags: 1 left, 2 right, 4 centre, 8 vertical centre, 0x10 scroll, 0x20 wrap and clip to
        // the box, 0x40 vertical scroll, 0x80 outline, 0x100 limit to area, 0x200 shadow.
        boolean limited = (flags & 0x100) == 256;
        boolean outlined = (flags & 0x80) == 128;
        boolean shadowed = (flags & 0x200) == 512;
        if (limited) {
            // keep the clip inside the item's area
            short areaX = itemBounds[item * 10 + 6];
            short areaY = itemBounds[item * 10 + 7];
            int areaRight = areaX + itemBounds[item * 10 + 8];
            int areaBottom = areaY + itemBounds[item * 10 + 9];
            int right = clipX + clipW;
            int bottom = clipY + clipH;
            if (clipX < areaX) {
                clipX = areaX;
            }
            if (clipY < areaY) {
                clipY = areaY;
            }
            if (right > areaRight) {
                clipW -= right - areaRight;
            }
            if (bottom > areaBottom) {
                clipH -= bottom - areaBottom;
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
        // Text is drawn one pixel lower than asked.
        y++;
        if (outlined) {
            int color = g.getColor();
            g.setColor(3);
            g.drawString(text, x + 1, y + 1, 20);
            g.drawString(text, x + 1, y, 20);
            g.drawString(text, x + 1, y - 1, 20);
            g.drawString(text, x, y + 1, 20);
            g.drawString(text, x, y - 1, 20);
            g.drawString(text, x - 1, y + 1, 20);
            g.drawString(text, x - 1, y, 20);
            g.drawString(text, x - 1, y - 1, 20);
            g.setColor(color);
            g.drawString(text, x, y, 20);
        } else if (shadowed) {
            int color = g.getColor();
            g.setColor(3);
            g.drawString(text, x + 1, y + 1, 20);
            g.setColor(color);
            g.drawString(text, x, y, 20);
        } else {
            g.drawString(text, x, y, 20);
        }
    }

    public void setItemVisible(int item, boolean visible) {
        if (visible) {
            itemBounds[item * 10 + 5] = 1;
        } else {
            itemBounds[item * 10 + 5] = 0;
        }
    }

    public void setItemArea(int item, int x, int y, int width, int height) {
        itemBounds[item * 10 + 6] = (short) x;
        itemBounds[item * 10 + 7] = (short) y;
        itemBounds[item * 10 + 8] = (short) width;
        itemBounds[item * 10 + 9] = (short) height;
    }

    public void setItemBounds(int item, int x, int y, int width, int height, int flags) {
        itemBounds[item * 10 + 0] = (short) x;
        itemBounds[item * 10 + 1] = (short) y;
        itemBounds[item * 10 + 2] = (short) width;
        itemBounds[item * 10 + 3] = (short) height;
        itemBounds[item * 10 + 4] = (short) flags;
        setItemVisible(item, true);
    }

    public void setAnimState(int anim, int first, int second) {
        animStates[anim * 3 + 0] = (short) first;
        animStates[anim * 3 + 1] = (short) second;
        animStates[anim * 3 + 2] = 0;
    }

    public void drawItemText(String text, int item, Font font, Graphics g) {
        if (itemBounds[item * 10 + 5] == 1) {
            String[] lines;
            // flag 0x20 wraps the text to the item's width
            if ((itemBounds[item * 10 + 4] & 0x20) == 32) {
                lines = GameMidlet.wrapText(text, font, itemBounds[item * 10 + 2], 0);
            } else {
                // singleLine is one shared array, so the line it holds is only valid until the
                // next call.
                lines = singleLine;
                lines[0] = text;
            }
            drawWrappedText(lines, item, font, g);
        }
    }


    public void drawWrappedText(String[] lines, int index, Font font, Graphics graphics) {
        if (itemBounds[index * 10 + 5] == 1) {
            short flags = itemBounds[index * 10 + 4];
            short left = itemBounds[index * 10];
            int top = itemBounds[index * 10 + 1];
            short width = itemBounds[index * 10 + 2];
            short height = itemBounds[index * 10 + 3];
            int lineHeight = font.getHeight();
            if ((flags & 8) == 8) {
                top += (height - lineHeight) / 2;
            }
            String[] textLines = lines;
            int totalHeight = textLines.length * lineHeight;
            int totalWidth = font.stringWidth(textLines[0]);
            int alignLeft = (flags & 1) == 1 ? 1 : 0;
            int alignRight = (flags & 2) == 2 ? 1 : 0;
            int alignCenter = (flags & 4) == 4 ? 1 : 0;
            int scrollable = (flags & 16) == 16 ? 1 : 0;
            int vScroll = (flags & 64) == 64 ? 1 : 0;
            int clipToBox = (flags & 32) == 32 ? 1 : 0;
            int drawX = 0;
            // animStates per item: [0] and [1] scroll steps, [2] current offset, all set by
            // setAnimState.
            int animating = animStates[index * 3] != 0 ? 1 : 0;
            int maxWidth = 0;
            short scrollA = animStates[index * 3];
            short scrollB = animStates[index * 3 + 1];
            int overflow = 0;
            int wrapGap = -1;

            scroll:
            {
                if (vScroll == 0) {
                    if (scrollable == 0) {
                        break scroll;
                    }

                    int maxOffset = totalWidth - width + 20;
                    int offset = animStates[index * 3 + 2];
                    if (offset < 0) {
                        offset = -offset;
                    }

                    if (totalWidth > width) {
                        overflow = 1;
                        if (offset >= maxOffset) {
                            // Past the end of the scroll, a second copy is drawn wrapGap pixels
                            // on, 20 pixels after the text, so the text loops.
                            wrapGap = totalWidth + 20;
                        }
                    } else if (scrollB == 0) {
                        animStates[index * 3 + 2] = 0;
                    }

                    if (totalHeight > height) {
                        overflow = 1;
                        if (totalHeight <= offset) {
                            animStates[index * 3 + 2] = (short) height;
                        }
                    } else if (scrollA == 0) {
                        animStates[index * 3 + 2] = 0;
                    }
                } else {
                    if (scrollable == 0) {
                        break scroll;
                    }

                    if (totalWidth > width) {
                        overflow = 1;
                    } else if (scrollB == 0) {
                        animStates[index * 3 + 2] = 0;
                    }

                    if (totalHeight > height) {
                        overflow = 1;
                    } else if (scrollA == 0) {
                        animStates[index * 3 + 2] = 0;
                    }
                }
            }

            if (vScroll != 0 && overflow != 0) {
                short scrollPos = animStates[index * 3 + 2];
                int extent = height - totalHeight;
                itemState[index * 1 + 0] = 0;
                if (scrollPos < extent) {
                    animStates[index * 3 + 2] = (short) extent;
                    itemState[index * 1 + 0] = 1;
                }

                if (scrollPos > 0) {
                    animStates[index * 3 + 2] = 0;
                    itemState[index * 1 + 0] = 2;
                }
            }

            graphics.setFont(font);

            for (int lineIndex = 0; lineIndex < textLines.length; ++lineIndex) {
                int lineWidth = font.stringWidth(textLines[lineIndex]);
                if (lineWidth > maxWidth) {
                    maxWidth = lineWidth;
                }

                if (alignLeft != 0) {
                    drawX = left;
                } else if (alignRight != 0) {
                    drawX = left + (width - lineWidth);
                } else if (alignCenter != 0) {
                    drawX = left + (width - lineWidth >> 1);
                    if (drawX < itemBounds[index * 10]) {
                        drawX = itemBounds[index * 10];
                    }
                }

                int lineY = top;
                if (animating != 0) {
                    scrollA = animStates[index * 3];
                    if (scrollA != 0) {
                        drawX += animStates[index * 3 + 2];
                        if (lineWidth > width && drawX + wrapGap <= itemBounds[index * 10] && wrapGap != -1) {
                            animStates[index * 3 + 2] = 0;
                        }
                    }
                } else {
                    lineY += animStates[index * 3 + 2];
                }

                boolean visible = true;
                if (clipToBox != 0) {
                    int lineTop = lineY + lineIndex * lineHeight;
                    if (lineTop < top) {
                        visible = false;
                    }

                    if (lineTop + lineHeight > top + height) {
                        visible = false;
                    }
                }

                if (visible) {
                    drawItemString(textLines[lineIndex], drawX, lineY + lineIndex * lineHeight, index, graphics);
                    if (wrapGap > 0) {
                        this.drawItemString(textLines[lineIndex], drawX + wrapGap, lineY + lineIndex * lineHeight, index, graphics);
                    }
                }
            }

            if (overflow != 0) {
                int textWidth = font.stringWidth(textLines[0]);
                if (vScroll == 0) {
                    if (scrollA != 0) {
                        animStates[index * 3 + 2] += scrollA;
                    } else {
                        animStates[index * 3 + 2] += scrollB;
                    }
                }
            }

        }
    }

    public GameCanvas(GameMidlet owner) {
        this.owner = owner;
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
    }

    public void paint(Graphics graphics) {
        if (this.initialized) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            int progress;
            switch (this.state) {
                case 1 ->
                    {
                        int centerX = screenWidth >> 1;
                        int lineH = fonts[1].getHeight();
                        progress = this.loader.progress;
                        if (progress > 100) {
                            progress = 100;
                        }

                        graphics.setClip(0, 0, screenWidth, screenHeight);

                        try {
                            graphics.setColor(colors[0]);
                        } catch (Exception e) {
                            graphics.setColor(16777215);
                        }

                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        if (backBuffer != null) {
                            graphics.drawImage(backBuffer, screenWidth / 2, screenHeight / 2, 3);
                        }

                        int textY = screenHeight - lineH - 2 * (screenHeight >> 4) + 0;
                        graphics.setColor(colors[3]);

                        try {
                            graphics.drawString(GameMidlet.getString(138), centerX, textY - lineH, 17);
                        } catch (Exception e) {
                        }

                        // The bar is half the screen wide and a sixteenth tall: on 176 by 208 it
                        // is 88 by 13, filled 85 * progress / 100 pixels.
                        int barY = textY + ((screenHeight >> 4 >> 1) - 0 + 0);
                        graphics.drawRect(centerX - (screenWidth >> 1) / 2, barY, screenWidth >> 1, screenHeight >> 4);
                        graphics.fillRect(centerX + 2 - (screenWidth >> 1) / 2, barY + 2, ((screenWidth >> 1) - 3) * progress / 100, (screenHeight >> 4) - 3);
                    }
                case 2 -> {
                    graphics.setClip(0, 0, screenWidth, screenHeight);

                    try {
                        // colorIndex has already been advanced past the slide on show, hence the
                        // -1. On an error a fixed colour is used.
                        graphics.setColor(colors[0 + colorIndex - 1]);
                    } catch (Exception ex) {
                        graphics.setColor(16777215);
                    }

                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    if (backBuffer != null) {
                        graphics.drawImage(backBuffer, screenWidth / 2, screenHeight / 2, 3);
                    }
                }
                case 5, 9 -> {
                    int centerX = screenWidth >> 1;
                    int lineH = fonts[1].getHeight();
                    progress = this.loader.progress;
                    if (progress > 100) {
                        progress = 100;
                    }

                    graphics.setClip(0, 0, screenWidth, screenHeight);

                    try {
                        graphics.setColor(colors[3]);
                    } catch (Exception e) {
                        graphics.setColor(0);
                    }

                    drawNineSlice(graphics, bgIndex, 0, 0, screenWidth, screenHeight);
                    int textY = screenHeight - lineH - 2 * (screenHeight >> 4) + 0;
                    graphics.setColor(colors[8]);
                    int idx = currentTab;
                    byte[] bytes = globalNames[idx];

                    try {
                        String[] lines;
                        if (currentTab == 1) {
                            lines = GameMidlet.wrapText(GameMidlet.getString(148), fonts[2], screenWidth - 36, 0);
                        } else {
                            int valueIndex = bytes[currentIndex];
                            lines = GameMidlet.wrapText(GameMidlet.getString(globalValues[valueIndex]), fonts[2], screenWidth - 36, 0);
                        }

                        // Texts of four or more lines start at the top; shorter texts sit just
                        // above the loading text.
                        if (lines.length >= 4) {
                            for (int row = 0; row < lines.length; ++row) {
                                graphics.drawString(lines[row], centerX, 0 + lineH * (row + 1), 17);
                            }
                        } else {
                            for (int row = 0; row < lines.length; ++row) {
                                graphics.drawString(lines[row], centerX, textY - lineH * 4 + lineH * row, 17);
                            }
                        }

                        graphics.drawString(GameMidlet.getString(138), centerX, textY - lineH, 17);
                    } catch (Exception e) {
                    }

                    int barY = textY + ((screenHeight >> 4 >> 1) - 0 + 0);
                    graphics.drawRect(centerX - (screenWidth >> 1) / 2, barY, screenWidth >> 1, screenHeight >> 4);
                    graphics.fillRect(centerX + 2 - (screenWidth >> 1) / 2, barY + 2, ((screenWidth >> 1) - 3) * progress / 100, (screenHeight >> 4) - 3);
                }
                case 6 -> {
                    if (!this.finished && !GameMidlet.subMenuOpen) {
                        this.paintScene(graphics);
                        this.drawStatusBar(graphics, animFrames[13], animFrames[14]);
                        this.paintScreen(graphics);
                    }
                }
                case 7 -> {
                    if (!this.finished && !GameMidlet.subMenuOpen) {
                        this.drawMinimap(graphics, (screenWidth - this.mapWidthPx) / 2, (screenHeight - this.mapHeightPx) / 2, true);
                    }
                }
                case 8 -> {
                    if (!this.finished && !GameMidlet.subMenuOpen) {
                        this.paintScene(graphics);
                        this.drawStatusBar(graphics, animFrames[13], animFrames[14]);
                        this.paintMessage(graphics);
                    }
                }
                case 10 -> {
                    if (!this.finished && !GameMidlet.subMenuOpen) {
                        this.paintScrollable(graphics);
                    }
                }
                case 11 -> {
                String[] lines = GameMidlet.wrapText(GameMidlet.getString(61), graphics.getFont(), screenWidth, 0);
                graphics.setColor(-1);
                int y = 0;

                    for (int row = 0; row < lines.length; ++row) {
                        graphics.drawString(lines[row], 0, y, 20);
                        y += graphics.getFont().getHeight();
                    }
                }
            }

            if (this.ready) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(colors[3]);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                String title = GameMidlet.getString(211);
                String message = (new StringBuffer()).append(title).append("\n").append(GameMidlet.getString(212)).toString();
                message = (new StringBuffer()).append(message).append(" ").append(GameMidlet.getString(102)).toString();
                Font font = fonts[1];
                graphics.setColor(colors[0]);
                // Flags 44: wrapped, vertically centred, centred.
                this.setItemBounds(3, 0, 0, screenWidth, screenHeight, 44);
                this.drawItemText(message, 3, font, graphics);
            } else if (this.finished && !GameMidlet.subMenuOpen) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                this.drawNineSlice(graphics, this.bgIndex, 0, 0, screenWidth, screenHeight);
                int x = this.baseX;
                int y = this.baseY;
                int lineY = 0;
                lineY += fonts[1].getHeight();
                String title = GameMidlet.getString(211);
                this.drawShadowText(graphics, title, screenWidth / 2 - fonts[1].stringWidth(title) / 2, lineY, 16777215, 2247429, 1);
                lineY += fonts[1].getHeight();
                title = (new StringBuffer()).append(GameMidlet.getString(212)).append(" ").append(GameMidlet.getString(102)).toString();
                this.drawShadowText(graphics, title, screenWidth / 2 - fonts[1].stringWidth(title) / 2, lineY, 16777215, 2247429, 1);
                lineY += 0;
                x = this.baseX;
                y = this.baseY;
                short[] frameData = frameTable2[this.keyStart];
                int lineIndex = 0;

                for (progress = 0; progress < this.flagBytes.length; ++progress) {
                    if (this.scrollOffset <= lineIndex && lineIndex < this.visibleRows + this.scrollOffset) {
                        frameIndexes[this.keyStart] = 0;
                        if (this.flagBytes[progress] != 1) {
                            frameIndexes[this.keyStart] = 1;
                        }

                        spriteX[this.keyStart] = (short) x;
                        spriteY[this.keyStart] = (short) (y + (fonts[1].getHeight() - frameData[4]) / 2 - 2);
                        this.drawSpriteClipped(graphics, this.keyStart, 0, 0, screenWidth, screenHeight);
                    }

                    for (int col = 0; col < this.rows[progress].length; ++col) {
                        if (this.scrollOffset <= lineIndex && lineIndex < this.visibleRows + this.scrollOffset) {
                            this.drawShadowText(graphics, this.rows[progress][col], x + this.fontHeightSmall, y, 5689101, 2247429, 1);
                            y += this.fontHeight;
                        }

                        ++lineIndex;
                    }

                    y += 0;
                }

                if (this.scrollOffset > 0) {
                    frameIndexes[this.arrowIndex] = 4;
                    spriteX[this.arrowIndex] = (short) (screenWidth / 2 - frameTable2[this.arrowIndex][3]);
                    spriteY[this.arrowIndex] = (short) (screenHeight - frameTable2[this.arrowIndex][4] - frameTable2[this.bgIndex][4] / 2);
                    this.drawSpriteClipped(graphics, this.arrowIndex, 0, 0, screenWidth, screenHeight);
                }

                progress = 0;

                for (int t = 0; t < this.rows.length; ++t) {
                    progress += this.rows[t].length;
                }

                if (this.visibleRows + this.scrollOffset < progress) {
                    frameIndexes[this.arrowIndex] = 3;
                    spriteX[this.arrowIndex] = (short) (screenWidth / 2);
                    spriteY[this.arrowIndex] = (short) (screenHeight - frameTable2[this.arrowIndex][4] - frameTable2[this.bgIndex][4] / 2);
                    this.drawSpriteClipped(graphics, this.arrowIndex, 0, 0, screenWidth, screenHeight);
                }
            }
        }

        if (GameMidlet.subMenuOpen) {
            if (frameIndexes != null) {
                this.drawScene(graphics);
            }

            GameMidlet.drawMenu(graphics);
        }
    }

    /**
     * busy means the pause dialog is up; then only action 25, which closes it, is looked at.
     * loading blocks game keys while a level loads.
     */
    void updateInput() {
        if (!this.busy) {
            if (!this.loading) {
                if (isKeyPressed(13) && !GameMidlet.subMenuOpen && this.state != 11) {
                    if (this.mode != -1) {
                        switch(this.mode) {
                        case 0:
                        case 2:
                        case 3:
                            this.changeState(-1);
                            this.eventQueue = new Vector();
                            this.currentRegion = null;
                            break;
                        case 1:
                        case 4:
                        case 5:
                            this.changeState(this.pendingParam);
                        }
                    } else if (!this.quitAllowed) {
                        GameMidlet.sceneHistory.removeAllElements();
                        GameMidlet.openScene(6);
                        GameMidlet.subMenuOpen = true;
                    }
                } else if (isKeyPressed(11) && !GameMidlet.subMenuOpen) {
                    this.finished = !this.finished;
                    if (this.finished) {
                        GameMidlet.stopAllSounds();
                        this.scrollOffset = 0;
                    } else {
                        GameMidlet.triggerSound(2);
                    }
                } else if (!this.finished && !GameMidlet.subMenuOpen) {
                //菜单未打开，系统不是处于菜单操作状态，游戏场景中的按键
                    switch(this.state) {
                    case 6:
                        if (!this.finished && !GameMidlet.subMenuOpen) {
                            this.handleInput();
                        }
                        break;
                    case 7:
                        if (!this.finished && !GameMidlet.subMenuOpen) {
                            this.moveCursor();
                        }
                        break;
                    case 8:
                        if (!this.finished && !GameMidlet.subMenuOpen) {
                            this.updateMessage();
                        }
                        break;
                    case 10:
                        if (!this.finished && !GameMidlet.subMenuOpen) {
                            this.updateScrollable();
                        }
                        break;
                    case 11:
                        if (isKeyPressed(12) || isKeyPressed(13) || isKeyPressed(9) || isKeyPressed(10)) {
                            GameMidlet.executeCommand(2);
                        }
                    }
                } else if (this.finished && !GameMidlet.subMenuOpen) {
                    if (isKeyPressed(1) && this.scrollOffset > 0) {
                        --this.scrollOffset;
                    }

                    if (isKeyPressed(2)) {
                        int total = 0;

                        for(int t = 0; t < this.rows.length; ++t) {
                            total += this.rows[t].length;
                        }

                        if (this.scrollOffset + this.visibleRows < total) {
                            ++this.scrollOffset;
                        }
                    }
                }
            }
        } else if (!GameMidlet.subMenuOpen && isKeyPressed(25)) {
            this.exitDialog();
        }

        if (GameMidlet.subMenuOpen) {
            if (isKeyPressed(21)) {
                GameMidlet.moveDownSelection();
            }

            if (isKeyPressed(20)) {
                GameMidlet.moveUpSelection();
            }

            if (isKeyPressed(23)) {
                if (GameMidlet.leftSoftCommand >= 0) {
                    GameMidlet.executeCommand(GameMidlet.leftSoftCommand);
                } else {
                    GameMidlet.activateItem();
                }
            }

            if (isKeyPressed(22)) {
                GameMidlet.activateItem();
            }

            if (isKeyPressed(24)) {
                if (GameMidlet.rightSoftCommand >= 0) {
                    GameMidlet.executeCommand(GameMidlet.rightSoftCommand);
                } else {
                    GameMidlet.goBack();
                }
            }
        } else if (this.finished && GameMidlet.fireKeyCode != -5 && (this.state == 6 || this.state == 8)) {
            GameMidlet.handleKey(GameMidlet.fireKeyCode);
            GameMidlet.fireKeyCode = -5;
        }

        synchronized (this) { // keyPressed changes the same key states on the event thread
            updateKeyStates();
        }
    }

    public void hideNotify() {
        this.pauseGame();
    }

    public void showNotify() {
    }

    /**
     * After the pause dialog, the menu it replaced comes back; with scene 6 the canvas stays busy.
     */
    public void exitDialog() {
        this.busy = false;
        if (this.ready) {
            GameMidlet.subMenuOpen = true;
            if (GameMidlet.currentScene == 6) {
                this.busy = true;
            }

            if (GameMidlet.currentScene != 7) {
                GameMidlet.triggerSound(1);
            }
        } else {
            GameMidlet.subMenuOpen = false;
            if (this.finished) {
                GameMidlet.stopAllSounds();
            } else {
                GameMidlet.triggerSound(2);
            }
        }

        this.ready = false;
    }

    /**
     * Runs when the canvas is hidden. With no menu open and no dialog up, it switches to the
     * objective screen. Otherwise it closes the menu and raises the pause dialog, which stops
     * updates until exitDialog.
     */
    public void pauseGame() {
        if (this.state != 1) {
            if (!GameMidlet.subMenuOpen && !this.ready) {
                this.finished = true;
                GameMidlet.stopAllSounds();
            } else {
                this.busy = true;
                GameMidlet.subMenuOpen = false;
                this.ready = true;
                GameMidlet.stopAllSounds();
            }
        }
    }

    /**
     * Each pass reads input, updates unless a dialog is up, paints, then sleeps so that passes
     * start at least 50 ms apart, at most 20 per second. Counts given "per update" elsewhere are
     * in these passes.
     */
    public void run() {
        while(this.running) {
            this.updateInput();
            if (!this.busy) {
                this.update();
            }

            this.repaint();
            this.serviceRepaints();
            long elapsed = System.currentTimeMillis() - this.lastFrameTime;
            if (elapsed < 50L) {
                try {
                    Thread.sleep(50L - elapsed);
                } catch (Exception e) {
                }
            }

            this.lastFrameTime = System.currentTimeMillis();
        }

        // When the loop ends, actions still marked as freshly pressed are moved to
        // held-past-delay, so they do not fire later as new presses.
        for(int idx = 0; idx < shapeCount; ++idx) {
            int slot = findTowerIndex(itemDefinitions[idx][0]);
            if (frameStates[slot] == 5) {
                frameStates[slot] = 10;
            }
        }

    }

    /**
     * loading stays true for the whole action, so updateInput ignores game keys meanwhile.
     */
    public void processAction(int action) {
        this.loading = true;
        int saveKind;
        switch (action) {
            case 1:
                try {
                    this.loader.progress = 0;
                    GameMidlet.loadLangHeader();
                    String locale = System.getProperty("microedition.locale");
                    if (locale != null) {
                        locale = locale.toUpperCase();
                    }

                    GameMidlet.selectLanguage(locale);
                    this.loader.progress = 10;
                    this.loadGameData();
                    this.loader.progress = 50;
                    if (GameMidlet.recordStoreExists(1)) {
                        this.loadProgress(1);
                    }

                    this.loader.progress = 60;

                    for(saveKind = 0; saveKind < 6; ++saveKind) {
                        this.spawnEntity(saveKind, this.minEntityX());
                    }

                    this.initLayout();
                    this.reset();
                    this.markAllUsed();
                    this.loader.progress = 90;
                    GameMidlet.initSounds();
                } catch (Exception ex) {
                    this.loader.progress = 0;
                    this.setState(11);
                }
                break;
            case 5:
                this.prepareSave();
                if (this.loadLevel()) {

                    // A new level is saved right after loading: to record 3 for tab 0 and to
                    // record 2 for other tabs. Tab 1 is not saved.
                    if (currentTab != 1) {
                        if (currentTab != 0) {
                            lastLevel = currentTab;
                        }

                        footer[currentTab] = currentIndex;
                        this.saveRecord(1);
                        saveKind = 2;
                        if (currentTab == 0) {
                            saveKind = 3;
                        }
                        saveGame(saveKind);
                    }
                    GameMidlet.triggerSound(2);
                    this.setState(6);
                } else {
                    GameMidlet.openScene(72);
                    GameMidlet.subMenuOpen = true;
                }
                break;
            case 9:
                if (this.restoreLevel()) {
                    GameMidlet.triggerSound(2);
                    this.setState(6);
                } else {
                    GameMidlet.openScene(72);
                    GameMidlet.subMenuOpen = true;
                }
        }

        this.loading = false;
    }

	static long lastTime = 0L;
	public static short[][] shortTables;
	static int tickCount = 0;
	static int frameCount = 0;
	static int waitCount = 0;
	static int savedState;

	/**
	 * Power sources ([26] > 0) are always powered. Anything else needs a finished (order 0) source
	 * of the same owner within the source's radius plus range on both axes. Each axis uses the
	 * nearer of the left-left and right-right distances, and likewise top-top and bottom-bottom.
	 * Example: a source at columns 10 to 11 with radius 2 and a target at 13 to 14 give distances
	 * of 3 and 3, so range 1 or more reaches it.
	 */
	public boolean isPowered(int group, int typeId, int x, int y, int right, int bottom, int range )
	{
		if( this.buildingSprites[typeId][26] > 0 )
		{
			return true;
		} else
		{
			Vector vector = this.regionsOfGroup( group );

			for( int idx = 0; idx < vector.size(); ++idx )
			{
				Unit2 unit2 = (Unit2) vector.elementAt( idx );
				if( unit2.order == 0 && this.buildingSprites[unit2.type][26] > 0 )
				{
					int dx = x - unit2.tileX;
					int dx2 = right - unit2.rightEdge;
					int dy = y - unit2.tileY;
					int dy2 = bottom - unit2.bottomEdge;
					if( dx < 0 )
					{
						dx *= -1;
					}

					if( dx2 < 0 )
					{
						dx2 *= -1;
					}

					if( dy < 0 )
					{
						dy *= -1;
					}

					if( dy2 < 0 )
					{
						dy2 *= -1;
					}

					if( dx2 < dx )
					{
						dx = dx2;
					}

					if( dy2 < dy )
					{
						dy = dy2;
					}

					if( dx <= this.buildingSprites[unit2.type][26] + range && dy <= this.buildingSprites[unit2.type][26] + range )
					{
						return true;
					}
				}
			}

			return false;
		}
	}

	public int countUnitsAt(int owner, int type )
	{
		int count = 0;
		int size = this.buildings.size();

		for( int idx = 0; idx < size; ++idx )
		{
			Unit2 unit2 = (Unit2) this.buildings.elementAt( idx );
			if( unit2.owner == owner && unit2.type == type && unit2.isActive() )
			{
				++count;
			}
		}

		return count;
	}

	public int countMovableUnits(int owner, int type )
	{
		int count = 0;
		int size = this.buildings.size();

		for( int idx = 0; idx < size; ++idx )
		{
			Unit2 unit2 = (Unit2) this.buildings.elementAt( idx );
			if( unit2.owner == owner && unit2.type == type && unit2.isActive() && unit2.order != 1 )
			{
				++count;
			}
		}

		return count;
	}

	public int countUnitsOf(int owner )
	{
		int count = 0;
		int size = this.buildings.size();

		for( int idx = 0; idx < size; ++idx )
		{
			Unit2 unit2 = (Unit2) this.buildings.elementAt( idx );
			if( unit2.owner == owner && unit2.isActive() )
			{
				++count;
			}
		}

		return count;
	}

	public void updateUnits()
	{
		for( int idx = 0; idx < this.buildings.size(); ++idx )
		{
			( (Unit2) this.buildings.elementAt( idx ) ).update();
		}

	}

	public boolean removeUnit(Unit2 unit2, boolean remove )
	{
		for( int idx = 0; idx < this.buildings.size(); ++idx )
		{
			Unit2 candidate = (Unit2) this.buildings.elementAt( idx );
			if( unit2 == candidate )
			{
				int row = candidate.tileY;
				byte rightCol = candidate.rightEdge;
				byte bottomRow = candidate.bottomEdge;

				// clear the occupied bit on every tile the building covers
				while( row <= bottomRow )
				{
					for( int col = candidate.tileX; col <= rightCol; ++col )
					{
						this.tileGrid[row][col][3] = (byte) ( this.tileGrid[row][col][3] & ~4 );
					}

					++row;
				}

				if( remove )
				{
					this.buildings.removeElementAt( idx );
				}

				return true;
			}
		}

		return false;
	}

	public void addZone(int owner, int type, int col, int row )
	{
		Structure structure = new Structure( this, owner, type, col, row );
		this.effects.addElement( structure );
		this.setTileValue( type, structure.tileX, structure.tileY, structure.rightEdge, structure.bottomEdge );
	}

	public Structure findZoneAt(int col, int row )
	{
		if( this.tileGrid[row][col][2] > -1 )
		{
			for( int idx = 0; idx < this.effects.size(); ++idx )
			{
				Structure structure = (Structure) this.effects.elementAt( idx );
				if( col >= structure.tileX && col <= structure.rightEdge && row >= structure.tileY && row <= structure.bottomEdge )
				{
					return structure;
				}
			}
		}

		return null;
	}

	public void updateZones()
	{
		for( int idx = 0; idx < this.effects.size(); ++idx )
		{
			( (Structure) this.effects.elementAt( idx ) ).update();
		}

	}

	public boolean removeZone(Structure structure )
	{
		for( int idx = 0; idx < this.effects.size(); ++idx )
		{
			Structure candidate = (Structure) this.effects.elementAt( idx );
			if( structure == candidate )
			{
				int top = candidate.tileY;
				byte right = candidate.rightEdge;
				byte bottom = candidate.bottomEdge;

				while( top <= bottom )
				{
					for( int col = candidate.tileX; col <= right; ++col )
					{
						this.tileGrid[top][col][2] = -1;
					}

					++top;
				}

				this.effects.removeElementAt( idx );
				return true;
			}
		}

		return false;
	}

	/**
	 * Idle units (state 0) owned by first's owner within three tiles of it are all sent at target.
	 */
	public void callForHelp(Object first, Object target )
	{
		byte owner = 0;
		int minCol = 0;
		int minRow = 0;
		int maxCol = 0;
		int maxRow = 0;
		if( first instanceof Unit )
		{
			Unit unit = (Unit) first;
			minCol = unit.pixelX / this.tileWidth - 3;
			minRow = unit.pixelY / this.tileHeight - 3;
			maxCol = unit.pixelX / this.tileWidth + 3;
			maxRow = unit.pixelY / this.tileHeight + 3;
			owner = unit.ownerId;
		} else if( first instanceof Unit2 )
		{
			Unit2 unit2 = (Unit2) first;
			minCol = unit2.tileX - 3;
			minRow = unit2.tileY - 3;
			maxCol = unit2.rightEdge + 3;
			maxRow = unit2.bottomEdge + 3;
			owner = unit2.owner;
		}

		if( minCol < 0 )
		{
			minCol = 0;
		}

		if( minRow < 0 )
		{
			minRow = 0;
		}

		if( maxCol >= this.tileGrid[0].length )
		{
			maxCol = this.tileGrid[0].length - 1;
		}

		if( maxRow >= this.tileGrid.length )
		{
			maxRow = this.tileGrid.length - 1;
		}

		Vector units = this.objectsByTypeAndU( owner, 0 );
		Vector selected = new Vector();

		for( int idx = 0; idx < units.size(); ++idx )
		{
			Unit unit = (Unit) units.elementAt( idx );
			int col = unit.pixelX / this.tileWidth;
			int row = unit.pixelY / this.tileHeight;
			if( col >= minCol && col <= maxCol && row >= minRow && row <= maxRow )
			{
				selected.addElement( unit );
			}
		}

		if( selected.size() > 0 )
		{
			this.assignTarget( target, selected, -1 );
		}
	}

	public void updateEffects()
	{
		for( int idx = 0; idx < this.shots.size(); ++idx )
		{
			( (MovingSprite) this.shots.elementAt( idx ) ).update();
		}

	}

	public void drawEffects( Graphics g )
	{
		for( int idx = 0; idx < this.shots.size(); ++idx )
		{
			( (MovingSprite) this.shots.elementAt( idx ) ).paint( g );
		}

	}

	public void setCursorTile(int col, int row )
	{
		this.cursorX = (byte) col;
		this.cursorRow = (byte) row;
	}

	/**
	 * Centres the view on the cursor tile. Example: with a view 176 wide, 16-pixel tiles and
	 * cursor column 5, the origin is 88 - 8 - 80 = 0.
	 */
	public void updateCursorPixels()
	{
		this.pixelX = this.tileWidth * this.cursorX + this.tileWidth / 2;
		this.pixelY = this.tileHeight * this.cursorRow + this.tileHeight / 2;
		this.gridOriginX = (short) ( 0 + viewWidth / 2 - this.tileWidth / 2 - this.tileWidth * this.cursorX );
		this.gridOriginY = (short) ( viewX + viewHeight / 2 - this.tileHeight / 2 - this.tileHeight * this.cursorRow );
	}

	public int[] findNearestFreeTile(int col, int row, int kind )
	{
		int[] found = new int[]{ col, row };
		boolean done = this.canOccupy( col, row, kind );

		// search growing squares around the start tile
		for( int radius = 1; !done; ++radius )
		{
			int left = col - radius;
			int top = row - radius;
			int right = col + radius;
			int bottom = row + radius;
			if( left < 0 )
			{
				left = 0;
			}

			if( top < 0 )
			{
				top = 0;
			}

			if( right >= this.tileGrid[0].length )
			{
				right = this.tileGrid[0].length - 1;
			}

			if( bottom >= this.tileGrid.length )
			{
				bottom = this.tileGrid.length - 1;
			}

			int y = top;

			rows:
			while( y <= bottom )
			{
				int x = left;

				while( true )
				{
					if( x > right )
					{
						++y;
						continue rows;
					}

					if( this.canOccupy( x, y, kind ) )
					{
						found = new int[]{ x, y };
						done = true;
						break;
					}

					++x;
				}

				break;
			}

			// Returns null once a ring covering the whole map has found nothing.
			if( !done && left == 0 && top == 0 && right == this.tileGrid[0].length - 1 && bottom == this.tileGrid.length - 1 )
			{
				found = null;
				done = true;
			}
		}

		return found;
	}

	/**
	 * Starts at (col, row). If that tile is blocked, it steps diagonally toward the target tile
	 * until it reaches a usable tile or the target itself, which is returned even when blocked.
	 * The rings only decide when that walk begins.
	 */
	public int[] findNearestTileWithin(int targetCol, int targetRow, int col, int row, int kind )
	{
		int[] found = new int[]{ col, row };
		boolean done = this.canOccupy( col, row, kind );

		for( int radius = 1; !done; ++radius )
		{
			int left = targetCol - radius;
			int top = targetRow - radius;
			int right = targetCol + radius;
			int bottom = targetRow + radius;
			if( left < 0 )
			{
				left = 0;
			}

			if( top < 0 )
			{
				top = 0;
			}

			if( right >= this.tileGrid[0].length )
			{
				right = this.tileGrid[0].length - 1;
			}

			if( bottom >= this.tileGrid.length )
			{
				bottom = this.tileGrid.length - 1;
			}

			boolean insideFlag;
			if( left <= col && right >= col && top <= row && bottom >= row )
			{
				insideFlag = true;
			} else
			{
				insideFlag = false;
			}

			if( insideFlag )
			{
				// walk from the start tile toward the target until a usable tile is reached
				do
				{
					if( col > targetCol )
					{
						--col;
					} else if( col < targetCol )
					{
						++col;
					}

					if( row > targetRow )
					{
						--row;
					} else if( row < targetRow )
					{
						++row;
					}

					if( this.canOccupy( col, row, kind ) || col == targetCol && row == targetRow )
					{
						found = new int[]{ col, row };
						done = true;
					}
				} while( !done );
			}

			if( !done && left == 0 && top == 0 && right == this.tileGrid[0].length - 1 && bottom == this.tileGrid.length - 1 )
			{
				found = null;
				done = true;
			}
		}

		return found;
	}

	/**
	 * Building placement test: no building or object bit; visible ground unless requireFlag is
	 * nonzero; and kind listed for the tile's zone type (spawnData), or else for its terrain tile
	 * (tileLayers).
	 */
	public boolean hasTileType(int col, int row, int kind, int requireFlag )
	{
		if( col >= 0 && col < this.tileGrid[0].length && row >= 0 && row < this.tileGrid.length )
		{
			if( ( this.tileGrid[row][col][3] & 12 ) > 0 )
			{
				return false;
			} else if( requireFlag == 0 && ( this.tileGrid[row][col][3] & 3 ) == 0 )
			{
				return false;
			} else
			{
				byte[] allowed;
				if( this.tileGrid[row][col][2] != -1 )
				{
					allowed = this.spawnData[this.tileGrid[row][col][2]];
				} else
				{
					allowed = this.tileLayers[this.currentLayer][this.tileGrid[row][col][1]];
				}

				for( int k = 0; k < allowed.length; ++k )
				{
					if( allowed[k] == kind )
					{
						return true;
					}
				}

				return false;
			}
		} else
		{
			return false;
		}
	}

	/**
	 * True when some selected unit could stand on the tile.
	 */
	public boolean isAnyBuildingAt(int col, int row )
	{
		for( int idx = 0; idx < this.eventQueue.size(); ++idx )
		{
			if( this.canOccupy( col, row, ( (Unit) this.eventQueue.elementAt( idx ) ).typeId ) )
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * A tile suits unit kind when no building or object bit is set, any zone on it has a terrain
	 * class ([9]) the kind allows, and its layer-1 terrain class is in the kind's allowedTypes.
	 */
	public boolean canOccupy(int col, int row, int kind )
	{
		if( col >= 0 && col < this.tileGrid[0].length && row >= 0 && row < this.tileGrid.length )
		{
			return ( this.tileGrid[row][col][3] & 12 ) > 0 ? false : ( this.tileGrid[row][col][2] != -1 && !this.containsInTable( kind, this.buildingEntries[this.tileGrid[row][col][2]][9] ) ? false : this.containsInTable( kind, this.layerTiles[this.currentLayer][this.tileGrid[row][col][1]] ) );
		} else
		{
			return false;
		}
	}

	public boolean containsInTable(int kind, int value )
	{
		for( int j = 0; j < this.allowedTypes[kind].length; ++j )
		{
			if( this.allowedTypes[kind][j] == value )
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Menu modes 0, 2, 4 and 5 use the keys for their lists. Modes -1, 1 and 3 move the map cursor
	 * and act on what is under it.
	 */
	public void handleInput()
	{
		Unit2 unit2 = this.regionAt( this.cursorX, this.cursorRow );
		Unit unit = this.objectAt( this.cursorX, this.cursorRow );
		Structure structure = this.findZoneAt( this.cursorX, this.cursorRow );
		byte step;

		if( this.mode != -1 && this.mode != 3 && this.mode != 1 )
		{
			if( this.mode == 0 )
			{
				if( isKeyPressed( 1 ) && this.menuScroll > 0 )
				{
					--this.menuScroll;
				}

				// The limit is the line count minus the number of lines the panel shows below its
				// title.
				if( isKeyPressed( 2 ) && this.menuScroll < this.detailLines.length - ( ( this.blockCount - this.detailPadY * 2 ) / fonts[2].getHeight() - 1 ) )
				{
					++this.menuScroll;
				}

				if( isKeyPressed( 3 ) )
				{
					if( this.loadStage > 0 )
					{
						--this.loadStage;
					}

					this.refreshEntryDetail();
				}

				if( isKeyPressed( 4 ) )
				{
					if( this.loadStage < this.actionCodes.length - 1 )
					{
						++this.loadStage;
					}

					this.refreshEntryDetail();
				}

				if( isKeyPressed( 12 ) || isKeyPressed( 10 ) )
				{
					if( this.loadStage < this.countCategoryEntries( this.activeSide ) )
					{
						if( this.canBuild( 0, this.findCategoryEntry( this.activeSide, this.loadStage ) ) )
						{
							this.changeState( 1 );
						}
					} else if( this.canPay( 0, this.findActiveItem( this.loadStage - this.countCategoryEntries( this.activeSide ) ) ) )
					{
						this.changeState( 1 );
					}
				}
			} else if( this.mode == 2 )
			{
				if( isKeyPressed( 1 ) && this.menuScroll > 0 )
				{
					--this.menuScroll;
				}

				if( isKeyPressed( 2 ) && this.menuScroll < this.detailLines.length - ( ( this.blockCount - this.detailPadY * 2 ) / fonts[2].getHeight() - 1 ) )
				{
					++this.menuScroll;
				}

				if( isKeyPressed( 3 ) )
				{
					if( this.loadStage > 0 )
					{
						--this.loadStage;
					}

					this.refreshPageDetail();
				}

				if( isKeyPressed( 4 ) )
				{
					if( this.loadStage < this.actionCodes.length - 1 )
					{
						++this.loadStage;
					}

					this.refreshPageDetail();
				}

				if( isKeyPressed( 12 ) || isKeyPressed( 10 ) )
				{
					if( this.loadStage < this.countVisibleEntries( this.buildingLists[this.currentRegion.type] ) )
					{
						// Besides passing canProduce, at most 9 units of one type may be queued in
						// this building.
						if( this.canProduce( 0, this.findVisibleEntry( this.buildingLists[this.currentRegion.type], this.loadStage ) ) && this.actionCounts[this.loadStage] < 9 )
						{
							this.payUpkeep( 0, this.findVisibleEntry( this.buildingLists[this.currentRegion.type], this.loadStage ) );
							unit2.orders.addElement( new int[]{ 0, this.findVisibleEntry( this.buildingLists[this.currentRegion.type], this.loadStage ) } );
						}
					} else if( this.loadStage < this.countVisibleEntries( this.buildingLists[this.currentRegion.type] ) + this.countAvailableEntries( this.categorySubIds[this.currentRegion.type] ) )
					{
						// Side-wide upgrades (cellFlags [3] == 1) need canPlaceAt and funds.
						// Per-building upgrades need the building's own canStart and hasResources.
						if( this.cellFlags[this.findAvailableEntry( this.categorySubIds[this.currentRegion.type], this.loadStage - this.countVisibleEntries( this.buildingLists[this.currentRegion.type] ) )][3] == 1 && this.canPlaceAt( 0, this.findAvailableEntry( this.categorySubIds[this.currentRegion.type], this.loadStage - this.countVisibleEntries( this.buildingLists[this.currentRegion.type] ) ) ) && this.canAffordUpgrade( 0, this.findAvailableEntry( this.categorySubIds[this.currentRegion.type], this.loadStage - this.countVisibleEntries( this.buildingLists[this.currentRegion.type] ) ) ) || this.cellFlags[this.findAvailableEntry( this.categorySubIds[this.currentRegion.type], this.loadStage - this.countVisibleEntries( this.buildingLists[this.currentRegion.type] ) )][3] == 0 && this.currentRegion.canStart( this.findAvailableEntry( this.categorySubIds[this.currentRegion.type], this.loadStage - this.countVisibleEntries( this.buildingLists[this.currentRegion.type] ) ) ) && this.currentRegion.hasResources( this.findAvailableEntry( this.categorySubIds[this.currentRegion.type], this.loadStage - this.countVisibleEntries( this.buildingLists[this.currentRegion.type] ) ) ) )
						{
							this.payUpgrade( 0, this.findAvailableEntry( this.categorySubIds[this.currentRegion.type], this.loadStage - this.countVisibleEntries( this.buildingLists[this.currentRegion.type] ) ) );
							this.currentRegion.orders.addElement( new int[]{ 1, this.findAvailableEntry( this.categorySubIds[this.currentRegion.type], this.loadStage - this.countVisibleEntries( this.buildingLists[this.currentRegion.type] ) ) } );
						}
					} else
					{
						switch( this.actionCodes[this.loadStage] )
						{
							case 36:
								if( unit2.stamina < this.buildingMaxHp[unit2.type] )
								{
									unit2.resting = !unit2.resting;
									this.changeState( -1 );
								}
								break;
							case 37:
								if( unit2.order == 0 && unit2.isIdle() )
								{
									this.cursorX = unit2.tileX;
									this.cursorRow = unit2.tileY;
									Unit unit1 = unit2.pickUp();
									this.changeState( 3 );
									this.selectUnit( unit1 );
								}
								break;
							case 38:
								this.changeState( 5 );
								break;
							case 39:
								if( unit2.order == 0 )
								{
									this.changeState( 4 );
								}
						}
					}
				}
			} else if( this.mode == 4 )
			{
				if( isKeyPressed( 1 ) && this.menuScroll > 0 )
				{
					--this.menuScroll;
				}

				if( isKeyPressed( 2 ) && this.menuScroll < this.detailLines.length - ( ( this.blockCount - this.detailPadY * 2 ) / fonts[2].getHeight() - 1 ) )
				{
					++this.menuScroll;
				}

				if( isKeyPressed( 12 ) )
				{
					// The refund is added per resource and capped at current production.
					for( int idx = 0; idx < this.hpValues[0].length; ++idx )
					{
						this.hpValues[0][idx] += this.entryValues[idx];
						int max = this.sumProduction( 0, idx );
						if( this.hpValues[0][idx] > max )
						{
							this.hpValues[0][idx] = (short) max;
						}
					}

					this.currentRegion.stamina = this.currentRegion.minStamina;
					this.currentRegion.removeFromMap();
					this.buildingValues[this.currentRegion.type]++;
					this.changeState( -1 );
				}
			} else if( this.mode == 5 )
			{
				if( isKeyPressed( 1 ) && this.cursorSlot > 0 )
				{
					--this.cursorSlot;
				}

				if( isKeyPressed( 2 ) && this.cursorSlot < this.groups.length - 1 )
				{
					++this.cursorSlot;
				}

				// Keys 14 to 17 pick slots 0 to 3 and confirm in the same press.
				if( isKeyPressed( 12 ) || isKeyPressed( 10 ) || isKeyPressed( 14 ) || isKeyPressed( 15 ) || isKeyPressed( 16 ) || isKeyPressed( 17 ) )
				{
					if( isKeyPressed( 14 ) )
					{
						this.cursorSlot = 0;
					}

					if( isKeyPressed( 15 ) )
					{
						this.cursorSlot = 1;
					}

					if( isKeyPressed( 16 ) )
					{
						this.cursorSlot = 2;
					}

					if( isKeyPressed( 17 ) )
					{
						this.cursorSlot = 3;
					}

					// A group holds one building or up to 15 units. Units added to an existing
					// unit group merge into it; anything else replaces the group.
					if( this.groups[this.cursorSlot].size() > 0 )
					{
						if( this.groups[this.cursorSlot].elementAt( 0 ) instanceof Unit2 )
						{
							if( this.currentRegion != null )
							{
								this.groups[this.cursorSlot] = new Vector();
								this.groups[this.cursorSlot].addElement( this.currentRegion );
								this.changeState( -1 );
							} else if( this.eventQueue.size() > 0 )
							{
								this.groups[this.cursorSlot] = new Vector();

								for( int idx = 0; idx < this.eventQueue.size(); ++idx )
								{
									Unit unit1 = (Unit) this.eventQueue.elementAt( idx );
									if( !this.groups[this.cursorSlot].contains( unit1 ) && this.groups[this.cursorSlot].size() < 15 )
									{
										this.groups[this.cursorSlot].addElement( unit1 );
									}
								}

								this.changeState( 3 );
							}
						} else if( this.eventQueue.size() > 0 )
						{
							for( int idx = 0; idx < this.eventQueue.size(); ++idx )
							{
								Unit unit1 = (Unit) this.eventQueue.elementAt( idx );
								if( !this.groups[this.cursorSlot].contains( unit1 ) && this.groups[this.cursorSlot].size() < 15 )
								{
									this.groups[this.cursorSlot].addElement( unit1 );
								}
							}

							this.changeState( 3 );
						} else if( this.currentRegion != null )
						{
							this.groups[this.cursorSlot] = new Vector();
							this.groups[this.cursorSlot].addElement( this.currentRegion );
							this.changeState( -1 );
						}
					} else
					{
						this.groups[this.cursorSlot] = new Vector();
						if( this.currentRegion != null )
						{
							this.groups[this.cursorSlot].addElement( this.currentRegion );
							this.changeState( -1 );
						} else if( this.eventQueue.size() > 0 )
						{
							for( int idx = 0; idx < this.eventQueue.size(); ++idx )
							{
								Unit unit1 = (Unit) this.eventQueue.elementAt( idx );
								if( !this.groups[this.cursorSlot].contains( unit1 ) && this.groups[this.cursorSlot].size() < 15 )
								{
									this.groups[this.cursorSlot].addElement( unit1 );
								}
							}

							this.changeState( 3 );
						}
					}
				}
			}
		} else
		{
			// map cursor: jumps across the object under it, otherwise moves step pixels
			step = 12;
			if( isKeyPressed( 3 ) )
			{
				// Over a building, unit or zone, the cursor jumps 12 pixels past the object's left
				// edge, so a single press leaves it. In placement mode it moves a whole tile.
				if( unit2 != null && this.mode != 1 )
				{
					this.pixelX += unit2.tileX * this.tileWidth - this.pixelX - 12;
				} else if( unit != null && this.mode != 1 )
				{
					this.pixelX += unit.pixelX - unit.spriteWidth / 2 - this.pixelX - 12;
				} else if( structure != null && this.mode != 1 )
				{
					this.pixelX += structure.tileX * this.tileWidth - this.pixelX - 12;
				} else
				{
					if( this.mode == 1 )
					{
						step = this.tileWidth;
					}

					// Moves one pixel at a time, so the cursor stops exactly half a tile from the
					// map edge.
					for( int idx = 0; idx < step; ++idx )
					{
						if( this.pixelX > this.tileWidth / 2 )
						{
							--this.pixelX;
						}
					}
				}

				if( this.pixelX < this.tileWidth / 2 )
				{
					this.pixelX = this.tileWidth / 2;
				}
			}

			if( isKeyPressed( 4 ) )
			{
				if( unit2 != null && this.mode != 1 )
				{
					this.pixelX += ( unit2.rightEdge + 1 ) * this.tileWidth - this.pixelX;
				} else if( unit != null && this.mode != 1 )
				{
					this.pixelX += unit.pixelX + unit.spriteWidth / 2 - this.pixelX;
				} else if( structure != null && this.mode != 1 )
				{
					this.pixelX += ( structure.rightEdge + 1 ) * this.tileWidth - this.pixelX;
				} else
				{
					if( this.mode == 1 )
					{
						step = this.tileWidth;
					}

					for( int idx = 0; idx < step; ++idx )
					{
						// The right limit leaves room for the whole placement footprint.
						if( this.pixelX < this.tileGrid[0].length * this.tileWidth - this.tileWidth / 2 - ( this.cursorWidthCells - 1 ) * this.tileWidth )
						{
							++this.pixelX;
						}
					}
				}

				if( this.pixelX > this.tileGrid[0].length * this.tileWidth - this.tileWidth / 2 - ( this.cursorWidthCells - 1 ) * this.tileWidth )
				{
					this.pixelX = this.tileGrid[0].length * this.tileWidth - this.tileWidth / 2 - ( this.cursorWidthCells - 1 ) * this.tileWidth;
				}
			}

			// Vertical steps stay at 12 pixels, except in placement mode, where they are a whole
			// tile.
			if( this.mode == 1 )
			{
				step = this.tileHeight;
			}

			if( isKeyPressed( 1 ) )
			{
				if( unit2 != null && this.mode != 1 )
				{
					this.pixelY += unit2.tileY * this.tileHeight - this.pixelY - step;
				} else if( unit != null && this.mode != 1 )
				{
					this.pixelY += unit.pixelY - unit.spriteHeight / 2 - this.pixelY - step;
				} else if( structure != null && this.mode != 1 )
				{
					this.pixelY += structure.tileY * this.tileHeight - this.pixelY - step;
				} else
				{
					for( int idx = 0; idx < step; ++idx )
					{
						if( this.pixelY > this.tileHeight / 2 )
						{
							--this.pixelY;
						}
					}
				}

				if( this.pixelY < this.tileHeight / 2 )
				{
					this.pixelY = this.tileHeight / 2;
				}
			}

			if( isKeyPressed( 2 ) )
			{
				if( unit2 != null && this.mode != 1 )
				{
					this.pixelY += ( unit2.bottomEdge + 1 ) * this.tileHeight - this.pixelY;
				} else if( unit != null && this.mode != 1 )
				{
					this.pixelY += unit.pixelY + unit.spriteHeight / 2 - this.pixelY;
				} else if( structure != null && this.mode != 1 )
				{
					this.pixelY += ( structure.bottomEdge + 1 ) * this.tileHeight - this.pixelY;
				} else
				{
					for( int idx = 0; idx < step; ++idx )
					{
						if( this.pixelY < this.tileGrid.length * this.tileHeight - this.tileHeight / 2 - ( this.cursorHeightCells - 1 ) * this.tileHeight )
						{
							++this.pixelY;
						}
					}
				}

				if( this.pixelY > this.tileGrid.length * this.tileHeight - this.tileHeight / 2 - ( this.cursorHeightCells - 1 ) * this.tileHeight )
				{
					this.pixelY = this.tileGrid.length * this.tileHeight - this.tileHeight / 2 - ( this.cursorHeightCells - 1 ) * this.tileHeight;
				}
			}

			// The pixel position comes first; the cursor cell is derived from it.
			this.cursorX = (byte) ( this.pixelX / this.tileWidth );
			this.cursorRow = (byte) ( this.pixelY / this.tileHeight );
			if( isKeyPressed( 19 ) )
			{
				this.setState( 7 );
			}

			if( isKeyPressed( 10 ) )
			{
				if( this.mode == 1 )
				{
					if( this.loadStage < this.countCategoryEntries( this.activeSide ) )
					{
						int slot = this.findCategoryEntry( this.activeSide, this.loadStage );
						if( this.canBuild( 0, slot ) && this.isAreaFree( this.cursorX, this.cursorRow, this.cursorWidthCells, this.cursorHeightCells, slot, 0 ) )
						{
							this.payBuildCost( 0, slot );
							// buildingCounts counts the buildings the player has placed; the rule
							// checks read it.
							this.buildingCounts[slot]++;
							this.addRegion( 0, slot, this.cursorX, this.cursorRow );
							// New buildings start in order 1, which hasOccupant, isPowered and
							// countMovableUnits do not treat as finished.
							this.regionAt( this.cursorX, this.cursorRow ).setOrder( 1 );
							this.changeState( -1 );
							GameMidlet.triggerSound( 30 );
						} else
						{
							GameMidlet.triggerSound( 31 );
						}
					} else
					{
						int slot = this.findActiveItem( this.loadStage - this.countCategoryEntries( this.activeSide ) );
						if( this.canPay( 0, slot ) && this.canPlaceItem( slot, this.cursorX, this.cursorRow, this.cursorWidthCells, this.cursorHeightCells ) )
						{
							this.payCost( 0, slot );
							this.addZone( 0, slot, this.cursorX, this.cursorRow );
							this.findZoneAt( this.cursorX, this.cursorRow ).setState( 1 );
							this.changeState( -1 );
							GameMidlet.triggerSound( 30 );
						} else
						{
							GameMidlet.triggerSound( 31 );
						}
					}
				} else if( unit2 != null )
				{
					if( unit2.owner == 0 )
					{
						this.eventQueue = new Vector();
						this.currentRegion = unit2;
						if( unit2.stamina > unit2.minStamina && unit2.order == 0 )
						{
							this.changeState( 2 );
							GameMidlet.triggerSound( this.buildingSprites[this.currentRegion.type][30] );
						}
					} else if( this.eventQueue.size() > 0 )
					{
						// In attack mode the selection moves at the speed of its slowest unit.
						this.assignTarget( unit2, this.eventQueue, this.attackMode ? this.minRemainingTime() : -1 );
					}
				} else if( unit != null )
				{
					if( unit.ownerId == 0 )
					{
						this.changeState( 3 );
						this.selectUnit( unit );
						GameMidlet.triggerSound( this.actorTable[unit.typeId][31] );
					} else if( this.eventQueue.size() > 0 && unit.health > unit.fleeThreshold )
					{
						this.assignTarget( unit, this.eventQueue, this.attackMode ? this.minRemainingTime() : -1 );
						Unit unit1 = (Unit) this.eventQueue.elementAt( 0 );
						GameMidlet.triggerSound( this.actorTable[unit1.typeId][31] );
					} else if( this.eventQueue.size() > 0 )
					{
						this.moveSelection( this.cursorX, this.cursorRow );
						Unit unit1 = (Unit) this.eventQueue.elementAt( 0 );
						GameMidlet.triggerSound( this.actorTable[unit1.typeId][31] );
					}
				} else if( structure != null )
				{
					if( this.eventQueue.size() > 0 )
					{
						if( this.activeFlags[structure.type][0] )
						{
							this.assignTarget( structure, this.eventQueue, this.attackMode ? this.minRemainingTime() : -1 );
						} else
						{
							this.moveSelection( structure.tileX, structure.tileY );
						}
					} else
					{
						this.changeState( 0 );
					}
				} else if( this.mode == 3 )
				{
					this.moveSelection( this.cursorX, this.cursorRow );
				} else if( this.mode == -1 )
				{
					this.changeState( 0 );
				}
			}

			if( isKeyPressed( 14 ) && this.groups[0].size() > 0 )
			{
				this.fastCopySelection( this.groups[0] );
			}

			if( isKeyPressed( 15 ) && this.groups[1].size() > 0 )
			{
				this.fastCopySelection( this.groups[1] );
			}

			if( isKeyPressed( 16 ) && this.groups[2].size() > 0 )
			{
				this.fastCopySelection( this.groups[2] );
			}

			if( isKeyPressed( 17 ) && this.groups[3].size() > 0 )
			{
				this.fastCopySelection( this.groups[3] );
			}

			if( isKeyPressed( 18 ) && this.mode == 3 )
			{
				this.changeState( 5 );
			}

			if( isKeyPressed( 12 ) )
			{
				if( this.mode == 3 )
				{
					if( this.eventQueue.size() == 1 )
					{
						Unit unit1 = (Unit) this.eventQueue.elementAt( 0 );
						if( this.actorTable[unit1.typeId][30] != -1 )
						{
							if( unit1.canPlaceHere() )
							{
								this.currentRegion = unit1.convertToBuilding();
								this.cursorX = this.currentRegion.tileX;
								this.cursorRow = this.currentRegion.tileY;
								this.changeState( -1 );
							}
						} else
						{
							this.attackMode = !this.attackMode;
						}
					} else
					{
						this.attackMode = !this.attackMode;
					}
				} else if( this.mode == -1 )
				{
					this.changeState( 0 );
				}
			}

			this.clampScroll();
		}

	}

}
