/*
 * Holds static game-wide state; the MIDlet reads phase to decide pausing.
 */
package Pack;

public final class GameState {

    public static int phase = 0;

    public static boolean enabled = true;
}
