/*
 * Boots the game, waits for actionPending to reach 1, answers with -7 and waits for the menu
 * state. It then replaces the Display's current screen with a bare Form to hide the game and
 * expects gameState 3. It restores the saved Displayable, waits for the pause screen to be drawn,
 * checks that the state stays 3 on its own, and finally sends 53 (the 5 key) to get back to state
 * 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import org.junit.Test;

/** Hiding the game pauses it on the pause screen; shown again, it waits for 5 to go on. */
public class PauseTest {
    @Test
    public void hidePausesAndFiveResumes() throws Exception {
        Emu.start("multilang: 0\n");
        Emu.waitFor(new Emu.Cond() {
            public boolean holds() throws Exception {
                return Emu.getInt("actionPending") == 1;
            }
        }, 10000);
        Emu.key(-7);
        assertTrue(Emu.waitFor(new Emu.Cond() {
            public boolean holds() throws Exception {
                return Emu.getInt("gameState") == 2 && Emu.getInt("drawMode") == 0;
            }
        }, 20000));
        // Kept so that the same game screen can be shown again after the Form.
        Displayable game = Emu.display().getCurrent();
        Emu.display().setCurrent(new Form("other"));
        assertTrue("paused", Emu.waitFor(new Emu.Cond() {
            public boolean holds() throws Exception {
                return Emu.getInt("gameState") == 3;
            }
        }, 3000));
        Emu.display().setCurrent(game);
        assertTrue("pause text shown", Emu.waitFor(new Emu.Cond() {
            public boolean holds() throws Exception {
                return Emu.countOther(0) > 20;
            }
        }, 3000));
        Thread.sleep(500);
        assertEquals("still paused until 5", 3, Emu.getInt("gameState"));
        Emu.key(53);
        assertTrue("resumed", Emu.waitFor(new Emu.Cond() {
            public boolean holds() throws Exception {
                return Emu.getInt("gameState") == 2;
            }
        }, 3000));
    }
}
