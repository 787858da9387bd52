/*
 * Drives one new game through the role menu's equipment tab. It takes the starting piece off and
 * puts it back, then buys a merchant item with the gold that '0' grants, sees that item refused
 * when equipped, and discards it. The object held in equippedItems slot 0 at the start is checked
 * by identity at each stage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * The equipment tab takes a worn piece off and puts it on again; a piece bought above the
 * player's level is refused, and it can be discarded.
 */
public class EquipTabTest {
    @Test
    public void equipmentTabEquipsRefusesTooHighALevelAndDiscards() {
        Emulator.startAtMainMenu(Emulator.RIGHT_SOFT);
        Emulator.newGameToPalace("abc");
        // Keeping this reference lets the later assertSame calls prove that the very same object
        // comes back to slot 0.
        Object weapon = ((Object[]) Emulator.get("equippedItems"))[0];
        Emulator.press(Emulator.RIGHT_SOFT);
        // Right soft opens the role menu as scene 22, and the keys that follow assume it has
        // finished opening.
        Emulator.waitForScene(22);
        // One RIGHT goes from the status tab to the equipment picker. The two FIREs select the
        // worn slot and open its action list.
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertEquals("showItemActions", Emulator.topPanelBuilder());
        // This fire empties slot 0 and switches playerSpriteSet to 5.
        Emulator.press(Emulator.FIRE);
        assertNull(((Object[]) Emulator.get("equippedItems"))[0]);
        assertEquals(5, Emulator.getInt("playerSpriteSet"));
        // Two fires from here put the piece back on, and assertSame shows that it is the same
        // instance.
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertSame(weapon, ((Object[]) Emulator.get("equippedItems"))[0]);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForScene(10);

        // '0' raises gold from 0 to 10000, as ShopTest's arithmetic shows; without it the buy
        // below is refused for lack of money.
        Emulator.press('0');
        // The walk starts at x 520, left of the merchant at 580, so visit walks right into it, and
        // read pages away its text.
        Palace.visit(520, Palace.MERCHANT);
        Palace.read();
        Emulator.press(Emulator.FIRE);
        // pickItem is the item under the amount picker, and the second fire buys one, so its count
        // goes from 0 to 1.
        Object bought = Emulator.field(Emulator.topPanel(), "pickItem");
        Emulator.press(Emulator.FIRE);
        assertEquals(1, Emulator.intField(bought, "count"));
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.sleep(500);

        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForScene(22);
        // RIGHT, FIRE, RIGHT, FIRE reaches the bought item in the picker, which is asserted as
        // selected.
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        assertSame(bought, Emulator.field(Emulator.topPanel(), "selected"));
        Emulator.press(Emulator.FIRE);
        assertEquals("等级不足", Emulator.dialogText());
        // Right soft closes the refusal dialog, DOWN moves to the next action, and two fires
        // discard the item, so count drops from 1 to 0 while slot 0 keeps the original piece.
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertEquals(0, Emulator.intField(bought, "count"));
        assertSame(weapon, ((Object[]) Emulator.get("equippedItems"))[0]);
    }
}
