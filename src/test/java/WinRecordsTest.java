import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** Jobs 3 and 4 after a won battle: the win with no member down sets achievement 4 (native 0),
 * which is announced (native 1) and kept in the config record; the party's record ("stats",
 * native 73) is saved. */
public class WinRecordsTest {
    @Test
    public void achievementAndRecordKept() throws Exception {
        BattlePlay.toMainMenu();
        assertTrue("no record yet", !BattlePlay.hasRecord("stats"));
        BattlePlay.startBattle();
        assertEquals("won", 1, BattlePlay.fight());
        assertTrue("announced", Emu.waitFor(new Emu.Cond() {
            public boolean holds() throws Exception {
                return Emu.getInt("drawMode") == 1 && BattlePlay.hasRecord("config");
            }
        }, 10000));
        RecordStore rs = RecordStore.openRecordStore("config", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        in.readByte();
        assertTrue("achievement 4 kept", (in.readInt() & (1 << 2)) != 0);
        rs.closeRecordStore();
        Emu.key(53);
        assertTrue("record saved", Emu.waitFor(new Emu.Cond() {
            public boolean holds() throws Exception {
                return BattlePlay.hasRecord("stats");
            }
        }, 10000));
    }
}
