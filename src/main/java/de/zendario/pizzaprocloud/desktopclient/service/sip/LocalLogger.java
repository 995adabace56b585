/*
 * Adapts the NIST SIP stack's StackLogger interface to SLF4J. Errors, fatal errors, exceptions and
 * warnings are always forwarded. Debug and trace output pass only while needsLogging is set:
 * setStackProperties clears it, and enableLogging and disableLogging toggle it. Stack info
 * messages are written at debug level, and the stack-trace and line-count hooks do nothing.
 */
package de.zendario.pizzaprocloud.desktopclient.service.sip;

import gov.nist.core.StackLogger;

import java.util.Properties;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class LocalLogger implements StackLogger {

    private String       stackName;
    private String       logFileName    = "fileName";
    /**
     * volatile so a toggle made on one thread is seen by the stack's own threads that call the log
     * methods.
     */
    private volatile boolean    needsLogging;
    private int          lineCount;
    /**
     * Nothing assigns this, so isLoggingEnabled(int) can be true only for levels at or below
     * TRACE_NONE.
     */
    protected int        traceLevel     = TRACE_NONE;
    private String       buildTimeStamp;

    private Properties   configurationProperties;

    @Override
    public void logStackTrace() {
    }

    @Override
    public void logStackTrace(int traceLevel) {
    }

    @Override
    public int getLineCount() {
        // Reports 0 however many lines were logged.
        return 0;
    }

    @Override
    public void logException(Throwable exTh) {
        log.error("exception: ", exTh);
    }

    @Override
    public void logDebug(String message) {
        if (needsLogging) {
            log.debug(message);
        }
    }

    @Override
    public void logDebug(String message, Exception ex) {
        if (needsLogging) {
            log.debug(message);
        }
    }

    public void logTrace(String message) {
        if (needsLogging) {
            log.trace(message);
        }
    }

    public int getTraceLevel() {
        return traceLevel;
    }

    @Override
    public void logFatalError(String message) {
        log.error(message);
    }

    @Override
    public void logError(String message) {
        log.error(message);
    }

    @Override
    public void setStackProperties(final Properties properties) {
        this.configurationProperties = properties;
        // no stack logging level is configured, so stack logging stays disabled
        needsLogging = false;
    }

    @Override
    public boolean isLoggingEnabled() {
        return needsLogging;
    }

    @Override
    public boolean isLoggingEnabled(int logLevel) {
        // Both conditions must hold. For example, with logging enabled and traceLevel at
        // TRACE_NONE, any level above TRACE_NONE still returns false.
        return needsLogging && (logLevel <= this.traceLevel);
    }

    @Override
    public void logError(String message, Exception ex) {
        log.error(message, ex);
    }

    @Override
    public void logWarning(String string) {
        log.warn(string);
    }

    @Override
    public void logInfo(String string) {
        // Info from the stack goes to debug, so it only appears when this class's debug level is
        // on.
        log.debug(string);
    }

    @Override
    public void disableLogging() {
        this.needsLogging = false;
    }

    @Override
    public void enableLogging() {
        this.needsLogging = true;
    }

    @Override
    public void setBuildTimeStamp(String buildTimeStamp) {
        this.buildTimeStamp = buildTimeStamp;
    }

    @Override
    public String getLoggerName() {
        return LocalLogger.class.getName();
    }

}
