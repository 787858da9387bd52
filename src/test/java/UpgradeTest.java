/*
 * Opens the smith at x 620 and presses FIRE under four setups, comparing the dialog text each
 * time: starting materials, no weapon in slot 0, materials given, and upgradeLevel 7. With
 * materials given, a confirm is followed by success: attack rises by 100, upgradeLevel becomes 1
 * and item 65 is used up. A final setup puts a second weapon at level 7 and selects it with RIGHT.
 * RIGHT_SOFT closes each dialog before the next setup.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The smith's weapon upgrade and its refusals; the level cap is checked on the selected
 * weapon.
 */
public class UpgradeTest {
    @Test
    public void upgradeChecksWeaponLevelAndMaterialsThenRaisesAttack() {
        Emulator.startAtMainMenu(Emulator.RIGHT_SOFT);
        Emulator.newGameToPalace("abc");
        // entries is indexed by item number; the count written on an entry is how many of that
        // item the player holds.
        Object[] entries = (Object[]) Emulator.get("entries");
        // Slot 0 weapon is kept to be put back after the no-weapon check, and its attack is read
        // before the upgrade.
        Object weapon = ((Object[]) Emulator.get("equippedItems"))[0];
        Palace.visit(620, Palace.SMITH);
        Palace.read();
        Emulator.press(Emulator.FIRE);
        assertEquals("请检查材料!", Emulator.dialogText());
        Emulator.press(Emulator.RIGHT_SOFT);
        ((Object[]) Emulator.get("equippedItems"))[0] = null;
        Emulator.press(Emulator.FIRE);
        assertEquals("没有武器!", Emulator.dialogText());
        Emulator.press(Emulator.RIGHT_SOFT);
        ((Object[]) Emulator.get("equippedItems"))[0] = weapon;
        // the materials, items 65 and 67, are given here rather than collected
        setCount(entries[65], 1);
        setCount(entries[67], 4);
        int attack = Emulator.intField(weapon, "attack");
        Emulator.press(Emulator.FIRE);
        assertEquals("确定升级?", Emulator.dialogText());
        Emulator.press(Emulator.FIRE);
        assertEquals("升级成功!", Emulator.dialogText());
        assertEquals(attack + 100, Emulator.intField(weapon, "attack"));
        assertEquals(1, Emulator.intField(weapon, "upgradeLevel"));
        // Item 65 drops from 1 to 0; item 67's count is not checked.
        assertEquals(0, Emulator.intField(entries[65], "count"));
        Emulator.press(Emulator.RIGHT_SOFT);
        // Item 65 is now at 0, yet the answer is the level-cap text rather than the materials
        // text, so the level is checked before the materials.
        setField(weapon, "upgradeLevel", 7);
        Emulator.press(Emulator.FIRE);
        assertEquals("已经是终级!", Emulator.dialogText());
        // the cap holds for the selected weapon, not the one in hand: a second weapon at 7
        Emulator.press(Emulator.RIGHT_SOFT);
        setField(weapon, "upgradeLevel", 1);
        // Entry 1 is held at level 7 while the weapon in hand is back at 1 and the materials are
        // restored, so only the selected weapon's level can cause this refusal.
        setCount(entries[1], 1);
        setField(entries[1], "upgradeLevel", 7);
        setCount(entries[65], 1);
        setCount(entries[67], 4);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        assertEquals("已经是终级!", Emulator.dialogText());
    }

    private static void setCount(Object item, int count) {
        setField(item, "count", count);
    }

    private static void setField(Object item, String name, int value) {
        try {
            java.lang.reflect.Field f = item.getClass().getField(name);
            // Field.setInt on a short or byte field throws IllegalArgumentException, so the setter
            // is chosen by the field's declared type and the value narrowed; 7 and 4 fit both.
            if (f.getType() == short.class) {
                f.setShort(item, (short) value);
            } else if (f.getType() == byte.class) {
                f.setByte(item, (byte) value);
            } else {
                f.setInt(item, value);
            }
        } catch (Exception e) {
            // Any reflection failure fails the test.
            throw new AssertionError(e);
        }
    }
}
