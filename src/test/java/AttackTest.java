import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Fire attacks: no attack in the palace; on a stage hits take enemy HP and give MP. */
public class AttackTest {
    @Test
    public void fireHitsEnemiesOnAStageButNotInThePalace() {
        Emulator.startAtMainMenu(Emulator.RIGHT_SOFT);
        Emulator.newGameToPalace("abc");
        int idle = Stage.player("stateId");
        Stage.tap(Emulator.FIRE);
        assertEquals(idle, Stage.player("stateId"));
        Stage.enter(1);
        Object enemy = Stage.nearestEnemy();
        int hp = Emulator.intField(enemy, "hp");
        Stage.setPlayer("mp", 0);
        assertTrue(Stage.hit(enemy, 30000));
        Emulator.sleep(200);
        assertTrue(Emulator.intField(enemy, "hp") < hp);
        assertTrue(Stage.player("mp") >= 5);
        assertTrue(Emulator.getInt("maxCombo") > 0);
    }
}
