/*
 * Exercises the single level's economy through real key presses on a shared canvas. Each test
 * restarts the level with play and moves the cursor by tile. It then drives the build, production
 * and confirm lists with soft keys, fire and arrows, runs frames and reads the canvas counters.
 * The gold mine keeps working while keys are pressed, so gold checks add back the change in mined
 * gold between two reads: a cost of 150 is asserted as gold - 150 + (mined() - mined).
 */
import static org.junit.Assert.*;

import org.junit.Test;

// Buildings and economy in the single level: build, produce, gather, upgrade, repair, sell, undeploy.
// Level 1 (tools/make_data.py): headquarters at 1,1, guard tower at 4,1, gold mine on the gold vein at 1,5,
// troopers at 4,3 and 5,3, truck at 4,4; gold 600. Types: buildings 0 HQ, 1 mine, 2 tower, 3 outpost;
// units 0 trooper, 1 truck; zones 0 gold vein, 1 spike trap; upgrades 0 sharp shooting, 2 deep shafts.
public class EconomyTest
{
    /**
     * Canvas of the running level, reassigned by every play call; each helper below reads it, so
     * play has to run first in each test.
     */
    static GameCanvas c;

    // starts the single level (again: one start per JVM), closes the opening message, takes the enemy units away
    static void play() throws Exception
    {
        Phone.restartSingleLevel();
        c = Phone.canvas;
        // The restart has to leave the canvas in state 6, which the key presses that follow rely
        // on.
        assertEquals(6, c.state);
        // Walks the unit vector from the end, so a removal never shifts an unvisited unit into an
        // index already passed; only owner 0's units remain.
        for (int i = c.units.size() - 1; i >= 0; i--)
        {
            Unit u = (Unit) c.units.elementAt(i);
            if (u.ownerId != 0)
            {
                u.setOccupied(false);
                u.removeUnit();
            }
        }
    }

    // opens the build list on its first entry
    static void buildList() throws Exception
    {
        // From the list's first entry the tests count right presses: two reach the guard tower and
        // four the spike trap.
        Phone.press(Phone.LEFT_SOFT);
        press(Phone.LEFT, 4);
    }

    static void cursor(int col, int row)
    {
        c.setCursorTile(col, row);
        c.updateCursorPixels();
    }

    static int gold()
    {
        // Player 0's gold is slot 0 of its row in hpValues; tests also write this slot to put the
        // stock near its limit.
        return c.hpValues[0][0];
    }

    // gold mined so far: lets the tests allow for the mine that keeps working
    static int mined()
    {
        // Entry 0 of levels grows with every gather, so the difference of two reads is the gold
        // the mine added in between.
        return c.levels[0];
    }

    static void press(int key, int times) throws Exception
    {
        for (int i = 0; i < times; i++)
            Phone.press(key);
    }

    static int count(int type)
    {
        return c.unitsOfType(0, type).size();
    }

    @Test
    public void buildingIsChosenPlacedPaidAndGoesUp() throws Exception
    {
        play();
        cursor(7, 1);
        buildList();
        // Mode 0 is the build list; the first fire moves to placement, mode 1, and a successful
        // second fire ends in -1.
        assertEquals(0, c.mode);
        assertEquals("Headquarters", c.detailTitle);
        press(Phone.RIGHT, 2);
        assertEquals("Guard tower", c.detailTitle);
        assertEquals(150, c.entryValues[0]);
        Phone.press(Phone.FIRE);
        assertEquals(1, c.mode);
        int gold = gold(), mined = mined();
        Phone.press(Phone.FIRE);
        assertEquals(-1, c.mode);
        assertEquals(gold - 150 + mined() - mined, gold());
        // Order 1 is asserted right after placing; after 150 frames it is 0 and stamina has
        // reached buildingMaxHp for type 2.
        Unit2 tower = c.regionAt(7, 1);
        assertEquals(2, tower.type);
        assertEquals(1, tower.order);
        assertEquals(1, c.buildingCounts[2]);
        Phone.frames(150);
        assertEquals(0, tower.order);
        assertEquals(c.buildingMaxHp[2], tower.stamina);
    }

