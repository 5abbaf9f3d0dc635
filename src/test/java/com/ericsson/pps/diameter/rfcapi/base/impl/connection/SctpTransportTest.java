/*
 * Drives the SCTP Diameter transport end to end over loopback, with the test itself acting as the
 * PeerAcceptor. Before each test, a probe server finds a free port and an SctpListener is started
 * on it. Clients are SctpConnection threads whose messages land in clientReceived; an accepted
 * connection's first message must be a CER, after which cerReceived switches it to serverReceived
 * and queues it in cerConnections. Tests cover connection settings, multihoming bind failures, CER
 * gating, whole and malformed messages, listener restart, JMX names and cleanup.
 */
package com.ericsson.pps.diameter.rfcapi.base.impl.connection;

import static org.junit.Assert.*;

import com.ericsson.charging.sctp.SCTPServerSocket;
import com.ericsson.charging.sctp.SCTPSocket;
import com.ericsson.pps.diameter.rfcapi.base.DiameterStack;
import com.ericsson.pps.diameter.rfcapi.base.impl.connection.sctp.SctpConnection;
import com.ericsson.pps.diameter.rfcapi.base.impl.connection.sctp.SctpListener;
import com.ericsson.pps.diameter.rfcapi.base.impl.connection.sctp.Version;
import com.ericsson.pps.diameter.rfcapi.base.impl.peer.PeerAcceptor;
import com.ericsson.pps.diameter.rfcapi.base.impl.peer.PeerListener;
import com.ericsson.pps.diameter.rfcapi.util.measuring.Measurable;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SctpTransportTest implements PeerAcceptor {
    private static final InetAddress LOCALHOST = InetAddress.getLoopbackAddress();
    private static final MBeanServer BEANS = ManagementFactory.getPlatformMBeanServer();
    /**
     * A 24-byte header with command code 257 and the request flag 0x80, which CERReceiver accepts
     * as a CER.
     */
    private static final byte[] CER = message(24, 257, 0x80);
    private final DiameterStack stack = new DiameterStack();
    /**
     * Accepted connections whose CER reached the acceptor, in arrival order.
     */
    private final BlockingQueue<AbstractConnection> cerConnections = new LinkedBlockingQueue<>();
    private final BlockingQueue<byte[]> serverReceived = new LinkedBlockingQueue<>();
    private final BlockingQueue<byte[]> clientReceived = new LinkedBlockingQueue<>();
    /**
     * Counts listenerDisconnected calls; a deliberate close must leave it at 0.
     */
    private final AtomicInteger disconnected = new AtomicInteger();
    /**
     * Every connection made, closed in stop.
     */
    private final List<AbstractConnection> connections = new ArrayList<>();
    private int port;
    private SctpListener listener;

    @Override
    public void cerReceived(AbstractConnection connection, byte[] cer) {
        // Later messages on this connection go to serverReceived instead of the CER check.
        connection.setConnectionListener(serverReceived::add);
        cerConnections.add(connection);
    }

    @Override
    public void listenerDisconnected(PeerListener listener) {
        disconnected.incrementAndGet();
    }

    /** A Diameter header of the given length, command code and flags, padded with zeros. */
    private static byte[] message(int length, int commandCode, int flags) {
        // At least 8 bytes so the flags and command code fit; e.g. message(24, 257, 0x80) yields
        // 24 bytes with 0, 0, 24 in bytes 1 to 3, 0x80 in byte 4, and 0, 1, 1 in bytes 5 to 7.
        byte[] m = new byte[Math.max(length, 8)];
        m[0] = 1;
        m[1] = (byte) (length >> 16);
        m[2] = (byte) (length >> 8);
        m[3] = (byte) length;
        m[4] = (byte) flags;
        m[5] = (byte) (commandCode >> 16);
        m[6] = (byte) (commandCode >> 8);
        m[7] = (byte) commandCode;
        return m;
    }

    private SctpListener listen(int port) throws IOException {
        // Binds only LOCALHOST on the given port and reports to this test.
        return new SctpListener(stack, port, new ArrayList<>(Arrays.asList(LOCALHOST)), 10, 10, 4, 60000, 3000, 60000, 1000, 10, 60000, 30000, 5, -1, -1, this);
    }

    private SctpConnection connect(InetAddress... localAddresses) throws IOException {
        // Connects to the listener's port from the given local addresses, local port 0, and starts
        // the read thread.
        SctpConnection c = new SctpConnection(stack, LOCALHOST, port, new ArrayList<>(Arrays.asList(localAddresses)), 0, 10, 10, 4, 60000, 3000, 60000, 1000, 10, 60000, 30000, 5, -1, -1, clientReceived::add);
        connections.add(c);
        c.start();
        return c;
    }

    /** A client whose CER has reached the acceptor; returns the accepted connection. */
    private AbstractConnection accepted(SctpConnection client) throws Exception {
        // The CER must reach the acceptor within 5 seconds, or the test fails.
        client.sendMessage(CER);
        AbstractConnection accepted = cerConnections.poll(5, TimeUnit.SECONDS);
        assertNotNull("no CER reached the acceptor", accepted);
        connections.add(accepted);
        return accepted;
    }

    @Before
    public void startListener() throws IOException {
        // Opens a server on port 0 only to learn a free port, then releases it for the listener.
        SCTPServerSocket probe = new SCTPServerSocket();
        probe.open(LOCALHOST, 0, 1, 1, 4, 60000, 3000, 60000, 1000, 10, 60000, 30000, 5, -1, -1, null);
        port = probe.getLocalSocketAdresses()[0].getPort();
        probe.cleanup();
        listener = listen(port);
        listener.start();
    }

    @After
    public void stop() throws Exception {
        // Connections close before the listener, and the multihoming property is cleared so later
        // tests see the default.
        for (AbstractConnection c : connections)
            c.close();
        listener.close();
        listener.join(5000);
        System.clearProperty("ignoreMultihomingProblem");
    }

    @Test
    public void connectsWithFixedAndExplicitSettings() throws Exception {
        // The short constructor must connect with built-in settings just as the explicit one does.
        SctpConnection fixed = new SctpConnection(stack, LOCALHOST, port, clientReceived::add);
        connections.add(fixed);
        fixed.start();
        accepted(fixed);
        accepted(connect(LOCALHOST));
    }

    @Test
    public void secondaryAddressThatFailsToBindFailsUnlessIgnored() throws Exception {
        InetAddress notThisMachine = InetAddress.getByName("127.0.0.2");
        try {
            // A secondary address that cannot be bound makes the connection fail with
            // BindException.
            connect(LOCALHOST, notThisMachine);
            fail("connected with an address that is not this machine's");
        } catch (BindException expected) {
        }
        // With ignoreMultihomingProblem set, the same bind failure no longer stops the connection.
        System.setProperty("ignoreMultihomingProblem", "true");
        assertTrue(connect(LOCALHOST, notThisMachine).isConnected());
    }

    @Test
    public void failedConnectReleasesTheSocket() throws Exception {
        ObjectName clientSockets = new ObjectName(Measurable.DOMAIN + ":type=SCTPClientSockets,*");
        // A failed connect must leave no SCTPClientSockets registration behind, so the count
        // before and after must match.
        int before = BEANS.queryNames(clientSockets, null).size();
        listener.close();
        listener.join(5000);
        try {
            connect(LOCALHOST);
            fail("connected where nothing listens");
        } catch (ConnectException expected) {
        }
        assertEquals(before, BEANS.queryNames(clientSockets, null).size());
    }

    @Test
    public void cerReachesTheAcceptorAndAnythingElseClosesTheConnection() throws Exception {
        AbstractConnection accepted = accepted(connect(LOCALHOST));
        assertTrue(accepted instanceof SctpConnection);
        assertTrue(accepted.isAlive());

        // A CER code without the request flag, and a request with another code; each must make the
        // server close the connection, which ends the client's thread.
        for (byte[] notCer : Arrays.asList(message(20, 257, 0), message(20, 280, 0x80))) {
            SctpConnection other = connect(LOCALHOST);
            other.sendMessage(notCer);
            other.join(5000);
            assertFalse(other.isConnected());
        }
        // Neither rejected message may reach the acceptor.
        assertNull(cerConnections.poll(100, TimeUnit.MILLISECONDS));
    }

    @Test
    public void messagesArriveWholeBothWaysAndMalformedOnesAreDropped() throws Exception {
        SctpConnection client = connect(LOCALHOST);
        AbstractConnection accepted = accepted(client);
        byte[] request = message(100000, 272, 0x80);
        client.sendMessage(request);
        assertArrayEquals(request, serverReceived.poll(5, TimeUnit.SECONDS));
        byte[] answer = message(40, 272, 0);
        accepted.sendMessage(answer);
        accepted.sendMessage(answer);
        assertArrayEquals(answer, clientReceived.poll(5, TimeUnit.SECONDS));
        // Two 40-byte answers make 80 sent bytes on the accepted connection.
        assertEquals(80, accepted.sentBytes.get());

        // These three are dropped without closing the connection, as the following request must
        // still arrive unchanged.
        client.sendMessage(new byte[3]);
        client.sendMessage(message(10, 272, 0x80));
        // Claims 100 bytes but carries 20, which receiveMessage rejects.
        client.sendMessage(Arrays.copyOf(message(100, 272, 0x80), 20));
        client.sendMessage(request);
        assertArrayEquals(request, serverReceived.poll(5, TimeUnit.SECONDS));
        assertTrue(accepted.isConnected());
    }

    @Test
    public void receiveWithNoPayloadEndsTheConnection() throws Exception {
        // A socket whose receiveData returns null; run is called on this thread and must end with
        // the connection closed.
        SctpConnection empty = new SctpConnection(stack, new SCTPSocket() {
            @Override
            public byte[] receiveData() {
                return null;
            }
        }, clientReceived::add);
        empty.run();
        assertFalse(empty.isConnected());
    }

    @Test
    public void peerDetails() throws Exception {
        SctpConnection client = connect(LOCALHOST);
        assertEquals(LOCALHOST, client.getRemoteAddress());
        assertEquals(port, client.getRemotePort());
        // The loopback address must resolve to the name "localhost".
        assertEquals("localhost", client.getHostName());
        client.close();
        // Once closed, the remote port reads as -1.
        assertEquals(-1, client.getRemotePort());
    }

    @Test
    public void listenerFailsOnBusyPortClosesQuietlyAndRestarts() throws Exception {
        try {
            listen(port);
            fail("bound a busy port");
        } catch (IOException e) {
            // The bind failure message must name the address and port.
            assertTrue(e.getMessage(), e.getMessage().contains("127.0.0.1:" + port));
        }
        listener.close();
        listener.join(5000);
        assertFalse(listener.isAlive());
        // A deliberate close must not be reported to the acceptor as a listener failure.
        assertEquals(0, disconnected.get());
        // restart must listen on the same port again, so a new client can connect.
        listener.restart();
        assertTrue(connect(LOCALHOST).isConnected());
    }

    @Test
    public void measurementNamesNestAndGoAway() throws Exception {
        String stackKey = "diamstack=DiamStack-" + stack.hashCode();
        // The listener registers under the stack key with the key listner=SctpListener on its own
        // thread, so the loop polls for up to 5 seconds (50 × 100 ms).
        ObjectName listenerNames = new ObjectName(Measurable.DOMAIN + ":" + stackKey + ",listner=SctpListener,*");
        for (int i = 0; i < 50 && BEANS.queryNames(listenerNames, null).isEmpty(); i++)
            Thread.sleep(100);
        assertEquals(1, BEANS.queryNames(listenerNames, null).size());

        SctpConnection client = connect(LOCALHOST);
        String prefix = client.setupMeasurment(stackKey);
        ObjectName connection = new ObjectName(Measurable.DOMAIN + ":" + prefix);
        ObjectName connectionAndSocket = new ObjectName(Measurable.DOMAIN + ":" + prefix + ",*");
        client.sendMessage(CER);
        assertEquals(24L, BEANS.getAttribute(connection, "SentBytes"));
        // Two names sit under the prefix: the connection itself and its socket nested beneath it.
        assertEquals(2, BEANS.queryNames(connectionAndSocket, null).size());
        client.teardownMeasurment();
        assertFalse(BEANS.isRegistered(connection));
        // Teardown removes both names.
        assertEquals(0, BEANS.queryNames(connectionAndSocket, null).size());

        client.setupMeasurment(stackKey);
        client.close();
        client.join(5000);
        listener.close();
        listener.join(5000);
        // Closing the connection and then the listener must remove their registrations without any
        // explicit teardown.
        assertEquals(0, BEANS.queryNames(connectionAndSocket, null).size());
        assertEquals(0, BEANS.queryNames(listenerNames, null).size());
    }

    @Test
    public void versionLines() {
        assertEquals("1.0.0", Version.getCSDKPackageVersion());
        assertEquals("usrsctp 0.9.5", Version.getSctpVersion());
    }
}
