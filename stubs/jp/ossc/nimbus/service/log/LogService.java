// Stand-in for the Nimbus service container (jp.ossc.nimbus), written for X-PUSH.
package jp.ossc.nimbus.service.log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.ossc.nimbus.core.ServiceBase;
import jp.ossc.nimbus.core.ServiceManagerFactory;
import jp.ossc.nimbus.core.ServiceName;
import jp.ossc.nimbus.service.writer.MessageWriter;
import jp.ossc.nimbus.service.writer.WritableRecord;

/**
 * Log service: hands each record to the writer services named by WriterServiceNames
 * (comma-separated service names), each writer taking the records in its PriorityRange.
 * Without writers, records of priority INFO and above go to System.out.
 * DebugEnabled is the switch read by isDebugWrite().
 */
public class LogService extends ServiceBase implements Logger {

    private static final long serialVersionUID = 1L;

    public static final String DEBUG = "DEBUG";
    public static final String TRACE = "TRACE";
    public static final String INFO = "INFO";
    public static final String WARN = "WARN";
    public static final String ERROR = "ERROR";

    public static final int DEBUG_PRIORITY = 40;
    public static final int TRACE_PRIORITY = 30;
    public static final int INFO_PRIORITY = 20;
    public static final int WARN_PRIORITY = 10;
    public static final int ERROR_PRIORITY = 0;

    private static final MessageWriter[] NO_WRITERS = new MessageWriter[0];

    private ServiceName[] writerServiceNames;
    private volatile MessageWriter[] writers = NO_WRITERS;
    private volatile boolean debugEnabled;

    /** Priority of a code; unknown codes count as INFO. */
    public static int getPriority(String code) {
        if (DEBUG.equals(code)) {
            return DEBUG_PRIORITY;
        } else if (TRACE.equals(code)) {
            return TRACE_PRIORITY;
        } else if (WARN.equals(code)) {
            return WARN_PRIORITY;
        } else if (ERROR.equals(code)) {
            return ERROR_PRIORITY;
        }
        return INFO_PRIORITY;
    }

    public void setWriterServiceNames(ServiceName[] names) {
        writerServiceNames = names;
    }

    public ServiceName[] getWriterServiceNames() {
        return writerServiceNames;
    }

    public void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public void startService() throws Exception {
        List<MessageWriter> list = new ArrayList<MessageWriter>();
        if (writerServiceNames != null) {
            for (ServiceName n : writerServiceNames) {
                Object o = ServiceManagerFactory.getServiceObject(n);
                if (o == null) {
                    throw new IllegalArgumentException("writer service " + n + " not found");
                }
                if (!(o instanceof MessageWriter)) {
                    throw new IllegalArgumentException("service " + n + " is not a "
                            + MessageWriter.class.getName());
                }
                list.add((MessageWriter) o);
            }
        }
        writers = list.toArray(NO_WRITERS);
    }

    public void stopService() throws Exception {
        writers = NO_WRITERS;
    }

    public boolean isWrite(String code) {
        int priority = getPriority(code);
        MessageWriter[] w = writers;
        if (w.length == 0) {
            return priority <= INFO_PRIORITY;
        }
        for (MessageWriter writer : w) {
            if (writer.isWrite(priority)) {
                return true;
            }
        }
        return false;
    }

    public boolean isDebugWrite() {
        return debugEnabled;
    }

    public void write(String code, Object message) {
        if (isWrite(code)) {
            write(Locale.getDefault(), code, message);
        }
    }

    /** Writes without checking isWrite (the locale is not used). */
    public void write(Locale locale, String code, Object message) {
        dispatch(code, message, null);
    }

    public void write(String code, String message, Throwable throwable) {
        if (isWrite(code)) {
            dispatch(code, message, throwable);
        }
    }

    public void write(String code, Throwable throwable) {
        if (isWrite(code)) {
            dispatch(code, null, throwable);
        }
    }

    private void dispatch(String code, Object message, Throwable throwable) {
        int priority = getPriority(code);
        WritableRecord record = new WritableRecord(new Date(), code, priority, message, throwable);
        MessageWriter[] w = writers;
        if (w.length == 0) {
            if (priority <= INFO_PRIORITY) {
                System.out.println(record);
            }
            return;
        }
        for (MessageWriter writer : w) {
            if (writer.isWrite(priority)) {
                try {
                    writer.write(record);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
