package com.ericsson.pps.diameter.rfcapi.base.impl.connection;

import com.ericsson.pps.diameter.rfcapi.base.avp.AvpDataException;

/**
 * Takes each whole message that a connection receives.
 */
public interface ConnectionListener {
    /**
     * @throws AvpDataException
     *             if the message cannot be read; the connection drops it and reads on.
     */
    void messageReceived(byte[] message) throws AvpDataException;
}
