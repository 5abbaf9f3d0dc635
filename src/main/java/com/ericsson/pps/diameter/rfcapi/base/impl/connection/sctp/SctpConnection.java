package com.ericsson.pps.diameter.rfcapi.base.impl.connection.sctp;

import com.ericsson.charging.sctp.SCTPSocket;
import com.ericsson.pps.diameter.rfcapi.base.DiameterStack;
import com.ericsson.pps.diameter.rfcapi.base.avp.AvpDataException;
import com.ericsson.pps.diameter.rfcapi.base.impl.connection.AbstractConnection;
import com.ericsson.pps.diameter.rfcapi.base.impl.connection.ConnectionListener;
import com.ericsson.pps.diameter.rfcapi.util.ConversionHelper;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;

/**
 * This <code>SctpConnection</code> wraps a <code>SCTPSocket</code>.
 */
public class SctpConnection extends AbstractConnection {
    private SCTPSocket socket;

    /**
     * Connects to the specified host address and port.
     * 
     * @param host
     *            the <code>InetAddress</code> to which we try to connect.
     * @param port
     *            the port to which we try to connect.
     * @param cl
     *            the creator.
     * @throws IOException
     *             if we fail to to connect.
     */
    public SctpConnection(final DiameterStack stack, InetAddress host, int port, ConnectionListener cl) throws IOException {
        // Any IOException below releases the new socket and is rethrown unchanged.
        this(stack, new SCTPSocket(), cl);
        try {
            // Fixed association settings for this constructor: 32 streams each way and at most 8
            // attempts.
            int numOutStreams = 32;
            int numInStreams = 32;
            int maxSCTPAttempts = 8;
            int maxInitTimeout = 60000;
            int rtoInitial = 3000;
            int rtoMax = 60000;
            int rtoMin = 1000;
            int asocMaxRxt = 10;
            int cookieLife = 60000;
            int heartbeatInterval = 30000;
            int pathMaxRxt = 5;
            int sendBufSize = -1;
            int recvBufSize = -1;
            // The null selector makes open install round robin over 32 streams, and connect then
            // resizes it.
            socket.open(null, 0, numOutStreams, numInStreams, maxSCTPAttempts, maxInitTimeout, rtoInitial, rtoMax, rtoMin, asocMaxRxt, cookieLife, heartbeatInterval, pathMaxRxt, sendBufSize, recvBufSize, null);
            // Set before connect, so it is already in force when the association comes up.
            socket.setSctpNoDelay(true);
            socket.connect(host, port);

        } catch (IOException e) {
            localCleanup();
            throw e;
        }
    }

    /**
     * Connects to the specified host address and port.
     * 
     * @param host
     *            the <code>InetAddress</code> to which we try to connect.
     * @param port
     *            the port to which we try to connect.
     * @param localAddrs
     *            the local addresses to bind; the first one is primary.
     * @param cl
     *            the creator.
     * @throws IOException
     *             if we fail to to connect.
     */
    public SctpConnection(final DiameterStack stack, InetAddress host, int port, ArrayList<InetAddress> localAddrs, int localport, int numOutStreams, int numInStreams, int maxSCTPAttempts, int maxInitTimeout, int rtoInitial,
            int rtoMax, int rtoMin, int asocMaxRxt, int cookieLife, int heartbeatInterval, int pathMaxRxt, int sendBufSize, int recvBufSize, ConnectionListener cl) throws IOException {
        this(stack, new SCTPSocket(), cl);
        try {

            // The list must not be null. The first address is primary and is bound by open. The
            // rest can only be added once the socket is open. An empty list opens with no explicit
            // address and port 0. A localport of -1 also maps to 0.
            if (localAddrs.size() > 0) {
                socket.open(localAddrs.get(0), localport == -1 ? 0 : localport, numOutStreams, numInStreams, maxSCTPAttempts, maxInitTimeout, rtoInitial, rtoMax, rtoMin, asocMaxRxt, cookieLife, heartbeatInterval, pathMaxRxt,
                        sendBufSize, recvBufSize, null);
                for (int i = 1; i < localAddrs.size(); i++) {

                    try {
                        socket.addLocalAddress(localAddrs.get(i));
                    } catch (BindException e) {
                        // With the system property ignoreMultihomingProblem set to true, a
                        // secondary address that fails to bind is only logged. Otherwise the whole
                        // constructor fails and the socket is cleaned up.
                        if (Boolean.getBoolean("ignoreMultihomingProblem")) {
                            logger.fine("Ignoring: " + e);
                        } else {
                            throw e;
                        }
                    }
                }
            } else {
                socket.open(null, 0, numOutStreams, numInStreams, maxSCTPAttempts, maxInitTimeout, rtoInitial, rtoMax, rtoMin, asocMaxRxt, cookieLife, heartbeatInterval, pathMaxRxt, sendBufSize, recvBufSize, null);
            }
            socket.setSctpNoDelay(true);
            socket.connect(host, port);

        } catch (IOException e) {
            localCleanup();
            throw e;
        }
    }

