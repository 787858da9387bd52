import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Three help pages, turned by left and right, scrolled by up and down; right soft goes back. */
public class HelpTest {
    @Test
    public void pagesTurnAndWrapAndRightSoftReturnsToTheMenu() {
        Emulator.startAtMainMenu(Emulator.RIGHT_SOFT);
        Emulator.choose(2);
        Emulator.waitForScene(6);
        assertEquals(0, Emulator.getInt("helpPageIndex"));
        Emulator.press(Emulator.LEFT);
        assertEquals(2, Emulator.getInt("helpPageIndex"));
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, Emulator.getInt("helpPageIndex"));
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForScene(4);
    }
}
