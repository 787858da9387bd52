/*
 * Starts with music on, then uses the main menu's item 5 to stop the track and fire to start it
 * again, checking soundOn and the current Player's state each time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import org.junit.Test;

/** The main menu's sound item stops the music and starts it again. */
public class SoundTest {
    @Test
    public void soundItemStopsAndRestartsTheMusic() {
        Emulator.startAtMainMenu(Emulator.FIRE);
        assertEquals(STARTED, trackState());
        Emulator.choose(5);
        assertFalse(Emulator.getBoolean("soundOn"));
        assertTrue(trackState() != STARTED);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.getBoolean("soundOn"));
        assertEquals(STARTED, trackState());
    }

    /**
     * 400 is the value of Player.STARTED in the Mobile Media API.
     */
    private static final int STARTED = 400;

    private static int trackState() {
        // players holds the tracks, and soundIndex selects the current one.
        return ((Player[]) Emulator.get("players"))[Emulator.getInt("soundIndex")].getState();
    }
}
