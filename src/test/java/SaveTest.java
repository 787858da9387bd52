/*
 * Saves into slot 1 from the palace's system menu. It checks the success message and scene 20, and
 * that saveNames holds the name in slot 1 while slot 0 stays null. On stage 1 the same menu item
 * stays on scene 20 with no component opened.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Save from the system menu: it works in the palace and is refused on a stage. */
public class SaveTest {
    @Test
    public void systemMenuSavesInThePalace() {
        Emulator.startAtMainMenu(Emulator.RIGHT_SOFT);
        Emulator.newGameToPalace("abc");
        Emulator.saveInPalace(1);
        assertEquals("保存成功", Emulator.dialogText());
        Emulator.press(Emulator.FIRE);
        assertEquals(20, Emulator.scene());
        Emulator.press(Emulator.FIRE);
        assertEquals("abc", ((Object[]) Emulator.get("saveNames"))[1]);
        assertEquals(null, ((Object[]) Emulator.get("saveNames"))[0]);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForScene(10);
        Stage.enter(1);
        Emulator.systemMenu(1);
        assertEquals(20, Emulator.scene());
        assertEquals(0, Emulator.getInt("componentCount"));
    }
}
