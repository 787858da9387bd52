import static org.junit.Assert.assertNotSame;

import org.junit.Test;

/** The more-games dialog: left soft goes back, right soft makes the request and ends the game. */
public class MoreGamesTest {
    @Test
    public void leftSoftGoesBackAndRightSoftEndsTheGame() {
        Emulator.startAtMainMenu(Emulator.RIGHT_SOFT);
        final Object game = Emulator.midlet();
        Emulator.choose(3);
        Emulator.waitForScene(36);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitForScene(4);
        Emulator.choose(3);
        Emulator.waitForScene(36);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor("the MIDlet to end", new Emulator.Check() {
            public boolean ok() {
                return Emulator.midlet() != game;
            }
        });
        assertNotSame(game, Emulator.midlet());
    }
}