    // from an empty tile no building is selected: a missing building upgrade is still listed
    @Test
    public void buildListNamesAMissingBuildingUpgrade() throws Exception
    {
        play();
        // The tower's requirement list is replaced with upgrade 2 alone and restored in finally,
        // so a failing assertion cannot leave it changed for later tests.
        byte[] reqs = c.entryReqs[2];
        c.entryReqs[2] = new byte[] {2};    // the guard tower needs deep shafts
        try
        {
            cursor(7, 1);
            buildList();
            press(Phone.RIGHT, 2);
            assertEquals("Guard tower", c.detailTitle);
            assertEquals("- Deep shafts", c.detailLines[1]);
        }
        finally
        {
            c.entryReqs[2] = reqs;
        }
    }

    @Test
    public void spikeTrapIsPlacedLikeABuilding() throws Exception
    {
        play();
        cursor(8, 4);
        buildList();
        press(Phone.RIGHT, 4);
        assertEquals("Spike trap", c.detailTitle);
        assertEquals(75, c.entryValues[0]);
        Phone.press(Phone.FIRE);
        int gold = gold(), mined = mined();
        Phone.press(Phone.FIRE);
        assertEquals(-1, c.mode);
        assertEquals(gold - 75 + mined() - mined, gold());
        // The trap is found as a zone, not a building: type 1, state 1 at first, then state 0 with
        // energy 20 once 25 frames have run.
        Structure trap = c.findZoneAt(8, 4);
        assertEquals(1, trap.type);
        assertEquals(1, trap.state);
        Phone.frames(25);
        assertEquals(0, trap.state);
        assertEquals(20, trap.energy);
    }

    @Test
    public void placementRefusesUnaffordableItemsAndBlockedGroundAndStepsByTiles() throws Exception
    {
        play();
        cursor(4, 1);
        buildList();
        // Fire on the first entry does not enter placement because 1000 exceeds the stock; two
        // right presses reach the affordable tower.
        Phone.press(Phone.FIRE);
        assertEquals("the headquarters costs 1000", 0, c.mode);
        press(Phone.RIGHT, 2);
        Phone.press(Phone.FIRE);
        assertEquals(1, c.mode);
        int gold = gold(), mined = mined();
        // Tile 4,1 already holds the level's tower, so placement stays in mode 1 and only the
        // mine's income changes gold.
        Phone.press(Phone.FIRE);
        assertEquals("the old tower stands there", 1, c.mode);
        assertEquals(gold + mined() - mined, gold());
        // In placement each down press moves exactly one row, 1 to 5 in four presses; two up
        // presses then return to row 3.
        for (int row = 2; row <= 5; row++)
        {
            Phone.press(Phone.DOWN);
            assertEquals(row, c.cursorRow);
        }
        press(Phone.UP, 2);
        assertEquals(3, c.cursorRow);
        // The right soft key leaves placement and returns to the build list, mode 0.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, c.mode);
    }

    @Test
    public void unitIsQueuedPaidAndAppearsBesideItsBuilding() throws Exception
    {
        play();
        Unit2 hq = c.regionAt(1, 1);
        cursor(1, 1);
        Phone.press(Phone.FIRE);
        assertEquals(2, c.mode);
        assertEquals("Trooper", c.detailTitle);
        assertEquals(50, c.entryValues[0]);
        assertEquals(1, c.entryLevels[1]);
        int gold = gold(), mined = mined(), supply = c.sumReservedAmount(0, 1);
        // Two orders cost 2 x 50 = 100 gold and raise reserved supply by 2 at once, before either
        // trooper exists.
        press(Phone.FIRE, 2);
        assertEquals(gold - 100 + mined() - mined, gold());
        assertEquals(supply + 2, c.sumReservedAmount(0, 1));
        assertEquals("one waits behind the one in the making", 1, c.actionCounts[0]);
        // After 30 frames the first trooper is under way but not out; the loop then allows up to
        // 40 more frames for it to appear.
        Phone.frames(30);
        assertTrue(c.entryProgress[0] > 0);
        assertEquals(2, count(0));
        for (int i = 0; i < 40 && count(0) == 2; i++)
            Phone.frame();
        assertEquals(3, count(0));
        Unit made = (Unit) c.unitsOfType(0, 0).lastElement();
        int col = made.pixelX / c.tileWidth, row = made.pixelY / c.tileHeight;
        // The trooper's tile comes from its pixel position and must lie within one tile of the
        // headquarters' rectangle, tileX - 1 to rightEdge + 1 and tileY - 1 to bottomEdge + 1.
        assertTrue(col >= hq.tileX - 1 && col <= hq.rightEdge + 1 && row >= hq.tileY - 1 && row <= hq.bottomEdge + 1);
        // cameraX, listed as made in LevelEndAndSaveTest's snapshot, counts this one produced
        // unit.
        assertEquals(1, c.cameraX[0]);
    }

