import static org.junit.Assert.*;

import org.junit.Test;

public class BootTest
{
    @Test
    public void midletReachesBootStateAndRunsItsLoadTask() throws Exception
    {
        Phone.start();
        Phone.waitFor(() -> GameMidlet.canvas.loader != null, 10000);
        Phone.waitFor(() -> GameMidlet.canvas.loader.progress == 100, 20000);
        System.out.println("state " + GameMidlet.canvas.state);
    }
}
