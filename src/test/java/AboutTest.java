/*
 * Opens the about screen from main-menu item 4, then checks that the right soft key brings back
 * scene 4, the menu.
 */
import org.junit.Test;

/** The about screen and the way back. */
public class AboutTest {
    @Test
    public void aboutOpensAndRightSoftReturnsToTheMenu() {
        Emulator.startAtMainMenu(Emulator.RIGHT_SOFT);
        Emulator.choose(4);
        Emulator.waitForScene(5);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForScene(4);
    }
}
