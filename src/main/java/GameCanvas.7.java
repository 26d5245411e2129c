import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas implements Runnable {

    boolean running = true;

    static int screenWidth = 0;

    static int screenHeight = 0;
    static Font[] fonts;
    public static short[][] frameTable2;
    public static short[] imageIds;
    public static byte[] frameIndexes;
    public static short[] spriteX;
    public static short[] spriteY;
    public static int viewX;
    public static int viewWidth;
    public static int viewHeight;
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

    byte mode = -1;

    byte loadStage = 0;

    Vector eventQueue = new Vector();

    boolean attackMode = false;

    Unit2 currentRegion;

    public byte bgFrame;
    public byte blockedSprite;
    public byte keyMenu;
    public byte checkSprite;
    public int highlightColor2;
    public byte activeSide;
    public byte currentLayer;
    public byte[][][] regionTiles;
    public byte[][] buildingEntries;
    public int[] buyNameIds;
    public int[] buyDescIds;
    public boolean[][] activeFlags;
    public short[][] buyPrices;
    public byte[][][] tileGrid;
    public byte[] visibleIds;
    public byte[] floorTiles;
    public byte[] activeIds;
    public byte[] availableIds;
    public short[][] hpValues;
    public byte[][] actorTable;
    public int[] creatureIcons;
    public int[] monsterFlags;
    public short[][] monsterLoot;
    public short[][] monsterSpeed;
    public byte[][] monsterSprites;
    public byte[][] blockerTypes;
    public byte[][] buildingSprites;
    public int[] buildingIcons;
    public int[] descTextIds;
    public byte[][] categorySubIds;
    public byte[][] entryNeeds;
    public byte[][] entryReqs;
    public byte[][] buildingLists;
    public short[][] buildCosts;
    public byte[][] cellFlags;
    public int[] eventIds;
    public int[] eventTargets;
    public byte[][] eventData;
    public short[][] eventStats;
    byte tileWidth;
    byte tileHeight;
    public byte cursorX;
    public byte cursorRow;
    public short gridOriginX;
    public short gridOriginY;
    byte[] actionCodes;
    boolean[] entryHighlighted;
    byte[] actionCounts;
    byte[] entryProgress;
    short[] entryValues;
    short[] entryLevels;
    String detailTitle;
    String[] detailLines;
    int cursorSlot;
    int menuScroll = 0;
    int cursorWidthCells = 1;
    int cursorHeightCells = 1;
    int listOffset = 0;
    public int scrollX = 0;
    public int scrollY2 = 0;
    public int titleScrollDelay = 0;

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
            detailTitle = TextResources.getString(buildingIcons[index]);
            String text = "";
            if (!meetsRequirements(0, index)) {
                String listText = new StringBuffer().append("").append(TextResources.getString(76)).append("\n").toString();
                for (int j = 0; j < entryNeeds[index].length; j++) {
                    if (!hasOccupant(0, entryNeeds[index][j])) {
                        listText = new StringBuffer().append(listText).append("- ").append(TextResources.getString(buildingIcons[entryNeeds[index][j]])).append("\n")
                                .toString();
                    }
                }
                for (int j = 0; j < entryReqs[index].length; j++) {
                    if (cellFlags[entryReqs[index][j]][3] == 1 && !isBlocked(0, entryReqs[index][j]) || cellFlags[entryReqs[index][j]][3] == 0 && !currentRegion.hasCompleted(entryReqs[index][j])) {
                        listText = new StringBuffer().append(listText).append("- ").append(TextResources.getString(eventIds[entryReqs[index][j]])).append("\n")
                                .toString();
                    }
                }
                text = new StringBuffer().append(listText).append("\n").toString();
            }
            detailLines = TextResources.wrapText(new StringBuffer().append(text).append(TextResources.getString(descTextIds[index])).toString(), fonts[2], detailInnerWidth - detailPadX * 2 - lineGap - 1, 0);
        } else {
            int index = findActiveItem(loadStage - countCategoryEntries(activeSide));
            entryValues = buyPrices[index];
            detailTitle = TextResources.getString(buyNameIds[index]);
            detailLines = TextResources.wrapText(TextResources.getString(buyDescIds[index]), fonts[2], detailInnerWidth - detailPadX * 2 - lineGap - 1, 0);
        }
        scrollX = 0;
        scrollY2 = 0;
        menuScroll = 0;
    }

    public void refreshPageDetail() {
        entryValues = null;
        entryLevels = null;
        if (loadStage < countVisibleEntries(buildingLists[currentRegion.type])) {
            int index = findVisibleEntry(buildingLists[currentRegion.type], loadStage);
            entryValues = monsterSpeed[index];
            entryLevels = monsterLoot[index];
            detailTitle = TextResources.getString(creatureIcons[index]);
            String text = "";
            if (!meetsPrerequisites(0, index)) {
                String listText = new StringBuffer().append("").append(TextResources.getString(76)).append("\n").toString();
                for (int j = 0; j < monsterSprites[index].length; j++) {
                    if (!hasOccupant(0, monsterSprites[index][j])) {
                        listText = new StringBuffer().append(listText).append("- ").append(TextResources.getString(buildingIcons[monsterSprites[index][j]])).append("\n")
                                .toString();
                    }
                }
                for (int j = 0; j < blockerTypes[index].length; j++) {
                    if (cellFlags[blockerTypes[index][j]][3] == 1 && !isBlocked(0, blockerTypes[index][j]) || cellFlags[blockerTypes[index][j]][3] == 0 && !currentRegion.hasCompleted(blockerTypes[index][j])) {
                        listText = new StringBuffer().append(listText).append("- ").append(TextResources.getString(eventIds[blockerTypes[index][j]])).append("\n")
                                .toString();
                    }
                }
                text = new StringBuffer().append(listText).append("\n").toString();
            }
            detailLines = TextResources.wrapText(new StringBuffer().append(text).append(TextResources.getString(monsterFlags[index])).toString(), fonts[2], detailInnerWidth - detailPadX * 2 - lineGap - 1, 0);
        } else if (loadStage < countVisibleEntries(buildingLists[currentRegion.type]) + countAvailableEntries(categorySubIds[currentRegion.type])) {
            int index = findAvailableEntry(categorySubIds[currentRegion.type], loadStage - countVisibleEntries(buildingLists[currentRegion.type]));
            entryValues = eventStats[index];
            detailTitle = TextResources.getString(eventIds[index]);
            String text = "";
            if (cellFlags[index][3] == 1 && !meetsPlacement(0, index) || cellFlags[index][3] == 0 && !currentRegion.hasRequirements(index)) {
                String listText = new StringBuffer().append("").append(TextResources.getString(76)).append("\n").toString();
                for (int j = 0; j < eventData[index].length; j++) {
                    if (cellFlags[eventData[index][j]][3] == 1 && !isBlocked(0, eventData[index][j]) || cellFlags[eventData[index][j]][3] == 0 && !currentRegion.hasCompleted(eventData[index][j])) {
                        listText = new StringBuffer().append(listText).append("- ").append(TextResources.getString(eventIds[eventData[index][j]])).append("\n")
                                .toString();
                    }
                }
                text = new StringBuffer().append(listText).append("\n").toString();
            } else if (cellFlags[index][3] == 1 && isBlocked(0, index) || cellFlags[index][3] == 0 && currentRegion.hasCompleted(index)) {
                text = new StringBuffer().append("").append("- ").append(TextResources.getString(237)).append("\n\n").toString();
            }
            detailLines = TextResources.wrapText(new StringBuffer().append(text).append(TextResources.getString(eventTargets[index])).toString(), fonts[2], detailInnerWidth - detailPadX * 2 - lineGap - 1, 0);
        } else {
            switch (actionCodes[loadStage]) {
                case 36:
                    detailTitle = TextResources.getString(77);
                    detailLines = TextResources.wrapText(TextResources.getString(78), fonts[2], detailInnerWidth - detailPadX * 2 - lineGap - 1, 0);
                    break;
                case 37:
                    detailTitle = TextResources.getString(74);
                    detailLines = TextResources.wrapText(TextResources.getString(75), fonts[2], detailInnerWidth - detailPadX * 2 - lineGap - 1, 0);
                    break;
                case 38:
                    detailTitle = TextResources.getString(68);
                    detailLines = TextResources.wrapText(TextResources.getString(69), fonts[2], detailInnerWidth - detailPadX * 2 - lineGap - 1, 0);
                    break;
                case 39:
                    detailTitle = TextResources.getString(65);
                    detailLines = TextResources.wrapText(TextResources.getString(66), fonts[2], detailInnerWidth - detailPadX * 2 - lineGap - 1, 0);
                    break;
            }

        }
        scrollX = 0;
        scrollY2 = 0;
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
                        int x = listOffset + frameTable2[bgFrame][3] * index;
                        if (x + frameTable2[bgFrame][3] >= cursorStep && x <= cursorStep + menuBottom) {
                            drawSpriteTile(graphics, bgFrame, actionCodes[index], x, listY, cursorStep, listY, menuBottom, menuWidth);
                            if (entryHighlighted[index]) {
                                drawSpriteTile(graphics, bgFrame, overlayIcon, x, listY, cursorStep, listY, menuBottom, menuWidth);
                            }
                            if (actionCounts[index] > 0) {
                                setTileAndDraw(graphics, actionCounts[index], x + badgeOffsetX, listY + badgeOffsetY, cursorStep, listY, menuBottom, menuWidth);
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
                                if (entryValues[index] > hpValues[0][index] && mode != 4) {
                                    drawNumberText(graphics, index, iconSize, 0 + buttonHeight + 0 * index, panelTop + buttonGap + buttonPadding * index, new StringBuffer().append("").append(entryValues[index]).toString(), false);
                                } else {
                                    drawNumberText(graphics, index, dimColor, 0 + buttonHeight + 0 * index, panelTop + buttonGap + buttonPadding * index, new StringBuffer().append("").append(entryValues[index]).toString(), false);
                                }
                            }
                            if (entryLevels != null && entryLevels[index] > 0 && mode != 4) {
                                if (entryLevels[index] > countActiveOfKindFree(0, index) - sumReservedFree(0, index)) {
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
                                drawSpriteFrame(graphics, buildingSprites[index][13], 0, viewX, viewWidth, viewHeight);
                                if (!isUnderThreat(0, index, cursorX, cursorRow, cursorX + cursorWidthCells - 1, cursorRow + cursorHeightCells - 1, 0)) {
                                    frameIndexes[blockedSprite] = 0;
                                    spriteX[blockedSprite] = (short) (gridOriginX + cursorX * tileWidth);
                                    spriteY[blockedSprite] = (short) (gridOriginY + cursorRow * tileHeight);
                                    drawSpriteFrame(graphics, blockedSprite, 0, viewX, viewWidth, viewHeight);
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
                                drawSpriteFrame(graphics, spriteId, 0, viewX, viewWidth, viewHeight);
                            }
                            if (buildingEntries[index][0] != -1) {
                                byte spriteId = buildingEntries[index][0];
                                frameIndexes[spriteId] = 0;
                                spriteX[spriteId] = (short) (gridOriginX + tileWidth * cursorX - buildingEntries[index][2]);
                                spriteY[spriteId] = (short) (gridOriginY + tileHeight * cursorRow - buildingEntries[index][3]);
                                drawSpriteFrame(graphics, spriteId, 0, viewX, viewWidth, viewHeight);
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
                        drawSpriteFrame(graphics, keyMenu, 0, viewX, viewWidth, viewHeight);
                        break;
                    } else {
                        if (attackMode) {
                            frameIndexes[checkSprite] = 0;
                        } else {
                            frameIndexes[checkSprite] = 1;
                        }
                        spriteX[checkSprite] = 0;
                        spriteY[checkSprite] = (short) (GameCanvas.screenHeight - frameTable2[checkSprite][4]);
                        drawSpriteFrame(graphics, checkSprite, 0, viewX, viewWidth, viewHeight);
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
                drawSpriteFrame(graphics, checkSprite, 0, viewX, viewWidth, viewHeight);
                break;
            case 5:
                drawNineSlice(graphics, bgIndex, 0, gridY, gridWidth, gridHeight);
                if (actionCodes != null) {
                    for (int index = 0; index < actionCodes.length; index++) {
                        int x = listOffset + frameTable2[bgFrame][3] * index;
                        if (x + frameTable2[bgFrame][3] >= cursorStep && x <= cursorStep + menuBottom) {
                            drawSpriteTile(graphics, bgFrame, actionCodes[index], x, listY, cursorStep, listY, menuBottom, menuWidth);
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
                            drawSpriteTile(graphics, dimColor, frame, x, y + (frameTable2[bgFrame][4] - frameTable2[dimColor][4]) / 2, 0, viewX, viewWidth, viewHeight);
                            if (entryValues[index] != -1) {
                                if (entryLevels[index] > 2) {
                                    drawSpriteTile(graphics, bgFrame, entryValues[index], x + frameTable2[dimColor][3] + 3, y + 2, 0, viewX, viewWidth, viewHeight);
                                }
                                if (entryLevels[index] > 1) {
                                    drawSpriteTile(graphics, bgFrame, entryValues[index], x + frameTable2[dimColor][3] + 2, y + 1, 0, viewX, viewWidth, viewHeight);
                                }
                                drawSpriteTile(graphics, bgFrame, entryValues[index], x + frameTable2[dimColor][3] + 1, y, 0, viewX, viewWidth, viewHeight);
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
            drawSpriteTile(graphics, bgFrame, closeIcon, screenWidth - frameTable2[bgFrame][3] - 2, GameCanvas.screenHeight - frameTable2[bgFrame][4] - 2, 0, viewX, viewWidth, viewHeight);
        }
        graphics.setClip(0, 0, screenWidth, GameCanvas.screenHeight);
    } // end method paintScreen

    public void keepCursorVisible() {
        if (cursorStep > listOffset + loadStage * frameTable2[bgFrame][3]) {
            listOffset = cursorStep - loadStage * frameTable2[bgFrame][3];
        }
        if (cursorStep + menuBottom < listOffset + (loadStage + 1) * frameTable2[bgFrame][3]) {
            listOffset = cursorStep + menuBottom - (loadStage + 1) * frameTable2[bgFrame][3];
        }
    }

    public void scrollTitle() {
        int textWidth = fonts[2].stringWidth(detailTitle) + 1;
        int maxWidth = detailInnerWidth - detailPadX * 2;
        if (textWidth > maxWidth) {
            if (titleScrollDelay > 0) {
                titleScrollDelay--;
            } else {
                scrollX += scrollY2;
                if (scrollX == 0) {
                    scrollY2 = -1;
                    titleScrollDelay = 5;
                } else {
                    if (textWidth + scrollX == maxWidth) {
                        scrollY2 = 1;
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
}
