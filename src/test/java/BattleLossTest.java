import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The strong foe by the west border beats the party: game over, back to the main menu over the title. */
public class BattleLossTest {
    @Test
    public void lostThenMainMenu() throws Exception {
        BattlePlay.toMainMenu();
        BattlePlay.startStrongBattle();
        final StringBuffer banners = new StringBuffer();   // the battle's banners, as they show
        Thread watch = new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        char[] text = (char[]) Emu.get("bannerText");
                        if (text != null && banners.indexOf(new String(text)) < 0) {
                            banners.append(text).append('|');
                        }
                        Thread.sleep(50);
                    }
                } catch (Exception e) {
                }
            }
        });
        watch.setDaemon(true);
        watch.start();
        assertEquals("lost", 2, BattlePlay.fight());
        watch.interrupt();
        assertTrue("a fallen member's banner: " + banners, banners.toString().indexOf("has fallen.") >= 0);
        assertTrue("game-over note", Emu.waitFor(BattlePlay.NOTE, 5000));
        Emu.key(53);                                       // closes it
        assertTrue("main menu", Emu.waitFor(Play.menu(8, 5), 15000));
        assertEquals(0, Emu.getInt("entityCount"));
    }
}
