import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Issue 4: the menu jobs from the main menu, with the phone's keys, through GameMidlet's scenes and commands.
// One phone for the class, its thread stopped; each test starts and ends in the main menu, the last one exits.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
    static GameCanvas canvas;

    @BeforeClass
    public static void boot() throws Exception
    {
        // With the thread stopped, each key press runs its frames in step with the test.
        Phone.bootToMainMenu();
        Phone.stopThread();
        canvas = Phone.canvas;
    }

    // a failed test leaves its scene: the next one starts from the main menu all the same
    @Before
    public void mainMenu()
    {
        // Clearing the history keeps the back keys from returning to a scene of an earlier test.
        GameMidlet.sceneHistory.removeAllElements();
        GameMidlet.openScene(0);
        GameMidlet.subMenuOpen = true;
    }

    // moves the selection with the down key to item `index` of the scene and selects it
    static void choose(int index) throws Exception
    {
        // At most 20 presses, so an item that is missing fails the assert instead of looping
        // forever.
        for (int i = 0; i < 20 && GameMidlet.selectedIndex != index; i++)
            Phone.press(Phone.DOWN);
        assertEquals(index, GameMidlet.selectedIndex);
        Phone.press(Phone.FIRE);
    }

    static void assertScene(int scene)
    {
        assertEquals("scene", scene, GameMidlet.currentScene);
    }

    static String text(String[] lines)
    {
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < lines.length; i++)
            all.append(lines[i]);
        // All whitespace is stripped because the game breaks lines wherever it chooses.
        return all.toString().replaceAll("\\s", "");
    }

    @Test
    public void test1OptionsExcludeEachOtherOkSavesCancelRestores() throws Exception
    {
        choose(1);
        assertScene(2);
        // In choiceStates 2 marks the chosen option and 1 the other.
        assertArrayEquals("sound on", new byte[] {2, 1}, GameMidlet.choiceStates);
        choose(1); // "Sound off"
        assertArrayEquals(new byte[] {1, 2}, GameMidlet.choiceStates);
        Phone.press(Phone.LEFT_SOFT); // OK
        assertScene(0);
        // After "Sound off" byte 1 of record 0 is 0; after "Sound on" it is 1.
        assertArrayEquals(new byte[] {0, 0, 0, 0}, GameMidlet.readRecord(0));

        choose(1);
        assertArrayEquals("shown as saved", new byte[] {1, 2}, GameMidlet.choiceStates);
        choose(2); // "Sound on"
        assertArrayEquals(new byte[] {2, 1}, GameMidlet.choiceStates);
        Phone.press(Phone.RIGHT_SOFT); // Cancel
        assertScene(0);
        assertTrue("cancel restores the saved choice", GameMidlet.isToggleOn(-1));
        assertArrayEquals(new byte[] {0, 0, 0, 0}, GameMidlet.readRecord(0));

        // a new start reads RECSTR0 (the constructor's loadSettings)
        GameMidlet.setToggle(1, 1);
        GameMidlet.loadSettings();
        assertTrue(GameMidlet.isToggleOn(-1));

        choose(1);
        choose(2);
        Phone.press(Phone.LEFT_SOFT);
        assertArrayEquals(new byte[] {0, 1, 0, 0}, GameMidlet.readRecord(0));
    }

    @Test
    public void test2HelpPagesOpenScrollAndGoBackOneLevel() throws Exception
    {
        choose(2);
        assertScene(4);
        choose(1);
        assertScene(14);
        assertEquals(GameMidlet.getString(115).replaceAll("\\s", ""), text(GameMidlet.itemLines[0]));
        int top = GameMidlet.scrollY;
        Phone.press(Phone.DOWN);
        // Scrolling down lowers scrollY, which moves the text up.
        assertTrue("long text scrolls", GameMidlet.scrollY < top);
        Phone.press(Phone.UP);
        assertEquals(top, GameMidlet.scrollY);
        Phone.press(Phone.RIGHT_SOFT);
        assertScene(4);
        // The back key returns to the item the page was opened from, item 1 here.
        assertEquals("back to the item it came from", 1, GameMidlet.selectedIndex);

        choose(2);
        assertScene(15);
        String keyHelp = text(GameMidlet.itemLines[0]);
        int[] parts = {86, 91, 54, 119, 103, 48, 104, 47, 95, 98, 60};
        for (int i = 0; i < parts.length; i++)
            assertTrue("key help has text " + parts[i], keyHelp.contains(GameMidlet.getString(parts[i]).replaceAll("\\s", "")));
        Phone.press(Phone.RIGHT_SOFT);
        choose(3);
        assertScene(16);
        assertEquals(GameMidlet.getString(121).replaceAll("\\s", ""), text(GameMidlet.itemLines[0]));
        Phone.press(Phone.RIGHT_SOFT);

        // both encyclopaedias: every page (header, image, text) opens, paints and goes back to its list
        int[] encyclopaedias = {17, 45};
        for (int e = 0; e < encyclopaedias.length; e++)
        {
            choose(4 + e);
            assertScene(encyclopaedias[e]);
            for (int topic = 1; topic < GameMidlet.itemCount; topic++)
            {
                choose(topic);
                int list = GameMidlet.currentScene;
                short[] items = GameMidlet.scriptTable[list];
                // Four shorts per item, with the item's code third: page 1's code is items[6]; the
                // loop stops at the first code that is not 100.
                for (int page = 1; page < items.length / 4 && items[page * 4 + 2] == 100; page++)
                {
                    choose(page);
                    short[] pageItems = GameMidlet.scriptTable[GameMidlet.currentScene];
                    // The page's items at offsets 2, 6 and 10 are the header, the image and the
                    // text, in that order.
                    assertEquals(50, pageItems[2]);
                    assertEquals(GameMidlet.getString(items[page * 4]), GameMidlet.itemTexts[0]);
                    assertEquals(105, pageItems[6]);
                    assertEquals(103, pageItems[10]);
                    assertTrue(GameMidlet.itemLines[0].length > 0);
                    Phone.press(Phone.RIGHT_SOFT);
                    assertScene(list);
                }
                Phone.press(Phone.RIGHT_SOFT);
                assertScene(encyclopaedias[e]);
            }
            Phone.press(Phone.RIGHT_SOFT);
            assertScene(4);
        }
        choose(6); // Back
        assertScene(0);
    }

    @Test
    public void test3AboutShowsTheMidletVersion() throws Exception
    {
        choose(3);
        assertScene(3);
        String about = text(GameMidlet.itemLines[0]);
        assertTrue(about.startsWith("(c)2007,"));
        assertTrue(about.contains(GameMidlet.getString(275).replaceAll("\\s", "")));
        assertTrue("MIDlet-Version of game.jad", about.endsWith("1.0.0"));
        Phone.press(Phone.RIGHT_SOFT);
        assertScene(0);
    }

    @Test
    public void test4PlayMenusCheckTheSavesBeforeTheyStartALevel() throws Exception
    {
        // With both saves deleted, Continue is hidden in both play menus.
        GameMidlet.deleteRecord(2);
        GameMidlet.deleteRecord(3);
        choose(0);
        assertScene(1);
        choose(1);
        assertScene(8);
        assertEquals("no save: Continue hidden", 2, GameMidlet.selectedIndex);
        Phone.press(Phone.RIGHT_SOFT);
        // A one-byte record is already enough to count as a save.
        GameMidlet.writeRecord(2, new byte[] {0});
        choose(1);
        assertEquals("save: Continue shown", 1, GameMidlet.selectedIndex);
        choose(2); // New game
        assertScene(70);
        Phone.press(Phone.RIGHT_SOFT);
        assertScene(8);
        choose(2);
        // Confirming the overwrite deletes the save before the new game starts.
        Phone.press(Phone.LEFT_SOFT); // overwrite
        assertFalse(GameMidlet.recordStoreExists(2));
        assertScene(10);
        Phone.press(Phone.RIGHT_SOFT);
        assertScene(8);
        Phone.press(Phone.RIGHT_SOFT);

        choose(2);
        assertScene(11);
        assertEquals(0, GameCanvas.currentTab);
        assertEquals(2, GameMidlet.selectedIndex);
        Phone.press(Phone.RIGHT_SOFT);
        GameMidlet.writeRecord(3, new byte[] {0});
        choose(2);
        assertEquals(1, GameMidlet.selectedIndex);
        choose(2);
        assertScene(71);
        Phone.press(Phone.LEFT_SOFT);
        assertFalse(GameMidlet.recordStoreExists(3));
        assertScene(13);
        assertEquals(0, GameCanvas.currentTab);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        assertScene(1);

        choose(3); // Single mission: the level loads (state 5) on the loader thread, which may already be done
        assertTrue(canvas.state == 5 || canvas.state == 6 || canvas.state == 8);
        assertFalse(GameMidlet.subMenuOpen);
        assertEquals(1, GameCanvas.currentTab);
        assertEquals(0, GameCanvas.currentIndex);
        Phone.waitFor(() -> canvas.state == 6 || canvas.state == 8, 20000);

        // back to the main menu: the in-game menu's "Save and quit"
        Phone.press(Phone.RIGHT_SOFT);
        assertScene(6);
        choose(1);
        assertScene(0);
        assertTrue(GameMidlet.subMenuOpen);
    }

    @Test
    public void test5ExitAndTheErrorScreensEndTheMidlet() throws Exception
    {
        choose(4); // Exit
        assertEquals(3, canvas.state);
        assertNotSame("the MIDlet is destroyed", GameMidlet.instance, org.microemu.MIDletBridge.getCurrentMIDlet());

        // the emulator's launcher hid the canvas (pauseGame set busy): undone to try the error screens
        canvas.busy = false;
        // the boot error screen: left soft, right soft, select and '0' run command 2
        int[] keys = {Phone.LEFT_SOFT, Phone.RIGHT_SOFT, Phone.FIRE, '0'};
        for (int i = 0; i < keys.length; i++)
        {
            // The state is set back to 11 before each key, because every key ends at state 3.
            canvas.setState(11);
            Phone.press(keys[i]);
            assertEquals("key " + keys[i], 3, canvas.state);
        }

        // the load error scene: its soft key runs command 2
        canvas.setState(-1);
        GameMidlet.openScene(72);
        GameMidlet.subMenuOpen = true;
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(3, canvas.state);
    }
}
