/*
 * Starts a new game and goes through the system menu items by index. Item 2 with FIRE turns
 * soundOn from false to true. Item 4 leaves scene 10 for scene 20 with the menu still open. Items
 * 5 and 6 open scenes 6 and 100, and each is closed back to scene 20. Last, backToMainMenu ends in
 * scene 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The system menu's items, its help and exit screens among them. */
public class SystemMenuTest {
    @Test
    public void systemMenuItemsDoTheirJobs() {
        Emulator.startAtMainMenu(Emulator.FIRE);
        Emulator.newGameToPalace("abc");
        Emulator.systemMenu(0);
        Emulator.waitForScene(10);
        Emulator.systemMenu(2);
        assertFalse(Emulator.getBoolean("soundOn"));
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.getBoolean("soundOn"));
        Emulator.systemMenu(4);
        assertEquals(20, Emulator.scene());
        assertTrue(Emulator.getBoolean("systemMenuOpen"));
        Emulator.systemMenu(5);
        Emulator.waitForScene(6);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForScene(20);
        Emulator.systemMenu(6);
        assertEquals(100, Emulator.scene());
        Emulator.press(Emulator.FIRE);
        assertEquals(20, Emulator.scene());
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForScene(10);
        // Inside a stage entered directly, item 4 returns to map 1 and resets stageIndex to 0.
        Stage.enter(1);
        Emulator.systemMenu(4);
        Emulator.waitForMap(1);
        assertEquals(0, Emulator.getInt("stageIndex"));
        Emulator.backToMainMenu();
        assertEquals(4, Emulator.scene());
    }
}
