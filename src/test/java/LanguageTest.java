/*
 * Boots with no multilang line, so the two-language menu appears. It picks the second entry and
 * checks the loaded texts and the saved config record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** multilang unset, no saved choice: the player picks the language; it is kept with the config. */
public class LanguageTest {
    @Test
    public void chosenLanguageIsShownAndKept() throws Exception {
        TitleTest.boot("");
        assertTrue("language menu", Emu.waitFor(new Emu.Cond() {
            public boolean holds() throws Exception {
                return Emu.getInt("gameState") == 2 && Emu.getInt("itemTotal") == 2;
            }
        }, 20000));
        // Key 56 moves down to language 1, and key 53 selects it.
        Emu.key(56);
        Emu.key(53);
        assertTrue("German chosen", Emu.waitFor(new Emu.Cond() {
            public boolean holds() throws Exception {
                return Emu.getInt("chosenLanguage") == 1 && RecordStore.listRecordStores() != null;
            }
        }, 3000));
        // Text 11 is the New game label, here in German.
        assertEquals("Neues Spiel", new String(((char[][]) Emu.get("texts"))[11]));
        RecordStore rs = RecordStore.openRecordStore("config", false);
        // The first byte of record 1 holds the chosen language index.
        assertEquals("the config holds language 1", 1, rs.getRecord(1)[0]);
        rs.closeRecordStore();
    }
}
