/*
 * Visits the elder and steps through his panels: story lines, a dialogue that contains the entered
 * name, and a key prompt. The test ends once no panel is left.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The elder's story pages, his dialogue with the entered name, the key prompt. */
public class ElderTest {
    @Test
    public void storyPagesDialogueWithTheNameAndKeyPrompt() {
        Emulator.startAtMainMenu(Emulator.RIGHT_SOFT);
        Emulator.newGameToPalace("abc");
        Palace.visit(120, Palace.ELDER);
        assertTrue(Palace.topHas("linesA"));
        // Left soft leaves the story pages for the dialogue.
        Emulator.press(Emulator.LEFT_SOFT);
        Palace.waitForPanel();
        assertTrue(Palace.topHas("lineBuffer"));
        assertTrue(Palace.text().indexOf("abc") >= 0);
        assertFalse(Palace.text().indexOf("仙将 过天") >= 0);
        Palace.read();
        Palace.waitForPanel();
        assertTrue(Palace.topHas("pressedKey"));
        Emulator.press(Emulator.DOWN);
        // DOWN leaves the key prompt on top; FIRE moves past it.
        assertTrue(Palace.topHas("pressedKey"));
        Emulator.press(Emulator.FIRE);
        Emulator.sleep(800);
        Palace.waitForPanel();
        assertTrue(Palace.topHas("lineBuffer"));
        Palace.read();
        assertNull(Emulator.topPanel());
    }
}
