/**
 * Runs one GameCanvas action by its index through processAction on whichever thread executes it,
 * then sets progress to 100.
 */
public class LoadTask implements Runnable {

    GameCanvas game;
    int index = -1;
    int progress = 0;

    /** Creates a new instance of LoadTask */
    public LoadTask(GameCanvas game, int taskIndex) {
        this.game = game;
        index = taskIndex;
    }
    
    public void run() {
        game.processAction(index);
        progress = 100;
    }
    
}
