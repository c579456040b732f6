/*
 * Calls GameScreen's static script-machine and view-list methods by reflection, without starting
 * the emulator. Each test first swaps in fresh arrays and counters for the fields it relies on,
 * calls one engine method, then checks the arrays it holds. newMachine gives the first two tests
 * empty 256-entry globals and flag bytes before resetVm runs.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Engine rules on their own, without the emulator: the script machine's slot-local variables and
 * trigger scripts, and the list of objects in view after a reset. */
public class EngineTest {
    static void newMachine() throws Exception {
        Emu.set("globalVariables", new short[256]);
        Emu.set("flagBits", new byte[256]);
        Emu.call("resetVm", false, false);
    }

    @Test
    public void incrementAndDecrementSlotLocals() throws Exception {
        newMachine();
        short[] globals = (short[]) Emu.get("globalVariables");
        // Slot 1's locals share indices 3 and 4 with the globals; the globals set to 100 show that
        // opcodes 60 and 61 touch only the locals.
        short[] locals = ((short[][]) Emu.get("slotVariables"))[1];
        globals[3] = 100;
        globals[4] = 100;
        locals[3] = 5;
        locals[4] = 5;
        Emu.set("bytecode", new byte[] {60, 3, 61, 4});    // increment local 3, decrement local 4
        Emu.set("bytecodeLength", 4);
        ((int[]) Emu.get("programCounters"))[1] = 0;
        ((short[]) Emu.get("slotFlags"))[1] = 3;
        // From counter 0 over the four bytes, local 3 goes from 5 to 6 and local 4 from 5 to 4.
        Emu.call("updateSlots", 1, 0);
        assertEquals(6, locals[3]);
        assertEquals(4, locals[4]);
        assertEquals(100, globals[3]);
    }

    @Test
    public void triggersWaitWhileEverySlotIsBusy() throws Exception {
        newMachine();
        Emu.set("triggerTables", new short[][] {{40, 7}, {12, 9}, {}});
        // After the two triggers below, the first two entries hold scripts 7 and 9 and the last
        // three stay -1.
        short[] deferred = {-1, -1, -1, -1, -1};
        Emu.set("deferredQueue", deferred);
        Emu.set("deferredCount", 0);
        // With every slot flagged 3, neither trigger script starts at once, so both go to the
        // deferred queue in the order they fire.
        java.util.Arrays.fill((short[]) Emu.get("slotFlags"), (short) 3);
        Emu.set("triggersEnabled", true);
        // Variable 40 matches table 0's pair {40, 7}; flag 12 matches table 1's pair {12, 9}.
        Emu.call("writeVariable", 40, 1, false);
        Emu.call("setFlag", 12, true, false);
        assertArrayEquals(new short[] {7, 9, -1, -1, -1}, deferred);
    }

    @Test
    public void objectComingIntoViewAfterAReset() throws Exception {
        short[] object = new short[25];
        object[0] = 15;                                    // fields from 15; box at 21-24
        object[23] = 10;
        object[24] = 10;
        // A single object, id 0, whose 10 by 10 box lies inside the 100 by 100 view.
        Emu.set("objectData", new short[][] {object});
        Emu.set("viewWidth", 100);
        Emu.set("viewHeight", 100);
        // After refreshOpenState, activeIds is read as an array, so the list goes from null to one
        // that holds id 0.
        Emu.set("activeIds", null);
        Emu.set("activeCount", 0);
        Emu.call("refreshOpenState", 0);
        assertEquals(1, Emu.getInt("activeCount"));
        assertEquals(0, ((short[]) Emu.get("activeIds"))[0]);
    }
}
