// Stand-in for the Nimbus service container (jp.ossc.nimbus), written for X-PUSH.
package jp.ossc.nimbus.service.writer.log4j;

import java.io.File;
import java.io.FileOutputStream;

import jp.ossc.nimbus.service.writer.AbstractWriterService;
import jp.ossc.nimbus.service.writer.WritableRecord;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Writer service around a log4j 1.2 file appender: each record line is written as is
 * (layout "%m%n"). Attributes File, Append (default true), ImmediateFlush (default true),
 * Encoding. The appender is opened in preStartService (called by startService) and closed on stop.
 */
public abstract class AbstractFileAppenderWriterService extends AbstractWriterService {

    private static final long serialVersionUID = 1L;

    private String file;
    private boolean append = true;
    private boolean immediateFlush = true;
    private String encoding;
    private transient volatile FileAppender appender;
    private transient org.apache.log4j.Logger category;

    /** A new, not yet activated appender of the concrete kind. */
    protected abstract FileAppender createAppender();

    public void setFile(String file) {
        this.file = file;
    }

    public String getFile() {
        return file;
    }

    public void setAppend(boolean append) {
        this.append = append;
    }

    public boolean isAppend() {
        return append;
    }

    public void setImmediateFlush(boolean immediateFlush) {
        this.immediateFlush = immediateFlush;
    }

    public boolean isImmediateFlush() {
        return immediateFlush;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getEncoding() {
        return encoding;
    }

    /** Opens the appender on File. */
    public void preStartService() throws Exception {
        if (file == null) {
            throw new IllegalArgumentException("File is not set");
        }
        File f = new File(file);
        File dir = f.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        // log4j only reports open errors on stderr: open once here to fail the start instead
        new FileOutputStream(f, true).close();

        FileAppender a = createAppender();
        a.setName(String.valueOf(getServiceNameObject()));
        a.setLayout(new PatternLayout("%m%n"));
        a.setFile(file);
        a.setAppend(append);
        a.setImmediateFlush(immediateFlush);
        if (encoding != null) {
            a.setEncoding(encoding);
        }
        a.activateOptions();
        category = org.apache.log4j.Logger.getLogger(getClass().getName());
        appender = a;
    }

    public void startService() throws Exception {
        preStartService();
    }

    public void stopService() throws Exception {
        FileAppender a = appender;
        appender = null;
        if (a != null) {
            a.close();
        }
    }

    public void write(WritableRecord record) {
        FileAppender a = appender;
        if (a == null) {
            return;
        }
        a.doAppend(new LoggingEvent(getClass().getName(), category,
                Level.toLevel(record.getCode(), Level.INFO), record.toString(), null));
    }
}
