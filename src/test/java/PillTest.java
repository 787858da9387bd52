/*
 * On stage 1 of a new game, finds the HP and MP pill items through consumableSlots and taps STAR
 * and POUND. At full HP nothing is spent, at HP 1 one HP pill heals, and MP 0 is restored. Once
 * the MP pill's count is forced to 0, a tap leaves MP at 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The pills on * and # heal; refused at full HP or MP, and with none left. */
public class PillTest {
    @Test
    public void pillsHealAndAreRefusedWhenFullOrGone() {
        Emulator.startAtMainMenu(Emulator.RIGHT_SOFT);
        Emulator.newGameToPalace("abc");
        Stage.enter(1);
        // consumableSlots holds indexes into entries: slot 0 is the item STAR uses and slot 1 the
        // item POUND uses.
        Object hpPill = ((Object[]) Emulator.get("entries"))[((short[]) Emulator.get("consumableSlots"))[0]];
        Object mpPill = ((Object[]) Emulator.get("entries"))[((short[]) Emulator.get("consumableSlots"))[1]];
        int hpPills = Emulator.intField(hpPill, "count");
        assertTrue(hpPills > 0);
        Stage.tap(Stage.STAR);
        assertEquals(hpPills, Emulator.intField(hpPill, "count"));
        Stage.setPlayer("hp", 1);
        Stage.tap(Stage.STAR);
        assertTrue(Stage.player("hp") > 1);
        assertEquals(hpPills - 1, Emulator.intField(hpPill, "count"));
        Stage.setPlayer("mp", 0);
        Stage.tap(Stage.POUND);
        assertTrue(Stage.player("mp") > 0);
        // count is written by reflection as a public short field, and any reflection failure is
        // rethrown as an AssertionError so that the test fails.
        try {
            mpPill.getClass().getField("count").setShort(mpPill, (short) 0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        Stage.setPlayer("mp", 0);
        Stage.tap(Stage.POUND);
        assertEquals(0, Stage.player("mp"));
    }
}
