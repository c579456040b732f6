import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A battle met on the map (the foe below the hero), drawn over its backdrop with its units, fought
 * with the battle menu and the target choice until both enemies are down; the won battle goes back
 * to the map, drawn again, where the foe is gone and the hero walks on; saved and continued, the
 * foe stays gone, and the strong foe met next beats the party. */
public class BattleTest {
    static final int BACKDROP = 0x6090D0;          // b.bin #0
    static final int FOE_X = 60, FOE_Y = 144;      // the foe's place, cell (2,5)

    @Test
    public void attackTillWonThenMap() throws Exception {
        BattlePlay.toMainMenu();
        BattlePlay.startBattle();
        assertTrue("enemies set up", BattlePlay.hp(0) > 0 && BattlePlay.hp(1) > 0 && BattlePlay.var(49) == 2);
        assertTrue("the party (objects 0-3) in slots 2-5", ((int[]) Emu.get("entityIds"))[2] == 0 && BattlePlay.hp(2) > 0);
        assertTrue("the backdrop, not the cover", Emu.count(BACKDROP) > 1000);
        assertTrue("six units drawn", Emu.count(Play.SPRITE) > 6 * 100);
        assertEquals("won", 1, BattlePlay.fight());
        assertTrue("enemy hit points gone", BattlePlay.hp(0) <= 0 && BattlePlay.hp(1) <= 0);
        assertTrue("the map again", Emu.waitFor(new Emu.Cond() {
            public boolean holds() throws Exception {
                if (BattlePlay.NOTE.holds()) {
                    Emu.key(53);                           // closes the achievement and victory notes
                    Thread.sleep(300);
                }
                return Play.onMap().holds();
            }
        }, 15000));
        assertEquals("the battle left through state 6 (resetAll)", 0, Emu.getInt("entityCount"));
        assertEquals("the foe is gone", 0, Play.objectsAt(FOE_X, FOE_Y));
        // Battle commands: one-shot ones are not kept in the queue, and 10 releases every tracked
        // entity, past a slot that 16 freed.
        for (int i = 0; i < 41; i++) {
            Emu.call("applyCommand", new short[] {18, 0, 0, 0});
        }
        assertEquals("nothing queued", 0, Emu.getInt("commandCount"));
        int tracked = ((Integer) Emu.call("allocObject", -1, null, 0, 0)).intValue();
        ((int[]) Emu.get("nextSlots"))[1] = tracked;
        Emu.call("applyCommand", new short[] {10, 0, 0, 0});
        assertNull("released", ((short[][]) Emu.get("objectData"))[tracked]);
        int hero = Play.var(Play.V_HERO);
        int x = Play.attr(hero, 4);
        Play.hold(54, 500);
        assertTrue("the hero walks on", Play.attr(hero, 4) > x);
        assertTrue("the map's floor on screen", Emu.count(Play.FLOOR) > 1000);

        Play.saveAndContinue();
        assertEquals("the beaten foe stays gone", 0, Play.objectsAt(FOE_X, FOE_Y));
        assertEquals("the strong foe is there", 1, Play.count(Play.STRONG_FOE));

        Play.hold(52, 1500);                               // west into the strong foe: a second battle
        BattlePlay.meetFoe();
        assertEquals("the party that won falls and the battle is lost", 2, BattlePlay.fight());
        assertTrue("game-over note", Emu.waitFor(BattlePlay.NOTE, 5000));
    }
}
