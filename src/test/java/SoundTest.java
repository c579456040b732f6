import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Music played and stopped by the script (natives 82 and 83 when the options close). This host has
 * no audio device, so the player cannot sound here; it is created, started and closed all the same.
 */
public class SoundTest {
    /** A key, then time for the menu to blink and redraw. */
    static void press(int code) throws Exception {
        Emu.key(code);
        Thread.sleep(400);
    }

    private static void options(int moves) throws Exception {
        press(56);
        press(56);
        press(53);                       // main menu: Options
        for (int i = 0; i < moves; i++) {
            press(56);
        }
        press(53);                       // toggle
        press(-7);                       // back
    }

    private static void waitForMusic(final int id) throws Exception {
        Emu.waitFor(new Emu.Cond() {
            public boolean holds() throws Exception {
                return Emu.getInt("currentMusicIndex") == id;
            }
        }, 5000);
    }

    @Test
    public void musicPlaysAndStops() throws Exception {
        Emu.start("multilang: 0\n");
        Emu.boot(-6);
        options(2);                      // music on
        waitForMusic(44);
        assertEquals("music playing", 44, Emu.getInt("currentMusicIndex"));
        assertNotNull(Emu.get("musicPlayer"));
        options(0);                      // effects on turns music off
        waitForMusic(-1);
        assertEquals("music stopped", -1, Emu.getInt("currentMusicIndex"));
        assertNull(Emu.get("musicPlayer"));
    }
}
