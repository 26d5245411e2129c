import javax.microedition.lcdui.Image;
import org.microemu.app.Headless;

// Starts the game in MicroEmulator's headless phone, as the emulator itself starts a MIDlet,
// presses its keys and, once the game thread is stopped, runs its frames one by one.
public class Phone
{
    /**
     * 42 and 35 are the MIDP codes of '*' and '#'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int STAR = 42, POUND = 35;

    static GameCanvas canvas;
    static Image screen;

    static void start() throws Exception
    {
        // --rms memory keeps the record stores in memory; game.jad supplies the MIDlet-Version
        // shown in About.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--propertiesjad", "game.jad", "GameMidlet"});
        waitFor(() -> GameMidlet.canvas != null, 10000);
        canvas = GameMidlet.canvas;
    }

    // boots to the main menu: the sound question answered, the splash skipped
    static void bootToMainMenu() throws Exception
    {
        start();
        // Scene 7 is the sound question; the first FIRE answers it and the second skips the splash
        // in state 2.
        waitFor(() -> canvas.state == 4 && GameMidlet.currentScene == 7, 20000);
        press(FIRE);
        waitFor(() -> canvas.state == 2, 5000);
        press(FIRE);
        waitFor(() -> canvas.state == 4 && GameMidlet.currentScene == 0, 10000);
    }

    // from the main menu, starts the single level (command 17) and runs it frame by frame
    static void startSingleLevel() throws Exception
    {
        bootToMainMenu();
        GameMidlet.executeCommand(17);
        waitFor(() -> canvas.state == 6 || canvas.state == 8, 20000);
        stopThread();
    }

    // the single level started anew (the phone booted once per JVM), its opening message closed
    static void restartSingleLevel() throws Exception
    {
        if (canvas == null)
            startSingleLevel();
        else
        {
            GameMidlet.executeCommand(17);
            waitFor(() -> canvas.state == 6 || canvas.state == 8, 20000);
        }
        // Runs frames until the opening message appears, then closes it.
        while (canvas.state != 8)
            frame();
        dismiss();
    }

    // a message or statistics key counts only after its 300 ms delay
    static void dismiss() throws Exception
    {
        // Waits until the deadline has passed, because a press at the deadline itself does not
        // count.
        while (System.currentTimeMillis() <= GameCanvas.scrollDelayUntil)
            Thread.sleep(20);
        press(FIRE);
    }

    // stops the game thread: the test runs the frames itself
    static void stopThread() throws Exception
    {
        Thread thread = canvas.gameThread;
        canvas.running = false;
        // Joined so the thread cannot run a frame at the same time as the test.
        thread.join(5000);
        screen = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    // one frame, as the game thread runs it, painted off screen
    static void frame()
    {
        canvas.updateInput();
        // While busy the game does not update, but the frame is still painted.
        if (!canvas.busy)
            canvas.update();
        canvas.paint(screen.getGraphics());
    }

    static void frames(int count)
    {
        for (int i = 0; i < count; i++)
            frame();
    }

    // presses a key; with the thread stopped, runs the frames that take it in
    static void press(int keyCode) throws Exception
    {
        canvas.keyPressed(keyCode);
        if (canvas.running)
        {
            Thread.sleep(150);
            canvas.keyReleased(keyCode);
            Thread.sleep(150);
        }
        else
        {
            // One frame with the key held, then the release and two frames to take it in.
            frame();
            canvas.keyReleased(keyCode);
            frames(2);
        }
    }

    interface Condition
    {
        boolean holds();
    }

    static void waitFor(Condition condition, long millis) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }
}
