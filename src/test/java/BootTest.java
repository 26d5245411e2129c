/*
 * Boots the game on the simulated phone and follows it by polling the canvas and midlet statics.
 * Loading must reach 100 without landing in state 11. Two fire presses then lead through state 4
 * scene 7 and state 2 to the main menu, whose five items are checked before the down key must move
 * the selection.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BootTest
{
    @Test
    public void bootLoadsTheDataAsksForSoundShowsTheSplashAndOpensTheMainMenu() throws Exception
    {
        Phone.start();
        Phone.waitFor(() -> Phone.canvas.loader != null, 10000);
        Phone.waitFor(() -> Phone.canvas.loader.progress == 100, 20000);
        assertNotEquals("boot error screen", 11, Phone.canvas.state);
        assertNotNull(GameCanvas.frameTable2);
        assertNotNull(Phone.canvas.actorTable);

        Phone.waitFor(() -> Phone.canvas.state == 4 && GameMidlet.currentScene == 7, 10000);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.canvas.state == 2, 5000);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.canvas.state == 4 && GameMidlet.currentScene == 0, 10000);
        assertTrue(GameMidlet.subMenuOpen);
        assertArrayEquals(new String[] {"Play", "Options", "Help", "About", "Exit"}, GameMidlet.itemTexts);

        int selected = GameMidlet.selectedIndex;
        Phone.press(Phone.DOWN);
        Phone.waitFor(() -> GameMidlet.selectedIndex != selected, 2000);
    }
}
