import org.microemu.app.Headless;

// Starts the game in MicroEmulator's headless phone, as the emulator itself starts a MIDlet,
// and waits for what the tests look at.
public class Phone
{
    static void start() throws Exception
    {
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "game.jad", "GameMidlet"});
        waitFor(() -> GameMidlet.canvas != null, 10000);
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
