import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J8: the main menu's sound item turns music off and on again. */
public class SoundTest {
    @Test
    public void soundItemTogglesMusic() {
        Emulator.startAtMainMenu(Emulator.FIRE);
        Emulator.choose(5);
        assertFalse(Emulator.getBoolean("soundOn"));
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.getBoolean("soundOn"));
        assertEquals(4, Emulator.scene());
    }
}
