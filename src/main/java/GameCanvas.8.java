import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

// Part 9 of 12 of the GameCanvas class. This part draws the animated backdrop with its
// running sprites and the nine-slice frame, runs the decisions of the computer factions
// and searches for free sites to build on. It uses these members, declared in other parts:
//   public static void drawSprite(Graphics graphics, int sprite, int clipX, int clipY, int clipWidth, int clipHeight)
//   public void assignTarget(Unit2 / Unit / Structure target, Vector candidates, int index)
//   public boolean isAreaFree(int x, int y, int width, int height, int type, int faction)
//   public boolean isUnderThreat(int faction, int type, int x, int y, int x2, int y2, int flag)
//   public void addRegion(int faction, int type, int x, int y)
//   public void payBuildCost(int faction, int type)
//   public void payUpkeep(int faction, int type)
//   public void payUpgrade(int faction, int type)
//   public Unit2 regionAt(int x, int y)
//   public Vector objectsByTypeAndB(int faction, int type)
//   public int countMatchingA(int faction, int type)
//   public boolean canProduce(int faction, int type)
//   public Vector regionsByGroupAndB(int faction, int type)
//   public boolean canBuild(int faction, int type)
//   public boolean canPlaceAt(int faction, int type)
//   public boolean canAffordUpgrade(int faction, int type)
//   public Vector regionsOfGroup(int faction)
// and the random number helper GameApp.randomSpawnY(int min, int max).
public class GameCanvas extends FullCanvas implements Runnable {

    static int screenWidth = 0, screenHeight = 0;

    static int[] colors;

    static int[][] enemies = new int[6][4]; //x, y, sprite and frame of each runner

    String[] labels2 = new String[1];
    public static short[][] frameTable2; //to store sprites frame info
    public static boolean[] flagTable;
    public static byte[] frameIndexes; //store current frame of sprite
    public static short[] spriteX, spriteY; //store current position of sprite to draw
    static int pressedKeys;

    public int blockCount;
    public byte currentIndex2;
    public Vector effects = new Vector(); 
    public boolean[][] activeFlags; 
    public byte[][][] tileGrid; //store map tile
    public Vector units = new Vector();
    public Vector buildings = new Vector(); 
    public byte[][] buildingSprites; //store base building info, sizes at 23 and 24
    public byte[][] categorySubIds; 
    public byte[][] buildingLists; 
    public byte[][] cellFlags; 
    public byte[][] paletteIndex;
    public byte[][][] animKeysB; 
    public byte[][][] animKeysC; 
    public byte[][][] animKeysD; 

