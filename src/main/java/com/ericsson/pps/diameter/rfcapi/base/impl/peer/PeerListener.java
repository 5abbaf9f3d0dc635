/*
 * Base for a thread that accepts incoming connections for a DiameterStack and reports them to a
 * PeerAcceptor; subclasses provide accept, close, restart and measurement.
 */
package com.ericsson.pps.diameter.rfcapi.base.impl.peer;

import com.ericsson.pps.diameter.rfcapi.base.DiameterStack;
import com.ericsson.pps.diameter.rfcapi.base.impl.connection.AbstractConnection;
import com.ericsson.pps.diameter.rfcapi.util.Logger;

import java.io.IOException;

/**
 * Listens for connections from other peers on its own thread.
 */
public abstract class PeerListener extends Thread {
    protected final Logger logger = new Logger(getClass());
    /**
     * The stack that accepted connections are created for.
     */
    protected final DiameterStack myDiameterStack;
    /**
     * Receives each accepted connection's CER and is told when the listener fails.
     */
    protected final PeerAcceptor peerAcceptor;
    /**
     * True while listening; false once closed on purpose.
     */
    protected volatile boolean connected;

    /**
     * connected keeps Java's default of false until a subclass sets it.
     */
    protected PeerListener(DiameterStack stack, PeerAcceptor peerAcceptor) {
        this.myDiameterStack = stack;
        this.peerAcceptor = peerAcceptor;
    }

    public abstract void restart() throws IOException;

    public abstract void close() throws IOException;

    protected abstract AbstractConnection accept() throws IOException;

    public abstract String setupMeasurment(String prefix);
}
