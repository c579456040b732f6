import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** New game asks for a name on the text entry screen; what is typed stays in the text buffer. */
public class TextEntryTest {
    @Test
    public void typedNameIsKept() throws Exception {
        Play.toMainMenu();
        Emu.key(53);
        assertTrue("text entry", Emu.waitFor(new Emu.Cond() {
            public boolean holds() throws Exception {
                return Emu.getInt("gameState") == 2 && Emu.getInt("drawMode") == 2;
            }
        }, 5000));
        Emu.key(50);          // H -> I
        Emu.key(54);          // cursor to the next char
        Emu.key(56);          // E -> D
        assertEquals("cursor", 1, Emu.getInt("textLineIndex"));
        Emu.key(-6);
        assertTrue("map", Emu.waitFor(Play.state(6), 10000));
        assertEquals("IDRO    ", Emu.get("textBuffer").toString());
    }
}
