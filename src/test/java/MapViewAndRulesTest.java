/*
 * Checks the in-game map view, the objectives overlay, level messages, rule-driven scripts and the
 * computer opponent, all on one shared canvas. level() boots the phone on its first call, stops
 * the game thread and reloads the single mission, so each test drives frames itself through Phone.
 * noRules() switches off every rule so that nothing starts on its own. run() installs a byte array
 * as the only blob, then starts and runs it as a script. The tests then read the canvas fields
 * directly.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

// Issue 8: map view, objectives, messages, scripted rules and the computer player, on the single mission
// of tools/make_data.py (player: HQ 0, mine 1, tower 2, troopers 0, truck 1; enemy: fortress 4, dig site 5,
// spike tower 6, raiders 2; gold veins at 1,5 6,2 13,10 9,13; text 209 "Mission complete!").
public class MapViewAndRulesTest
{
    /**
     * Set by the first level() call and reused by every later test in the class.
     */
    static GameCanvas c;

    // a fresh single mission (command 17), the game thread stopped
    static void level() throws Exception
    {
        // Only the first call boots the phone and stops its thread. Later calls reuse a canvas
        // whose thread is already stopped, so frames advance only when a test calls Phone.frame or
        // Phone.press.
        if (c == null)
        {
            Phone.bootToMainMenu();
            c = Phone.canvas;
            Phone.stopThread();
        }
        c.quitAllowed = false;                  // a level end of an earlier test
        // Cleared so that a later assertTrue(c.retry) proves the current test set it.
        c.retry = false;
        GameMidlet.executeCommand(17);
        // The level loads on the loader thread even with the game thread stopped, so this polls
        // for up to 20 s.
        Phone.waitFor(() -> c.loader.progress == 100, 20000);
        assertEquals(6, c.state);
    }

    static void noRules()
    {
        // A value of 1 here is what a script leaves when it disables its own rule, so every rule
        // starts out disabled.
        for (int i = 0; i < c.points.length; i++)
            c.points[i][0] = 1;
    }

    // runs a script blob as rule 0's script, through startScript and runScripts
    static void run(int... code)
    {
        // The (byte) cast keeps only the low eight bits, so operands above 127, such as 209 or
        // 0xe8, go into the blob as negative bytes.
        byte[] blob = new byte[code.length];
        for (int i = 0; i < code.length; i++)
            blob[i] = (byte) code[i];
        // The whole table is replaced, so this blob is the only one and sits at index 0.
        c.blobTable = new byte[][] {blob};
        c.startScript(0, 0);
        // This runs the script until it ends or waits. A message makes it wait, and a later
        // runScripts call resumes it.
        c.runScripts();
    }

    static void closeMessage() throws Exception
    {
        // The extra 10 ms clears the 300 ms delay before a message accepts a key.
        Thread.sleep(310);
        Phone.press(Phone.FIRE);
        assertEquals(6, c.state);
    }

    static String text(String[] lines)
    {
        StringBuffer s = new StringBuffer();
        // Lines are joined with single spaces, so a message wrapped over several labels compares
        // as one sentence.
        for (int i = 0; i < lines.length; i++)
            s.append(i > 0 ? " " : "").append(lines[i]);
        return s.toString();
    }

    /**
     * Scans the whole off-screen image for a pixel of this RGB colour; the alpha byte is masked
     * off.
     */
    static boolean screenHas(int colour)
    {
        int w = GameCanvas.screenWidth, h = GameCanvas.screenHeight;
        int[] rgb = new int[w * h];
        Phone.screen.getRGB(rgb, 0, w, 0, 0, w, h);
        for (int i = 0; i < rgb.length; i++)
            if ((rgb[i] & 0xffffff) == colour)
                return true;
        return false;
    }

    @Test
    public void mapViewShowsTheMapMovesTheCursorAndReturns() throws Exception
    {
        level();
        noRules();
        Phone.press(Phone.POUND);
        assertEquals(7, c.state);
        // The map is drawn centred, so its top-left corner sits half of the spare width and height
        // in from the screen edges.
        int startX = (GameCanvas.screenWidth - c.mapWidthPx) / 2, startY = (GameCanvas.screenHeight - c.mapHeightPx) / 2;
        int[] hq = new int[1];
        // This samples one pixel two pixels inside cell 1,1.
        Phone.screen.getRGB(hq, 0, 1, startX + c.cellWidth + 2, startY + c.cellHeight + 2, 1, 1);
        assertEquals(c.gradientColors[0], hq[0] & 0xffffff);   // the headquarters at 1,1
        assertTrue(screenHas(c.borderColor));                   // the view's frame

        int originY = c.gridOriginY, frame = c.frameCounter;
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN);
        assertEquals(1, c.cursorX);
        assertEquals(1, c.cursorRow);
        // Moving one row down shifts the grid origin up by exactly one tile height.
        assertEquals(originY - c.tileHeight, c.gridOriginY);    // the view follows
        assertTrue(c.frameCounter > frame);                      // the game runs on
        Phone.press(Phone.FIRE);
        assertEquals(6, c.state);
        // The first press reopens the view and the second closes it again; the cursor row set
        // earlier is kept.
        Phone.press(Phone.POUND);
        Phone.press(Phone.POUND);
        assertEquals(6, c.state);
        assertEquals(1, c.cursorRow);
    }

    @Test
    public void objectivesOverlayPausesPlay() throws Exception
    {
        level();
        noRules();
        // STAR opens the overlay and sets finished. While the overlay is up, frames leave
        // frameCounter unchanged.
        Phone.press(Phone.STAR);
        assertTrue(c.finished);
        assertEquals("Destroy the enemy fortress.", text(c.rows[0]));
        assertEquals("Keep your headquarters standing.", text(c.rows[1]));
        int frame = c.frameCounter;
        Phone.frames(10);
        assertEquals(frame, c.frameCounter);
        Phone.press(Phone.STAR);
        assertFalse(c.finished);
        Phone.frames(10);
        assertTrue(c.frameCounter > frame);
    }

    @Test
    public void messagesAndTheScrolledTextShowAndCloseWithTheirKeys() throws Exception
    {
        level();
        // Up to 20 frames are run until rule 0 raises its message (state 8).
        for (int i = 0; i < 20 && c.state != 8; i++)
            Phone.frame();
        assertEquals(8, c.state);               // rule 0: the level's first message
        assertEquals("Train troopers at your headquarters and destroy the enemy fortress.", text(c.labels));
        int frame = c.frameCounter;
        Phone.press(Phone.FIRE);                // too soon: the message stays
        Phone.frames(5);
        assertEquals(8, c.state);
        assertEquals(frame, c.frameCounter);
        closeMessage();

        c.quitAllowed = true;                   // as at a level's end: the message leads to the statistics
        // Text 209 with no extra arguments. Because quitAllowed is set, closing it opens the
        // statistics (state 10) instead of returning to play.
        c.showMessage(209, -1, -1);
        Thread.sleep(310);
        Phone.press(Phone.FIRE);
        assertEquals(10, c.state);
        assertEquals("Mission results", c.menuItems[0]);
        Phone.press(Phone.DOWN);
        assertEquals(1, c.itemScroll);
        // Selecting the second statistics item returns to play (state 6) with retry set.
        Phone.press(Phone.FIRE);
        assertEquals(6, c.state);
        assertTrue(c.retry);
    }

    @Test
    public void aRuleStartsItsScriptWhenItsConditionsHold() throws Exception
    {
        level();
        c.rangeRules[0] = new byte[] {7, 7, 9, 9, -1, 0};   // rule 0 (first message) also wants a player's unit in 7,7-9,9
        // With no unit in the range, 30 frames pass and the rule stays enabled.
        Phone.frames(30);
        assertEquals(6, c.state);
        assertEquals(0, c.points[0][0]);
        // This adds a unit at 8,8, inside the range given to rule 0. The rule then fires within
        // two frames.
        c.addObject(0, 0, 8, 8);
        Phone.frames(2);
        assertEquals(8, c.state);
        assertEquals(1, c.points[0][0]);        // the script disabled its rule
        closeMessage();

        Phone.frames(5);
        assertEquals(0, c.flagBytes[1]);
        c.regionAt(1, 1).stamina = 0;           // rule 2: headquarters lost -> objective 1 failed
        Phone.frames(40);
        // A value of 2 is what the test expects for objective 1 after 40 frames without a
        // headquarters.
        assertEquals(2, c.flagBytes[1]);
        assertEquals(1, c.points[2][0]);
    }

    @Test
    public void scriptsShowMessagesPlaySoundsAndMoveTheCursor() throws Exception
    {
        level();
        noRules();
        // 0x07 10 12 moves the cursor to column 10, row 12. 0x01 … 209 … shows text 209 and makes
        // the script wait. The trailing 0x13 0 1 marks objective 0 done, but only after the
        // message closes.
        run(0x02, 1, 0x07, 10, 12, 0x01, 0, 0, 209, 0, 19, 0x13, 0, 1);
        assertEquals(10, c.cursorX);
        assertEquals(12, c.cursorRow);
        // The view centres on the tile: 10 * tileWidth plus half a tile.
        assertEquals(10 * c.tileWidth + c.tileWidth / 2, c.pixelX);
        assertEquals(8, c.state);               // the message with a speaker and a key name; the script waits
        assertEquals("Trooper:", c.levelTitle);
        assertEquals("Missioncomplete!#", text(c.labels).replace(" ", ""));
        assertEquals(0, c.flagBytes[0]);
        closeMessage();
        // The resumed script runs its last instruction and ends, so no script stays active.
        c.runScripts();
        assertEquals(1, c.flagBytes[0]);
        assertEquals(0, c.countActiveScripts());
    }

    @Test
    public void scriptsSpawnKillAndGrantOrRevokeUpgrades() throws Exception
    {
        level();
        noRules();
        int units = c.units.size();
        // 0x04 spawns a type-2 unit owned by player 1. 0x05 1 1 0 leaves the player's mine at 1,5
        // with zero stamina. 0x06 0 1 makes isBlocked(0,0) true.
        run(0x04, 2, 6, 6, 1, 0x05, 1, 1, 0, 0x06, 0, 1);
        assertEquals(units + 1, c.units.size());
        Unit raider = (Unit) c.units.lastElement();
        assertEquals(2, raider.typeId);
        assertEquals(1, raider.ownerId);
        assertEquals(6, raider.pixelX / c.tileWidth);
        assertEquals(8, raider.pixelY / c.tileHeight);
        assertEquals(0, c.regionAt(1, 5).stamina);   // the player's mine
        assertTrue(c.isBlocked(0, 0));
        // The same instruction with a last operand of 0 makes isBlocked(0,0) false again.
        run(0x06, 0, 0);
        assertFalse(c.isBlocked(0, 0));
    }

    @Test
    public void scriptsSwitchRulesSetObjectivesAndStop() throws Exception
    {
        level();
        // Rule 1 starts enabled and rule 2 disabled, so the script's 0x11 and 0x10 each visibly
        // flip one of them.
        c.points[1][0] = 0;
        c.points[2][0] = 1;
        // 0x11 1 disables rule 1 and 0x10 2 enables rule 2. 0x13 1 2 sets objective 1 to 2, and
        // 0x12 disables the running rule 0. 0x14 stops the script, so the final 0x13 0 1 never
        // runs.
        run(0x11, 1, 0x10, 2, 0x13, 1, 2, 0x12, 0x14, 0x13, 0, 1);
        assertEquals(1, c.points[1][0]);
        assertEquals(0, c.points[2][0]);
        assertEquals(1, c.points[0][0]);
        assertEquals(2, c.flagBytes[1]);
        assertEquals(0, c.flagBytes[0]);        // after stopScript
        assertEquals(0, c.countActiveScripts());
    }

    @Test
    public void scriptsJumpCompareCountAndKeepVariables() throws Exception
    {
        level();
        noRules();
        int frame = c.frameCounter;
        // Jump targets are absolute byte offsets from the start of the blob, as the offsets listed
        // on the left show.
        run(0x41, 0, 0, 0,          //  0 var 0 = 0
            0x20, 0, 11,            //  4 jump 11
            0x42, 0, 0, 1,          //  7 (skipped) var 0 += 1
            0x43, 0,                // 11 player's units (3)
            0x31, 0, 3,             // 13 compared with 3 -> 0
            0x23, 0, 23,            // 16 == 0: jump 23
            0x42, 0, 0, 2,          // 19 (skipped)
            0x44, 1, 2,             // 23 enemy raiders (2)
            0x45, 1,                // 26 enemy buildings (3)
            0x30,                   // 28 2 against 3 -> -1
            0x22, 0, 36,            // 29 < 0: jump 36
            0x42, 0, 0, 4,          // 32 (skipped)
            0x46, 0, 0,             // 36 player's headquarters (1)
            0x21, 0, 46,            // 39 > 0: jump 46
            0x42, 0, 0, 8,          // 42 (skipped)
            0x40, 2,                // 46 player's gold (600)
            0x24, 0, 55,            // 48 != 0: jump 55
            0x42, 0, 0, 16,         // 51 (skipped)
            0x42, 0, 0, 32,         // 55 var 0 += 32
            0x41, 2, 3, 0xe8,       // 59 gold = 1000
            0x41, 1, 0, 5,          // 63 frame counter: read only
            0x40, 0,                // 67 var 0 (32)
            0x23, 0, 76,            // 69 not 0: no jump
            0x42, 0, 0, 64);        // 72 var 0 += 64
        // 96 is the 32 added at offset 55 plus the 64 at offset 72. Each skipped add would have
        // put a different bit (1, 2, 4, 8 or 16) into the variable, so any wrong jump shows in the
        // total.
        assertEquals(96, c.getVar(0));
        // The two operand bytes 3 and 0xe8 give 3 * 256 + 232 = 1000 as the player's gold.
        assertEquals(1000, c.hpValues[0][0]);
        assertEquals(frame, c.frameCounter);
        assertEquals(0, c.countActiveScripts());
    }

    @Test
    public void theScriptStackSurvivesAMessageAfterASpawn() throws Exception
    {
        level();
        noRules();
        // If the value pushed before the message were lost, the compare would not give 0. The
        // script would then stop, and objective 0 would stay at 0.
        run(0x04, 2, 6, 6, 1,       //  0 spawn a raider for the enemy
            0x43, 1,                //  5 enemy units (3)
            0x01, 0, 0, 209, -1, -1, //  7 message: the script waits
            0x44, 1, 2,             // 13 enemy raiders (3)
            0x30,                   // 16 equal -> 0
            0x23, 0, 21,            // 17 == 0: jump 21
            0x14,                   // 20 stop
            0x13, 0, 1);            // 21 objective 0 done
        closeMessage();
        c.runScripts();
        assertEquals(1, c.flagBytes[0]);
    }

    @Test
    public void nineRulesFiringTogetherShareTheEightScriptSlots() throws Exception
    {
        level();
        int n = 9;
        // Nine rules with zeroed rows and empty condition arrays all fire in the same frame.
        c.points = new short[n][3];             // no delay, script 0, no conditions
        c.rangeRules = new byte[n][];
        c.spriteFramesB = new byte[n][];
        c.pointExtras = new byte[n][];
        c.pointLinks = new short[n][0][];
        c.pointTargets = new short[n][0][];
        c.pointEvents = new short[n][0][];
        c.pointCodes = new byte[n][0];
        c.healthCounts = new short[n];
        c.lastCounts = new short[n];
        // Each run disables its own rule, so no rule fires twice.
        c.blobTable = new byte[][] {{0x12, 0x42, 0, 0, 1}};   // disable own rule, var 0 += 1
        c.setVar(0, 0);
        Phone.frame();
        // On the first frame only 8 of the 9 scripts get a slot, giving 8. On the next frame the
        // ninth runs, giving 9.
        assertEquals(8, c.getVar(0));
        Phone.frame();
        assertEquals(9, c.getVar(0));
    }

    @Test
    public void theComputerPlayerBuildsProducesResearchesAndAttacks() throws Exception
    {
        level();
        noRules();
        // The enemy gets 1500 gold, and spending it shows up as a lower total at the end.
        c.hpValues[1][0] = 1500;
        // This snapshot lets the test tell newly produced units from the starting ones.
        Vector before = (Vector) c.units.clone();
        boolean attacked = false;
        for (int i = 0; i < 400; i++)
        {
            Phone.frame();
            for (int j = 0; j < c.units.size(); j++)
            {
                Unit u = (Unit) c.units.elementAt(j);
                // The test counts any enemy unit whose target is a player unit or a player
                // building.
                attacked |= u.ownerId == 1 && (u.target instanceof Unit && ((Unit) u.target).ownerId == 0
                                               || u.target instanceof Unit2 && ((Unit2) u.target).owner == 0);
            }
        }
        assertTrue(attacked);
        boolean built = false;                      // a new dig site on a free gold vein
        // The mission starts with six buildings (three per side), so new buildings are at index 6
        // and above.
        for (int j = 6; j < c.buildings.size(); j++)
        {
            Unit2 b = (Unit2) c.buildings.elementAt(j);
            // A non-null findZoneAt result means the dig site stands on a gold vein.
            built |= b.owner == 1 && b.type == 5 && c.findZoneAt(b.tileX, b.tileY) != null;
        }
        assertTrue(built);
        assertTrue(c.isBlocked(1, 1));              // the enemy's upgrade
        boolean produced = false;
        for (int j = 0; j < c.units.size(); j++)
            produced |= !before.contains(c.units.elementAt(j)) && ((Unit) c.units.elementAt(j)).ownerId == 1;
        assertTrue(produced);
        assertTrue(c.hpValues[1][0] < 1500);
    }
}
