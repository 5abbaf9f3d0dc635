package com.ericsson.pps.diameter.rfcapi.base.avp;

/**
 * Message data that cannot be read.
 */
public class AvpDataException extends Exception {
    public AvpDataException(String message) {
        super(message);
    }
}