    byte tileWidth, tileHeight;
    int messageTimer = 20; 
    int barLeftSprite = 20; 
    int barMidSprite = 21;
    int barRightSprite = 22;
    int gridSprite = 23;
    int tileIdBase24 = 24;
    int runnerSpriteA = 27;
    int runnerSpriteB = 29;
    //===========nine slice================
    public void drawNineSlice(Graphics graphics, int sprite, 
            int x, int y, int width, int height) {
        short[] frame = frameTable2[sprite];
        // fill the middle:
        for (int s = y + frame[4]; s < y + height - frame[4]; s += frame[4]) {
            for (int k = x + frame[3]; k < x + width - frame[3]; k += frame[3]) {
                frameIndexes[sprite] = 4;
                spriteX[sprite] = (short) k;
                spriteY[sprite] = (short) s;
                drawSprite(graphics, sprite, 0, 0, screenWidth, screenHeight );
            }
        }
        // draw the edges:
        for (int r = x + frame[3]; r < x + width - frame[3]; r += frame[3]) {
//draw top row
            frameIndexes[sprite] = 1;
            spriteX[sprite] = (short) r;
            spriteY[sprite] = (short) y;
            drawSprite(graphics, sprite, 0, 0, screenWidth, screenHeight );
//draw bottom row
            frameIndexes[sprite] = 7;
            spriteX[sprite] = (short) r;
            spriteY[sprite] = (short) (y + height - frame[4]);
            drawSprite(graphics, sprite, 0, 0, screenWidth, screenHeight );
        }
        for (int j = y + frame[4]; j < y + height - frame[4]; j += frame[4]) {
//draw left column
            frameIndexes[sprite] = 3;
            spriteX[sprite] = (short) x;
            spriteY[sprite] = (short) j;
            drawSprite(graphics, sprite, 0, 0, screenWidth, screenHeight );
//draw right column
            frameIndexes[sprite] = 5;
            spriteX[sprite] = (short) (x + width - frame[3]);
            spriteY[sprite] = (short) j;
            drawSprite(graphics, sprite, 0, 0, screenWidth, screenHeight );
        }
        // draw the 4 corners:
        frameIndexes[sprite] = 0;
        spriteX[sprite] = (short) x;
        spriteY[sprite] = (short) y;
        drawSprite(graphics, sprite, 0, 0, screenWidth, screenHeight );
        frameIndexes[sprite] = 2;
        spriteX[sprite] = (short) (x + width - frame[3]);
        spriteY[sprite] = (short) y;
        drawSprite(graphics, sprite, 0, 0, screenWidth, screenHeight );
        frameIndexes[sprite] = 6;
        spriteX[sprite] = (short) x;
        spriteY[sprite] = (short) (y + height - frame[4]);
        drawSprite(graphics, sprite, 0, 0, screenWidth, screenHeight );
        frameIndexes[sprite] = 8;
        spriteX[sprite] = (short) (x + width - frame[3]);
        spriteY[sprite] = (short) (y + height - frame[4]);
        drawSprite(graphics, sprite, 0, 0, screenWidth, screenHeight );
    }
    //set frame and position of a sprite, then draw it
    public void setTileAndDraw(Graphics graphics, int sprite, int frame, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight) {
        frameIndexes[sprite] = (byte) frame;
        spriteX[sprite] = (short) x;
        spriteY[sprite] = (short) y;
        drawSprite(graphics, sprite, clipX, clipY, clipWidth, clipHeight);
    }
    //set frame and position of the current sprite, then draw it =========
    public void setCurrentTileAndDraw(Graphics graphics, int frame, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight) {
        int sprite = currentIndex2;
        frameIndexes[sprite] = (byte) frame;
        spriteX[sprite] = (short) x;
        spriteY[sprite] = (short) y;
        drawSprite(graphics, currentIndex2, clipX, clipY, clipWidth, clipHeight);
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
    //=======================================
//-----------------------------------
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
            drawSprite(graphics, gridSprite, 0, 0, screenWidth, screenHeight);
        }
        short[] centerFrame = frameTable2[tileIdBase24];
        frameIndexes[tileIdBase24] = 0;
        spriteX[tileIdBase24] = (short) (screenWidth / 2 - centerFrame[3] / 2);
        spriteY[tileIdBase24] = 0;
        drawSprite(graphics, tileIdBase24, 0, 0, screenWidth, screenHeight);
//draw bottom bar===========================================
        short[] leftFrame = frameTable2[barLeftSprite];
        short[] midFrame = frameTable2[barMidSprite];
        short[] rightFrame = frameTable2[barRightSprite];
        frameIndexes[barLeftSprite] = 0;
        spriteX[barLeftSprite] = 0;
        spriteY[barLeftSprite] = (short) (screenHeight - leftFrame[4]);
        drawSprite(graphics, barLeftSprite, 0, 0, screenWidth, screenHeight);
        int midCount = (screenWidth - rightFrame[3] - leftFrame[3]) / midFrame[3];
        for (int j = 0; j <= midCount; j++) {
            frameIndexes[barMidSprite] = 0;
            if (j == 0) {
                spriteX[barMidSprite] = (leftFrame[3]);
            }
            spriteX[barMidSprite] = (short) (leftFrame[3] + midFrame[3] * j);
            spriteY[barMidSprite] = (short) (screenHeight - leftFrame[4]);
            drawSprite(graphics, barMidSprite, 0, 0, screenWidth, screenHeight);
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
        drawSprite(graphics, barRightSprite, 0, 0, screenWidth, screenHeight);
//move and animate the runners ==========
        for (int k1 = 0; k1 < enemies.length; k1++) {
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
            drawSprite(graphics, enemies[i4][2], 0, 0, screenWidth, screenHeight);
        }
    }

