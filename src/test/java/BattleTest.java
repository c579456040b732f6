import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A battle from New game, fought with the battle menu and the target choice until both enemies
 * are down; the won battle leaves state 7 through state 6 (which frees it) and the test hook in
 * New game goes back to the main menu. */
public class BattleTest {
    @Test
    public void attackTillWonThenMenu() throws Exception {
        BattlePlay.toMainMenu();
        BattlePlay.startBattle();
        assertTrue("enemies set up", BattlePlay.hp(0) > 0 && BattlePlay.hp(1) > 0 && BattlePlay.var(49) == 2);
        assertEquals("won", 1, BattlePlay.fight());
        assertTrue("enemy hit points gone", BattlePlay.hp(0) <= 0 && BattlePlay.hp(1) <= 0);
        assertTrue("main menu again", Emu.waitFor(new Emu.Cond() {
            public boolean holds() throws Exception {
                if (Emu.getInt("gameState") == 2 && Emu.getInt("drawMode") == 1) {
                    Emu.key(53);                           // closes the achievement and victory notes
                    Thread.sleep(300);
                }
                return Emu.getInt("gameState") == 2 && Emu.getInt("altMode") == 5 && Emu.getInt("drawMode") == 0;
            }
        }, 15000));
        assertEquals("the battle left through state 6 (resetAll)", 0, Emu.getInt("entityCount"));
    }
}
