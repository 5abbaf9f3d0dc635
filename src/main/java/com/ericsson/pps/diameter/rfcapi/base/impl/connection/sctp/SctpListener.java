/*
 * Binds an SCTP server socket at construction, and its run method loops over accept. Each incoming
 * association becomes an SctpConnection whose listener is a CERReceiver, and that connection is
 * then started. The association parameters are kept in fields so restart can rebuild the server
 * socket the same way. The inherited connected flag links close and run. close clears the flag
 * before closing the socket, so the accept failure that follows ends the loop quietly. A failure
 * while the flag is still set is logged and reported to the peer acceptor.
 */
package com.ericsson.pps.diameter.rfcapi.base.impl.connection.sctp;

import com.ericsson.charging.sctp.SCTPServerSocket;
import com.ericsson.charging.sctp.SCTPSocket;
import com.ericsson.pps.diameter.rfcapi.base.DiameterStack;
import com.ericsson.pps.diameter.rfcapi.base.impl.connection.AbstractConnection;
import com.ericsson.pps.diameter.rfcapi.base.impl.peer.CERReceiver;
import com.ericsson.pps.diameter.rfcapi.base.impl.peer.PeerAcceptor;
import com.ericsson.pps.diameter.rfcapi.base.impl.peer.PeerListener;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;

/**
 * <code>SctpListener</code> listens for new SCTP connections from other peers.
 */
public class SctpListener extends PeerListener {
    /**
     * Replaced by restart; each instance is cleaned up before the next one is made.
     */
    private SCTPServerSocket server;
    private final int port;
    private final ArrayList<InetAddress> localAddrs;
    private final int backlog;
    private final int numOutStreams;
    private final int maxInStreams;
    private final int maxAttempts;
    private final int maxInitTimeout;
    private final int rtoInitial;
    private final int rtoMax;
    private final int rtoMin;
    private final int asocMaxRxt;
    private final int cookieLife;
    private final int hbInterval;
    private final int pathMaxRxt;
    private int sendBufferSize;
    private int receiveBufferSize;

    /**
     * Listen at the specified port.
     * 
     * @param port
     *            the port on which to listen.
     * @param peerAcceptor
     *            the <code>PeerAcceptor</code> which accepts <code>Peer</code>
     *            s.
     * @throws IOException
     *             if something goes wrong.
     */
    public SctpListener(final DiameterStack stack, int port, int numOutStreams, int maxInStreams, int maxAttempts,
            int maxInitTimeout, int rtoInitial, int rtoMax, int rtoMin, int asocMaxRxt, int cookieLife, int hbInterval,
            int pathMaxRxt, int sendBufferSize, int receiveBufferSize, PeerAcceptor peerAcceptor) throws IOException {
        // Delegates with no local addresses and a backlog of 10.
        this(stack, port, null, 10, numOutStreams, maxInStreams, maxAttempts, maxInitTimeout, rtoInitial, rtoMax, rtoMin,
                asocMaxRxt, cookieLife, hbInterval, pathMaxRxt, sendBufferSize, receiveBufferSize, peerAcceptor);
    }

    /**
     * Listen at the specified port using the given local addresses.
     * 
     * @param port
     *            the port on which to listen.
     * @param localAddrs
     *            the InetAddresses to bind.
     * @param peerAcceptor
     *            the <code>PeerAcceptor</code> which accepts <code>Peer</code>
     *            s.
     * @throws IOException
     *             if something goes wrong.
     */
    public SctpListener(final DiameterStack stack, int port, ArrayList<InetAddress> localAddrs, int numOutStreams,
            int maxInStreams, int maxAttempts, int maxInitTimeout, int rtoInitial, int rtoMax, int rtoMin,
            int asocMaxRxt, int cookieLife, int hbInterval, int pathMaxRxt, int sendBufferSize, int receiveBufferSize,
            PeerAcceptor peerAcceptor) throws IOException {
        // Same as the full constructor with a backlog of 10.
        this(stack, port, localAddrs, 10, numOutStreams, maxInStreams, maxAttempts, maxInitTimeout, rtoInitial, rtoMax,
                rtoMin, asocMaxRxt, cookieLife, hbInterval, pathMaxRxt, sendBufferSize, receiveBufferSize,
                peerAcceptor);
    }

