// Stand-in for the Nimbus service container (jp.ossc.nimbus), written for X-PUSH.
package jp.ossc.nimbus.service.log;

/**
 * Logger used by the services. Codes are DEBUG, TRACE, INFO, WARN and ERROR
 * (priorities 40, 30, 20, 10, 0; see LogService).
 */
public interface Logger {

    /** Writes a record of the given code if that code is written. */
    void write(String code, Object message);

    /** Writes a record followed by the stack trace of the throwable. */
    void write(String code, String message, Throwable throwable);

    /** Writes the throwable and its stack trace. */
    void write(String code, Throwable throwable);

    /** Whether records of this code are written somewhere. */
    boolean isWrite(String code);

    /** Whether debug output is enabled (the DebugEnabled switch). */
    boolean isDebugWrite();
}
