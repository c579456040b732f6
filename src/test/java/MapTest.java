import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** New game: the hero walks with held keys, collects the gem, is stopped by a wall and by the
 *  villager, who talks; the camera follows, and the sprites leave no trails on screen. */
public class MapTest {
    static final Emu.Cond MESSAGE = new Emu.Cond() {
        public boolean holds() throws Exception {
            return Emu.getInt("gameState") == 2 && Emu.getInt("drawMode") == 1 && Emu.getInt("savedGameState") == 6;
        }
    };

    @Test
    public void walkCollectBlockTalk() throws Exception {
        Play.toMainMenu();
        Play.newGame();
        int hero = Play.var(Play.V_HERO);
        assertEquals(hero, Emu.getInt("focusEntity"));
        assertEquals(60, Play.attr(hero, 4));
        assertEquals(72, Play.attr(hero, 5));
        assertEquals(1, Play.count(Play.GEM));
        int sprites = Emu.count(Play.SPRITE);
        assertTrue("sprites drawn", sprites > 0);

        // A redraw keeps only the sprite's own tile area for the next one; four -1s clear it.
        long[] areas = (long[]) Emu.get("pendingRedrawAreas");
        long own = areas[hero];
        areas[hero] = 0x10010L;                            // tiles (0,0) to (1,1)
        Emu.call("refreshEntity", hero);
        assertEquals("the hero's own area", own, areas[hero]);
        Emu.call("setEntityBounds", hero, -1, -1, -1, -1);
        assertEquals("cleared", -1L, areas[hero]);
        // A slot with no sprite data, or an empty one, is skipped.
        short[][] cells = (short[][]) Emu.get("objectData");
        int free = 0;
        while (cells[free] != null) {
            free++;
        }
        Emu.call("updateSprite", free);
        cells[free] = new short[0];
        try {
            assertFalse(((Boolean) Emu.call("overlapsEntity", free, 0, 0)).booleanValue());
        } finally {
            cells[free] = null;
        }

        Play.hold(54, 1000);
        assertTrue("the gem's message", Emu.waitFor(MESSAGE, 3000));
        assertEquals("gems", 1, Play.var(Play.V_GEMS));
        assertEquals("the gem is gone", 0, Play.count(Play.GEM));
        Emu.key(53);
        assertTrue(Emu.waitFor(Play.state(6), 3000));

        Play.hold(54, 2000);
        assertEquals("the wall stops him", 136, Play.attr(hero, 4));
        assertTrue("the camera follows", Emu.getInt("mapLeft") > 0);
        int after = Emu.count(Play.SPRITE);
        assertTrue("no trails: " + after + " sprite pixels, " + sprites + " before", after <= sprites);

        Play.hold(56, 2500);
        assertTrue("the villager talks", Emu.waitFor(MESSAGE, 3000));
        int y = Play.attr(hero, 5);
        assertTrue("the villager (box from y 129) stops him: " + y, y > 120 && y <= 128);
        Emu.key(53);
        assertTrue(Emu.waitFor(Play.state(6), 3000));
    }
}
