import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A battle met on the map (the foe below the hero), fought with the battle menu and the target
 * choice until both enemies are down; the won battle goes back to the map, where the foe is gone
 * and the hero walks on. */
public class BattleTest {
    @Test
    public void attackTillWonThenMap() throws Exception {
        BattlePlay.toMainMenu();
        BattlePlay.startBattle();
        assertTrue("enemies set up", BattlePlay.hp(0) > 0 && BattlePlay.hp(1) > 0 && BattlePlay.var(49) == 2);
        assertTrue("the party (objects 0-3) in slots 2-5", ((int[]) Emu.get("entityIds"))[2] == 0 && BattlePlay.hp(2) > 0);
        assertEquals("won", 1, BattlePlay.fight());
        assertTrue("enemy hit points gone", BattlePlay.hp(0) <= 0 && BattlePlay.hp(1) <= 0);
        assertTrue("the map again", Emu.waitFor(new Emu.Cond() {
            public boolean holds() throws Exception {
                if (Emu.getInt("gameState") == 2 && Emu.getInt("drawMode") == 1) {
                    Emu.key(53);                           // closes the achievement and victory notes
                    Thread.sleep(300);
                }
                return Play.onMap().holds();
            }
        }, 15000));
        assertEquals("the battle left through state 6 (resetAll)", 0, Emu.getInt("entityCount"));
        assertEquals("the foe is gone", 0, Play.count(2));
        int hero = Play.var(Play.V_HERO);
        int x = Play.attr(hero, 4);
        Play.hold(54, 500);
        assertTrue("the hero walks on", Play.attr(hero, 4) > x);
    }
}
