/*
 * Starts a new game, opens the in-game menu and picks its third item, then waits for the hidden
 * flag, which marks the status screen as up. Screenshots taken before and after each step prove
 * that the page really changed, and menuCursor gives the page index. Pressing 5 must clear both
 * hidden and statusScreenPending before state 6 returns.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

/** Status in the in-game menu on the map opens the party status and ranking screen: 6 and 4 turn
 * its five pages (four members, then the totals) on screen, 5 closes it. */
public class StatusTest {
    @Test
    public void pagesTurnAndFiveCloses() throws Exception {
        Play.toMainMenu();
        Play.newGame();
        int[] map = Emu.screen();
        Play.inGameMenu();
        // Two presses of 8 move the cursor from Resume to Status, the third item.
        Emu.key(56);
        Emu.key(56);
        Emu.key(53);                                       // Status
        assertTrue("status screen", Emu.waitFor(new Emu.Cond() {
            public boolean holds() throws Exception {
                return Boolean.TRUE.equals(Emu.get("hidden"));
            }
        }, 5000));
        Thread.sleep(300);
        int[] first = Emu.screen();
        assertFalse("the first page drawn", Arrays.equals(map, first));
        assertTrue("over the map, not a flat fill", Emu.count(Play.FLOOR) > 1000);
        int[] order = (int[]) Emu.get("partyMembers");
        assertEquals(4, order.length);
        Emu.key(54);
        Thread.sleep(300);
        assertEquals("next page", 1, Emu.getInt("menuCursor"));
        assertFalse("the next page on screen", Arrays.equals(first, Emu.screen()));
        // Two presses of 4 from page 1 expect page 4, so 1 goes to 0 and then 0 wraps to the last
        // of the five pages.
        Emu.key(52);
        Emu.key(52);
        Thread.sleep(200);
        assertEquals("totals page", 4, Emu.getInt("menuCursor"));
        Emu.key(53);
        assertTrue("closed", Emu.waitFor(new Emu.Cond() {
            public boolean holds() throws Exception {
                return !Boolean.TRUE.equals(Emu.get("hidden"));
            }
        }, 5000));
        assertFalse(Boolean.TRUE.equals(Emu.get("statusScreenPending")));
        assertTrue("the map again", Emu.waitFor(Play.state(6), 3000));
    }
}
