// Stand-in for the Nimbus service container (jp.ossc.nimbus), written for X-PUSH.
package jp.ossc.nimbus.core;

import java.util.Date;

import jp.ossc.nimbus.service.log.LogService;
import jp.ossc.nimbus.service.log.Logger;
import jp.ossc.nimbus.service.writer.WritableRecord;

/**
 * The logger ServiceManagerFactory.getLogger() returns. It forwards to the logger installed
 * by setLogger while that one is starting or started, and otherwise writes INFO, WARN and
 * ERROR records to System.out in the log line format.
 */
final class SystemLogger implements Logger {

    private volatile Logger target;

    void setTarget(Logger logger) {
        target = logger;
    }

    private Logger current() {
        Logger t = target;
        if (t instanceof ServiceBase) {
            int s = ((ServiceBase) t).getState();
            if (s != ServiceBase.STARTING && s != ServiceBase.STARTED) {
                return null;
            }
        }
        return t;
    }

    public void write(String code, Object message) {
        Logger t = current();
        if (t != null) {
            t.write(code, message);
        } else {
            console(code, message, null);
        }
    }

    public void write(String code, String message, Throwable throwable) {
        Logger t = current();
        if (t != null) {
            t.write(code, message, throwable);
        } else {
            console(code, message, throwable);
        }
    }

    public void write(String code, Throwable throwable) {
        Logger t = current();
        if (t != null) {
            t.write(code, throwable);
        } else {
            console(code, null, throwable);
        }
    }

    public boolean isWrite(String code) {
        Logger t = current();
        return t != null ? t.isWrite(code) : LogService.getPriority(code) <= LogService.INFO_PRIORITY;
    }

    public boolean isDebugWrite() {
        Logger t = current();
        return t != null && t.isDebugWrite();
    }

    private static void console(String code, Object message, Throwable throwable) {
        int priority = LogService.getPriority(code);
        if (priority <= LogService.INFO_PRIORITY) {
            System.out.println(new WritableRecord(new Date(), code, priority, message, throwable));
        }
    }
}
