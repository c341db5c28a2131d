// Stand-in for the Nimbus service container (jp.ossc.nimbus), written for X-PUSH.
package jp.ossc.nimbus.service.message;

/**
 * A message definition that cannot be read.
 */
public class MessageRecordParseException extends Exception {

    private static final long serialVersionUID = 1L;

    public MessageRecordParseException(String message) {
        super(message);
    }
}
