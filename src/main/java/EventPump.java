/*
 * Runs a background thread that, every 50 ms, expires sounds whose deadlines have passed and then
 * plays the sound ids queued by enqueue. The pending vector and the draining, running and cycles
 * flags are static, so every EventPump thread and every caller share them.
 */
import java.util.Vector;

public class EventPump extends Thread
{

    public EventPump()
    {
    }

    /**
     * Creates the queue lazily on first use, then appends the id as an Integer so run plays queued
     * ids in arrival order.
     */
    public static void enqueue(int i)
    {
        if(pending == null)
            pending = new Vector(1, 1);
        if(draining)
            ;
        pending.addElement(new Integer(i));
    }

    public static void dispatchNow(int i)
    {
        // Negative ids are ignored, so callers can pass a "no sound" value without a check.
        if(i >= 0)
            GameMidlet.stopSound(i);
    }

    public void run()
    {
        do
            try
            {
                cycles++;
                draining = false;
                running = true;
                int i = 0;
                // Takes the queue length once, so ids enqueued while this pass drains wait for the
                // next cycle.
                if(pending != null)
                    i = pending.size();
                if(GameMidlet.soundOn)
                {
                    // Expire sounds whose deadline has passed
                    long l = System.currentTimeMillis();
                    // A sound expires only if it has a positive deadline that has been reached and
                    // its status is not 1; its deadline is then set to -1 so it is not handled
                    // again.
                    for(int j = 0; j < GameMidlet.soundCount; j++)
                        if(GameMidlet.soundDeadline[j] > 0L && l >= GameMidlet.soundDeadline[j] && GameMidlet.soundStatus[j] != 1)
                        {
                            GameMidlet.soundDeadline[j] = -1L;
                            int k = GameMidlet.soundState[j][0];
                            // Only status 0 sounds are stopped, marked 2 and advanced with
                            // moveToNext; other statuses just lose their deadline.
                            if(GameMidlet.soundStatus[j] == 0)
                            {
                                GameMidlet.stopOrFade(k);
                                GameMidlet.soundStatus[j] = 2;
                                GameMidlet.moveToNext(j);
                            }
                        }

                }
                if(i > 0)
                {
                    for(int i1 = 0; i1 < i; i1++)
                    {
                        // Always reads and removes the head, so the queue drains first in, first
                        // out.
                        int k1 = ((Integer)pending.elementAt(0)).intValue();
                        pending.removeElementAt(0);
                        GameMidlet.playAndRefresh(k1);
                        GameMidlet.findSoundIndex(k1);
                    }

                }
                draining = true;
                // Any exception from this pass is swallowed and the loop carries on, so the thread
                // never ends.
                Thread.sleep(50L);
            }
            catch(Exception exception) { }
        while(true);
    }

    static Vector pending;
    static boolean running = false;
    static boolean draining = false;
    static int cycles = 0;
}
