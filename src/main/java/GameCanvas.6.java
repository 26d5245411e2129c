import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {

    boolean running = true;

    static int screenWidth = 0;

    static int screenHeight = 0;

    static Font[] fonts;

    static int colorIndex = 0;

    public static short[][] frameTable2;

    public static byte[] frameIndexes;

    public static short[] spriteX;

    public static short[] spriteY;

    static int hoveredUnit = 0;

    static int hoveredHp = 0;

    static int hoveredSlot = 0;

    static int hoveredFrame = 0;

    public static int viewX;

    public static int viewWidth;

    public static int viewHeight;

    public int cellWidth;

    public int cellHeight;

    public int mapWidthPx;

    public int gameState;

    public int borderColor;

    public int cursorStep;

    public int detailInnerWidth;

    public int detailInnerHeight;

    public int detailPadX;

    public int lineGap;

    public short[] animFrames;

    byte mode = -1;

    byte pendingParam = -1;

    byte loadStage = 0;

    Building currentRegion;

    Vector[] groups;

    public byte bgFrame;

    public byte keyRightSoft;

    public byte[] cornerTiles;

    public int highlightColor2;

    public byte[] dirDy;

    public byte cornerFrame;

    public int[] gradientColors;

    public byte activeSide;

    public byte currentLayer;

    public int[][] layerFlags;

    public byte[][] buildingEntries;

    public short[] maxAmounts;

    public boolean[][] activeFlags;

    public byte[][][] tileGrid;

    public short[][] hpValues;

    public short[][] npcTable;

    public byte[][] actorTable;

    public short[] buildingHp;

    public byte[][] buildingSprites;

    public short[] itemX;

    public byte[][] categorySubIds;

    public byte[][] buildingLists;

    public short[][] buildCosts;

    public byte[][] cellFlags;

    public byte[][] paletteIndex;

    public long fixedUpdateTimer;

    public short[] levels;

    public short[] resourceUsed;

    public short[] actorCounts;

    public short[][] actorStatsByTeam;

    public short[] buildingCounts;

    public short[][] buildingStatsByTeam;

    public short[] buildingValues;

    byte tileWidth;

    byte tileHeight;

    public int pixelX;

    public int pixelY;

    public byte cursorX;

    public byte cursorRow;

    public short gridOriginX;

    public short gridOriginY;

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

    public int scrollY = 0;

    int frameCounter;

    public void drawCornerSprites(Graphics g2, int x1, int y1, int x2, int y2) {

        frameIndexes[cornerFrame] = 0;
        spriteX[cornerFrame] = (short) (gridOriginX + x1);
        spriteY[cornerFrame] = (short) (gridOriginY + y1);
        drawSprite(g2, cornerFrame, 0, viewX, viewWidth, viewHeight);
        frameIndexes[cornerFrame] = 1;
        spriteX[cornerFrame] = (short) (gridOriginX + x2);
        spriteY[cornerFrame] = (short) (gridOriginY + y1);
        drawSprite(g2, cornerFrame, 0, viewX, viewWidth, viewHeight);
        frameIndexes[cornerFrame] = 2;
        spriteX[cornerFrame] = (short) (gridOriginX + x1);
        spriteY[cornerFrame] = (short) (gridOriginY + y2);
        drawSprite(g2, cornerFrame, 0, viewX, viewWidth, viewHeight);
        frameIndexes[cornerFrame] = 3;
        spriteX[cornerFrame] = (short) (gridOriginX + x2);
        spriteY[cornerFrame] = (short) (gridOriginY + y2);
        drawSprite(g2, cornerFrame, 0, viewX, viewWidth, viewHeight);
    }

    public void drawUnit(Graphics g2, Building v) {
        int x1 = gridOriginX + v.tileX * tileWidth
            + (1 + v.rightEdge - v.tileX) * tileWidth / 2
            - frameTable2[cornerTiles[0]][3] / 2;
        int y1 = gridOriginY + v.tileY * tileHeight
            - frameTable2[cornerTiles[0]][4] - 1;
        int healthPercent = (v.stamina + -1*v.minStamina)
            * 100 / (itemX[v.type]+ -1 * v.minStamina);
        int progressPercent = 0;
        if (v.walkTarget != -1) {
            progressPercent = 100 - v.walkTimer*100/actorTable[v.walkTarget][14];
        } else if (v.buildJob != -1) {
            progressPercent = 100 - v.buildTimer * 100
                / cellFlags[v.buildJob][2];
        }

        if (v.order != 1 && v.owner == 0
            && (v.walkTarget != -1 || v.buildJob != -1)) {

            if (v.walkTarget != -1) {
                drawFramedSprite(g2, bgFrame,
                                 actorTable[v.walkTarget][27]
                                 , x1 + cornerTiles[7],
                                 y1 + cornerTiles[8], 0, viewX, viewWidth,
                                 viewHeight);
            } else if (v.buildJob != -1) {
                drawFramedSprite(g2, bgFrame, cellFlags[v.buildJob][5], x1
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
        int percent = (v.health + -1*v.fleeThreshold) * 100
            / (buildingHp[v.typeId] + -1*v.fleeThreshold);
        drawBar(g2, x1, y1, dirDy, percent, gradientColors[v.ownerId],
                percent, gradientColors[v.ownerId]);
    }

    public void drawTile(Graphics g2, Resource v) {
        int x1 = gridOriginX + v.startCol * tileWidth
            + (1 + v.endCol - v.startCol) * tileWidth / 2
            - frameTable2[dirDy[0]][3] / 2;
        int y1 = gridOriginY + v.row * tileHeight
            - frameTable2[dirDy[0]][4] - 1;
        if (activeFlags[v.typeIndex][0]) {
            int percent = v.amount * 100 / maxAmounts[v.typeIndex];
            byte player = 0;
            if (v.colorSlot >= 0) {
                player = v.colorSlot;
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
        drawSprite(g2, spriteId, 0, viewX, viewWidth, viewHeight);

        g2.setColor(color1);

        // The first half of the lines shows percent1, the second half percent2
        for (int i = 0; i < spriteData[2]; i++) {
            if (i < spriteData[2] / 2) {
                g2
                    .drawRect(x1 + spriteData[3] + spriteData[5] * i,
                              y1 + spriteData[4] + spriteData[6] * i,
                              spriteData[1] * percent1 / 100, 0);
            } else {
                g2.setColor(color2);
                g2
                    .drawRect(x1 + spriteData[3] + spriteData[5] * i,
                              y1 + spriteData[4] + spriteData[6] * i,
                              spriteData[1] * percent2 / 100, 0);
            }
        }
    }

    public void drawStatusBar(Graphics g2, int labelX, int screenY1) {
        short tileId = animFrames[0];
        short[] tileTr = frameTable2[tileId];
        int screenX1 = screenWidth - tileTr[3];

        frameIndexes[tileId] = 0;
        spriteX[tileId] = (short) screenX1;
        spriteY[tileId] = (short) screenY1;

        drawSprite(g2, tileId, 0, 0, screenWidth, screenHeight);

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
        for (k1 = (k1 / spacerTileTr[3]) + (k1 % spacerTileTr[3] <= 0 ? 0 : 1);
            k1 > 0; k1--) {

            screenX1 -= spacerTileTr[3];
            frameIndexes[spacerTileId] = 0;
            spriteX[spacerTileId] = (short) screenX1;
            spriteY[spacerTileId] = (short) screenY1;
            drawSprite(g2, spacerTileId, 0, 0, screenWidth, screenHeight);
        }

        short endTileId = animFrames[2];
        screenX1 -= frameTable2[endTileId][3];
        frameIndexes[endTileId] = 0;
        spriteX[endTileId] = (short) screenX1;
        spriteY[endTileId] = (short) screenY1;
        drawSprite(g2, endTileId, 0, 0, screenWidth, screenHeight);

        short startTileId = animFrames[3];
        short[] startTileTr = frameTable2[startTileId];
        for (int l1 = screenX1 - startTileTr[3]; l1 > 0 - startTileTr[3]; l1 -= startTileTr[3]) {
            frameIndexes[startTileId] = 0;
            spriteX[startTileId] = (short) l1;
            spriteY[startTileId] = (short) screenY1;
            drawSprite(g2, startTileId, 0, 0, screenWidth, screenHeight);
        }

        for (int j = 0; j < npcTable.length; j++) {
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

    public void drawNumberText(Graphics g2, int resourceIndex, int itemIndex, int screenX1, int screenY1, String numberText, boolean showGauge) {
        spriteX[itemIndex] = (short) screenX1;
        spriteY[itemIndex] = (short) screenY1;
        // Digits are drawn right to left, ending at screenX1
        for (int numIndex = 0; numIndex < numberText.length(); numIndex++) {
            spriteX[itemIndex] -= frameTable2[itemIndex][3] + 1;

            char current = numberText.charAt(numberText.length() - 1 - numIndex);
            if (current != '/') {
                frameIndexes[itemIndex] = Byte.parseByte("" + current);
                drawSprite(g2, itemIndex, 0, 0, screenWidth, screenHeight);
            } else {
                frameIndexes[itemIndex] = 10;
                drawSprite(g2, itemIndex, 0, 0, screenWidth, screenHeight);
            }
        }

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
            drawSprite(g2, bgTileId, 0, 0, screenWidth, screenHeight);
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
                drawSprite(g2, barTileId, 0, 0, screenWidth, screenHeight);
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
            height3 = gameState;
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
        Building r1;
        Vector regList = regionsInView();
        for (int u = 0; u < regList.size(); u++) {
            r1 = ((Building) regList.elementAt(u));
            g2.setColor(gradientColors[r1.owner]);
            g2.fillRect(startX + (r1.tileX) * cellW + 1,
                        startY + (r1.tileY) * cellH + 1,
                        cellW * (1 + r1.rightEdge - r1.tileX), cellH
                        * (1 + r1.bottomEdge - r1.tileY));
        }

        // Outline the visible part of the map
        int boxX = startX + 1 + (0 + gridOriginX * -1) * cellW / tileWidth;
        int boxY = startY + 1 + (viewX + gridOriginY * -1) * cellH / tileHeight;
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
        resourceUsed = new short[npcTable.length];
        actorCounts = new short[actorTable.length];
        actorStatsByTeam = new short[1 + paletteIndex.length][actorTable.length];
        buildingCounts = new short[buildingSprites.length];
        buildingStatsByTeam = new short[1 + paletteIndex.length][buildingSprites.length];
        buildingValues = new short[buildingSprites.length];
        frameCounter = 0;
    }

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
                    changeState(-1);
                }

                break;

            case 1:  // build state
                if (loadStage < countCategoryEntries(activeSide)) {
                    byte tr[] = buildingSprites[findCategoryEntry(activeSide, loadStage)];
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
                k = actionCodes.length - itemMiscLen;
                if (buildingSprites[currentRegion.type][2] == 1) {
                    actionCodes[k] = 36;
                    if (currentRegion.stamina == itemX[currentRegion.type]) {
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
                    entryValues[i] = (short)(buildCosts[currentRegion.type][i] * 75 / 100);
                    entryValues[i] = (short)(entryValues[i] * currentRegion.stamina / itemX[currentRegion.type]);
                }

                detailTitle = GameMidlet.getString(65);
                detailLines = GameMidlet.wrapText(GameMidlet.getString(66),
                                          fonts[2],
                                          detailInnerWidth - detailPadX
                                          * 2 - lineGap - 1, 0);
                scrollX = 0;
                scrollY = 0;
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
                    int[] values = new int[frameTable2[bgFrame][1] * frameTable2[bgFrame][2]];
                    if (vec.size() > 0) {
                        for (int i2 = 0; i2 < vec.size(); i2++) {
                            if (vec.elementAt(i2 ) instanceof Building) {
                                Building u = (Building) vec.elementAt(i2);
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
                    if (currentRegion.stamina == itemX[currentRegion.type]) {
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
                    entryValues[i] = (short)(entryValues[i] * currentRegion.stamina / itemX[currentRegion.type]);
                }
                scrollTitle();
                break;

            default:
                break;
        }
    }

}
