/*
 * Opens the inventory tab in a new game and works a pill's action list. A use at full HP leaves
 * its count alone, and a use after HP and MP are forced down spends one and restores some. A
 * quick-key action then binds the pill to a consumable slot. entries is the table of item objects,
 * indexed by the short values that consumableSlots holds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The items tab uses a pill, refused at full HP, and puts it on a quick key; a material's
 * menu only goes back.
 */
public class ItemsTabTest {
    @Test
    public void itemsTabUsesAPillAndSetsItOnAQuickKey() throws Exception {
        Emulator.startAtMainMenu(Emulator.RIGHT_SOFT);
        Emulator.newGameToPalace("abc");
        Object[] entries = (Object[]) Emulator.get("entries");
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForScene(22);
        // Two LEFTs from status reach the inventory, going backward round the four-tab ring.
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.LEFT);
        assertEquals("showInventoryPanel", Emulator.topPanelBuilder());
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertEquals("showItemActions", Emulator.topPanelBuilder());
        // selected is the item whose actions are open; its count is read now so each use can be
        // measured against it.
        Object pill = Emulator.field(Emulator.topPanel(), "selected");
        int count = Emulator.intField(pill, "count");
        // A use while HP is full is refused, so the count is unchanged.
        Emulator.press(Emulator.FIRE);
        assertEquals(count, Emulator.intField(pill, "count"));
        // Forcing HP to 1 and MP to 0 lets the next use go through; two fires reopen the actions
        // and use the pill, spending one.
        Stage.setPlayer("hp", 1);
        Stage.setPlayer("mp", 0);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertEquals(count - 1, Emulator.intField(pill, "count"));
        assertTrue(Stage.player("hp") > 1 || Stage.player("mp") > 0);
        ((short[]) Emulator.get("consumableSlots"))[0] = 0;
        ((short[]) Emulator.get("consumableSlots"))[1] = 0;
        // Both quick slots were zeroed just before, so the check below passes only if the action
        // chosen with DOWN wrote the pill's index into one of them.
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        short[] quick = (short[]) Emulator.get("consumableSlots");
        assertTrue(entries[quick[0]] == pill || entries[quick[1]] == pill);
        // a material (no price, not worn, not a pill), given here, offers only the way back
        entries[65].getClass().getField("count").setShort(entries[65], (short) 1);
        // The material's action list holds a single action, and firing it returns to the inventory
        // panel.
        Emulator.press(Emulator.FIRE);
        assertEquals("showItemActions", Emulator.topPanelBuilder());
        assertEquals(1, ((Object[]) Emulator.field(Emulator.topPanel(), "actions")).length);
        Emulator.press(Emulator.FIRE);
        assertEquals("showInventoryPanel", Emulator.topPanelBuilder());
    }
}
