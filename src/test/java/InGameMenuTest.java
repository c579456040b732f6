import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The left soft key on the map opens the in-game menu (entry 23): Resume goes back to the map,
 *  Back to title returns to the main menu. */
public class InGameMenuTest {
    @Test
    public void resumeAndBackToTitle() throws Exception {
        Play.toMainMenu();
        Play.newGame();
        Play.inGameMenu();
        Emu.key(53);
        assertTrue("resumed", Emu.waitFor(Play.state(6), 3000));
        int x = Play.attr(Play.var(Play.V_HERO), 4);
        Play.hold(52, 600);                                // west: nothing to meet before the wall
        assertTrue("walks again", Play.attr(Play.var(Play.V_HERO), 4) < x);

        Play.backToTitle();
        assertEquals(-1, Emu.getInt("focusEntity"));
    }
}
