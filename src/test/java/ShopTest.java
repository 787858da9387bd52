/*
 * Talks to the palace merchant and drives the shop. With 0 gold the first item's buy is refused
 * and its count kept, and after '0' grants 10000 gold one unit is bought at its price. Right soft
 * switches to sell mode, where the first owned item, priced 0, is refused. The bought item is then
 * located in ownedItems, reached on a seven-wide grid, and sold for half its price.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The shop buys through the amount picker and sells at half price. */
public class ShopTest {
    @Test
    public void buyNeedsGoldAndSellPaysHalfButNotForUnpricedItems() {
        Emulator.startAtMainMenu(Emulator.RIGHT_SOFT);
        Emulator.newGameToPalace("abc");
        Palace.visit(520, Palace.MERCHANT);
        Palace.read();
        assertTrue(Palace.topHas("slotArray"));
        assertEquals(0, Emulator.getInt("gold"));
        // While the shop panel is open, holding RIGHT must not move the player.
        int x = Stage.player("posX");
        Emulator.hold(Emulator.RIGHT, 1000);
        assertEquals(x, Stage.player("posX"));
        Emulator.press(Emulator.FIRE);
        Object item = Emulator.field(Emulator.topPanel(), "pickItem");
        int price = Emulator.intField(item, "price");
        int count = Emulator.intField(item, "count");
        Emulator.press(Emulator.FIRE);
        assertEquals("金钱不足", Emulator.dialogText());
        Emulator.press(Emulator.FIRE);
        assertEquals(count, Emulator.intField(item, "count"));
        // '0' sets gold to 10000, as the next gold assertion confirms; a price of 50, for example,
        // would leave 9950.
        Emulator.press('0');
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertEquals(10000 - price, Emulator.getInt("gold"));
        assertEquals(count + 1, Emulator.intField(item, "count"));

        Emulator.press(Emulator.RIGHT_SOFT);
        Palace.waitForPanel();
        assertEquals(Boolean.FALSE, Emulator.field(Emulator.topPanel(), "buyMode"));
        Object[] owned = (Object[]) Emulator.call("GameCanvas", "ownedItems");
        assertEquals(0, Emulator.intField(owned[0], "price"));
        Emulator.press(Emulator.FIRE);
        assertEquals("无法出售", Emulator.dialogText());
        Emulator.press(Emulator.FIRE);
        // at is the bought item's index in ownedItems. The sell grid has seven columns, so index 9
        // means 2 RIGHTs and 1 DOWN.
        int at = 0;
        while (owned[at] != item) {
            at++;
        }
        for (int i = 0; i < at % 7; i++) {
            Emulator.press(Emulator.RIGHT);
        }
        for (int i = 0; i < at / 7; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        // The sale pays price / 2 rounded down, so a price of 75 gives back 37, and the count
        // returns to its value before the buy.
        assertEquals(10000 - price + price / 2, Emulator.getInt("gold"));
        assertEquals(count, Emulator.intField(item, "count"));
    }
}
