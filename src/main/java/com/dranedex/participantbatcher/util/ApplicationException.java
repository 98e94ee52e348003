/*
 * Unchecked exception that carries a log id, message, debug level and stack-trace text as plain
 * strings, each readable and replaceable through getters and setters. The four-argument
 * constructor also passes the message to RuntimeException, so getMessage matches getErrorMessage
 * until setErrorMessage replaces only the stored copy; the no-argument form leaves both null.
 */
package com.dranedex.participantbatcher.util;

public class ApplicationException extends RuntimeException {

    private String logID;
    private String message;
    private String debugLevel;
    /**
     * Stack-trace text kept separately from the Throwable's own stack trace.
     */
    private String stackTrace;

    public ApplicationException() {
    }

    public ApplicationException(String logID, String message, String debugLevel, String stackTrace) {
        super(message);
        this.logID = logID;
        this.message = message;
        this.debugLevel = debugLevel;
        this.stackTrace = stackTrace;
    }

    public void setLogID(String logID) {
        this.logID = logID;
    }

    public String getLogID() {
        return logID;
    }

    public void setErrorMessage(String message) {
        this.message = message;
    }

    public String getErrorMessage() {
        return message;
    }

    public void setDebugLevel(String debugLevel) {
        this.debugLevel = debugLevel;
    }

    public String getDebugLevel() {
        return debugLevel;
    }

    public void setExceptionStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }

    public String getExceptionStackTrace() {
        return stackTrace;
    }
}
