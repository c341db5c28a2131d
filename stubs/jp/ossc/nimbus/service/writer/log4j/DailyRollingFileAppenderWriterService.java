// Stand-in for the Nimbus service container (jp.ossc.nimbus), written for X-PUSH.
package jp.ossc.nimbus.service.writer.log4j;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.FileAppender;

/**
 * File writer rolling the file by date (log4j DailyRollingFileAppender).
 * DatePattern defaults to log4j's "'.'yyyy-MM-dd".
 */
public class DailyRollingFileAppenderWriterService extends AbstractFileAppenderWriterService {

    private static final long serialVersionUID = 1L;

    private String datePattern;

    public void setDatePattern(String datePattern) {
        this.datePattern = datePattern;
    }

    public String getDatePattern() {
        return datePattern;
    }

    protected FileAppender createAppender() {
        DailyRollingFileAppender a = new DailyRollingFileAppender();
        if (datePattern != null) {
            a.setDatePattern(datePattern);
        }
        return a;
    }
}
