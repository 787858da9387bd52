/*
 * Accepts a quest from the palace constable in a new game, then opens the role menu's quest tab
 * and checks that it lists one task. The task is opened and abandoned after the confirm prompt.
 * Afterward the quest's accepted flag is false and actorList has size 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The quests tab lists an accepted quest, shows it, and abandons it after asking. */
public class QuestTabTest {
    @Test
    public void questsTabShowsAndAbandonsAnAcceptedQuest() {
        Emulator.startAtMainMenu(Emulator.RIGHT_SOFT);
        Emulator.newGameToPalace("abc");
        // The walk starts at x 400, left of the constable at 460. The reads and fires page through
        // its text and accept the quest, and right soft closes the talk.
        Palace.visit(400, Palace.CONSTABLE);
        Palace.read();
        Emulator.press(Emulator.FIRE);
        Palace.read();
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.sleep(500);
        Object quest = ((Object[]) Emulator.get("quests"))[0];
        assertTrue(((Boolean) Emulator.field(quest, "accepted")).booleanValue());

        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForScene(22);
        // From the status tab, LEFT goes straight to quests, one step back round the ring.
        Emulator.press(Emulator.LEFT);
        assertEquals("showQuestDialog", Emulator.topPanelBuilder());
        assertEquals(1, ((Object[]) Emulator.field(Emulator.topPanel(), "tasks")).length);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        // Right soft on the shown quest asks for confirmation, and the fire below confirms the
        // abandon.
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals("确定放弃?", Emulator.dialogText());
        Emulator.press(Emulator.FIRE);
        assertFalse(((Boolean) Emulator.field(quest, "accepted")).booleanValue());
        assertEquals(0, Emulator.intField(Emulator.get("actorList"), "size"));
    }
}