    @Test
    public void productionStopsAtTheSupplyLimit() throws Exception
    {
        play();
        cursor(1, 1);
        Phone.press(Phone.FIRE);
        assertEquals(8, c.sumProduction(0, 1));
        press(Phone.FIRE, 4);
        // Capacity is 8 and reserved supply starts at 4, so four orders of 1 each fill it; the
        // fifth fire must leave gold unchanged.
        assertEquals(8, c.sumReservedAmount(0, 1));
        int gold = gold(), mined = mined();
        Phone.press(Phone.FIRE);
        assertEquals(4, c.countZones(0));
        assertEquals(gold + mined() - mined, gold());
    }

    @Test
    public void mineOnAVeinGathersWhileTheVeinRunsDownUpToTheLimit() throws Exception
    {
        play();
        Structure vein = c.findZoneAt(1, 5);
        int gold = gold(), amount = vein.maxEnergy, mined = mined();
        // One gather cycle fits in 41 frames and moves 10 gold from the vein into the stock and
        // the mined total.
        Phone.frames(41);
        assertEquals(gold + 10, gold());
        assertEquals(amount - 10, vein.maxEnergy);
        assertEquals(mined + 10, mined());

        // With 3 left, the next cycle takes just 3, so gold ends 13 above the start and the vein
        // at 0.
        vein.maxEnergy = 3;
        Phone.frames(41);
        assertEquals("no more than the vein holds", gold + 13, gold());
        assertEquals(0, vein.maxEnergy);

        vein.maxEnergy = 100;
        // The stock is set 4 below its limit; over two cycles the mine takes only the 4 that fit,
        // so the vein drops from 100 to 96, not 80.
        c.hpValues[0][0] = (short) (c.sumProduction(0, 0) - 4);
        Phone.frames(82);
        assertEquals("no more than the stock limit", c.sumProduction(0, 0), gold());
        assertEquals(96, vein.maxEnergy);
    }

    @Test
    public void playerWideUpgradeIsResearchedPaidAndStrengthensTroopers() throws Exception
    {
        play();
        cursor(1, 1);
        Phone.press(Phone.FIRE);
        press(Phone.RIGHT, 2);
        assertEquals("Sharp shooting", c.detailTitle);
        assertEquals(100, c.entryValues[0]);
        int gold = gold(), mined = mined();
        Phone.press(Phone.FIRE);
        assertEquals(gold - 100 + mined() - mined, gold());
        Phone.frames(125);
        // After 125 frames isBlocked(0, 0) holds, the first trooper has damageBonus 3 and the
        // first truck none.
        assertTrue(c.isBlocked(0, 0));
        assertEquals(3, ((Unit) c.unitsOfType(0, 0).elementAt(0)).damageBonus);
        assertEquals(0, ((Unit) c.unitsOfType(0, 1).elementAt(0)).damageBonus);
        gold = gold();
        mined = mined();
        // A second fire on the finished entry must charge nothing.
        Phone.press(Phone.FIRE);
        assertEquals("researched once only", gold + mined() - mined, gold());
    }

    @Test
    public void buildingUpgradeIsResearchedPaidAndMakesThatMineDigMore() throws Exception
    {
        play();
        Unit2 mine = c.regionAt(1, 5);
        cursor(1, 5);
        Phone.press(Phone.FIRE);
        assertEquals(2, c.mode);
        assertEquals("Deep shafts", c.detailTitle);
        assertEquals(150, c.entryValues[0]);
        int gold = gold(), mined = mined();
        Phone.press(Phone.FIRE);
        assertEquals(gold - 150 + mined() - mined, gold());
        Phone.frames(105);
        // hasCompleted(2) is checked on this mine; its next 41-frame cycle then yields 15 instead
        // of the base 10.
        assertTrue(mine.hasCompleted(2));
        mined = mined();
        Phone.frames(41);
        assertEquals(15, mined() - mined);
    }

