import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

/** About: the box pages through the vendor lines, version and website; then the credits scroll and
 * end, and the main menu comes back as it was. */
public class AboutTest {
    /** The screen above the soft-key icons once the title has stopped moving. */
    static int[] menuScreen() throws Exception {
        int[] last = null;
        for (int i = 0; i < 50; i++) {
            int[] px = Emu.screen();
            px = Arrays.copyOf(px, px.length - 24 * Emu.getInt("screenWidth"));
            if (Arrays.equals(px, last)) {
                return px;
            }
            last = px;
            Thread.sleep(200);
        }
        return last;
    }

    @Test
    public void aboutBoxThenCreditsEnd() throws Exception {
        TitleTest.boot("multilang: 0\n");
        TitleTest.waitForMenu();
        int rows = Emu.getInt("visibleRows");
        int[] menu = menuScreen();
        for (int i = 0; i < 3; i++) {
            Emu.key(56);
        }
        Emu.key(53);
        assertTrue("about box", Emu.waitFor(new Emu.Cond() {
            public boolean holds() throws Exception {
                return Emu.getInt("drawMode") == 1;
            }
        }, 3000));
        String text = new String((char[]) Emu.get("panelText"));
        assertTrue(text, text.indexOf("Example Studio") >= 0 && text.indexOf("1.0.0") >= 0
                && text.indexOf("www.studio.example") >= 0);
        assertEquals(0, Emu.getInt("pageIndex"));
        Emu.key(53);
        assertEquals("second page", 1, Emu.getInt("pageIndex"));
        Emu.key(53);
        assertTrue("credits scroll", Emu.waitFor(new Emu.Cond() {
            public boolean holds() throws Exception {
                return Emu.getInt("gameState") == 5 && ((Boolean) Emu.get("creditsRunning")).booleanValue();
            }
        }, 3000));
        // The game's 50 ms frames scroll the credits by one pixel per 30 ms, the rest carried over.
        int top = Emu.getInt("creditsScrollY");
        Thread.sleep(1500);
        int moved = top - Emu.getInt("creditsScrollY");
        assertTrue("scrolled " + moved, moved >= 40);
        assertTrue("credits end", Emu.waitFor(new Emu.Cond() {
            public boolean holds() throws Exception {
                return !((Boolean) Emu.get("creditsRunning")).booleanValue();
            }
        }, 30000));
        TitleTest.waitForMenu();
        assertEquals("the same rows", rows, Emu.getInt("visibleRows"));
        assertTrue("the same menu over the title", Arrays.equals(menu, menuScreen()));
    }
}
