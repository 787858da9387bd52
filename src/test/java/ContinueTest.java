/*
 * Saves a game to palace slot 0, then changes gold and puts the weapon back on, so that loading
 * can be told apart from the running state. It then returns to the main menu, continues from slot
 * 0, and checks that name, gold, level, HP, MP, pill count and the empty weapon slot come back as
 * they were saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Continue loads a saved slot back, an empty weapon slot too; an empty slot is refused. */
public class ContinueTest {
    @Test
    public void continueRestoresTheSavedGame() {
        Emulator.startAtMainMenu(Emulator.RIGHT_SOFT);
        Emulator.newGameToPalace("abc");
        // Gold reads 10000 after this press and 20000 after the next, so the two states differ.
        Emulator.press('0');
        assertEquals(10000, Emulator.getInt("gold"));
        toggleWeapon();
        assertNull(((Object[]) Emulator.get("equippedItems"))[0]);
        Object player = Emulator.player();
        int level = Emulator.intField(player, "level");
        int hp = Emulator.intField(player, "hp");
        int mp = Emulator.intField(player, "mp");
        int pills = Emulator.intField(((Object[]) Emulator.get("entries"))[101], "count");
        // The values read just above are what the loaded game must reproduce, and the weapon is
        // off when this save is made.
        Emulator.saveInPalace(0);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForScene(10);
        Emulator.press('0');
        assertEquals(20000, Emulator.getInt("gold"));
        toggleWeapon();
        assertNotNull(((Object[]) Emulator.get("equippedItems"))[0]);
        Emulator.backToMainMenu();
        Emulator.set("playerName", "");
        assertEquals(1, Emulator.getInt("mainMenuCursor"));
        // The slot under slot 0 holds no save, so confirming it leaves scene 4. UP returns to slot
        // 0, which loads.
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(4, Emulator.scene());
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMap(1);
        player = Emulator.player();
        assertEquals("abc", Emulator.get("playerName"));
        assertEquals(10000, Emulator.getInt("gold"));
        assertEquals(level, Emulator.intField(player, "level"));
        assertEquals(hp, Emulator.intField(player, "hp"));
        assertEquals(mp, Emulator.intField(player, "mp"));
        assertEquals(pills, Emulator.intField(((Object[]) Emulator.get("entries"))[101], "count"));
        assertNull(((Object[]) Emulator.get("equippedItems"))[0]);
    }

    /** In the game: the role menu's equipment tab takes the weapon off, or puts it on again. */
    private static void toggleWeapon() {
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForScene(22);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForScene(10);
    }
}
