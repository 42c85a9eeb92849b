/*
 * Measures wall-clock time since the last start() call, in whole seconds.
 */
package Pack;

public final class Stopwatch {

    private long startTime;
    private long elapsed;

    public final void start() {
        this.startTime = System.currentTimeMillis();
    }

    public final int elapsedSeconds() {
        this.elapsed = System.currentTimeMillis() - this.startTime;
        return (int) (this.elapsed / 1000L);
    }
}
