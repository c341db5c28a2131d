// Stand-in for the Nimbus service container (jp.ossc.nimbus), written for X-PUSH.
package jp.ossc.nimbus.daemon;

/**
 * Work of a {@link Daemon}: onStart, then provide/consume repeatedly while running,
 * then garbage and onStop.
 */
public interface DaemonRunnable {

    /** Called in the daemon thread before the loop; false ends the daemon. */
    boolean onStart();

    /** Called in the daemon thread after the loop and garbage(). */
    boolean onStop();

    /** Called by Daemon.suspend(); false refuses. */
    boolean onSuspend();

    /** Called by Daemon.resume(); false refuses. */
    boolean onResume();

    /** Gives the next thing to consume (may block; may return null). */
    Object provide(DaemonControl ctrl) throws Throwable;

    /** Handles what provide returned (also null). */
    void consume(Object paramObj, DaemonControl ctrl) throws Throwable;

    /** Called once after the loop ends. */
    void garbage();
}
