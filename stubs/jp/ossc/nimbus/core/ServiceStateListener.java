// Stand-in for the Nimbus service container (jp.ossc.nimbus), written for X-PUSH.
package jp.ossc.nimbus.core;

/**
 * Told by {@link ServiceBase} each time a service changes state
 * (see the state constants of ServiceBase).
 */
public interface ServiceStateListener {
    void stateChanged(ServiceBase service, int state);
}
