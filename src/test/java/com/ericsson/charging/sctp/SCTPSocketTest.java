/*
 * Exercises SCTPServerSocket and SCTPSocket over the loopback address: binding, listening,
 * connecting, sending on chosen or selector-picked streams, reading back addresses and options,
 * failure exceptions, releasing blocked calls, and JMX registration. Every socket made by the
 * helpers, accepted ones included, goes into sockets, and cleanup releases each after every test.
 * Servers and clients bind port 0 and learn the real port through port(), so tests do not depend
 * on fixed ports.
 */
package com.ericsson.charging.sctp;

import static org.junit.Assert.*;

import com.ericsson.pps.diameter.rfcapi.util.measuring.Measurable;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import org.junit.After;
import org.junit.Test;

public class SCTPSocketTest {
  private static final InetAddress LOCALHOST = InetAddress.getLoopbackAddress();
  /**
   * Holds both server and client sockets; cleanup tells them apart by type.
   */
  private final List<Object> sockets = new ArrayList<>();

  private SCTPServerSocket server(InetAddress address, int port, int maxInStreams) throws IOException {
    SCTPServerSocket server = new SCTPServerSocket();
    sockets.add(server);
    // Port 0 leaves the choice to the stack; maxInStreams caps how many streams a connecting
    // client can send on, and the selector is null.
    server.open(address, port, 10, maxInStreams, 4, 60000, 3000, 60000, 1000, 10, 60000, 30000, 5, -1, -1, null);
    return server;
  }

  private SCTPSocket client(int numOutStreams, SCTPStreamSelector selector) throws IOException {
    SCTPSocket client = new SCTPSocket();
    sockets.add(client);
    // The client binds LOCALHOST on port 0 and accepts 3 inbound streams; numOutStreams is what it
    // requests for sending.
    client.open(LOCALHOST, 0, numOutStreams, 3, 4, 60000, 3000, 60000, 1000, 10, 60000, 30000, 5, -1, -1, selector);
    return client;
  }

  private static int port(SCTPServerSocket server) throws IOException {
    // Reads the port the server actually got from its first local address.
    return server.getLocalSocketAdresses()[0].getPort();
  }

  /** A listening server and a client connected to it; returns the accepted socket. */
  private SCTPSocket connect(SCTPSocket client, SCTPServerSocket server) throws IOException {
    // listen must come before connect, or the connect is refused; accept then returns the
    // association the connect made.
    server.listen(5);
    client.connect(LOCALHOST, port(server));
    SCTPSocket accepted = server.accept();
    sockets.add(accepted);
    return accepted;
  }

  /**
   * Collects the stream number of each of the next messages in arrival order.
   */
  private static List<Integer> streamsOf(SCTPSocket receiver, int messages) throws IOException {
    List<Integer> streams = new ArrayList<>();
    for (int i = 0; i < messages; i++)
      streams.add(receiver.receive().getStreamNumber());
    return streams;
  }

  @After
  public void cleanup() throws IOException {
    // Accepted sockets are listed too, so they are released along with the client and server.
    for (Object socket : sockets) {
      if (socket instanceof SCTPSocket)
        ((SCTPSocket) socket).cleanup();
      else
        ((SCTPServerSocket) socket).cleanup();
    }
  }

  @Test
  public void sendArrivesOnItsStreamWithItsPpid() throws IOException {
    SCTPSocket client = client(5, null);
    SCTPSocket accepted = connect(client, server(LOCALHOST, 0, 10));
    // send returns the number of bytes sent, 3 for "CER".
    assertEquals(3, client.send("CER".getBytes(), 46, 3));
    SCTPPayloadData data = accepted.receive();
    assertEquals("CER", new String(data.getUserData()));
    assertEquals(3, data.getStreamNumber());
    assertEquals(46, data.getPpid());
    // A 100000-byte message must arrive as one whole message through receiveData, not in pieces.
    accepted.send(new byte[100000], 46, 0);
    assertEquals(100000, client.receiveData().length);
  }

  @Test
  public void acceptedSelectorIsSizedToTheAssociation() throws IOException {
    SCTPSocket client = client(5, null);
    SCTPSocket accepted = connect(client, server(LOCALHOST, 0, 10));
    // the server asked for 10 outbound streams; the client takes 3 inbound
    assertEquals(3, accepted.getNumOutStreams());
    assertEquals(5, accepted.getNumInStreams());
    // Sends without a stream use the round-robin selector over the 3 outbound streams, so the
    // fourth send wraps back to stream 0.
    for (int i = 0; i < 4; i++)
      accepted.send(new byte[] { 1 });
    assertEquals(Arrays.asList(0, 1, 2, 0), streamsOf(client, 4));
  }

