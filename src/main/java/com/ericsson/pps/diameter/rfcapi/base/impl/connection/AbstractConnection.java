/*
 * Runs one peer connection as a thread. run loops on the subclass's readMessage0, which passes
 * each message through receiveMessage to the current ConnectionListener, until an IOException is
 * thrown or close clears connected. A message that receiveMessage or the listener rejects with
 * AvpDataException is logged and dropped without ending the loop. After the loop, close and then
 * localCleanup run on this thread. Subclasses supply the peer details, writeMessage0 for
 * sendMessage, and localClose for stopping the transport.
 */
package com.ericsson.pps.diameter.rfcapi.base.impl.connection;

import com.ericsson.pps.diameter.rfcapi.base.DiameterStack;
import com.ericsson.pps.diameter.rfcapi.base.avp.AvpDataException;
import com.ericsson.pps.diameter.rfcapi.util.Logger;
import com.ericsson.pps.diameter.rfcapi.util.measuring.Measurable;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import javax.management.ObjectName;

/**
 * A connection to a peer. Its thread reads messages and hands each to the
 * <code>ConnectionListener</code> until the connection ends.
 */
public abstract class AbstractConnection extends Thread implements Measurable {
    /**
     * getClass names the logger after the concrete subclass, not AbstractConnection.
     */
    protected final Logger logger = new Logger(getClass());
    /**
     * Published as the SentBytes attribute; nothing in this class adds to it, so any counting
     * happens in subclasses.
     */
    protected final AtomicLong sentBytes = new AtomicLong();
    /**
     * Volatile because the listener can be swapped from another thread while run is delivering
     * messages, as happens once a CER has been accepted.
     */
    private volatile ConnectionListener connectionListener;
    /**
     * Starts true and only ever goes false, in close; run stops looping once it reads false.
     */
    private volatile boolean connected = true;
    private ObjectName measurement;

    /**
     * @param cl
     *            the listener of received messages; may be null until
     *            <code>setConnectionListener</code>.
     */
    protected AbstractConnection(DiameterStack stack, ConnectionListener cl) {
        this.connectionListener = cl;
    }

    public void setConnectionListener(ConnectionListener cl) {
        this.connectionListener = cl;
    }

    public boolean isConnected() {
        return connected;
    }

    public abstract InetAddress getRemoteAddress();

    public abstract int getRemotePort();

    public abstract String getHostName();

    /**
     * Reads one message and hands it on through <code>receiveMessage</code>.
     * 
     * @return false if the message was dropped.
     */
    protected abstract boolean readMessage0() throws IOException, AvpDataException;

    protected abstract void writeMessage0(byte[] data) throws IOException;

    protected abstract void localClose() throws IOException;

    protected abstract void localCleanup();

    /**
     * Hands the first <code>length</code> bytes of data to the listener as one message.
     */
    protected void receiveMessage(byte[] data, int length) throws AvpDataException {
        // A message must hold at least as many bytes as its stated length: a 20-byte buffer
        // claiming 100 bytes is rejected here and dropped by run.
        if (data.length < length)
            throw new AvpDataException("Message length " + length + " but " + data.length + " bytes received");
        // copyOf trims any bytes past length and gives the listener its own array, e.g. a 120-byte
        // buffer with length 100 delivers exactly 100 bytes.
        connectionListener.messageReceived(Arrays.copyOf(data, length));
    }

    public void sendMessage(byte[] message) throws IOException {
        writeMessage0(message);
    }

    public void close() {
        if (connected) {
            // connected is cleared before localClose, so a read that fails because of the close
            // ends run's loop instead of starting another read.
            connected = false;
            try {
                localClose();
            } catch (IOException e) {
                // A failing localClose is only logged; the connection counts as closed anyway.
                logger.exception("Closing " + this + ": " + e);
            }
        }
    }

    @Override
    public void run() {
        try {
            while (connected) {
                try {
                    // The boolean result is ignored: a dropped message and a delivered one both
                    // lead to the next read.
                    readMessage0();
                } catch (AvpDataException e) {
                    logger.error("Dropped message on " + this + ": " + e.getMessage());
                }
            }
        } catch (IOException e) {
            // An IOException is the normal way the read loop ends, so it is logged at fine level
            // only.
            logger.fine(this + " ended: " + e);
        }
        // close is a no-op if connected is already false; localCleanup then runs once per run,
        // after reading has stopped.
        close();
        localCleanup();
    }

    @Override
    public String setupMeasurment(String prefix) {
        // Adds a key unique to this object, e.g. "diamstack=x" becomes
        // "diamstack=x,1234=SctpConnection-1234" for an SctpConnection whose hash code is 1234.
        prefix += "," + hashCode() + "=" + getClass().getSimpleName() + "-" + hashCode();
        measurement = Measurable.register(measurement, prefix, Map.of("SentBytes", sentBytes::get));
        return prefix;
    }

    @Override
    public void teardownMeasurment() {
        Measurable.unregister(measurement);
        measurement = null;
    }
}
