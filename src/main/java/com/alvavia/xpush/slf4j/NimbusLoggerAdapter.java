/*
 * Adapts the Nimbus LogService to the SLF4J Logger interface so SLF4J callers write into that
 * service. Plain-message overloads write with a level string (TRACE, DEBUG, INFO, WARN or ERROR).
 * The format overloads render placeholders through SLF4J's MessageFormatter and then delegate to
 * the plain overload of the same level. Every isXxxEnabled check returns false, so callers that
 * guard their calls on it skip logging, while unguarded calls still reach the service. Overloads
 * taking a Marker have empty bodies and write nothing.
 */
package com.alvavia.xpush.slf4j;

import jp.ossc.nimbus.service.log.LogService;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.helpers.MessageFormatter;

public class NimbusLoggerAdapter implements Logger {
    /**
     * Shared target of every write call in this adapter.
     */
    private LogService logger;
    private String name;
    
    public NimbusLoggerAdapter(LogService log) {
        this.logger = log;
        // The name comes from the service, not from the name the factory was asked for, so every
        // adapter over the same service reports the same name.
        this.name = log.getServiceName();
    }
    
    public String getName() {
        return name;
    }
    
    /**
     * Always false regardless of the service; trace(String) below still writes when called
     * directly.
     */
    public boolean isTraceEnabled() {
        return false;
    }
    
    public void trace(String msg) {
        logger.write("TRACE", msg);
    }
    
    /**
     * Example: trace("id={}", 42) formats to "id=42" and writes it through trace(String) as TRACE.
     */
    public void trace(String format, Object arg) {
        trace(MessageFormatter.format(format, arg).getMessage());
    }
    
    public void trace(String format, Object arg1, Object arg2) {
        trace(MessageFormatter.format(format, arg1, arg2).getMessage());
    }
    
    /**
     * Varargs form uses arrayFormat; with arguments "a", "b", "c" and format "{}-{}" only the
     * first two fill placeholders, giving "a-b".
     */
    public void trace(String format, Object... arguments) {
        trace(MessageFormatter.arrayFormat(format, arguments).getMessage());
    }
    
    /**
     * The Throwable goes to the service as a separate argument rather than being formatted into
     * the message.
     */
    public void trace(String msg, Throwable t) {
        logger.write("TRACE", msg, t);
    }
    
    public boolean isTraceEnabled(Marker marker) {
        return false;
    }
    
    public void trace(Marker marker, String msg) {
        
    }
    
    public void trace(Marker marker, String format, Object arg) {
        
    }
    
    public void trace(Marker marker, String format, Object arg1, Object arg2) {
        
    }
    
    public void trace(Marker marker, String format, Object... argArray) {
        
    }
    
    public void trace(Marker marker, String msg, Throwable t) {
        
    }
    
    public boolean isDebugEnabled() {
        return false;
    }
    
    /**
     * Same scheme as trace: the single-string overload is the one that writes, and each format
     * overload funnels into it.
     */
    public void debug(String msg) {
        logger.write("DEBUG", msg);
    }
    
    public void debug(String format, Object arg) {
        debug(MessageFormatter.format(format, arg).getMessage());
    }
    
    public void debug(String format, Object arg1, Object arg2) {
        debug(MessageFormatter.format(format, arg1, arg2).getMessage());
    }
    
    public void debug(String format, Object... arguments) {
        debug(MessageFormatter.arrayFormat(format, arguments).getMessage());
    }
    
    public void debug(String msg, Throwable t) {
        logger.write("DEBUG", msg, t);
    }
    
    public boolean isDebugEnabled(Marker marker) {
        return false;
    }
    
    public void debug(Marker marker, String msg) {
        
    }
    
    public void debug(Marker marker, String format, Object arg) {
        
    }
    
    public void debug(Marker marker, String format, Object arg1, Object arg2) {
        
    }
    
    public void debug(Marker marker, String format, Object... argArray) {
        
    }
    
    public void debug(Marker marker, String msg, Throwable t) {
        
    }
    
    public boolean isInfoEnabled() {
        return false;
    }
    
    public void info(String msg) {
        logger.write("INFO", msg);
    }
    
    public void info(String format, Object arg) {
        info(MessageFormatter.format(format, arg).getMessage());
    }
    
    public void info(String format, Object arg1, Object arg2) {
        info(MessageFormatter.format(format, arg1, arg2).getMessage());
    }
    
    public void info(String format, Object... arguments) {
        info(MessageFormatter.arrayFormat(format, arguments).getMessage());
    }
    
    public void info(String msg, Throwable t) {
        logger.write("INFO", msg, t);
    }
    
    public boolean isInfoEnabled(Marker marker) {
        return false;
    }
    
    public void info(Marker marker, String msg) {
        
    }
    
    public void info(Marker marker, String format, Object arg) {
        
    }
    
    public void info(Marker marker, String format, Object arg1, Object arg2) {
        
    }
    
    public void info(Marker marker, String format, Object... argArray) {
        
    }
    
    public void info(Marker marker, String msg, Throwable t) {
        
    }
    
    public boolean isWarnEnabled() {
        return false;
    }
    
    public void warn(String msg) {
        logger.write("WARN", msg);
    }
    
    public void warn(String format, Object arg) {
        warn(MessageFormatter.format(format, arg).getMessage());
    }
    
    /**
     * Declared before the two-argument form, yet a call with two arguments still resolves to that
     * fixed-arity overload, since Java prefers non-varargs methods.
     */
    public void warn(String format, Object... arguments) {
        warn(MessageFormatter.arrayFormat(format, arguments).getMessage());
    }
    
    public void warn(String format, Object arg1, Object arg2) {
        warn(MessageFormatter.format(format, arg1, arg2).getMessage());
    }
    
    public void warn(String msg, Throwable t) {
        logger.write("WARN", msg, t);
    }
    
    public boolean isWarnEnabled(Marker marker) {
        return false;
    }
    
    public void warn(Marker marker, String msg) {
        
    }
    
    public void warn(Marker marker, String format, Object arg) {
        
    }
    
    public void warn(Marker marker, String format, Object arg1, Object arg2) {
        
    }
    
    public void warn(Marker marker, String format, Object... argArray) {
        
    }
    
    public void warn(Marker marker, String msg, Throwable t) {
        
    }
    
    public boolean isErrorEnabled() {
        return false;
    }
    
    public void error(String msg) {
        logger.write("ERROR", msg);
    }
    
    public void error(String format, Object arg) {
        error(MessageFormatter.format(format, arg).getMessage());
    }
    
    public void error(String format, Object arg1, Object arg2) {
        error(MessageFormatter.format(format, arg1, arg2).getMessage());
    }
    
    public void error(String format, Object... arguments) {
        error(MessageFormatter.arrayFormat(format, arguments).getMessage());
    }
    
    public void error(String msg, Throwable t) {
        logger.write("ERROR", msg, t);
    }
    
    public boolean isErrorEnabled(Marker marker) {
        return false;
    }
    
    public void error(Marker marker, String msg) {
        
    }
    
    public void error(Marker marker, String format, Object arg) {
        
    }
    
    public void error(Marker marker, String format, Object arg1, Object arg2) {
        
    }
    
    public void error(Marker marker, String format, Object... argArray) {
        
    }
    
    public void error(Marker marker, String msg, Throwable t) {
        
    }
}
