/*
 * Drives the exit path from the main menu and checks its three results. The MIDlet is no longer
 * current and gameThread is null, the website URL from the JAD reaches MicroEmulator's message
 * listener, and one record store exists where there was none at the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import javax.microedition.rms.RecordStore;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** Exit, yes to 'really quit?', then yes on the closing screen: config saved, website opened, MIDlet ended. */
public class ExitTest {
    @Test
    public void exitVisitsWebsiteAndEnds() throws Exception {
        final List<String> messages = new ArrayList<String>();
        // The listener gathers every message text MicroEmulator shows, so the last wait can search
        // them for the URL.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                messages.add(text);
            }
        });
        TitleTest.boot("multilang: 0\n");
        TitleTest.waitForMenu();
        final GameMidlet midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        // Null means no record store at all, so the single store counted at the end comes from the
        // exit.
        assertNull("no config yet", RecordStore.listRecordStores());
        // Key -7 brings up the quit question, seen as a menu of two items.
        Emu.key(-7);
        assertTrue("really quit?", Emu.waitFor(new Emu.Cond() {
            public boolean holds() throws Exception {
                return Emu.getInt("itemTotal") == 2;
            }
        }, 3000));
        Emu.key(53);
        assertTrue("closing screen", Emu.waitFor(new Emu.Cond() {
            public boolean holds() throws Exception {
                return Emu.getInt("actionPending") == 1 && ((Boolean) Emu.get("exitRequested")).booleanValue();
            }
        }, 5000));
        // Key -6 answers yes on the closing screen, which ends the MIDlet.
        Emu.key(-6);
        assertTrue("MIDlet ended", Emu.waitFor(new Emu.Cond() {
            public boolean holds() throws Exception {
                return MIDletBridge.getCurrentMIDlet() != midlet && Emu.get("gameThread") == null;
            }
        }, 5000));
        // The URL comes from the Website-URL line that Emu.start writes into the JAD.
        assertTrue("website opened", Emu.waitFor(new Emu.Cond() {
            public boolean holds() throws Exception {
                return messages.toString().indexOf("http://localhost/") >= 0;
            }
        }, 3000));
        assertEquals(1, RecordStore.listRecordStores().length);
    }
}