    public void spawnEntity(int index, int startX) {
        short[] x1 = frameTable2[runnerSpriteA];
        short[] x2 = frameTable2[runnerSpriteB];
        enemies[index][2] = GameApp.randomSpawnY(0, 2);
        if (enemies[index][2] == 1 || enemies[index][2] == 2) {
            enemies[index][2] = runnerSpriteA;
            enemies[index][1] = screenHeight - 33;
            if (startX != 0) {
                int xx = (startX - (x1[3] * 3));
                enemies[index][0] = xx;
            } else {
                int xy = (GameApp.randomSpawnY(x1[3] * -3, 0));
                enemies[index][0] = xy;
            }
        } else {
            enemies[index][2] = runnerSpriteB;
            enemies[index][1] = screenHeight - 37;
            if (startX != 0) {
                int xx = (startX - (x2[3] * 2 + x2[3] / 2));
                enemies[index][0] = xx;
            } else {
                int xy = (GameApp.randomSpawnY(x2[3] * -2, x2[3] * -2));
                enemies[index][0] = xy;
            }
        }
        enemies[index][3] = 0;
    }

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
        if (messageTimer > 0) {
            messageTimer--;
        } else {
            for (int faction = 0; faction < paletteIndex.length; faction++) {
                int availablePoints = totalCost(faction);

                int highCap = paletteIndex[faction][1] + paletteIndex[faction][2];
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
                        int action = GameApp.randomSpawnY(1, 100);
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

                for (int j = 0; j < animKeysC[faction].length; j++) {
                    if (canBuild(paletteIndex[faction][0], animKeysC[faction][j][0])) {
                        Vector buildingList = regionsByGroupAndB(paletteIndex[faction][0], animKeysC[faction][j][0]);
                        int priority = buildingList.size();
                        if (animKeysC[faction][j][1] == 1 && animKeysC[faction][j][3] > priority) {
                            priorityNeedsA.addElement(new byte[]{animKeysC[faction][j][0], animKeysC[faction][j][2]});
                        } else if (animKeysC[faction][j][4] > priority) {
                            chanceNeedsA.addElement(new byte[]{animKeysC[faction][j][0], animKeysC[faction][j][2]});
                        }
                    }
                }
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
                        s2.setOrder(1);
                    }
                } else { //skip building if have lower priority
//See if needs any creature.================
                    for (int j = 0; j < animKeysB[faction].length; j++) {
                        if (canProduce(paletteIndex[faction][0], animKeysB[faction][j][0])) {
                            Vector objectList = objectsByTypeAndB(paletteIndex[faction][0], animKeysB[faction][j][0]);
                            int quantity2 = objectList.size() + countMatchingA(paletteIndex[faction][0], animKeysB[faction][j][0]);
                            if (animKeysB[faction][j][1] == 1 && animKeysB[faction][j][3] > quantity2) {
                                priorityNeedsB.addElement(new byte[]{animKeysB[faction][j][0]});
                            } else if (animKeysB[faction][j][4] > quantity2) {
                                chanceNeedsB.addElement(new byte[]{animKeysB[faction][j][0]});
                            }
                        }
                    } 
                    if (priorityNeedsB.size() > 0) { // pick one of the urgent needs
                        byte[] r = (byte[]) priorityNeedsB.elementAt(GameApp.randomSpawnY(0, priorityNeedsB.size() - 1));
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
                                int selected = GameApp.randomSpawnY(1, availableSelect);
                                if (selected == 1 && chanceNeedsA.size() > 0) {
                                    byte[] priorityNeed = (byte[]) chanceNeedsA.elementAt(GameApp.randomSpawnY(0, chanceNeedsA.size() - 1));
                                    int[] p = findFreeSlot(paletteIndex[faction][0], priorityNeed[0]);
                                    if (p != null) {
                                        payBuildCost(paletteIndex[faction][0], priorityNeed[0]);
                                        addRegion(paletteIndex[faction][0], priorityNeed[0], p[0], p[1]);
                                        Unit2 s2 = regionAt(p[0], p[1]);
                                        s2.setOrder(1);
                                    }
                                } else if ((selected == 1 && chanceNeedsA.size() == 0 && chanceNeedsB.size() > 0)
                                        || (selected == 2 && chanceNeedsB.size() > 0)) {
                                    byte[] r = (byte[]) chanceNeedsB.elementAt(GameApp.randomSpawnY(0, chanceNeedsB.size() - 1));
                                    Unit2 s = pickSquadById(paletteIndex[faction][0], r[0]);
                                    if (s != null) {
                                        payUpkeep(paletteIndex[faction][0], r[0]);
                                        int[] mission = new int[2];
                                        mission[0] = 0;
                                        mission[1] = r[0];
                                        s.orders.addElement(mission);
                                    }
                                } else if (chanceNeedsC.size() > 0) {
                                    byte[] priorityNeed = (byte[]) chanceNeedsC.elementAt(GameApp.randomSpawnY(0, chanceNeedsC.size() - 1));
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
                    && activeFlags[es.typeIndex][0] && es.amount > 0) {
                return true;
            }
        }
        return false;
    }

