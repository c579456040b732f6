/*
 * Starts the game through boot, which waits for actionPending 1 and answers with -7, then polls
 * for the title phases and the main menu. The menu is recognised as gameState 2 in drawMode 0 with
 * five items, and savedGameState 8 shows it was opened over the title state. Pixel counts on the
 * final screen check that the title picture and the ground stay visible under the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import org.junit.Test;

/** After the language, the script plays the title phases of state 8; the main menu lies over the title. */
public class TitleTest {
    /** Starts the game and answers the sound prompt with no. */
    static void boot(String jadLines) throws Exception {
        Emu.start(jadLines);
        assertTrue("sound prompt", Emu.waitFor(new Emu.Cond() {
            public boolean holds() throws Exception {
                return Emu.getInt("actionPending") == 1;
            }
        }, 10000));
        Emu.key(-7);
    }

    static void waitForMenu() throws Exception {
        assertTrue("main menu", Emu.waitFor(new Emu.Cond() {
            public boolean holds() throws Exception {
                return Emu.getInt("gameState") == 2 && Emu.getInt("drawMode") == 0 && Emu.getInt("itemTotal") == 5;
            }
        }, 30000));
    }

    @Test
    public void titlePhasesThenMenuOverTitle() throws Exception {
        boot("multilang: 0\n");
        // Phases are gathered across polls, since each poll sees only the current one and all four
        // must have been seen while gameState was 8.
        final Set<Integer> phases = new HashSet<Integer>();
        assertTrue("title phases 1-4 in state 8", Emu.waitFor(new Emu.Cond() {
            public boolean holds() throws Exception {
                if (Emu.getInt("gameState") == 8) {
                    phases.add(Emu.getInt("phase"));
                }
                return phases.contains(1) && phases.contains(2) && phases.contains(3) && phases.contains(4);
            }
        }, 30000));
        waitForMenu();
        assertEquals("the menu lies over the title", 8, Emu.getInt("savedGameState"));
        assertEquals(4, Emu.getInt("phase"));
        int total = Emu.screen().length;
        assertTrue("title picture (s.bin #1)", total - Emu.countOther(0x603010) > 3000);
        assertTrue("ground (m2.bin #3)", total - Emu.countOther(0x6A4420) > 3000);
    }
}
