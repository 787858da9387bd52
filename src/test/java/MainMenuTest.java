/*
 * Starts by pressing FIRE at the sound prompt, which sets soundOn. It then checks that the main
 * menu cursor wraps both ways over indices 0 to 6, and that with no save the item at index 1
 * leaves the menu in place.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Fire at the sound prompt turns music on; the main menu's cursor wraps over seven items. */
public class MainMenuTest {
    @Test
    public void cursorWrapsAndContinueIsRefusedWithoutASave() {
        Emulator.startAtMainMenu(Emulator.FIRE);
        assertTrue(Emulator.getBoolean("soundOn"));
        assertFalse(Emulator.getBoolean("saveFound"));
        assertEquals(0, Emulator.getInt("mainMenuCursor"));
        // UP from 0 wraps to 6, and RIGHT from 6 wraps to 0, so RIGHT steps in the same direction
        // as DOWN.
        Emulator.press(Emulator.UP);
        assertEquals(6, Emulator.getInt("mainMenuCursor"));
        Emulator.press(Emulator.RIGHT);
        assertEquals(0, Emulator.getInt("mainMenuCursor"));
        // DOWN selects index 1; because saveFound is false, fire keeps scene 4 and opens no
        // component.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.sleep(500);
        assertEquals(4, Emulator.scene());
        assertEquals(0, Emulator.getInt("componentCount"));
    }
}
