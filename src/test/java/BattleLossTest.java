import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The strong foe by the west border beats the party: game over, back to the main menu over the title. */
public class BattleLossTest {
    @Test
    public void lostThenMainMenu() throws Exception {
        BattlePlay.toMainMenu();
        BattlePlay.startStrongBattle();
        assertEquals("lost", 2, BattlePlay.fight());
        assertTrue("game-over note", Emu.waitFor(BattlePlay.NOTE, 5000));
        Emu.key(53);                                       // closes it
        assertTrue("main menu", Emu.waitFor(Play.menu(8, 5), 15000));
        assertEquals(0, Emu.getInt("entityCount"));
    }
}
