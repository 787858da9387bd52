import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The start, its sound prompt and the way to the main menu. */
public class StartTest {
    @Test
    public void rightSoftAtTheSoundPromptTurnsMusicOffAndOpensTheMainMenu() {
        Emulator.startAtMainMenu(Emulator.RIGHT_SOFT);
        assertFalse(Emulator.getBoolean("soundOn"));
        assertEquals(0, Emulator.getInt("mainMenuCursor"));
    }
}