  @Test
  public void sendsWithoutStreamGoRoundRobinOverNegotiatedStreams() throws IOException {
    SCTPSocket client = client(5, null);
    SCTPSocket accepted = connect(client, server(LOCALHOST, 0, 2));
    // The server accepts only 2 inbound streams, so the client's request for 5 outbound streams
    // comes down to 2.
    assertEquals(2, client.getNumOutStreams());
    // A send with a ppid but no stream still takes the next selector stream, so the three sends
    // land on 0, 1, 0.
    client.send(new byte[] { 1 }, 46);
    client.send(new byte[] { 1 });
    client.send(new byte[] { 1 });
    assertEquals(Arrays.asList(0, 1, 0), streamsOf(accepted, 3));

    // Always picks the highest negotiated stream; newInstance returns this, so the connected
    // socket sizes and uses this same object.
    SCTPStreamSelector lastStream = new SCTPStreamSelector() {
      private int numStreams;

      public void setNumStreams(int numStreams) {
        this.numStreams = numStreams;
      }

      public int getNextStream() {
        return numStreams - 1;
      }

      public SCTPStreamSelector newInstance() {
        return this;
      }
    };
    SCTPSocket chosen = client(5, lastStream);
    SCTPSocket accepted2 = connect(chosen, server(LOCALHOST, 0, 2));
    chosen.send(new byte[] { 1 });
    chosen.send(new byte[] { 1 });
    // With 2 negotiated streams the selector returns 2 - 1 = 1 for every send.
    assertEquals(Arrays.asList(1, 1), streamsOf(accepted2, 2));
  }

  @Test
  public void addressesAndOptionsReadBack() throws IOException {
    SCTPSocket client = client(5, null);
    SCTPServerSocket server = server(LOCALHOST, 0, 10);
    SCTPSocket accepted = connect(client, server);
    InetSocketAddress clientAddress = client.getLocalSocketAdresses()[0];
    assertEquals(LOCALHOST, clientAddress.getAddress());
    assertArrayEquals(new InetSocketAddress[] { new InetSocketAddress(LOCALHOST, port(server)) }, client.getRemoteSocketAdresses());
    // The accepted socket's peer is the client's own local address, port included.
    assertArrayEquals(new InetSocketAddress[] { clientAddress }, accepted.getRemoteSocketAdresses());
    client.setSctpNoDelay(true);
    assertTrue(client.getSctpNoDelay());
    client.setSctpNoDelay(false);
    assertFalse(client.getSctpNoDelay());
    // Buffer sizes must read back exactly as set.
    server.setSendBufferSize(100000);
    server.setReceiveBufferSize(120000);
    assertEquals(100000, server.getSendBufferSize());
    assertEquals(120000, server.getReceiveBufferSize());

    // An IPv6 loopback server gains the IPv4 loopback on the same port and then loses it again.
    SCTPServerSocket v6 = server(InetAddress.getByName("::1"), 0, 10);
    InetSocketAddress added = new InetSocketAddress(LOCALHOST, port(v6));
    v6.addLocalAddress(LOCALHOST);
    assertTrue(Arrays.asList(v6.getLocalSocketAdresses()).contains(added));
    v6.removeLocalAddress(LOCALHOST);
    assertFalse(Arrays.asList(v6.getLocalSocketAdresses()).contains(added));
  }

  @Test
  public void failuresSurfaceAsExceptions() throws Exception {
    SCTPServerSocket server = server(LOCALHOST, 0, 10);
    try {
      // A second server on the first server's port must fail with BindException.
      server(LOCALHOST, port(server), 10);
      fail("bound a busy port");
    } catch (BindException expected) {
    }
    try {
      server.addLocalAddress(InetAddress.getByName("127.0.0.2"));
      fail("bound an address that is not this machine's");
    } catch (BindException expected) {
    }
    try {
      // The server was opened but never listened, so the connect is refused.
      client(5, null).connect(LOCALHOST, port(server));
      fail("connected where nothing listens");
    } catch (ConnectException expected) {
    }
  }

  @Test
  public void closeReleasesBlockedAcceptAndReceive() throws Exception {
    SCTPServerSocket server = server(LOCALHOST, 0, 10);
    SCTPSocket accepted = connect(client(5, null), server);
    ExecutorService threads = Executors.newCachedThreadPool();
    // accept and receive block on pool threads; the 200 ms sleep gives both time to start waiting
    // before the closes.
    Future<?> accepting = threads.submit(server::accept);
    Future<?> receiving = threads.submit(accepted::receive);
    Thread.sleep(200);
    server.close();
    accepted.close();
    for (Future<?> blocked : Arrays.asList(accepting, receiving)) {
      try {
        // Each blocked call must end within 5 seconds, and with an IOException rather than a
        // normal return.
        blocked.get(5, TimeUnit.SECONDS);
        fail("returned normally");
      } catch (ExecutionException e) {
        assertTrue(e.getCause() instanceof IOException);
      }
    }
    threads.shutdown();
  }

  @Test
  public void measurementFollowsSetupTeardownAndCleanup() throws Exception {
    MBeanServer beans = ManagementFactory.getPlatformMBeanServer();
    SCTPServerSocket server = server(LOCALHOST, 0, 10);
    // Opening registers the server under a default name built from its hash code, before
    // setupMeasurment is called.
    ObjectName first = new ObjectName(Measurable.DOMAIN + ":type=SCTPServerSockets," + server.hashCode() + "=SCTPServerSocket-" + server.hashCode());
    assertEquals("OPEN", beans.getAttribute(first, "State"));
    String prefix = server.setupMeasurment("diamstack=test");
    // setupMeasurment returns the full key list, which makes up the new name in DOMAIN.
    ObjectName second = new ObjectName(Measurable.DOMAIN + ":" + prefix);
    assertFalse(beans.isRegistered(first));
    assertTrue(beans.isRegistered(second));
    server.teardownMeasurment();
    assertFalse(beans.isRegistered(second));

    server.setupMeasurment("diamstack=test");
    // cleanup must also remove a registration that is still active.
    server.cleanup();
    assertFalse(beans.isRegistered(second));
  }
}