    public Unit2 findSpareSquad(int faction) {
        for (int j = GameApp.randomSpawnY(0, buildings.size() - 1); j < buildings.size(); j++) {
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
        for (int j = GameApp.randomSpawnY(0, units.size() - 1); j < units.size(); j++) {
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
        for (int j = GameApp.randomSpawnY(0, effects.size() - 1); j < effects.size(); j++) {
            Structure es = (Structure) effects.elementAt(j);
            if (es.owner != paletteIndex[faction][0] && es.owner != -1
                    && activeFlags[es.typeIndex][0] && es.amount > 0) {
                return es;
            }
        }
        for (int j = 0; j < effects.size(); j++) {
            Structure es = (Structure) effects.elementAt(j);
            if (es.owner != paletteIndex[faction][0] && es.owner != -1
                    && activeFlags[es.typeIndex][0] && es.amount > 0) {
                return es;
            }
        }
        return null;
    }

    public int[] findFreeSlot(int faction, int structType) {
        Unit2 s = pickSquad(faction);
        int startX, startY, endX, endY;
        if (s != null) {
            startX = s.tileX;
            startY = s.tileY;
            endX = s.rightEdge;
            endY = s.bottomEdge;
        } else { //not found, random then
            startX = GameApp.randomSpawnY(0, tileGrid[0].length - 1);
            startY = GameApp.randomSpawnY(0, tileGrid.length - 1);
            endX = startX;
            endY = startY;
        }
        int searchRange = 1;
        boolean repeat = true;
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
                    if (isAreaFree(j - 1, i - 1, tilesNeededW + 2, tilesNeededH + 2,
                            structType, faction)) {
                        if (isUnderThreat(faction, structType, j, i, j + tilesNeededW - 1,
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
                        if (isUnderThreat(faction, structType, j, i, j + tilesNeededW - 1, i + tilesNeededH - 1, 0)) {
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
            int q = GameApp.randomSpawnY(0, v.size() - 1);
            return (Unit2) v.elementAt(q);
        } else {
            return null;
        }
    }

    public Unit2 pickSquadById(int faction, int selectedId) {
        Vector v = filterSquadsById(faction, selectedId);
        if (v.size() > 0) {
            int q = GameApp.randomSpawnY(0, v.size() - 1);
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
            int q = GameApp.randomSpawnY(0, v.size() - 1);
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

}// end class====
