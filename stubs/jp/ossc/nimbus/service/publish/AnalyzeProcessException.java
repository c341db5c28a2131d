// Stand-in for the Nimbus service container (jp.ossc.nimbus), written for X-PUSH.
package jp.ossc.nimbus.service.publish;

/**
 * A received message that could not be processed.
 */
public class AnalyzeProcessException extends Exception {

    private static final long serialVersionUID = 1L;

    public AnalyzeProcessException() {
        super();
    }

    public AnalyzeProcessException(String message) {
        super(message);
    }

    public AnalyzeProcessException(Throwable cause) {
        super(cause);
    }

    public AnalyzeProcessException(String message, Throwable cause) {
        super(message, cause);
    }
}
