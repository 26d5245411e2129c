import static org.junit.Assert.*;

import org.junit.Test;

// Issue 6: select, group, move, attack and deploy units in the single level (tools/make_data.py: 16 x 16 tiles
// of 16 px; troopers at (4,3) and (5,3), a truck at (4,4); rock at column 9 rows 4-6; raiders at (11,14) and
// (11,10); the enemy pit at (13,10) and spike tower at (11,12)).
public class UnitsTest
{
    /**
     * TRAP is a zone type id, separate from the unit type ids, so it may share TRUCK's value.
     */
    static final int TROOPER = 0, TRUCK = 1, RAIDER = 2, OUTPOST = 3, TRAP = 1;
    static GameCanvas c;

    // starts the single level (again: one start per JVM) and closes its first message
    static void play() throws Exception
    {
        // The flag is static and outlives a test in the same JVM, so it is cleared before every
        // start.
        GameCanvas.noFriendlyFire = false;
        Phone.restartSingleLevel();
        c = Phone.canvas;
        assertEquals(6, c.state);
    }

    // puts the cursor on a tile, as script opcode 0x07 does
    static void cursor(int col, int row)
    {
        c.setCursorTile(col, row);
        c.updateCursorPixels();
    }

    static void pressOn(int col, int row) throws Exception
    {
        cursor(col, row);
        Phone.press(Phone.FIRE);
    }

    static Unit raiderAt(int col, int row)
    {
        Unit u = c.objectAt(col, row);
        assertEquals(RAIDER, u.typeId);
        return u;
    }

    // runs frames until the condition holds; fails after max frames
    static int runUntil(Phone.Condition condition, int max)
    {
        // The condition is checked before each frame, so this returns 0 if it already holds. An
        // assertion inside the condition is checked on every frame.
        for (int i = 0; i < max; i++)
        {
            if (condition.holds())
                return i;
            Phone.frame();
        }
        throw new AssertionError("not within " + max + " frames");
    }

    @Test
    public void selectAddsNearbyUnitsAndGroupsAreStoredAndRecalled() throws Exception
    {
        play();
        Unit trooper = c.objectAt(4, 3);
        pressOn(4, 3);
        assertEquals(3, c.mode);
        assertEquals(1, c.eventQueue.size());
        assertSame(trooper, c.eventQueue.elementAt(0));
        // The first press selects one unit; the second adds the others.
        Phone.press(Phone.FIRE);                        // again: own units within 3 tiles join
        assertEquals(3, c.eventQueue.size());

        Phone.press('8');
        assertEquals(5, c.mode);
        Phone.press('5');                               // slot 1
        assertEquals(3, c.mode);
        assertEquals(3, c.groups[1].size());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(-1, c.mode);
        assertEquals(0, c.eventQueue.size());

        // The cursor is moved away first, so the jump back to the group's first unit at (4,3)
        // shows.
        cursor(12, 2);
        Phone.press('5');
        assertEquals(3, c.mode);
        assertEquals(3, c.eventQueue.size());
        assertEquals(4, c.cursorX);                     // the cursor goes to the group's first unit
        assertEquals(3, c.cursorRow);

        // a building kept in a slot (command 38 of its menu) opens its menu when called back
        Unit2 hq = c.regionAt(1, 1);
        // Clears the unit selection before the building is chosen.
        Phone.press(Phone.RIGHT_SOFT);
        pressOn(1, 1);
        assertEquals(2, c.mode);
        // This has no step limit, so a menu without command 38 never ends the loop.
        while (c.actionCodes[c.loadStage] != 38)
            Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals(5, c.mode);
        Phone.press('6');
        assertEquals(-1, c.mode);
        cursor(12, 2);
        Phone.press('6');
        assertEquals(2, c.mode);
        assertSame(hq, c.currentRegion);
        assertEquals(1, c.cursorX);
    }

    @Test
    public void aMovedUnitWalksAroundTheRockToTheTile() throws Exception
    {
        play();
        Unit trooper = c.objectAt(5, 3);
        pressOn(5, 3);
        pressOn(10, 5);                                 // behind the rock at column 9
        assertEquals(1, trooper.state);
        runUntil(() -> {
            // Runs on every frame, so any single frame spent on column 9, rows 4 to 6, fails the
            // test.
            assertFalse("on the rock", trooper.pixelX / 16 == 9 && trooper.pixelY / 16 >= 4 && trooper.pixelY / 16 <= 6);
            // This is the tile centre: 10 * 16 + 8 = 168 and 5 * 16 + 8 = 88.
            return trooper.pixelX == 10 * 16 + 8 && trooper.pixelY == 5 * 16 + 8;
        }, 400);
        assertEquals(0, trooper.state);
    }

    @Test
    public void attackMoveTogglesAndTheGroupMovesAtItsSlowestSpeed() throws Exception
    {
        play();
        pressOn(4, 3);
        Phone.press(Phone.FIRE);
        Unit fast = c.objectAt(5, 3);
        // This is set after selection; with attack move on, every selected unit still gets speed
        // 1.
        fast.baseSpeed = 2;                             // as a faster unit type would
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(c.attackMode);
        pressOn(6, 9);
        for (int i = 0; i < c.eventQueue.size(); i++)
            assertEquals(1, ((Unit) c.eventQueue.elementAt(i)).speed);
        Phone.press(Phone.LEFT_SOFT);
        assertFalse(c.attackMode);
        pressOn(6, 10);
        assertEquals(2, fast.speed);
    }

