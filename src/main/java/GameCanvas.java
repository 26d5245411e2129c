import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game canvas: the message and scrollable text panels, their layout and painting,
// scene navigation and loading of the game data file.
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
   boolean busy2 = false;
   LoadTask loader;
   public static short[][] frameTable2;
   public static short[] imageIds;
   public static Image[] images;
   public static boolean[] flagTable;
   public static byte[] frameIndexes;
   public static short[] spriteX;
   public static short[] spriteY;
   public boolean dirty2 = false;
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
   public int gameState;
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
   byte mode = -1;
   byte pendingParam = -1;
   byte loadStage = 0;
   Vector eventQueue = new Vector();
   boolean attackMode = false;
   Unit2 currentRegion;
   Vector[] groups;
   public byte bgFrame;
   public byte currentIndex2;
   public byte keyRightSoft;
   public byte blockedSprite;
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
   public byte cursorFrame;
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
   public Vector dialogs = new Vector();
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
   public short[] buildingHp;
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
   public short[] itemX;
   public byte[][][] itemPaths;
   public short[][] buildingYields;
   public byte[][] itemNames;
   public byte[][] itemDescs;
   public byte[][] categorySubIds;
   public byte[][] entryNeeds;
   public byte[][] entryReqs;
   public byte[][] buildingLists;
   public short[][] buildCosts;
   public Vector events = new Vector();
   public byte[][] cellFlags;
   public int[] eventIds;
   public int[] eventTargets;
   public byte[][] eventData;
   public short[][] eventStats;
   public short[][][] eventPaths;
   public byte[] flagBytes;
   public int[] spawnIds;
   public String[][] rows;
   public int scrollOffset;
   public short[][] points;
   public byte[][] rangeRules;
   public byte[][] spriteFramesB;
   public short[] healthCounts;
   public byte[][] counterRules;
   public short[] lastCounts;
   public short[][][] hitBoxesA;
   public short[][][] costs;
   public short[][][] dependencies;
   public byte[][] prerequisites;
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
   byte[][] colorTable;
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
   public int scrollY2 = 0;
   public int titleScrollDelay = 0;
   int messageTimer = 20;
   short[][] accum;
   private static int[] sortKeys;
   static byte[][] blobTable = (byte[][])null;
   static int[][] scriptSlots = new int[8][13];
   static int blobCount = 0;
   int state = -1;
   boolean initialized = false;
   static final int[][] keyCodeTable = new int[][]{
           {-1, 90}, {-2, 87}, {-3, 88}, {-4, 89}, {-5, 86},
           {48, 91}, {49, 92}, {50, 93}, {51, 94}, {52, 95}, {53, 96}, {54, 97}, {55, 98}, {56, 99}, {57, 100}, {35, 101}, {42, 102}, {-7, 104}, {-6, 103}
   };
   static final short[][] itemDefinitions = new short[][]{
           {1, 15, 500, 0, 6}, {2, 15, 500, 3, 8}, {3, 15, 500, 1, 7}, {4, 15, 500, 2, 14}, {5, 15, 500, 6}, {6, 15, 500, 14}, {7, 15, 500, 7}, {8, 15, 500, 8}, {9, 15, 500, 4, 5, 18},
           {10, 0, 0, 4, 5}, {13, 0, 0, 17}, {12, 0, 0, 18}, {11, 0, 0, 16}, {14, 0, 0, 9}, {15, 0, 0, 10}, {16, 0, 0, 11}, {17, 0, 0, 12}, {18, 0, 0, 13}, {19, 0, 0, 15}, {20, 0, 0, 0, 6}, {21, 0, 0, 3, 8}, {22, 0, 0, 4, 5}, {24, 0, 0, 17}, {23, 0, 0, 18}, {25, 0, 0, 16}
   };
   static int shapeCount = itemDefinitions.length;
   static long[] lastFireTime = new long[shapeCount];
   static byte[] frameStates = new byte[shapeCount];
   static byte[] keyHeld = new byte[20];
   static byte[] keyReleaseTimer = new byte[20];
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

   public void loadImages() {
      if (this.dirty2) {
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

                  String path = new StringBuffer().append(folder).append(imageId).append(".png").toString();
                  images[index] = Image.createImage(path);
               } catch (Exception e) {
               }
            }
         }
      }

      this.dirty2 = true;
   }

   public void reset() {
   }

   // draws one frame of a sprite sheet, clipped to the given rectangle
   public static void drawSpriteClipped(Graphics graphics, int index, int clipX, int clipY, int clipW, int clipH) {
      short[] spec = frameTable2[index];
      if (images[spec[0]] != null) {
         hoverIndex = spec[3];
         turnCount = spec[4];
         tilesPerRow = spec[1];
         drawX = spriteX[index] + spec[5];
         drawY = spriteY[index] + spec[6];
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

         graphics.setClip(pendingAction, pressedKeys, dirty, clipHeight);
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

      scrollDelayUntil = System.currentTimeMillis() + 300L;
      this.layoutMessage(text);
   }

   public void layoutMessage(String text) {
      this.labels = GameMidlet.wrapText(text, fonts[2], screenWidth - 36, 0);
      this.labelScroll = 0;
      if (this.headerIndex != -1) {
         int headerHalf = frameTable2[bgFrame][4] / 2 + 3;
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
         this.drawIconAt(graphics, this.bgFrame, actorTable[this.headerIndex][27], 0 + frameW / 2, panelY + frameH / 2, 0, viewX, viewWidth, viewHeight);
         short[] headerSprite = frameTable2[this.bgFrame];
         this.defineSprite(6, 0 + frameW / 2 + headerSprite[3] + 2, panelY + frameH / 2, screenWidth - frameW - headerSprite[3], height, 785);
         this.drawWrappedText(this.levelTitle, 6, font, graphics);
         textOffset = headerSprite[4] / 2 + 3;
      }

      for(int lineIndex = 0; lineIndex < lineCount; ++lineIndex) {
         this.defineSprite(5, 0 + frameW, panelY + frameH + textOffset + fonts[2].getHeight() * lineIndex, screenWidth - frameW, fonts[2].getHeight(), 25);
         this.drawWrappedText(this.labels[lineIndex + this.labelScroll], 5, font, graphics);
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
      font.getHeight();
      graphics.setFont(font);
      short[] panelSprite = frameTable2[8];
      short frameW = panelSprite[3];
      short frameH = panelSprite[4];
      this.drawNineSlice(graphics, 8, 0, 0, screenWidth, screenHeight - 0);
      graphics.setColor(colors[8]);

      for(int lineIndex = 0; lineIndex < lineCount; ++lineIndex) {
         this.defineSprite(5, 0 + frameW, 0 + frameH + fonts[2].getHeight() * lineIndex, screenWidth - frameW, fonts[2].getHeight(), 25);
         this.drawWrappedText(this.menuItems[lineIndex + this.itemScroll], 5, font, graphics);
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
      GameMidlet.history.removeAllElements();
      GameMidlet.openScene(0);
      GameMidlet.subMenuOpen = true;
      this.setState(-1);
   }

   public void handleChoice() {
      if (currentIndex > globalNames[currentTab].length - 1) {
         GameMidlet.deleteRecord(2);
         GameMidlet.history.removeAllElements();
         GameMidlet.openScene(0);
         GameMidlet.subMenuOpen = true;
         this.setState(-1);
      } else if (currentTab == 1) {
         GameMidlet.history.removeAllElements();
         GameMidlet.openScene(0);
         GameMidlet.subMenuOpen = true;
         this.setState(-1);
      } else if (currentTab == 0) {
         GameMidlet.deleteRecord(3);
         GameMidlet.history.removeAllElements();
         GameMidlet.openScene(0);
         GameMidlet.subMenuOpen = true;
         this.setState(-1);
      } else {
         this.setState(5);
         GameMidlet.subMenuOpen = false;
      }

   }

   public void markAllRead() {
      for(int index = 0; index < flagBytes.length; ++index) {
         flagBytes[index] = 1;
      }

   }

   public void markFirstFlag() {
      if (flagBytes.length > 0) {
         flagBytes[0] = 2;
      }

   }

   public void resetCursors() {
      for(int index = 0; index < bestStars.length; ++index) {
         bestStars[index] = (byte)(globalNames[index].length - 1);
      }

      this.saveRecord(1);
   }

   public void loadGameData() {
      InputStream resource = null;
      DataInputStream data = null;

      try {
         resource = ((Object)GameMidlet.midlet).getClass().getResourceAsStream("/d");
         data = new DataInputStream(resource);
         this.loadHeader(data);
         this.loadObjects(data);
         this.loadTexts(data);
         this.loadFrames(data);
         this.loadLayers(data);
         this.loadSpawns(data);
         this.loadEvents(data);
         this.loadMonsters(data);
         this.loadItems(data);
         this.loadNpcs(data);
         this.loadDoors(data);
         this.skipSection(data);
         this.loadGlobals(data);
      } catch (Exception e) {
         return;
      } finally {
         try {
            data.close();
            resource.close();
         } catch (Exception e) {
         }

      }

   }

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
}
