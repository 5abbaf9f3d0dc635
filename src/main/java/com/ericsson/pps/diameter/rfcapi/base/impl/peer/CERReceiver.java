package com.ericsson.pps.diameter.rfcapi.base.impl.peer;

import com.ericsson.pps.diameter.rfcapi.base.DiameterStack;
import com.ericsson.pps.diameter.rfcapi.base.avp.AvpDataException;
import com.ericsson.pps.diameter.rfcapi.base.impl.connection.AbstractConnection;
import com.ericsson.pps.diameter.rfcapi.base.impl.connection.ConnectionListener;
import com.ericsson.pps.diameter.rfcapi.util.ConversionHelper;
import com.ericsson.pps.diameter.rfcapi.util.Logger;

/**
 * The listener of an accepted connection until its Capabilities-Exchange-Request has come: that
 * goes to the <code>PeerAcceptor</code>, and anything else closes the connection.
 */
public class CERReceiver implements ConnectionListener {
    private static final int CAPABILITIES_EXCHANGE = 257;
    private static final int REQUEST_FLAG = 0x80;

    private final Logger logger = new Logger(CERReceiver.class);
    private final AbstractConnection connection;
    private final PeerAcceptor peerAcceptor;

    public CERReceiver(DiameterStack stack, AbstractConnection connection, PeerAcceptor peerAcceptor) {
        this.connection = connection;
        this.peerAcceptor = peerAcceptor;
    }

    @Override
    public void messageReceived(byte[] message) throws AvpDataException {
        // The second header word holds the command flags and the 24-bit command code.
        int flagsAndCode = ConversionHelper.toInt(message, 4);
        if ((flagsAndCode & 0x00ffffff) == CAPABILITIES_EXCHANGE && (flagsAndCode >>> 24 & REQUEST_FLAG) != 0) {
            peerAcceptor.cerReceived(connection, message);
        } else {
            logger.error("First message on " + connection + " is not a CER, closing");
            connection.close();
        }
    }
}
