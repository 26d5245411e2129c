/*
 * Checks sound requests and cheat codes on one phone, booted once. Methods run in name order
 * because each leaves the phone where the next one expects it. The sound tests keep the game
 * thread running and watch soundObjects, soundDeadline and EventPump as requests play, are muted,
 * or fail. test3 then starts the single level, stops the thread and types key sequences on the
 * objectives overlay, checking the effect of each on canvas fields.
 */
import static org.junit.Assert.*;

import com.nokia.mid.sound.Sound;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Issue 10: sound requests through the sound table and EventPump to the Sound stand-in; the cheat codes.
// One phone for the class: the sound tests run on the game thread, then the cheats on the single level.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundAndCheatTest
{
    static GameCanvas canvas;

    /**
     * Boot stops at the sound question (state 4, scene 7) without answering it, so test1 can
     * answer it and hear the splash request.
     */
    @BeforeClass
    public static void boot() throws Exception
    {
        Phone.start();
        canvas = Phone.canvas;
        Phone.waitFor(() -> canvas.state == 4 && GameMidlet.currentScene == 7, 20000);
    }

    /**
     * Slot 0 of soundObjects; null when nothing is loaded.
     */
    static Sound playing()
    {
        return (Sound)GameMidlet.soundObjects[0];
    }

    // answering the sound question starts the splash, whose request (id 0, /s40.amr) plays and stops after playMs
    @Test
    public void test1SoundRequestIsPlayedByThePumpAndStoppedWhenItsTimeIsUp() throws Exception
    {
        assertEquals("the sound table keeps the row whose file exists", 1, GameMidlet.soundCount);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> playing() != null && playing().getState() == Sound.SOUND_PLAYING, 2000);
        long started = System.currentTimeMillis();
        Sound sound = playing();
        assertEquals(0, GameMidlet.soundStatus[0]);
        // The deadline is set later than the moment playback was seen to start.
        assertTrue(GameMidlet.soundDeadline[0] > started);

        Phone.waitFor(() -> sound.getState() != Sound.SOUND_PLAYING, 3000);
        // 1300 ms leaves some slack below the 1532 ms length.
        assertTrue("played its 1532 ms", System.currentTimeMillis() - started >= 1300);
        assertEquals("stopped and released", Sound.SOUND_UNINITIALIZED, sound.getState());
        assertNull(GameMidlet.soundObjects[0]);
        // A deadline of -1 marks the slot as idle again.
        assertEquals(-1L, GameMidlet.soundDeadline[0]);
    }

    // the options' "Sound off" stops what plays and mutes the requests; "Sound on" lets them play again
    @Test
    public void test2SoundOptionsMuteWhatTheyName() throws Exception
    {
        Phone.waitFor(() -> canvas.state == 4 && GameMidlet.currentScene == 0, 10000);
        GameMidlet.triggerSound(0);
        Phone.waitFor(() -> playing() != null && playing().getState() == Sound.SOUND_PLAYING, 2000);
        Sound sound = playing();

        GameMidlet.openScene(2);
        // The options scene opens with "Sound off" selected, so FIRE picks it.
        Phone.press(Phone.FIRE); // "Sound off"
        // As these tests use it, isToggleOn(-1) being true means sound is off.
        assertTrue(GameMidlet.isToggleOn(-1));
        assertNotEquals("sound off stops what plays", Sound.SOUND_PLAYING, sound.getState());
        GameMidlet.triggerSound(0);
        // The 300 ms give the pump time to act on the muted request, if it were to act at all.
        Thread.sleep(300);
        assertNull("muted: nothing loaded or played", playing());

        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // "Sound on"
        GameMidlet.triggerSound(0);
        Phone.waitFor(() -> playing() != null && playing().getState() == Sound.SOUND_PLAYING, 2000);
        // Cancel restores the saved settings, leaving sound on for later tests.
        Phone.press(Phone.RIGHT_SOFT); // cancel: back to the saved settings
    }

    // a request whose sound fails to play leaves the queue: the pump goes on at its pace
    @Test
    public void test2bFailedSoundLeavesTheQueue() throws Exception
    {
        Phone.waitFor(() -> playing() == null || playing().getState() != Sound.SOUND_PLAYING, 3000);
        // getState always throws, so the pump's first look at this sound fails.
        GameMidlet.soundObjects[0] = new Sound(new byte[1], Sound.FORMAT_WAV)
        {
            public int getState()
            {
                throw new IllegalStateException("the phone lost the sound");
            }
        };
        GameMidlet.soundState[0] = new int[] {0, 40, 0, -1};
        EventPump.enqueue(0);
        // The failed request must still leave the pending queue.
        Phone.waitFor(() -> EventPump.pending.isEmpty(), 1000);
        int cycles = EventPump.cycles;
        Thread.sleep(500);
        // At about 50 ms a cycle, 500 ms allow roughly 10 cycles; fewer than 20 rules out a busy
        // loop.
        assertTrue("sleeps 50 ms a cycle", EventPump.cycles - cycles < 20);
        // Slot 0 is reset so the test3 level starts with no sound loaded.
        GameMidlet.soundObjects[0] = null;
        GameMidlet.soundState[0] = new int[] {-1, -1, -1, -1};
    }

    static void type(String keys) throws Exception
    {
        // Each character's code is passed as a key code, so '4' arrives as 52.
        for (int i = 0; i < keys.length(); i++)
            Phone.press(keys.charAt(i));
    }

    // the level's messages (state 8) pause the game: select closes them
    static void closeMessages() throws Exception
    {
        // A press within a message's 300 ms delay is ignored, so FIRE is repeated until the state
        // changes.
        while (canvas.state == 8)
            Phone.press(Phone.FIRE);
    }

    /**
     * Returns the first unit owned by player 0, or null when there is none.
     */
    static Unit ownUnit()
    {
        for (int i = 0; i < canvas.units.size(); i++)
        {
            Unit unit = (Unit)canvas.units.elementAt(i);
            if (unit.ownerId == 0)
                return unit;
        }
        return null;
    }

    @Test
    public void test3CheatCodesTypedOnTheObjectivesOverlayTakeEffect() throws Exception
    {
        GameMidlet.executeCommand(17);
        Phone.waitFor(() -> canvas.state == 6 || canvas.state == 8, 20000);
        // The level is reached with the thread running; stopping it afterwards makes each press
        // run its own frames.
        Phone.stopThread();
        closeMessages();
        short money = canvas.hpValues[0][0];
        // Typed during play, the code changes nothing.
        type("446546");
        assertEquals("no code without the overlay", money, canvas.hpValues[0][0]);
        Phone.press(Phone.STAR);
        assertTrue(canvas.finished);

        type("446546");
        assertEquals("resource gift", money + 1000, canvas.hpValues[0][0]);

        Unit unit = ownUnit();
        // Health is dropped to 1 so that the restored maximum is visible.
        unit.health = 1;
        type("444733");
        assertEquals("restoreHealth", canvas.unitMaxHp[unit.typeId], unit.health);

        type("24946637");
        assertTrue("toggleInvincibility", GameCanvas.noFriendlyFire);
        // The sprite's attack on the player's unit should cost no health while the toggle is on.
        new MovingSprite(canvas, null, unit, 0, unit.pixelX, unit.pixelY, 10).attackHost();
        assertEquals("the player takes no damage", canvas.unitMaxHp[unit.typeId], unit.health);
        type("24946637");
        assertFalse(GameCanvas.noFriendlyFire);

        // Zeroed so that the unlock visibly raises it to the last index of globalNames[2].
        GameCanvas.bestStars[2] = 0;
        type("4456737");
        assertEquals("unlockLevels", GameCanvas.globalNames[2].length - 1, GameCanvas.bestStars[2]);

        byte[][][] grid = canvas.tileGrid;
        // The bottom-right tile is checked before the code; its low two bits must not already be
        // 2.
        assertNotEquals(2, grid[grid.length - 1][grid[0].length - 1][3] & 3);
        type("4478737");
        assertTrue("debugMode", GameCanvas.debugMode);
        // The overlay is closed so frames run and the whole map can be revealed.
        Phone.press(Phone.STAR);
        closeMessages();
        Phone.frames(2);
        assertEquals("the whole map shown", 2, grid[grid.length - 1][grid[0].length - 1][3] & 3);
        // The overlay is reopened because codes only work while it is shown.
        Phone.press(Phone.STAR);
        type("4478737");
        assertFalse(GameCanvas.debugMode);

        type("4456782");
        Phone.press(Phone.STAR);
        Phone.frames(2);
        // After the level is completed, summarizeFlags gives 0, the victory message is up (state
        // 8), and quitAllowed is set.
        assertEquals("completeLevel", 0, canvas.summarizeFlags());
        assertEquals("victory message", 8, canvas.state);
        assertTrue(canvas.quitAllowed);
    }
}