    @Test
    public void playerWideUpgradeOfBuildingsLastsThroughTheirUpdate() throws Exception
    {
        play();
        c.eventPaths[0] = new short[][] {{1, 2, 4, 2}};    // sharp shooting as "guard towers: range + 2"
        // One frame after markCell(0, 0), the level's tower at 4,1 must still carry rangeBonus 2
        // after its own per-frame update.
        c.markCell(0, 0);
        Phone.frame();
        assertEquals(2, c.regionAt(4, 1).rangeBonus);
    }

    @Test
    public void repairSpendsGoldUntilTheBuildingIsWhole() throws Exception
    {
        play();
        Unit2 hq = c.regionAt(1, 1);
        // The headquarters is put 10 below the 400 asserted at the end, so a full repair costs 10
        // gold.
        hq.stamina = 390;
        hq.regenTimer = 50;
        cursor(1, 1);
        Phone.press(Phone.FIRE);
        press(Phone.RIGHT, 3);
        assertEquals("Repair", c.detailTitle);
        int gold = gold(), mined = mined(), stamina = hq.stamina;
        Phone.press(Phone.FIRE);
        assertEquals(-1, c.mode);
        assertTrue(hq.resting);
        Phone.frames(5);
        assertTrue(hq.stamina > stamina);
        // Repair charges one gold per point: gold falls by exactly the stamina gained over 5
        // frames, once the mine's income is added back.
        assertEquals("a point of health for a gold", gold - (hq.stamina - stamina) + mined() - mined, gold());
        Phone.frames(10);
        assertEquals(400, hq.stamina);
        assertFalse(hq.resting);
    }

    @Test
    public void sellingRefundsThreeQuartersOfTheCostByHealth() throws Exception
    {
        play();
        Unit2 tower = c.regionAt(4, 1);
        tower.stamina = 100;
        tower.regenTimer = 50;
        cursor(4, 1);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        assertEquals("Sell", c.detailTitle);
        Phone.press(Phone.FIRE);
        // Sell first asks for confirmation in mode 4; the left soft key confirms it.
        assertEquals(4, c.mode);
        // Refund is 75 percent of the cost scaled by health, in integer steps: 150 * 75 / 100 =
        // 112, 112 * 100 = 11200, 11200 / 150 = 74 at health 100.
        assertEquals(150 * 75 / 100 * 100 / 150, c.entryValues[0]);
        int gold = gold(), mined = mined();
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(-1, c.mode);
        assertEquals(gold + 74 + mined() - mined, gold());
        assertFalse(c.buildings.contains(tower));
        assertNull(c.regionAt(4, 1));
        // buildingValues, listed as sold in LevelEndAndSaveTest's snapshot, counts the one tower
        // sold.
        assertEquals(1, c.buildingValues[2]);

        Unit2 mine = c.regionAt(1, 5);
        int limit = c.sumProduction(0, 0);
        // With the stock 100 below its limit, the full-health refund of 150 is cut so gold ends
        // exactly at the limit.
        c.hpValues[0][0] = (short) (limit - 100);
        cursor(1, 5);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals(150, c.entryValues[0]);
        Phone.press(Phone.LEFT_SOFT);
        assertFalse(c.buildings.contains(mine));
        assertEquals("refund up to the stock limit", limit, gold());
    }

    @Test
    public void outpostPacksUpIntoATruck() throws Exception
    {
        play();
        cursor(4, 4);
        Phone.press(Phone.FIRE);
        // Fire selects the truck on 4,4 and the left soft key sets it up as an outpost on that
        // tile, leaving player 0 with no truck.
        Phone.press(Phone.LEFT_SOFT);
        Unit2 outpost = c.regionAt(4, 4);
        assertEquals(3, outpost.type);
        assertEquals(0, count(1));
        outpost.stamina = 90;
        outpost.regenTimer = 50;
        Phone.press(Phone.FIRE);
        assertEquals(2, c.mode);
        assertEquals("Pack up", c.detailTitle);
        Phone.press(Phone.FIRE);
        assertFalse(c.buildings.contains(outpost));
        // Packing removes the outpost, ends in mode 3 and puts the new truck first in eventQueue,
        // carrying over the outpost's 90 health.
        assertEquals(3, c.mode);
        Unit truck = (Unit) c.eventQueue.elementAt(0);
        assertEquals(1, truck.typeId);
        assertEquals(90, truck.health);
        assertEquals(1, count(1));
    }
}
