package com.ericsson.pps.diameter.rfcapi.util;

/**
 * The stack's logger, handed on to java.util.logging under the owner's class name.
 */
public class Logger {
    private final java.util.logging.Logger log;

    public Logger(Class<?> owner) {
        log = java.util.logging.Logger.getLogger(owner.getName());
    }

    public void fine(String message) {
        log.fine(message);
    }

    public void error(String message) {
        log.severe(message);
    }

    public void exception(String message) {
        log.warning(message);
    }
}
