/*
 * Holds d-pad keys in the palace and checks that posX follows RIGHT and LEFT. baseY stays inside a
 * band whose bottom is mapPixelH. Holding UP for 3 s reaches the top edge, so a further
 * half-second hold that leaves baseY unchanged shows the clamp.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The player walks with the d-pad and stays inside the walkable band. */
public class MoveTest {
    @Test
    public void dpadMovesThePlayerInsideTheWalkableBand() {
        Emulator.startAtMainMenu(Emulator.RIGHT_SOFT);
        Emulator.newGameToPalace("abc");
        Object player = Emulator.player();
        int x = Emulator.intField(player, "posX");
        Emulator.hold(Emulator.RIGHT, 600);
        assertTrue(Emulator.intField(player, "posX") > x);
        x = Emulator.intField(player, "posX");
        Emulator.hold(Emulator.LEFT, 600);
        assertTrue(Emulator.intField(player, "posX") < x);
        Emulator.hold(Emulator.UP, 3000);
        int top = Emulator.intField(player, "baseY");
        int bottom = Emulator.getInt("mapPixelH");
        // The top edge lies within 76 pixels of mapPixelH; for example, mapPixelH 240 requires a
        // top above 164.
        assertTrue(top > bottom - 76);
        Emulator.hold(Emulator.UP, 500);
        assertEquals(top, Emulator.intField(player, "baseY"));
        Emulator.hold(Emulator.DOWN, 3000);
        // DOWN moves off the top edge but stays below mapPixelH.
        assertTrue(Emulator.intField(player, "baseY") < bottom);
        assertTrue(Emulator.intField(player, "baseY") > top);
    }
}
