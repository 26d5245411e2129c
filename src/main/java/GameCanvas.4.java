import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;

/**
 * GameCanvas - Main canvas class of the game.
 * Holds the map, the selection, the cursor and the per-player rules for
 * building, producing and paying.
 */
public class GameCanvas extends FullCanvas
    implements Runnable{

    static int counter = 0;

    public static int viewX;
    public static int viewWidth;
    public static int viewHeight;

    public int status;

    Vector eventQueue = new Vector();
    boolean attackMode = false;
    Unit2 currentRegion;
    Vector[] groups;

    public short[][] buyPrices;
    public byte[][][] tileGrid;
    public short[][] hpValues;
    public short[][] resourceBase;
    public Vector units = new Vector();
    public byte[][] actorTable;
    public short[][] monsterLoot;
    public short[][] monsterSpeed;
    public byte[][] monsterSprites;
    public byte[][] blockerTypes;
    public Vector buildings = new Vector();
    public byte[][] buildingSprites;
    public short[][] buildingYields;
    public byte[][] entryNeeds;
    public byte[][] entryReqs;
    public short[][] buildCosts;
    public Vector events = new Vector();
    public byte[][] cellFlags;
    public byte[][] eventData;
    public short[][] eventStats;
    public short[] scrollY;

    // tile specification
    byte tileWidth;
    byte tileHeight;

    public int pixelX;
    public int pixelY;

    public byte cursorX;
    public byte cursorY;

    public short gridOriginX;
    public short gridOriginY;

    int cursorWidthCells = 1, cursorHeightCells = 1;

    short[][] accum;

    public void fastCopySelection(Vector selected) {
        eventQueue = new Vector();
        currentRegion = null;
        for (int i = 0; i < selected.size(); i++) {
            if (selected.elementAt(i) instanceof Unit2) {
                currentRegion = (Unit2) selected.elementAt(i);
                cursorX = currentRegion.tileX;
                cursorY = currentRegion.tileY;
                updateCursorPixels();
                setState(2);
            } else {
                this.eventQueue.addElement(selected.elementAt(i));
                if (i == 0) {
                    Unit first = (Unit) selected.elementAt(i);
                    cursorX = (byte) (first.pixelX / tileWidth);
                    cursorY = (byte) (first.pixelY / tileHeight);
                    updateCursorPixels();
                }
                setState(3);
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
        if (regionsByGroupAndB(player, building).size() >= buildingSprites[building][12]
                && buildingSprites[building][12] != -1)
            return false;
        return true;
    }

    public void payBuildCost(int player1, int building1) {
        for (int i = 0; i < buildCosts[building1].length; i++) {
            hpValues[player1][i] -= buildCosts[building1][i];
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
        if (totalUnits + queuedUnitCount(player1) >= 25) {
            if (player1 == 0) {
                postMessage(105, -1, -1);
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
                if (sumReservedAmount(player1, i) + monsterLoot[monsterType][i]
                        > sumProduction(player1, i))
                    return false;
            }
        }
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
        Vector regions = regionsByGroupAndB(player1, occupantType);
        for (int i = 0; i < regions.size(); i++) {
            if (((Unit2) regions.elementAt(i)).order != 1)
                return true;
        }
        return false;
    }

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
        if (!isBlocked(player1, object)) {
            int[] e = {player1, object};
            events.addElement(e);
        }
    }

    // ---- Move selection ---
    public void selectUnit(Unit u) {
        if (eventQueue.size() >= 15) return;
        currentRegion = null;
        for (int i = 0; i < eventQueue.size(); i++) {
            Unit s = (Unit) eventQueue.elementAt(i);
            if (u == s && eventQueue.size() < 15) { // Selected again: add nearby units of the same owner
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
        int res = resourceBase[resType][5] + accum[resType][3];

        Vector regions = regionsOfGroup(player);
        for (int i = 0; i < regions.size(); i++) {
            Unit2 u = (Unit2) regions.elementAt(i);
            if (u.order != 0) continue;
            if (buildingYields[u.type][resType] <= 0)
                continue;
            boolean survive = isUnderThreat(u.owner, u.type, u.tileX, u.tileY,
                    u.rightEdge,
                    u.bottomEdge, u.carryBonus);
            if (survive)
                res += buildingYields[u.type][resType] + u.effects[resType][3];
        }
        return res;
    }

    // Cost of ordered and building units
    public int sumReservedAmount(int player, int resType) {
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

    // ======================================================================
    // MOVEMENT
    // ======================================================================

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
            if (cursorY > 0) {
                cursorY -= tileGrid.length / 10;
                if (cursorY < 0) cursorY = 0;
                moved = true;
            }
        }
        if (isKeyPressed(2) || isKeyPressed(7) || isKeyPressed(8)) {
            if (cursorY < tileGrid.length - 1) {
                cursorY += tileGrid.length / 10;
                if (cursorY > tileGrid.length - 1)
                    cursorY = (byte) (tileGrid.length - 1);
                moved = true;
            }
        }
        if (isKeyPressed(19) || isKeyPressed(10)) {
            showScreen(6);
        }
        if (moved) {
            updateCursorPixels();
            clampScroll();
        }
    }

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
}
