/*
 * Fights on stage 1 until gold or the total count of owned items rises, walking onto any drop
 * before attacking the next enemy. The search gives up after two minutes.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Killed enemies drop gold or items, picked up by walking over them. */
public class DropTest {
    @Test
    public void dropsArePickedUpByWalkingOverThem() {
        Emulator.startAtMainMenu(Emulator.RIGHT_SOFT);
        Emulator.newGameToPalace("abc");
        Stage.enter(1);
        int gold = Emulator.getInt("gold");
        int items = ownedItems();
        long end = System.currentTimeMillis() + 120000;
        // The loop also stops when no enemy is left, and the assertions below then decide the
        // result.
        while ((Emulator.getInt("gold") == gold && ownedItems() == items) && System.currentTimeMillis() < end) {
            Object drop = drop();
            if (drop != null) {
                Stage.walkOnto(drop);
            } else {
                Object enemy = Stage.nearestEnemy();
                if (enemy == null) {
                    break;
                }
                Stage.kill(enemy, 30000);
                Emulator.sleep(1500);
            }
        }
        assertTrue(Emulator.getInt("gold") > gold || ownedItems() > items);
        assertTrue(Emulator.getInt("gold") < 999999);
    }

    private static Object drop() {
        for (Object a : (Object[]) Emulator.get("actors")) {
            // Actors of type 17 are the drops walked onto.
            if (Stage.alive(a) && Emulator.intField(a, "type") == 17) {
                return a;
            }
        }
        return null;
    }

    /**
     * Sums count over every item entry, so any picked-up item raises the total.
     */
    private static int ownedItems() {
        int n = 0;
        for (Object e : (Object[]) Emulator.get("entries")) {
            n += Emulator.intField(e, "count");
        }
        return n;
    }
}
