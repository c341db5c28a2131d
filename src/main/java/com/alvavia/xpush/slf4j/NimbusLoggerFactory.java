/*
 * Creates SLF4J loggers backed by the Log service of the PushServer service manager. It falls back
 * to SLF4J's no-op logger when that object is not a LogService or the lookup throws.
 */
package com.alvavia.xpush.slf4j;

import jp.ossc.nimbus.core.ServiceManagerFactory;
import jp.ossc.nimbus.service.log.LogService;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;
import org.slf4j.helpers.NOPLogger;

public class NimbusLoggerFactory implements ILoggerFactory {
    public Logger getLogger(String name) {
        try {
            // The requested name is not used; each call builds a fresh adapter over the same
            // service.
            Object logger = ServiceManagerFactory.findManager("PushServer").getServiceObject("Log");
            if (!(logger instanceof LogService)) {
                return NOPLogger.NOP_LOGGER;
            }
            LogService logs = (LogService)logger;
            Logger log = new NimbusLoggerAdapter(logs);
            return log;
        } catch (Exception e) {
            return NOPLogger.NOP_LOGGER;
        }
    }
}
