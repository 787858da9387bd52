/*
 * Steps the acolyte's script through a choice list and a yes/no dialog, checking that each answer
 * is stored in a script variable and that the text shown next belongs to the matching branch.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A choice list and a yes/no; the script branches on where their answers land. */
public class AcolyteTest {
    @Test
    public void choiceAndYesNoAnswersSteerTheScript() {
        Emulator.startAtMainMenu(Emulator.RIGHT_SOFT);
        Emulator.newGameToPalace("abc");
        Palace.visit(300, Palace.ACOLYTE);
        Palace.read();
        Palace.waitForPanel();
        assertTrue(Palace.topHas("val$options"));
        Emulator.press(Emulator.DOWN);
        // DOWN then FIRE picks the second option, stored as 1.
        Emulator.press(Emulator.FIRE);
        assertEquals(1, Palace.var(30));
        Palace.waitForPanel();
        assertTrue(Palace.text().startsWith(branchText(316)));
        Palace.read();
        Palace.waitForPanel();
        Palace.read();
        Palace.waitForPanel();
        assertEquals("确认吗?", Emulator.dialogText());
        // Right soft declines the dialog, stored as 0.
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(0, Palace.var(31));
        Palace.waitForPanel();
        assertTrue(Palace.text().startsWith(branchText(319)));
    }

    /**
     * The first three characters of TEXTS entry id are enough to tell which branch's text is
     * showing.
     */
    private static String branchText(int id) {
        return ((String) ((Object[]) Emulator.get("TEXTS"))[id]).substring(0, 3);
    }
}
