import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The program's start: creates the game canvas once and runs its thread.
 */
public class GameMidlet extends MIDlet {
    private GameScreen screen;

    protected void startApp() {
        if (screen == null) {
            screen = new GameScreen(this, Display.getDisplay(this));
        }
        screen.startThread();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameScreen.stopThread();
    }

    /** Called by the game thread when the player has left the game. */
    public void exitRequested() {
        destroyApp(true);
        notifyDestroyed();
    }
}
