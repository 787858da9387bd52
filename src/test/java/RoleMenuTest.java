/*
 * Opens the role menu in a new game and walks its four tabs by panel-builder name: RIGHT cycles
 * status, equipment, inventory, quests and back to status, and LEFT goes the other way. On the
 * status tab it spends the two starting points. Each spent point adds 10 to a bonus, and
 * strength's 10 raises totalAttack by 100. Closing returns to scene 10 with no components.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The role menu's four tabs, and spending attribute points on the status tab. */
public class RoleMenuTest {
    @Test
    public void tabsCycleAndStatusSpendsAttributePoints() {
        Emulator.startAtMainMenu(Emulator.RIGHT_SOFT);
        Emulator.newGameToPalace("abc");
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForScene(22);
        assertEquals("showStatusPanel", Emulator.topPanelBuilder());
        String[] ring = {"showEquipPicker", "showInventoryPanel", "showQuestDialog", "showStatusPanel"};
        for (String tab : ring) {
            Emulator.press(Emulator.RIGHT);
            assertEquals(tab, Emulator.topPanelBuilder());
        }
        Emulator.press(Emulator.LEFT);
        assertEquals("showQuestDialog", Emulator.topPanelBuilder());
        // RIGHT from quests returns to status, where spending starts from 2 points.
        Emulator.press(Emulator.RIGHT);
        assertEquals(2, Emulator.getInt("statPoints"));
        int attack = Emulator.getInt("totalAttack");
        // Two fires select strength and spend a point: points go from 2 to 1, strengthBonus
        // becomes 10, and totalAttack rises by 100.
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertEquals(1, Emulator.getInt("statPoints"));
        assertEquals(10, Emulator.getInt("strengthBonus"));
        assertEquals(attack + 100, Emulator.getInt("totalAttack"));
        // DOWN moves to the next attribute, and the same two fires spend the last point on
        // agiBonus.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertEquals(0, Emulator.getInt("statPoints"));
        assertEquals(10, Emulator.getInt("agiBonus"));
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForScene(10);
        assertEquals(0, Emulator.getInt("componentCount"));
    }
}
