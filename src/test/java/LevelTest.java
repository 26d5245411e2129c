import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Issue 5: the three ways into a level, what the loaded level holds, scrolling and the status bar.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)   // the first test needs the game thread, the second stops it
public class LevelTest
{
    static GameCanvas c;

    // the objects of a level, as tools/make_data.py places them: type@x,y/owner
    static String buildings()
    {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < c.buildings.size(); i++)
        {
            Unit2 b = (Unit2) c.buildings.elementAt(i);
            s.append(b.type + "@" + b.tileX + "," + b.tileY + "/" + b.owner + " ");
        }
        return s.toString().trim();
    }

    static String units()
    {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < c.units.size(); i++)
        {
            Unit u = (Unit) c.units.elementAt(i);
            s.append(u.typeId + "@" + u.pixelX / c.tileWidth + "," + u.pixelY / c.tileHeight + "/" + u.ownerId + " ");
        }
        return s.toString().trim();
    }

    static String deposits()
    {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < c.effects.size(); i++)
        {
            Structure z = (Structure) c.effects.elementAt(i);
            s.append(z.type + "@" + z.tileX + "," + z.tileY + "/" + z.maxEnergy + " ");
        }
        return s.toString().trim();
    }

    // runs the real thread until the level is playing
    static void waitForPlay() throws Exception
    {
        // State 8 counts as well, because the opening script may show its message as soon as the
        // level plays.
        Phone.waitFor(() -> (c.state == 6 || c.state == 8) && c.loader.progress == 100, 20000);
    }

    // the level's opening script puts the cursor, and the view with it, on the headquarters (tile 2,2)
    // before its first message; fire closes the message
    static void opensOnTheHeadquarters() throws Exception
    {
        Phone.waitFor(() -> c.state == 8, 20000);
        assertEquals(2, c.cursorX);
        assertEquals(2, c.cursorRow);
        Phone.dismiss();
        Phone.waitFor(() -> c.state == 6, 5000);
    }

    // in the given menu scene, moves down to the item with the given text and activates it
    static void select(int scene, String item) throws Exception
    {
        Phone.waitFor(() -> GameMidlet.currentScene == scene, 5000);
        // At most 8 presses down. The assertion below fails if the item is never highlighted.
        for (int i = 0; i < 8 && !item.equals(GameMidlet.itemTexts[GameMidlet.selectedIndex]); i++)
            Phone.press(Phone.DOWN);
        assertEquals(item, GameMidlet.itemTexts[GameMidlet.selectedIndex]);
        Phone.press(Phone.FIRE);
    }

    @Test
    public void eachWayIntoALevelLoadsItAndFreesThePreviousOne() throws Exception
    {
        Phone.bootToMainMenu();
        c = Phone.canvas;
        // command 17: the single mission, level 1 of tools/make_data.py (map MAP_B)
        select(0, "Play");
        select(1, "Single mission");
        waitForPlay();
        opensOnTheHeadquarters();
        assertEquals(1, GameCanvas.currentTab);
        assertTrue(c.levelLoaded);
        // Each entry reads type@column,row/owner. For units the tile comes from the pixel
        // position.
        assertEquals("0@1,1/0 2@4,1/0 4@13,13/1 5@13,10/1 6@11,12/1 1@1,5/0", buildings());
        assertEquals("0@4,3/0 0@5,3/0 1@4,4/0 2@11,14/1 2@11,10/1", units());
        assertEquals("0@1,5/1500 0@6,2/1500 0@13,10/1500 0@9,13/1500", deposits());
        assertEquals(16, c.tileGrid.length);
        assertEquals(16, c.tileGrid[0].length);
        assertEquals(1, c.tileGrid[4][9][1]);   // rock
        assertEquals(0, c.tileGrid[4][8][1]);   // grass
        // The headquarters at 1,1 covers 2 x 2 tiles, so tile 2,2 finds it.
        assertSame(c.buildings.elementAt(0), c.regionAt(2, 2));   // the headquarters covers 2 x 2 tiles
        // The second deposit, at 6,2, is found from tile 7,3.
        assertSame(c.effects.elementAt(1), c.findZoneAt(7, 3));
        // The third unit, the truck, stands at 4,4.
        assertSame(c.units.elementAt(2), c.objectAt(4, 4));
        assertEquals(600, c.hpValues[0][0]);
        assertEquals(300, c.hpValues[1][0]);
        assertEquals(2, c.flagBytes.length);
        assertEquals(3, c.points.length);

        // save and quit, then the campaign: Play, Campaign, New game (scene 10), its first level (scene 13)
        Phone.press(Phone.RIGHT_SOFT);
        select(6, "Save and quit");
        select(0, "Play");
        select(1, "Campaign");
        select(8, "New game");
        select(10, "Border campaign");
        select(13, "Border war 1: The lake");
        waitForPlay();
        opensOnTheHeadquarters();
        assertEquals(2, GameCanvas.currentTab);
        assertEquals(0, GameCanvas.currentIndex);
        assertEquals("0@1,1/0 2@4,1/0 4@13,13/1 5@13,10/1 6@11,12/1 1@1,5/0", buildings());
        assertEquals(5, c.units.size());
        assertEquals(500, c.hpValues[0][0]);
        // Tile 4,9 is grass here but rock in the single mission, so a different map was loaded.
        assertEquals(0, c.tileGrid[4][9][1]);   // map MAP_A
        assertEquals(1, c.tileGrid[7][7][1]);

        // the tab-0 game: Play, Tutorial (scene 11), New game, scene 13
        Phone.press(Phone.RIGHT_SOFT);
        select(6, "Save and quit");
        select(0, "Play");
        select(1, "Tutorial");
        select(11, "New game");
        select(13, "Tutorial: First steps");
        waitForPlay();
        opensOnTheHeadquarters();
        assertEquals(0, GameCanvas.currentTab);
        assertEquals("0@1,1/0 2@4,1/0 4@13,13/1 5@13,10/1 6@11,12/1", buildings());
        assertEquals("0@4,3/0 0@5,3/0 1@4,4/0 2@11,14/1", units());
        assertEquals(800, c.hpValues[0][0]);
        assertEquals(0, c.hpValues[1][0]);
        assertNull(c.regionAt(1, 5));           // no mine left over from the campaign level
    }

    // pixels of the status bar's digit colour (flat 5 x 7 cells in the placeholder data) on one row
    static int digitPixels(int y)
    {
        int[] row = new int[GameCanvas.screenWidth];
        // Reads one screen row at height y.
        Phone.screen.getRGB(row, 0, row.length, 0, y, row.length, 1);
        int n = 0;
        // The alpha byte is masked off before the colours are compared.
        for (int i = 0; i < row.length; i++)
            if ((row[i] & 0xffffff) == 0xf0f0f0)
                n++;
        return n;
    }

    static void pressUntil(int key, Phone.Condition condition) throws Exception
    {
        for (int i = 0; i < 40 && !condition.holds(); i++)
            Phone.press(key);
        assertTrue(condition.holds());
    }

    @Test
    public void theArrowKeysScrollTheMapToItsEdgesUnderTheStatusBar() throws Exception
    {
        // Run on its own, this test boots first.
        if (c == null)
        {
            Phone.bootToMainMenu();
            c = Phone.canvas;
        }
        // The thread stops so the test drives every frame. Command 17 starts the single mission
        // directly.
        Phone.stopThread();
        GameMidlet.executeCommand(17);
        waitForPlay();
        for (int i = 0; i < 20 && c.state != 8; i++)
            Phone.frame();
        Phone.dismiss();                        // the level's first message
        assertEquals(6, c.state);

        // The map is 16 x 16 tiles.
        int mapW = 16 * c.tileWidth, mapH = 16 * c.tileHeight;
        pressUntil(Phone.RIGHT, () -> c.cursorX == 15);
        pressUntil(Phone.DOWN, () -> c.cursorRow == 15);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN);
        assertEquals(15, c.cursorX);            // the cursor stops at the map's edge
        assertEquals(15, c.cursorRow);
        // At the bottom-right end, the map's far edges lie inside the view.
        assertTrue(c.gridOriginX + mapW < c.viewWidth);                // the right and bottom edges are in view
        assertTrue(c.gridOriginY + mapH < c.viewX + c.viewHeight);
        pressUntil(Phone.LEFT, () -> c.cursorX == 0);
        pressUntil(Phone.UP, () -> c.cursorRow == 0);
        // At the top-left end, the map starts right of 0 and below viewX.
        assertTrue(c.gridOriginX > 0);
        assertTrue(c.gridOriginY > c.viewX);

        // the status bar: the player's gold on the first row, supply used/capacity on the second
        Phone.frame();
        // This is the gold row's y position. The supply row lies animFrames[18] below it.
        int goldRow = c.animFrames[14] + c.animFrames[16] + 3;
        String supply = c.sumReservedAmount(0, 1) + "/" + c.sumProduction(0, 1);
        // Each character, the slash too, counts 5 digit-colour pixels on this row, so 600 gives
        // 15.
        assertEquals(5 * ("" + c.hpValues[0][0]).length(), digitPixels(goldRow));
        assertEquals(5 * supply.length(), digitPixels(goldRow + c.animFrames[18]));
        c.hpValues[0][0] = 1234;
        Phone.frame();
        // 1234 has four digits: 4 x 5 = 20 pixels.
        assertEquals(20, digitPixels(goldRow));
    }
}
