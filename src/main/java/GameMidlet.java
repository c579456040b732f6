import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The program's start: creates the game canvas once and runs its thread.
 */
public class GameMidlet extends MIDlet {
    private GameScreen screen;

    protected void startApp() {
        if (screen == null) {
            Display display = Display.getDisplay(this);
            screen = new GameScreen(this, display);
            // The canvas is made current before the thread starts: run() repeats setCurrent until
            // it is, and MicroEmulator answers a second setCurrent of the shown canvas with a late
            // hideNotify, which paused the game at its first screen.
            display.setCurrent(screen);
            for (int i = 0; i < 100 && display.getCurrent() != screen; i++) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                }
            }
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
