/*
 * Starts the emulator with no extra JAD lines and follows the boot by polling GameScreen's fields.
 * The sound prompt is actionPending 1 on a screen that is not all black, the logos are 3 or above,
 * and the first script screen is gameState 2 with drawMode 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The boot from GameMidlet: sound prompt, logos, loading, then the first script screen. */
public class LaunchTest {
    @Test
    public void bootShowsPromptLogosAndFirstScriptScreen() throws Exception {
        Emu.start("");
        assertTrue("sound prompt", Emu.waitFor(new Emu.Cond() {
            public boolean holds() throws Exception {
                return Emu.getInt("actionPending") == 1 && Emu.countOther(0) > 1000;
            }
        }, 10000));
        // Key -7 declines sound, and leftPressed stays false.
        Emu.key(-7);
        assertFalse("answered no to sound", ((Boolean) Emu.get("leftPressed")).booleanValue());
        assertTrue("logos", Emu.waitFor(new Emu.Cond() {
            public boolean holds() throws Exception {
                return Emu.getInt("actionPending") >= 3;
            }
        }, 5000));
        assertTrue("first script screen", Emu.waitFor(new Emu.Cond() {
            public boolean holds() throws Exception {
                return Emu.getInt("gameState") == 2 && Emu.getInt("drawMode") == 0;
            }
        }, 20000));
        assertEquals("the menu lies over the script screens", 5, Emu.getInt("savedGameState"));
        // With multilang unset, the first start shows the two-language menu that LanguageTest also
        // uses.
        assertEquals("first start: a menu of the two languages", 2, Emu.getInt("itemTotal"));
        assertEquals(-1, Emu.getInt("actionPending"));
        // More than 1000 pixels that are not 0x202020 count as the menu being drawn.
        assertTrue("menu drawn", Emu.countOther(0x202020) > 1000);
    }
}
