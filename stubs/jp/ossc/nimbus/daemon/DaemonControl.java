// Stand-in for the Nimbus service container (jp.ossc.nimbus), written for X-PUSH.
package jp.ossc.nimbus.daemon;

/**
 * Handed to DaemonRunnable.provide/consume; implemented by {@link Daemon}.
 */
public interface DaemonControl {
}
