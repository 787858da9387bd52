import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** J25: the equipment tab takes a worn piece off and puts it on again. */
public class EquipTabTest {
    @Test
    public void equipmentTabUnequipsAndEquipsTheWeapon() {
        Emulator.startAtMainMenu(Emulator.RIGHT_SOFT);
        Emulator.newGameToPalace("abc");
        Object weapon = ((Object[]) Emulator.get("equippedItems"))[0];
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForScene(22);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertEquals("showItemActions", Emulator.topPanelBuilder());
        Emulator.press(Emulator.FIRE);
        assertNull(((Object[]) Emulator.get("equippedItems"))[0]);
        assertEquals(5, Emulator.getInt("currentStage"));
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertSame(weapon, ((Object[]) Emulator.get("equippedItems"))[0]);
    }
}
