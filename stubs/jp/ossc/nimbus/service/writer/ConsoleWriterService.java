// Stand-in for the Nimbus service container (jp.ossc.nimbus), written for X-PUSH.
package jp.ossc.nimbus.service.writer;

/**
 * Writes each record line to System.out.
 */
public class ConsoleWriterService extends AbstractWriterService {

    private static final long serialVersionUID = 1L;

    public void write(WritableRecord record) {
        System.out.println(record.toString());
    }
}
