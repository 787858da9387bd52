/*
 * Opens the name form through new game and tries several names. Empty, blank and '^' names keep
 * the same form on screen with its prompt title. A four-character name swaps in the too-long
 * title. A three-character name starts map 1 and becomes playerName, and after a save in slot 0 it
 * also appears as saveNames[0].
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** The name form of a new game refuses empty, blank, '^' and too wide names. */
public class NameEntryTest {
    @Test
    public void invalidNamesKeepTheFormOpenAndAValidOneGoesOnAsTheSaveTitle() {
        Emulator.startAtMainMenu(Emulator.RIGHT_SOFT);
        Emulator.choose(0);
        Emulator.waitForNameForm();
        // The form is read from XConnection's nameForm field so that assertSame can prove the
        // display still shows that exact form.
        Object form = Emulator.get("XConnection", "nameForm");
        for (String bad : new String[] {"", "   ", "a^b"}) {
            Emulator.enterName(bad);
            assertSame(form, Emulator.display().getCurrent());
            assertEquals("请输入名字", Emulator.invoke(form, "getTitle"));
        }
        Emulator.enterName("仙将过天");
        assertSame(form, Emulator.display().getCurrent());
        assertEquals("名字过长!", Emulator.invoke(form, "getTitle"));
        Emulator.enterName("仙将a");
        Emulator.waitForMap(1);
        assertEquals("仙将a", Emulator.get("playerName"));
        // saveInPalace(0) writes slot 0, and the two fires step past the result screens before
        // saveNames is read.
        Emulator.saveInPalace(0);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertEquals("仙将a", ((Object[]) Emulator.get("saveNames"))[0]);
    }
}
