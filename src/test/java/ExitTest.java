/*
 * Opens the main menu's item 6 and checks both ways out of it: fire on its confirm screen (scene
 * 100) returns to the menu (scene 4), while right soft goes on to scene 101, where a second right
 * soft ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The exit confirm screen and the exit screen after it. */
public class ExitTest {
    @Test
    public void exitConfirmGoesBackOnFireAndEndsTheMidletFromTheExitScreen() {
        Emulator.startAtMainMenu(Emulator.RIGHT_SOFT);
        final Object game = Emulator.midlet();
        Emulator.choose(6);
        assertEquals(100, Emulator.scene());
        Emulator.press(Emulator.FIRE);
        assertEquals(4, Emulator.scene());
        Emulator.choose(6);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(101, Emulator.scene());
        Emulator.press(Emulator.RIGHT_SOFT);
        // The MIDlet counts as destroyed once midlet() returns an object other than the one
        // captured before the exit.
        Emulator.waitFor("the MIDlet to be destroyed", new Emulator.Check() {
            public boolean ok() {
                return Emulator.midlet() != game;
            }
        });
    }
}
