/*
 * Runs the constable's bounty board through to its end. A task beyond the new character's level is
 * refused, the first task is accepted, and choosing it again is refused because a task is already
 * held. A type-28 kill is then counted, and turning the task in adds 200 gold and two to entry
 * 101's count.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The bounty board's checks and acceptance; kills count; turning in pays. */
public class BountyBoardTest {
    @Test
    public void acceptCountKillsAndTurnIn() {
        Emulator.startAtMainMenu(Emulator.RIGHT_SOFT);
        Emulator.newGameToPalace("abc");
        Palace.visit(400, Palace.CONSTABLE);
        Palace.read();
        assertTrue(Palace.topHas("taskIntros"));
        // Two DOWNs reach the third task, whose level requirement the new character does not meet.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals("等级不足", Emulator.dialogText());
        Emulator.press(Emulator.FIRE);
        // Two UPs go back to the first task, which FIRE and the following read accept.
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Palace.read();
        Emulator.press(Emulator.FIRE);
        assertEquals("接受成功", Emulator.dialogText());
        Emulator.press(Emulator.FIRE);
        Object quest = ((Object[]) Emulator.get("quests"))[0];
        assertTrue(((Boolean) Emulator.field(quest, "accepted")).booleanValue());
        // Confirming the same task again is refused with a second message.
        Emulator.press(Emulator.FIRE);
        assertEquals("已有指定人物任务", Emulator.dialogText());
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.sleep(500);

        Stage.enter(1);
        Object wolf = null;
        // The first living actor of type 28 is the target; the kill counter is indexed by that
        // same type.
        for (Object a : (Object[]) Emulator.get("actors")) {
            if (wolf == null && Stage.alive(a) && Emulator.intField(a, "type") == 28) {
                wolf = a;
            }
        }
        assertTrue(Stage.kill(wolf, 90000));
        Emulator.waitFor("the kill to count", new Emulator.Check() {
            public boolean ok() {
                return ((short[]) Emulator.get("killsByType"))[28] == 1;
            }
        });
        // the rest of the goal is set here rather than fought for
        ((short[]) Emulator.get("killsByType"))[28] = 3;
        // System menu item 4 leads back to map 1, the palace, so gold and pills are read there
        // before turning in.
        Emulator.systemMenu(4);
        Emulator.waitForMap(1);
        int gold = Emulator.getInt("gold");
        int pills = Emulator.intField(((Object[]) Emulator.get("entries"))[101], "count");
        Palace.visit(400, Palace.CONSTABLE);
        Emulator.press(Emulator.FIRE);
        Emulator.sleep(500);
        assertEquals(gold + 200, Emulator.getInt("gold"));
        assertEquals(pills + 2, Emulator.intField(((Object[]) Emulator.get("entries"))[101], "count"));
    }
}