    /**
     * Sleeps.
     * 
     * @param millis
     *            how long to sleep.
     */
    public static void sleep(int millis) {
        try {
            // The interruption is printed and the thread's interrupt flag is set again.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Wraps an existing socket.
     * 
     * @param socket
     *            the <code>SCTPSocket</code> to use.
     * @param cl
     *            the creator.
     */
    public SctpConnection(final DiameterStack stack, SCTPSocket socket, final ConnectionListener cl) {
        super(stack, cl);
        this.socket = socket;
        logger.fine("SctpConnection created: " + this.socket);
    }

    @Override
    public InetAddress getRemoteAddress() {
        try {
            // The first remote address is used. An IOException gives null.
            return socket.getRemoteSocketAdresses()[0].getAddress();
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public int getRemotePort() {
        // Returns -1 when not connected and when the address lookup fails.
        if (isConnected()) {
            try {
                return socket.getRemoteSocketAdresses()[0].getPort();
            } catch (IOException e) {
                return -1;
            }
        } else {
            return -1;
        }
    }

    @Override
    protected boolean readMessage0() throws IOException, AvpDataException {

        // Each receive is handled as one whole message. The length from the header tells
        // receiveMessage how many bytes belong to it.
        byte[] data = socket.receiveData();
        // A receive with no payload ends the connection like a receive that fails.
        if (data == null)
            throw new IOException("No data received on " + this);
        // message length is the lower 24 bits of the first header word
        int length = ConversionHelper.toInt(data, 0) & 0x00ffffff;
        // Anything shorter than the fixed 20-byte header is rejected, and false is returned
        // without reading it.
        if (length < 20) {
            logger.error("Illegal message size: " + length);
            return false;
        }
        receiveMessage(data, length);
        return true;
    }

    @Override
    public String toString() {
        return "SctpConnection-" + (socket == null ? "[no socket]" : socket.toString());
    }

    @Override
    protected void writeMessage0(byte[] data) throws IOException {
        // The stream is chosen by the socket's selector. The byte count the socket returns is
        // added to the running sentBytes total.
        sentBytes.addAndGet(socket.send(data));
    }

    @Override
    public String getHostName() {
        try {
            return socket.getRemoteSocketAdresses()[0].getHostName();
        } catch (IOException e) {
            return "Unknown host";
        }
    }

    @Override
    protected void localClose() throws IOException {
        socket.close();
    }

    @Override
    protected void localCleanup() {
        try {
            // SocketException is only logged, so a failing constructor still rethrows its original
            // exception.
            teardownMeasurment();
            socket.cleanup();
        } catch (SocketException e) {
            logger.exception("Caught exception during socket cleanup " + e);
        }
    }

    @Override
    public String setupMeasurment(String prefix) {
        // The socket registers under the prefix returned by the parent, so its name nests under
        // the connection's.
        prefix = super.setupMeasurment(prefix);
        if (socket != null) {
            socket.setupMeasurment(prefix);
        }
        return prefix;
    }

    @Override
    public void teardownMeasurment() {
        super.teardownMeasurment();
        if (socket != null) {
            socket.teardownMeasurment();
        }

    }

}
