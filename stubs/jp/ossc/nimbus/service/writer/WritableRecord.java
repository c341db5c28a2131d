// Stand-in for the Nimbus service container (jp.ossc.nimbus), written for X-PUSH.
package jp.ossc.nimbus.service.writer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One log record. toString() is the formatted line
 * {@code [yyyy/MM/dd HH:mm:ss.SSS][LEVEL]message}; a stack trace follows on the next
 * lines, none of which starts with '['.
 */
public class WritableRecord {

    private static final String LINE_SEPARATOR = System.getProperty("line.separator", "\n");

    private final Date date;
    private final String code;
    private final int priority;
    private final Object message;
    private final Throwable throwable;
    private String text;

    /**
     * @param message the message; null with a throwable puts the stack trace on the first line
     */
    public WritableRecord(Date date, String code, int priority, Object message, Throwable throwable) {
        this.date = date;
        this.code = code;
        this.priority = priority;
        this.message = message;
        this.throwable = throwable;
    }

    public Date getDate() {
        return date;
    }

    public String getCode() {
        return code;
    }

    public int getPriority() {
        return priority;
    }

    public Object getMessage() {
        return message;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public synchronized String toString() {
        if (text == null) {
            StringBuilder sb = new StringBuilder();
            sb.append('[').append(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS").format(date))
                    .append("][").append(code).append(']');
            if (message != null || throwable == null) {
                sb.append(stripTrailingBreaks(String.valueOf(message)));
            }
            if (throwable != null) {
                if (message != null) {
                    sb.append(LINE_SEPARATOR);
                }
                StringWriter sw = new StringWriter();
                throwable.printStackTrace(new PrintWriter(sw));
                sb.append(stripTrailingBreaks(sw.toString()));
            }
            text = sb.toString();
        }
        return text;
    }

    private static String stripTrailingBreaks(String s) {
        int end = s.length();
        while (end > 0 && (s.charAt(end - 1) == '\n' || s.charAt(end - 1) == '\r')) {
            end--;
        }
        return s.substring(0, end);
    }
}
