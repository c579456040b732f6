import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import org.junit.Test;

/** Save from the in-game menu writes the "save" record; Continue in the main menu puts the hero
 *  back where he was with what he had; Delete save removes the record. */
public class SaveTest {
    static boolean saved() throws Exception {
        Method m = GameScreen.class.getDeclaredMethod("hasRecord", String.class);
        m.setAccessible(true);
        return ((Boolean) m.invoke(null, "save")).booleanValue();
    }

    @Test
    public void saveContinueDelete() throws Exception {
        Play.toMainMenu();
        assertFalse(saved());
        Play.newGame();
        int hero = Play.var(Play.V_HERO);
        Play.hold(54, 1000);                       // onto the gem: its message
        assertTrue(Emu.waitFor(MapTest.MESSAGE, 3000));
        Emu.key(53);
        assertTrue(Emu.waitFor(Play.state(6), 3000));
        int x = Play.attr(hero, 4);
        int y = Play.attr(hero, 5);

        Play.saveAndContinue();
        assertTrue(saved());
        hero = Play.var(Play.V_HERO);
        assertEquals(x, Play.attr(hero, 4));
        assertEquals(y, Play.attr(hero, 5));
        assertEquals("the gem found", 1, Play.var(Play.V_GEMS));
        assertEquals("and gone", 0, Play.count(Play.GEM));

        Play.backToTitle();                       // Continue: Delete save
        Emu.key(56);
        Emu.key(53);
        assertTrue(Emu.waitFor(Play.menu(8, 2), 10000));
        Emu.key(56);
        Emu.key(53);
        assertTrue("deleted", Emu.waitFor(new Emu.Cond() {
            public boolean holds() throws Exception {
                return !saved();
            }
        }, 3000));
    }
}