    @Test
    public void attackedEnemiesAreShotDieAndAreRemoved() throws Exception
    {
        play();
        c.toggleInvincibility();                        // the cheat: the player's side takes no damage
        pressOn(4, 3);
        Phone.press(Phone.FIRE);
        Unit raider = raiderAt(11, 10);
        pressOn(11, 10);
        for (int i = 0; i < c.eventQueue.size(); i++)
            assertSame(raider, ((Unit) c.eventQueue.elementAt(i)).target);
        runUntil(() -> c.shots.size() > 0, 400);
        assertTrue(c.shots.elementAt(0) instanceof MovingSprite);
        runUntil(() -> raider.health < 60, 200);
        runUntil(() -> !c.units.contains(raider), 1500);
        // Counts losses by owner and type: one raider was removed, and invincibility kept the
        // player's side at 0.
        assertEquals(1, c.cameraTiles[1][RAIDER]);
        assertEquals(0, c.cameraTiles[0][TROOPER] + c.cameraTiles[0][TRUCK]);

        Unit2 pit = c.regionAt(13, 10);
        // A low value lets the pit fall within the frame limits.
        pit.stamina = 20;
        // None of the three selected units was lost.
        assertEquals(3, c.eventQueue.size());
        pressOn(13, 10);
        runUntil(() -> pit.stamina < 20, 800);
        runUntil(() -> !c.buildings.contains(pit), 800);
        assertNull(c.regionAt(13, 10));

        c.addZone(1, TRAP, 6, 5);                       // an enemy trap: a deposit that can be attacked
        Structure trap = c.findZoneAt(6, 5);
        pressOn(6, 5);
        runUntil(() -> trap.energy < 20, 800);
        runUntil(() -> !c.effects.contains(trap), 800);
        assertNull(c.findZoneAt(6, 5));
    }

    @Test
    public void hitUnitsAndTheirIdleNeighboursHitBackAndNoFriendlyFireSparesThem() throws Exception
    {
        play();
        Unit trooper = c.objectAt(4, 3), other = c.objectAt(5, 3), truck = c.objectAt(4, 4);
        Unit raider = raiderAt(11, 10);
        raider.target = trooper;
        // The raider fires directly, with no move order.
        raider.fireAtTarget();
        runUntil(() -> trooper.health < 60, 100);
        assertSame(raider, trooper.target);
        assertSame(raider, other.target);               // idle neighbours within 3 tiles join in
        assertSame(raider, truck.target);
        assertEquals(2, other.state);

        c.toggleInvincibility();
        short health = other.health;
        raider.target = other;
        raider.fireAtTarget();
        // Taken right after firing, so this is the raider's shot.
        Object shot = c.shots.lastElement();
        runUntil(() -> !c.shots.contains(shot), 100);
        assertEquals(health, other.health);
    }

    @Test
    public void unitsAndPoweredTowersPickTargetsThemselves() throws Exception
    {
        play();                                         // no orders: the computer player's raiders come
        Unit2 tower = c.regionAt(4, 1);
        Unit trooper = c.objectAt(5, 3);
        runUntil(() -> trooper.target instanceof Unit, 800);
        assertEquals(1, ((Unit) trooper.target).ownerId);
        runUntil(() -> tower.target != null, 1500);
        assertEquals(1, ((Unit) tower.target).ownerId);
        Unit raider = (Unit) tower.target;
        short health = raider.health;
        runUntil(() -> raider.health < health, 100);
    }

    @Test
    public void aTruckDeploysIntoAnOutpostWhereItFits() throws Exception
    {
        play();
        Unit truck = c.objectAt(4, 4);
        pressOn(4, 4);
        assertEquals(1, c.eventQueue.size());
        // A distinct value lets the outpost's stamina show it came from the truck.
        truck.health = 50;
        // (5,5) lies inside the outpost's footprint, which also covers (4,4).
        c.addObject(0, TROOPER, 5, 5);                  // in the way: nothing happens
        Unit blocker = c.objectAt(5, 5);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(3, c.mode);
        assertTrue(c.units.contains(truck));
        assertFalse(c.attackMode);

        // Both calls are needed: the tile is freed and the unit removed.
        blocker.setOccupied(false);
        blocker.removeUnit();
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(-1, c.mode);
        assertFalse(c.units.contains(truck));
        Unit2 outpost = c.regionAt(4, 4);
        assertEquals(OUTPOST, outpost.type);
        assertSame(outpost, c.regionAt(5, 5));
        assertSame(outpost, c.currentRegion);
        assertEquals(50, outpost.stamina, 1);           // the truck's health

        // With a lone truck selected, the same key deploys it instead.
        pressOn(4, 3);                                  // a single trooper: the key toggles attack move
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(c.attackMode);
    }
}
