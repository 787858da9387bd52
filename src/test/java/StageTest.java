/*
 * Starts a new game and opens stage selection twice through the gatekeeper at x 100. The first
 * time it checks that stage 1 is unlocked and selected, then leaves with RIGHT_SOFT back to map 1.
 * The second time FIRE confirms, reaching map 2 with stageIndex 1 and the minimap shown. It then
 * kills every enemy Stage.nearestEnemy finds and checks that the type-22 portal, blank until then,
 * is alive and draws. Finally it walks onto the portal until the ResultPanel opens, and checks the
 * stars and the unlock once back on map 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Stage select, a stage with its minimap, boss and portal, the result, the next stage. */
public class StageTest {
    @Test
    public void stageSelectStageBossPortalResultAndUnlock() {
        Emulator.startAtMainMenu(Emulator.RIGHT_SOFT);
        Emulator.newGameToPalace("abc");
        Palace.visit(100, Palace.GATEKEEPER);
        Palace.read();
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScene(21);
        assertTrue(((boolean[]) Emulator.get("stageUnlocked"))[1]);
        assertEquals(1, Emulator.getInt("selectedStage"));
        // LEFT leaves the selection at 1.
        Emulator.press(Emulator.LEFT);
        assertEquals(1, Emulator.getInt("selectedStage"));
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForMap(1);
        Palace.visit(100, Palace.GATEKEEPER);
        Palace.read();
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScene(21);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMap(2);
        assertEquals(1, Emulator.getInt("stageIndex"));
        Emulator.sleep(500);
        assertTrue(Emulator.getBoolean("minimapShown"));
        Object portal = null;
        // If several live type-22 actors exist, the last one in the array is kept.
        for (Object a : (Object[]) Emulator.get("actors")) {
            if (a != null && Emulator.intField(a, "spawnId") > -1 && Emulator.intField(a, "type") == 22) {
                portal = a;
            }
        }
        assertFalse(Stage.drawn(portal));
        // nearestEnemy is asked again after each kill, so the loop ends only when no live enemy
        // with sprite flag 4 is left.
        for (Object enemy = Stage.nearestEnemy(); enemy != null; enemy = Stage.nearestEnemy()) {
            // An enemy with flag 256 and more than 60 hp first takes one landed hit, which must
            // set hasCollided. Its hp is then set to 60, so kill has less left to deal within its
            // 60 s.
            if ((Emulator.intField(enemy, "flags") & 256) != 0 && Emulator.intField(enemy, "hp") > 60) {
                Stage.hit(enemy, 30000);
                assertTrue(((Boolean) Emulator.field(enemy, "hasCollided")).booleanValue());
                try {
                    enemy.getClass().getField("hp").setInt(enemy, 60);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
            assertTrue(Stage.kill(enemy, 60000));
        }
        Emulator.sleep(1500);
        assertTrue(Stage.alive(portal));
        assertTrue(Stage.drawn(portal));
        // walkOnto takes at most one key tap per call, so it is repeated until any panel opens or
        // 30 s pass.
        long end = System.currentTimeMillis() + 30000;
        while (Emulator.topPanel() == null && System.currentTimeMillis() < end) {
            Stage.walkOnto(portal);
        }
        Palace.waitForPanel();
        assertEquals("ResultPanel", Emulator.topPanel().getClass().getName());
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForMap(1);
        // Clearing stage 1 must give it at least 2 stars and unlock stage 2.
        assertTrue(((short[]) Emulator.get("stageStars"))[1] >= 2);
        assertTrue(((boolean[]) Emulator.get("stageUnlocked"))[2]);
    }
}
