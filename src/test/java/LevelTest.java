/*
 * Enters stage 1 of a new game, kills the nearest enemy and waits for a level up. It then checks
 * that each level gained adds two stat points, that HP equals maxHp, and that the leftover
 * experience is below expToNext.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A kill gives experience; enough of it raises the level, with full HP and points to spend. */
public class LevelTest {
    @Test
    public void killGivesExperienceAndALevel() {
        Emulator.startAtMainMenu(Emulator.RIGHT_SOFT);
        Emulator.newGameToPalace("abc");
        Stage.enter(1);
        assertEquals(1, Stage.player("level"));
        int points = Emulator.getInt("statPoints");
        assertTrue(Stage.kill(Stage.nearestEnemy(), 60000));
        Emulator.waitFor("a level up", new Emulator.Check() {
            public boolean ok() {
                return Stage.player("level") > 1;
            }
        });
        // The sleep lets the level-up handling finish after the level field changes. Example:
        // starting with 2 points at level 1, reaching level 3 should leave 2 + 2*2 = 6.
        Emulator.sleep(300);
        int level = Stage.player("level");
        assertEquals(points + 2 * (level - 1), Emulator.getInt("statPoints"));
        assertEquals(Stage.player("maxHp"), Stage.player("hp"));
        assertTrue(Emulator.getInt("experience") < Emulator.getInt("expToNext"));
    }
}
