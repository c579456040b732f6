import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Status in the battle menu opens the party status and ranking screen: 6 and 4 turn its five
 * pages (four members, then the totals), 5 closes it. */
public class StatusTest {
    @Test
    public void pagesTurnAndFiveCloses() throws Exception {
        BattlePlay.toMainMenu();
        BattlePlay.startBattle();
        Emu.key(56);
        Emu.key(56);
        Emu.key(53);                                       // Status
        assertTrue("status screen", Emu.waitFor(new Emu.Cond() {
            public boolean holds() throws Exception {
                return Boolean.TRUE.equals(Emu.get("hidden"));
            }
        }, 5000));
        int[] order = (int[]) Emu.get("partyMembers");
        assertEquals(4, order.length);
        Emu.key(54);
        Thread.sleep(200);
        assertEquals("next page", 1, Emu.getInt("menuCursor"));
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
        assertFalse(Boolean.TRUE.equals(Emu.get("isLoading")));
        BattlePlay.actionMenu();                           // the same unit's turn is asked again
    }
}
