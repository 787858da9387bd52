import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Death shows the game-over screen; any key goes back to the palace, autosaved to slot 2. */
public class DeathTest {
    @Test
    public void deathLeadsToTheGameOverScreenAndBackToThePalaceWithAnAutosave() {
        Emulator.startAtMainMenu(Emulator.RIGHT_SOFT);
        Emulator.newGameToPalace("abc");
        Stage.enter(1);
        Emulator.waitFor("a deadly hit", 90000, new Emulator.Check() {
            public boolean ok() {
                // The game-over screen clears the actors, so it is looked for first.
                if (Emulator.scene() == 34) {
                    return true;
                }
                Stage.setPlayer("hp", Math.min(Stage.player("hp"), 1));
                Object enemy = Stage.nearestEnemy();
                if (enemy != null) {
                    Stage.approach(enemy);
                }
                return false;
            }
        });
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMap(1);
        assertEquals(0, Emulator.getInt("stageIndex"));
        Emulator.systemMenu(1);
        assertEquals("abc", ((Object[]) Emulator.get("saveNames"))[1]);
    }
}
