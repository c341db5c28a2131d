// Stand-in for the Nimbus service container (jp.ossc.nimbus), written for X-PUSH.
package jp.ossc.nimbus.service.writer;

/**
 * A destination of log records, named in the LogService's WriterServiceNames.
 */
public interface MessageWriter {

    /** Whether records of this priority (ERROR=0 ... DEBUG=40) go to this writer. */
    boolean isWrite(int priority);

    void write(WritableRecord record);
}