    /**
     * Listen at the specified port using the given local addresses.
     * 
     * @param port
     *            the port on which to listen.
     * @param localAddrs
     *            the InetAddresses to bind.
     * @param backlog
     *            the max number of queued connections.
     * @param peerAcceptor
     *            the <code>PeerAcceptor</code> which accepts <code>Peer</code>
     *            s.
     * @throws IOException
     *             if something goes wrong.
     */

    public SctpListener(final DiameterStack stack, int port, ArrayList<InetAddress> localAddrs, int backlog,
            int numOutStreams, int maxInStreams, int maxAttempts, int maxInitTimeout, int rtoInitial, int rtoMax,
            int rtoMin, int asocMaxRxt, int cookieLife, int hbInterval, int pathMaxRxt, int sendBufferSize,
            int receiveBufferSize, PeerAcceptor peerAcceptor) throws IOException {
        super(stack, peerAcceptor);
        this.port = port;
        this.backlog = backlog;
        this.localAddrs = localAddrs;
        this.numOutStreams = numOutStreams;
        this.maxInStreams = maxInStreams;
        this.maxAttempts = maxAttempts;
        this.maxInitTimeout = maxInitTimeout;
        this.rtoInitial = rtoInitial;
        this.rtoMax = rtoMax;
        this.rtoMin = rtoMin;
        this.asocMaxRxt = asocMaxRxt;
        this.cookieLife = cookieLife;
        this.hbInterval = hbInterval;
        this.pathMaxRxt = pathMaxRxt;
        this.sendBufferSize = sendBufferSize;
        this.receiveBufferSize = receiveBufferSize;

        // The first local address is the primary one given to open and the rest are added
        // afterwards; with no addresses, open receives a null address.
        server = new SCTPServerSocket();
        InetAddress localAddr = null;
        try {
            if (localAddrs != null && localAddrs.size() > 0) {
                localAddr = localAddrs.get(0);
                server.open(localAddr, port, numOutStreams, maxInStreams, maxAttempts, maxInitTimeout, rtoInitial, rtoMax, rtoMin, asocMaxRxt, cookieLife, hbInterval, pathMaxRxt, sendBufferSize, receiveBufferSize, null);

                for (int i = 1; i < localAddrs.size(); i++) {
                    localAddr = localAddrs.get(i);
                    // localAddr is updated before each bind, so a failure message names the
                    // address being added at that moment; a failure in listen reports the last
                    // address.
                    server.addLocalAddress(localAddr);
                }
            } else {
                server.open(null, port, numOutStreams, maxInStreams, maxAttempts, maxInitTimeout, rtoInitial, rtoMax, rtoMin, asocMaxRxt, cookieLife, hbInterval, pathMaxRxt, sendBufferSize, receiveBufferSize, null);
            }
            // listen is called only after all addresses are bound.
            server.listen(backlog);

            // Marks the listener as live; run and close rely on this flag.
            connected = true;

        } catch (IOException e) {
            // Example: with no addresses, a failed bind on port 3868 reads "Failed to bind
            // listener socket to null:3868", followed by a newline and the cause's message.
            String errorMessage = "Failed to bind listener socket to " + localAddr + ":" + port + "\n" + e.getMessage();
            logger.error(errorMessage);
            // The half-built server socket is released before the wrapped exception, with the
            // original as its cause, is thrown.
            server.cleanup();
            IOException ioe = new IOException(errorMessage);
            ioe.initCause(e);
            throw ioe;
        }
        logger.fine(this + " : Started ");
    }

