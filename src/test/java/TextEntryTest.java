import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** New game asks for a name on the text entry screen: Back returns to the main menu; what is typed
 *  and confirmed stays in the text buffer. */
public class TextEntryTest {
    static void nameEntry() throws Exception {
        Emu.key(53);
        assertTrue("text entry", Emu.waitFor(new Emu.Cond() {
            public boolean holds() throws Exception {
                return Emu.getInt("gameState") == 2 && Emu.getInt("drawMode") == 2;
            }
        }, 5000));
    }

    @Test
    public void backThenTypedNameIsKept() throws Exception {
        Play.toMainMenu();
        nameEntry();
        Emu.key(-7);
        assertTrue("main menu", Emu.waitFor(Play.menu(8, 5), 10000));
        assertNull("without the entry's title", Emu.get("panelText"));

        nameEntry();
        Emu.key(50);          // H -> I
        Emu.key(54);          // cursor to the next char
        Emu.key(56);          // E -> D
        assertEquals("cursor", 1, Emu.getInt("textLineIndex"));
        Emu.key(-6);
        assertTrue("map", Emu.waitFor(Play.state(6), 10000));
        assertEquals("IDRO    ", Emu.get("textBuffer").toString());
    }
}
