/*
 * Runs new game twice. With no save it goes straight to the name form, still on map 0. After
 * naming, saving in slot 0 and returning to the menu, saveFound is true, so new game first shows
 * an overwrite warning. Right soft cancels it back to scene 4 with no components, while fire
 * accepts and reopens the name form.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A new game starts at once without a save, and asks before it overwrites one. */
public class NewGameTest {
    @Test
    public void newGameStartsAndWarnsBeforeOverwritingASave() {
        Emulator.startAtMainMenu(Emulator.RIGHT_SOFT);
        assertFalse(Emulator.getBoolean("saveFound"));
        Emulator.choose(0);
        Emulator.waitForNameForm();
        // mapId stays 0 while the form is open; it becomes 1 only after a name is entered.
        assertEquals(0, Emulator.getInt("mapId"));
        Emulator.enterName("abc");
        Emulator.waitForMap(1);
        Emulator.saveInPalace(0);
        Emulator.press(Emulator.FIRE);
        Emulator.backToMainMenu();
        assertTrue(Emulator.getBoolean("saveFound"));
        Emulator.choose(0);
        assertEquals("已经有存档，重新游戏将会覆盖旧存档确定继续？", Emulator.dialogText());
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(0, Emulator.getInt("componentCount"));
        assertEquals(4, Emulator.scene());
        Emulator.choose(0);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForNameForm();
        assertEquals(0, Emulator.getInt("mapId"));
    }
}