    /**
     * Restarts the <code>PeerListener</code>.
     * 
     * @throws IOException
     *             if something goes wrong.
     */
    @Override
    public void restart() throws IOException {
        // The old server socket is released before a new one is built from the same fields.
        if (null != server) {
            server.cleanup();
        }

        server = new SCTPServerSocket();
        try {
            if (localAddrs != null && localAddrs.size() > 0) {
                server.open(localAddrs.get(0), port, numOutStreams, maxInStreams, maxAttempts, maxInitTimeout, rtoInitial, rtoMax, rtoMin, asocMaxRxt, cookieLife, hbInterval, pathMaxRxt, sendBufferSize, receiveBufferSize, null);

                for (int i = 1; i < localAddrs.size(); i++) {
                    server.addLocalAddress(localAddrs.get(i));
                }
            } else {
                server.open(null, port, numOutStreams, maxInStreams, maxAttempts, maxInitTimeout, rtoInitial, rtoMax, rtoMin, asocMaxRxt, cookieLife, hbInterval, pathMaxRxt, sendBufferSize, receiveBufferSize, null);
            }
            server.listen(backlog);
            connected = true;
            logger.fine("Restarted " + server);

        } catch (IOException e) {
            // Unlike the constructor, this rethrows the original exception unwrapped and logs
            // nothing.
            server.cleanup();
            throw e;
        }
    }

    /**
     * Closes this <code>PeerListener</code>.
     * 
     * @throws IOException
     *             if something goes wrong.
     */
    @Override
    public void close() throws IOException {
        logger.fine("Closing " + server);
        // Cleared before closing, so the accept failure this causes in run is not logged as an
        // error and does not trigger a second close or a disconnect notice.
        connected = false;
        server.close();
    }

    @Override
    public void run() {
        logger.fine("Running listner for: " + server);

        // Example: a stack with hash code 7 gives "diamstack=DiamStack-7,listner=SctpListener"
        // before the server appends its own part.
        this.setupMeasurment("diamstack=DiamStack-" + myDiameterStack.hashCode());

        AbstractConnection conn;
        // The loop breaks on the first IOException, such as accept failing once close has shut the
        // server socket.
        while (true) {
            try {
                conn = accept();
                // Each accepted connection first answers to a CERReceiver built around the stack
                // and peer acceptor; it is then named after itself and started at top priority.
                conn.setConnectionListener(new CERReceiver(myDiameterStack, conn, peerAcceptor));
                conn.setName(conn.toString());
                conn.setPriority(Thread.MAX_PRIORITY);
                conn.start();
            } catch (IOException e) {
                // When close has cleared the flag, the failure was expected and goes unlogged.
                if (connected) {
                    logger.error("IO Exception on " + server + ": " + e);
                }
                break;
            }
        }
        // A flag that is still set means the socket failed without close being called, so the
        // listener closes itself and tells the peer acceptor it is gone.
        if (connected) {
            try {
                close();
            } catch (IOException e) {
                logger.exception("SCTP Listener could not be closed");
            }
            peerAcceptor.listenerDisconnected(this);

        }
        // Cleanup runs whether or not close was called.
        try {
            if (null != server)
                server.cleanup();
        } catch (SocketException e) {
            logger.exception("Socket cleanup, got: " + e);
        }

        logger.fine("Stopping listner for: " + server);
    }

    @Override
    public String toString() {
        return "PeerListener-" + server;
    }

    @Override
    protected AbstractConnection accept() throws IOException {
        // The accepted socket already carries a selector sized for its association; the connection
        // starts with a null listener, which run replaces.
        SCTPSocket newSocket = server.accept();
        return new SctpConnection(myDiameterStack, newSocket, null);
    }

    @Override
    public String setupMeasurment(String prefix) {
        // Adds the listener's class name and passes the result on, so the server socket appends
        // its own hash-keyed part.
        prefix += ",listner=" + this.getClass().getSimpleName();
        if (server != null)
            server.setupMeasurment(prefix);
        return prefix;
    }
}
