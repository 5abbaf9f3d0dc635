package com.ericsson.pps.diameter.rfcapi.base.impl.peer;

import com.ericsson.pps.diameter.rfcapi.base.impl.connection.AbstractConnection;

/**
 * The stack's side of a <code>PeerListener</code>.
 */
public interface PeerAcceptor {
    /**
     * An accepted connection whose first message, cer, is a Capabilities-Exchange-Request.
     */
    void cerReceived(AbstractConnection connection, byte[] cer);

    /**
     * The listener failed and has closed.
     */
    void listenerDisconnected(PeerListener listener);
}
