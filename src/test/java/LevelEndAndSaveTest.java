/*
 * Plays levels to their ends and through save and restore on one canvas, booted once per JVM. Each
 * test goes back to the main menu with boot and walks menu items by key. It then runs frames
 * itself, because startFromMenu stops the game thread. Ends are forced by zeroing a building's
 * stamina or setting objective flags, and result screens are dismissed one at a time while the
 * record stores are checked. Save tests compare a text snapshot taken before Save and quit with
 * one taken after Continue, so anything the save drops shows as a changed line.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Test;

public class LevelEndAndSaveTest
{
    /**
     * Set by the first boot and kept for every later test; null means the game has not been
     * started yet.
     */
    static GameCanvas c;

    static void keys(int... codes) throws Exception
    {
        for (int k : codes) Phone.press(k);
    }

    // from the main menu through Play, a first menu item and the given items; the level runs frame by frame
    static void startFromMenu(int... codes) throws Exception
    {
        // The first fire opens Play from the main menu; the other codes choose the game type and
        // the level.
        keys(Phone.FIRE);
        keys(codes);
        // The level loads under the game thread, which is then stopped so that each later frame
        // runs only when the test asks; frames run until the opening message shows.
        Phone.waitFor(() -> c.state == 6 || c.state == 8, 20000);
        Phone.stopThread();
        for (int i = 0; i < 100 && c.state != 8; i++) Phone.frame();
        assertEquals(8, c.state);
        Phone.dismiss();
        assertEquals(6, c.state);
    }

    // the last menu key that loads a saved game; no frame runs on the restored level
    static void continueWith(int code) throws Exception
    {
        c.keyPressed(code);
        c.updateInput();                            // key states only: update() would run the level once loaded
        c.updateInput();
        c.keyReleased(code);
        // Either state 9 or state 6 is accepted here; the wait then requires state 6 with loading
        // finished.
        assertTrue(c.state == 9 || c.state == 6);
        Phone.waitFor(() -> c.state == 6 && !c.loading, 20000);
    }

    // one start per JVM; later tests go on from the main menu, the frames run by the test
    static void boot() throws Exception
    {
        // The full boot runs once; after that goBack returns the shared canvas to the main menu.
        if (c == null) {
            Phone.bootToMainMenu();
            c = Phone.canvas;
        } else {
            c.goBack();
        }
    }

    static Unit2 building(int type, int owner)
    {
        // Returns the first building in list order with the given type and owner, or null; the
        // tests use type 0 owner 0 for the headquarters and type 4 owner 1 for the enemy fortress.
        for (int i = 0; i < c.buildings.size(); i++) {
            Unit2 b = (Unit2) c.buildings.elementAt(i);
            if (b.type == type && b.owner == owner) return b;
        }
        return null;
    }

    // runs frames until the level-end message shows
    static String levelEnd()
    {
        // At most 300 frames; labels[0] holds the end message that callers compare.
        for (int i = 0; i < 300 && c.state != 8; i++) Phone.frame();
        assertEquals(8, c.state);
        return c.labels[0];
    }

    static void cursor(int col, int row)
    {
        c.setCursorTile(col, row);
        c.updateCursorPixels();
    }

    @Test
    public void campaignVictoryShowsStatisticsStoresProgressAndLoadsTheNextLevelAfterARestart() throws Exception
    {
        boot();
        // Records 1 and 2 are cleared so the campaign starts with no stored progress and no saved
        // game.
        GameMidlet.deleteRecord(1);
        GameMidlet.deleteRecord(2);
        startFromMenu(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);   // Campaign, New game, Border campaign, level 1
        assertEquals(2, GameCanvas.currentTab);
        assertEquals(0, GameCanvas.currentIndex);
        cursor(4, 3);
        keys(Phone.FIRE, '8', Phone.FIRE);          // a trooper in group 1
        // Group 1 on the keypad is index 0 of groups.
        assertEquals(1, c.groups[0].size());
        building(4, 1).stamina = 0;                 // the enemy fortress falls: the victory rule's script sets the objectives
        assertEquals("Mission complete!", levelEnd());
        // Both objective bytes are 1 after the win, and record 1 holds the unlocked, current level
        // 2.
        assertArrayEquals(new byte[] {1, 1}, c.flagBytes);
        assertArrayEquals(new byte[] {0, 0, 1, 2, 0, 0, 1}, GameMidlet.readRecord(1));   // level 2 unlocked and current
        Phone.dismiss();
        // The first dismissal shows state 10 with Mission results first; the second loads the next
        // level.
        assertEquals(10, c.state);
        assertEquals("Mission results", c.menuItems[0]);
        Phone.dismiss();                            // the next level loads
        Phone.waitFor(() -> c.state == 6 && !c.loading, 20000);
        assertEquals(1, GameCanvas.currentIndex);
        // Everything from the previous level must be reset: objectives, quitAllowed, groups,
        // active scripts, the unit list and shots.
        assertArrayEquals(new byte[] {0, 0}, c.flagBytes);
        assertFalse(c.quitAllowed);
        assertEquals(0, c.groups[0].size());
        assertEquals(0, c.countActiveScripts());
        assertEquals(5, c.units.size());
        assertEquals(400, building(4, 1).stamina);  // the new level's own fortress
        assertEquals(0, c.shots.size());

        building(4, 1).stamina = 0;                 // the last campaign level won: its save goes, back to the menu
        levelEnd();
        Phone.dismiss();
        Phone.dismiss();
        Phone.frame();
        assertEquals(-1, c.state);
        assertEquals(0, GameMidlet.currentScene);
        // Winning the last level deletes record 2, leaves record 1 unchanged, and ends in state -1
        // on the main menu scene 0.
        assertFalse(GameMidlet.recordStoreExists(2));
        assertArrayEquals(new byte[] {0, 0, 1, 2, 0, 0, 1}, GameMidlet.readRecord(1));

        GameMidlet.subMenuOpen = false;             // the program's start: data read again, then RECSTR1
        // setState(1) repeats the boot load; state 4 is reached twice, with a fire press between,
        // as in BootTest's path to the menu.
        c.setState(1);
        Phone.waitFor(() -> c.loader.progress == 100, 20000);
        while (c.state != 4) Phone.frame();
        keys(Phone.FIRE);
        while (c.state != 4) Phone.frame();
        keys(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);   // Play, Campaign, New game, Border campaign
        // Scene 13 lists level 2 because the unlock in record 1 survived the restart.
        assertEquals(13, GameMidlet.currentScene);
        assertEquals("Border war 1: The lake", GameMidlet.itemTexts[0]);
        assertEquals("Border war 2: The pass", GameMidlet.itemTexts[1]);
    }

    @Test
    public void singleMissionDefeatAndVictoryReturnToTheMainMenu() throws Exception
    {
        boot();
        startFromMenu(Phone.DOWN, Phone.DOWN, Phone.FIRE);   // Single mission
        assertEquals(1, GameCanvas.currentTab);
        building(0, 0).stamina = 0;                 // the headquarters falls: the defeat rule's script fails objective 2
        assertEquals("Mission failed.", levelEnd());
        // summarizeFlags gives 1 after the defeat and 2 on a fresh start of the same mission,
        // which shows the level was loaded again.
        assertEquals(1, c.summarizeFlags());
        Phone.dismiss();
        assertEquals(10, c.state);
        Phone.dismiss();
        Phone.frame();
        assertEquals(-1, c.state);
        assertEquals(0, GameMidlet.currentScene);
        assertTrue(GameMidlet.subMenuOpen);

        byte[] progress = GameMidlet.readRecord(1);
        startFromMenu(Phone.DOWN, Phone.DOWN, Phone.FIRE);   // again: the old level is freed first
        assertEquals(400, building(0, 0).stamina);
        assertEquals(2, c.summarizeFlags());
        building(4, 1).stamina = 0;
        assertEquals("Mission complete!", levelEnd());
        Phone.dismiss();
        Phone.dismiss();
        Phone.frame();
        assertEquals(-1, c.state);
        assertEquals(0, GameMidlet.currentScene);
        // Record 1, read before the second run, must still match after the victory.
        assertArrayEquals(progress, GameMidlet.readRecord(1));   // the single mission unlocks nothing
    }

    // in-game menu (right soft key, cursor mode), Save and quit
    static String saveAndQuit() throws Exception
    {
        // Right soft is pressed up to three times, stopping once the in-game menu is open; the
        // snapshot is taken before Save and quit, so it holds what the save should restore.
        for (int i = 0; i < 3 && !GameMidlet.subMenuOpen; i++) Phone.press(Phone.RIGHT_SOFT);
        assertEquals(6, GameMidlet.currentScene);
        String before = snapshot();
        // Down moves from Resume, the first item, to Save and quit.
        keys(Phone.DOWN, Phone.FIRE);
        assertEquals(-1, c.state);
        assertEquals(0, GameMidlet.currentScene);
        return before;
    }

    @Test
    public void saveAndQuitThenContinueRestoresTheGameAsItWas() throws Exception
    {
        boot();
        GameMidlet.deleteRecord(2);
        startFromMenu(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);   // campaign level 1
        // The state built here spans a group, an attack target, a walking truck, a training queue
        // and a script waiting on a message, all of which snapshot records.
        cursor(4, 3);
        keys(Phone.FIRE, '8', Phone.FIRE);          // trooper: group 1
        cursor(11, 10);
        keys(Phone.FIRE);                           // attacks a raider
        keys(Phone.RIGHT_SOFT);
        cursor(4, 4);
        keys(Phone.FIRE);
        cursor(2, 10);
        keys(Phone.FIRE);                           // truck walks
        cursor(1, 1);
        keys(Phone.FIRE, Phone.FIRE, Phone.FIRE);   // headquarters: trains one trooper, queues another
        Phone.frames(30);
        c.startScript(0, 0);                        // the hint again: a script waits on its message
        Phone.frame();
        // State 8 confirms the message is showing when the game is saved.
        assertEquals(8, c.state);
        String before = saveAndQuit();

        keys(Phone.FIRE, Phone.FIRE);               // Play, Campaign, Continue
        continueWith(Phone.FIRE);
        // The restored snapshot must match the saved one line for line; mode -1 shows no list came
        // back open, and after 30 frames the waiting script has ended.
        assertEquals(before, snapshot());
        assertEquals(-1, c.mode);
        Phone.frames(30);
        assertEquals(0, c.countActiveScripts());
    }

    @Test
    public void tutorialSavesToItsOwnRecordAndContinues() throws Exception
    {
        boot();
        GameMidlet.deleteRecord(3);
        // The campaign save in record 2 is read first to show that the tutorial save leaves it
        // unchanged.
        byte[] campaign = GameMidlet.readRecord(2);
        startFromMenu(Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.FIRE);   // Tutorial, New game, level 1
        assertEquals(0, GameCanvas.currentTab);
        cursor(4, 3);
        keys(Phone.FIRE);
        cursor(8, 8);
        keys(Phone.FIRE, Phone.RIGHT_SOFT);
        Phone.frames(20);
        String before = saveAndQuit();
        assertArrayEquals(campaign, GameMidlet.readRecord(2));

        // Down picks Tutorial, the item after Campaign.
        keys(Phone.FIRE, Phone.DOWN, Phone.FIRE);   // Play, Tutorial, Continue
        continueWith(Phone.FIRE);
        assertEquals(0, GameCanvas.currentTab);
        assertEquals(before, snapshot());

        c.flagBytes[0] = c.flagBytes[1] = 1;        // as the tutorial's victory script sets them
        levelEnd();
        Phone.dismiss();
        Phone.dismiss();
        Phone.frame();
        assertEquals(-1, c.state);
        // Winning the tutorial deletes its own record 3.
        assertFalse(GameMidlet.recordStoreExists(3));
    }

    @Test
    public void inGameMenuOpensOptionsHelpAboutAndResumes() throws Exception
    {
        boot();
        startFromMenu(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        keys(Phone.RIGHT_SOFT);
        assertTrue(GameMidlet.subMenuOpen);
        assertEquals(6, GameMidlet.currentScene);
        // frameCounter must stand still while the menu is open and advance after Resume.
        int frame = c.frameCounter;
        Phone.frames(5);
        assertEquals(frame, c.frameCounter);        // the game waits under the menu
        // Items are Resume 0, Save and quit 1, Options 2, Help 3, About 4, and the selection is
        // kept across each right soft return: two downs reach Options, one more each reach Help
        // and About, and four ups from 4 reach Resume.
        keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(2, GameMidlet.currentScene);   // options
        keys(Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE);
        assertEquals(4, GameMidlet.currentScene);   // help
        keys(Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE);
        assertEquals(3, GameMidlet.currentScene);   // about
        keys(Phone.RIGHT_SOFT);
        assertEquals(6, GameMidlet.currentScene);
        keys(Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);   // Resume
        assertFalse(GameMidlet.subMenuOpen);
        assertEquals(6, c.state);
        assertTrue(c.levelLoaded);
        Phone.frames(5);
        assertTrue(c.frameCounter > frame);
    }

    @Test
    public void hiddenGameShowsThePauseScreenAndStarReturnsToPlay() throws Exception
    {
        boot();
        startFromMenu(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        // hideNotify sets finished and stops the frames; the star key clears it and the game runs
        // on.
        c.hideNotify();                             // the phone hides the game
        int frame = c.frameCounter;
        Phone.frames(5);
        assertTrue(c.finished);
        assertEquals(frame, c.frameCounter);
        keys(Phone.STAR);
        assertFalse(c.finished);
        assertTrue(c.frameCounter > frame);

        keys(Phone.RIGHT_SOFT);                     // hidden under the in-game menu: the "interrupted" screen
        // Hidden under the in-game menu, the canvas sets ready and closes the menu; star reopens
        // it in scene 6, and fire on its first item resumes.
        c.hideNotify();
        Phone.frames(2);
        assertTrue(c.ready);
        assertFalse(GameMidlet.subMenuOpen);
        keys(Phone.STAR);                           // back to the menu, then Resume
        assertFalse(c.ready);
        assertTrue(GameMidlet.subMenuOpen);
        assertEquals(6, GameMidlet.currentScene);
        keys(Phone.FIRE);
        frame = c.frameCounter;
        Phone.frames(5);
        assertTrue(c.frameCounter > frame);
    }

    static String ref(Object o)
    {
        // Names an object by its index in its own list, so snapshots of different instances
        // compare equal; an object in none of the three lists gives S-1.
        if (o == null) return "-";
        if (c.units.indexOf(o) >= 0) return "U" + c.units.indexOf(o);
        if (c.buildings.indexOf(o) >= 0) return "B" + c.buildings.indexOf(o);
        return "S" + c.effects.indexOf(o);
    }

    static String rows(short[][] a)
    {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < a.length; i++) b.append(Arrays.toString(a[i]));
        return b.toString();
    }

    // what a save must keep, objects named by their place in the lists
    static String snapshot()
    {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < c.buildings.size(); i++) {
            Unit2 u = (Unit2) c.buildings.elementAt(i);
            // Each building line holds health, order, build job and timer, the walk target and
            // timer, the gather timer, every order array and the number of completed items.
            b.append("B" + i + " " + u.type + "/" + u.owner + " at " + u.tileX + "," + u.tileY + " hp " + u.stamina + " order " + u.order + " job " + u.buildJob + ":" + u.buildTimer + " train " + u.walkTarget + ":" + u.walkTimer + " gather " + u.gatherTimer + " orders");
            for (int j = 0; j < u.orders.size(); j++) b.append(Arrays.toString((int[]) u.orders.elementAt(j)));
            b.append(" done " + u.completed.size() + "\n");
        }
        for (int i = 0; i < c.units.size(); i++) {
            Unit u = (Unit) c.units.elementAt(i);
            b.append("U" + i + " " + u.typeId + "/" + u.ownerId + " at " + u.pixelX + "," + u.pixelY + " hp " + u.health + " state " + u.state + " to " + u.targetX + "," + u.targetY + " target " + ref(u.target) + "\n");
        }
        for (int i = 0; i < c.effects.size(); i++) {
            Structure s = (Structure) c.effects.elementAt(i);
            b.append("S" + i + " " + s.type + "/" + s.owner + " at " + s.tileX + "," + s.tileY + " energy " + s.energy + "/" + s.maxEnergy + " state " + s.state + "\n");
        }
        for (int i = 0; i < c.events.size(); i++) b.append("E" + Arrays.toString((int[]) c.events.elementAt(i)));
        b.append("\nstock " + rows(c.hpValues) + " mined " + Arrays.toString(c.levels) + " spent " + Arrays.toString(c.scrollY)
            + " made " + Arrays.toString(c.cameraX) + " lost " + rows(c.cameraTiles) + " built " + Arrays.toString(c.buildingCounts)
            + " " + rows(c.buildingStatsByTeam) + " sold " + Arrays.toString(c.buildingValues) + " ms " + c.elapsedMs + " frame " + c.frameCounter);
        b.append("\nobjectives " + Arrays.toString(c.flagBytes) + " rules " + rows(c.points) + Arrays.toString(c.healthCounts) + Arrays.toString(c.lastCounts));
        b.append("\nscripts " + GameCanvas.blobCount);
        // Only the 8 script slots whose first entry is 1 are written, after the static blob count.
        for (int i = 0; i < 8; i++) if (GameCanvas.scriptSlots[i][0] == 1) b.append(Arrays.toString(GameCanvas.scriptSlots[i]));
        b.append("\ncursor " + c.cursorX + "," + c.cursorRow + " groups");
        for (int i = 0; i < 4; i++) {
            b.append(" [");
            for (int j = 0; j < c.groups[i].size(); j++) b.append(ref(c.groups[i].elementAt(j)) + " ");
            b.append("]");
        }
        b.append("\nmap");
        // Entries 2 and 3 of every tile are written for the whole grid, one line per row.
        for (int r = 0; r < c.tileGrid.length; r++) {
            b.append("\n");
            for (int k = 0; k < c.tileGrid[r].length; k++) b.append(" " + c.tileGrid[r][k][2] + ":" + c.tileGrid[r][k][3]);
        }
        return b.toString();
    }
}
