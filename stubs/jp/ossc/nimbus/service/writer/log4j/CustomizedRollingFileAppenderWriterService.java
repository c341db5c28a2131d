// Stand-in for the Nimbus service container (jp.ossc.nimbus), written for X-PUSH.
package jp.ossc.nimbus.service.writer.log4j;

import org.apache.log4j.FileAppender;
import org.apache.log4j.RollingFileAppender;

/**
 * File writer rolling the file by size (log4j RollingFileAppender).
 * MaxFileSize (e.g. "10MB") and MaxBackupIndex default to log4j's 10MB and 1.
 */
public class CustomizedRollingFileAppenderWriterService extends AbstractFileAppenderWriterService {

    private static final long serialVersionUID = 1L;

    private String maxFileSize;
    private int maxBackupIndex = -1;

    public void setMaxFileSize(String maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    public String getMaxFileSize() {
        return maxFileSize;
    }

    public void setMaxBackupIndex(int maxBackupIndex) {
        this.maxBackupIndex = maxBackupIndex;
    }

    public int getMaxBackupIndex() {
        return maxBackupIndex;
    }

    protected FileAppender createAppender() {
        RollingFileAppender a = new RollingFileAppender();
        if (maxFileSize != null) {
            a.setMaxFileSize(maxFileSize);
        }
        if (maxBackupIndex >= 0) {
            a.setMaxBackupIndex(maxBackupIndex);
        }
        return a;
    }
}
