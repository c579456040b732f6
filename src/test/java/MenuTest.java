/*
 * Boots with multilang 0 to the main menu and checks the disabled Continue item and both soft-key
 * label flags. It then moves the selection with keys 8 and 2, and opens the quit question and
 * declines it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The main menu: items, softkey labels, moving, and Exit's yes/no question answered with no. */
public class MenuTest {
    @Test
    public void menuMovesAndExitQuestionGoesBack() throws Exception {
        TitleTest.boot("multilang: 0\n");
        TitleTest.waitForMenu();
        // Item 1 is Continue, which is disabled because this fresh run has no save.
        assertTrue("Continue is off without a save", ((boolean[]) Emu.get("itemDisabled"))[1]);
        assertTrue("left label", ((Boolean) Emu.get("showingTitle")).booleanValue());
        assertTrue("right label", ((Boolean) Emu.get("showMessage")).booleanValue());
        Emu.key(56);
        Emu.key(56);
        // Two presses of 8 from item 0 reach item 2, and one press of 2 goes back to item 1.
        assertEquals(2, Emu.getInt("selectedItemIndex"));
        Emu.key(50);
        assertEquals(1, Emu.getInt("selectedItemIndex"));
        Emu.key(-7);
        assertTrue("really quit?", Emu.waitFor(new Emu.Cond() {
            public boolean holds() throws Exception {
                return Emu.getInt("itemTotal") == 2 && Emu.getInt("drawMode") == 0;
            }
        }, 3000));
        Emu.key(-7);
        TitleTest.waitForMenu();
        // Declining leaves exitRequested false, while ExitTest's yes sets it.
        assertFalse(((Boolean) Emu.get("exitRequested")).booleanValue());
    }
}
