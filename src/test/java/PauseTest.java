/*
 * Calls pauseApp through MicroEmulator's MIDletBridge, as the platform would. It checks that
 * gamePaused becomes true, stays true after DOWN, and is cleared by right soft.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Pausing the MIDlet shows the pause screen; right soft resumes. */
public class PauseTest {
    @Test
    public void pauseAppPausesAndRightSoftResumes() throws Exception {
        Emulator.startAtMainMenu(Emulator.RIGHT_SOFT);
        MIDletBridge.getMIDletAccess().pauseApp();
        // The sleep gives the pause handling time to set gamePaused before it is read.
        Emulator.sleep(300);
        assertTrue(Emulator.getBoolean("gamePaused"));
        Emulator.press(Emulator.DOWN);
        assertTrue(Emulator.getBoolean("gamePaused"));
        Emulator.press(Emulator.RIGHT_SOFT);
        assertFalse(Emulator.getBoolean("gamePaused"));
    }
}
