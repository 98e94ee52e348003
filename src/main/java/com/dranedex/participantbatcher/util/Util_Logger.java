package com.dranedex.participantbatcher.util;

import org.apache.log4j.Logger;

/**
 * Convenience class for logging interactions.
 * 
 * 
 */
public class Util_Logger {

    /**
     * Log a debug message.
     * 
     * @param logger The logger to use.
     * @param debugMessage The message to log.
     */
    public static void debug(Logger logger, String debugMessage) {
        logger.debug(debugMessage);
    }

    /**
     * Log an info message.
     * 
     * @param logger The logger to use.
     * @param infoMessage The message to log.
     */
    public static void info(Logger logger, String infoMessage) {
        logger.info(infoMessage);
    }

    /**
     * Identify a problem that is significant, but does not prevent processing.
     * 
     * @param logger The logger to use.
     * @param warningMessage The message to log.
     * @throws ApplicationException declared only; nothing is thrown.
     */
    public static void warning(Logger logger, String warningMessage) throws ApplicationException {
        // With a null exception this always logs a plain warning and returns; nothing is thrown
        // despite the throws clause.
        warning(logger, warningMessage, null);
    }

    /**
     * Identify a problem that is significant, but does not prevent processing.
     * An ApplicationException passed in is not logged.
     * 
     * @param logger The logger to use.
     * @param warningMessage The message to log.
     * @param warningException An exception to log, or null.
     */
    public static void warning(Logger logger, String warningMessage, Exception warningException) {
        if (warningException == null) {
            logger.warn(warningMessage);
        } else {
            // An ApplicationException suppresses the whole warning: neither it nor warningMessage
            // reaches the log.
            if ((warningException instanceof ApplicationException)) {
                // ApplicationException is not logged
            } else {
                logger.warn(warningMessage, warningException);
            }
        }
    }

    /**
     * Log the indicated error message and throw an exception wrapping it.
     * 
     * @param logger The logger to use.
     * @param errorMessage The error message to use.
     * @throws ApplicationException An exception wrapping the indicated error message.
     */
    public static void error(Logger logger, String errorMessage) throws ApplicationException {
        error(logger, errorMessage, null);
    }

    /**
     * Log the indicated error message and throw an exception wrapping it. An
     * ApplicationException passed in is rethrown unlogged.
     * 
     * @param logger The logger to use.
     * @param errorMessage The error message to use.
     * @param errorException An exception to log, or null.
     * @throws ApplicationException An exception wrapping the indicated error message.
     */
    public static void error(Logger logger, String errorMessage, Exception errorException) throws ApplicationException {
        if (errorException == null) {
            logger.error(errorMessage);
            // Every path through this method ends in a throw; callers never continue past error().
            throw new ApplicationException("", errorMessage, "ERROR", "");
        } else {
            if ((errorException instanceof ApplicationException)) {
                // Rethrown unchanged, so errorMessage is neither logged nor attached; the caller
                // gets the original exception.
                throw (ApplicationException) errorException;
            } else {
                logger.error(errorMessage, errorException);
                // The original exception is not chained as the cause, so its stack trace survives
                // only in the log entry above.
                throw new ApplicationException("", errorMessage, "ERROR", "");
            }
        }
    }

}
