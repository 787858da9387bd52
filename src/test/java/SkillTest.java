/*
 * On stage 1, key '1' casts a skill that costs 30 MP and holds stateId 17 until it ends. A press
 * right after the skill ends costs nothing, and after 2 s a press with 29 MP is refused and leaves
 * the idle state. Key '3' also enters state 17, taking 30 MP down to 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A skill costs MP and then waits out its cooldown; without MP it is refused. */
public class SkillTest {
    @Test
    public void skillCostsMpWaitsForItsCooldownAndNeedsMp() {
        Emulator.startAtMainMenu(Emulator.RIGHT_SOFT);
        Emulator.newGameToPalace("abc");
        Stage.enter(1);
        Emulator.sleep(2000);
        Stage.setPlayer("mp", 100);
        // The state read after the 2 s wait is the idle value that a refused cast must leave
        // unchanged.
        int idle = Stage.player("stateId");
        Stage.tap('1');
        assertEquals(17, Stage.player("stateId"));
        assertEquals(70, Stage.player("mp"));
        Emulator.waitFor("the skill to end", new Emulator.Check() {
            public boolean ok() {
                return Stage.player("stateId") != 17;
            }
        });
        int mp = Stage.player("mp");
        Stage.tap('1');
        assertEquals(mp, Stage.player("mp"));
        Emulator.sleep(2000);
        Stage.setPlayer("mp", 29);
        Stage.tap('1');
        assertEquals(29, Stage.player("mp"));
        assertEquals(idle, Stage.player("stateId"));
        Stage.setPlayer("mp", 30);
        Stage.tap('3');
        assertEquals(17, Stage.player("stateId"));
        assertEquals(0, Stage.player("mp"));
    }
}
