/*
 * Wraps one native usrsctp socket handle behind Java calls. open0 creates the handle, and every
 * later operation runs through call, which holds the read lock while handing so to a static native
 * method. cleanup takes the write lock to free the handle once no call is in flight. The volatile
 * state field follows the socket through OPEN, LISTEN, CONNECT, ERROR and CLOSED and is read
 * across threads, so close can stop an accept that is polling. The expected order is open, then
 * listen and accept or connect, then send and receive, then close and cleanup; setupMeasurment
 * exposes state, stream counts and options as JMX attributes.
 */
package com.ericsson.charging.sctp;

import com.ericsson.pps.diameter.rfcapi.util.measuring.Measurable;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.LockSupport;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import javax.management.ObjectName;

/**
 * An SCTP socket on usrsctp, the user-space SCTP stack that runs over UDP (src/main/c). usrsctp
 * starts once per process on the UDP port of the system property sctp.udp.port (default 9899),
 * and every socket names that same port as its peer's.
 */
public class NativeSCTPSocket implements Measurable {
  /**
   * Option codes handed to setOption0 and getOption0 to pick which socket option is written or
   * read.
   */
  private static final int NODELAY = 0, SNDBUF = 1, RCVBUF = 2;
  /**
   * Pause between accept polls: 10,000,000 ns is 10 ms, so a waiting accept notices a close within
   * about that long plus one accept0 call.
   */
  private static final long ACCEPT_POLL_NANOS = 10_000_000;

  static {
    // Runs once when the class is initialised, before any instance exists, so the library is
    // loaded and the stack started before the first native call; if either throws, the class fails
    // to initialise and cannot be used.
    System.loadLibrary("sctpjni");
    init0(Integer.getInteger("sctp.udp.port", 9899));
  }

  /** The native socket, 0 before open and after cleanup; calls hold the read lock. */
  private long so;
  /**
   * Native calls share the read lock, while open and cleanup take the write lock to change so, so
   * cleanup cannot free a handle while a call is still using it.
   */
  private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
  /**
   * Volatile because the polling loop in accept and the error handling in receive read it while
   * other threads change it in close or connect.
   */
  private volatile SocketState state = SocketState.CLOSED;
  /**
   * Name of the current JMX registration, or null when none; only touched inside the synchronized
   * setup and teardown methods.
   */
  private ObjectName measurement;

  public NativeSCTPSocket() {
  }

  /**
   * Wraps a handle returned by accept0; the association already exists, so the socket starts in
   * CONNECT instead of CLOSED.
   */
  private NativeSCTPSocket(long so) {
    this.so = so;
    this.state = SocketState.CONNECT;
  }

  private interface Call<T, E extends IOException> {
    T on(long so) throws E;
  }

  /**
   * Read locks are shared, so calls from several threads run at once; so is read after the lock is
   * taken, so the lambda sees the value open or cleanup last stored.
   */
  private <T, E extends IOException> T call(Call<T, E> call) throws E {
    lock.readLock().lock();
    try {
      return call.on(so);
    } finally {
      lock.readLock().unlock();
    }
  }

  public void open(InetAddress primLocalAddr, int localPort, int numOutStreams, int maxInStreams, int maxAttempts, int maxInitTimeout, int rtoInit, int rtoMax, int rtoMin, int asocMaxRxt, int cookieLife, int hbInterval,
      int pathMaxRxt, int sendBufferSize, int receiveBufferSize) throws IOException {
    // open0 takes all settings as one array, so each value's position, not its name, decides which
    // setting it becomes.
    int[] params = { numOutStreams, maxInStreams, maxAttempts, maxInitTimeout, rtoInit, rtoMax, rtoMin, asocMaxRxt, cookieLife, hbInterval, pathMaxRxt, sendBufferSize, receiveBufferSize };
    // A null primLocalAddr is passed to open0 as a null array.
    long opened = open0(primLocalAddr == null ? null : primLocalAddr.getAddress(), localPort, params);
    // Storing the new handle under the write lock waits for any call still running on the previous
    // value of so.
    lock.writeLock().lock();
    so = opened;
    lock.writeLock().unlock();
    // OPEN is set only after the handle is stored, so a failing open0 leaves the state unchanged.
    state = SocketState.OPEN;
  }

  public void addLocalAddress(InetAddress address) throws BindException {
    // The last argument picks the direction: true adds the address to the socket's bound set, and
    // removeLocalAddress passes false to take it out.
    call(so -> { bindx0(so, address.getAddress(), true); return null; });
  }

  public void removeLocalAddress(InetAddress address) throws BindException {
    call(so -> { bindx0(so, address.getAddress(), false); return null; });
  }

  public void listen(int backlog) throws IOException {
    call(so -> { listen0(so, backlog); return null; });
    // LISTEN is set only after listen0 succeeds; accept's loop keeps waiting only while the state
    // stays LISTEN.
    state = SocketState.LISTEN;
  }

  /** Waits for an association until one comes or close is called. */
  public NativeSCTPSocket accept() throws IOException {
    // The read lock is held for the whole wait, so cleanup's write lock blocks until this loop
    // ends; close changes state first, which makes the loop throw on its next check.
    return call(so -> {
      long accepted;
      // accept0 returns 0 while no association is ready; each zero leads to a state check and a 10
      // ms park before asking again.
      while ((accepted = accept0(so)) == 0) {
        if (state != SocketState.LISTEN)
          throw new SocketException("Socket closed: " + state);
        LockSupport.parkNanos(ACCEPT_POLL_NANOS);
      }
      return new NativeSCTPSocket(accepted);
    });
  }

  public void connect(InetAddress primRemoteAddr, int port) throws IOException {
    try {
      // A failed connect0 marks the socket ERROR and rethrows, so callers and the State attribute
      // both see the failure.
      call(so -> { connect0(so, primRemoteAddr.getAddress(), port); return null; });
      state = SocketState.CONNECT;
    } catch (IOException e) {
      state = SocketState.ERROR;
      throw e;
    }
  }

  public int send(byte[] userData, int ppid, int streamNumber) throws IOException {
    return call(so -> send0(so, userData, ppid, streamNumber));
  }

  /** One whole message; an IOException once the association has ended. */
  public SCTPPayloadData receive() throws IOException {
    try {
      // An IOException here means the association ended; after a deliberate close the state stays
      // CLOSED, otherwise it becomes ERROR.
      return call(NativeSCTPSocket::receive0);
    } catch (IOException e) {
      if (state != SocketState.CLOSED)
        state = SocketState.ERROR;
      throw e;
    }
  }

  public InetSocketAddress[] getLocalSocketAdresses() throws IOException {
    return addresses(false);
  }

  public InetSocketAddress[] getRemoteSocketAdresses() throws IOException {
    return addresses(true);
  }

  private InetSocketAddress[] addresses(boolean peer) throws IOException {
    // addresses0 packs entries back to back: a length byte, that many address bytes, then a
    // two-byte big-endian port.
    byte[] b = call(so -> addresses0(so, peer));
    List<InetSocketAddress> addresses = new ArrayList<>();
    for (int i = 0; i < b.length; i += b[i] + 3) {
      int port = (b[i + b[i] + 1] & 0xff) << 8 | b[i + b[i] + 2] & 0xff;
      // getByAddress accepts only 4- or 16-byte slices and throws UnknownHostException, an
      // IOException, for any other length.
      addresses.add(new InetSocketAddress(InetAddress.getByAddress(Arrays.copyOfRange(b, i + 1, i + 1 + b[i])), port));
    }
    return addresses.toArray(new InetSocketAddress[0]);
  }

  public void setSctpNoDelay(boolean on) throws SocketException {
    // The flag is stored as 1 or 0, and getSctpNoDelay treats any non-zero value as on.
    setOption(NODELAY, on ? 1 : 0);
  }

  public boolean getSctpNoDelay() throws SocketException {
    return getOption(NODELAY) != 0;
  }

  public void setSendBufferSize(int size) throws SocketException {
    setOption(SNDBUF, size);
  }

  public int getSendBufferSize() throws SocketException {
    return getOption(SNDBUF);
  }

  public void setReceiveBufferSize(int size) throws SocketException {
    setOption(RCVBUF, size);
  }

  public int getReceiveBufferSize() throws SocketException {
    return getOption(RCVBUF);
  }

  private void setOption(int option, int value) throws SocketException {
    call(so -> { setOption0(so, option, value); return null; });
  }

  private int getOption(int option) throws SocketException {
    return call(so -> getOption0(so, option));
  }

  public int getNumOutStreams() throws SocketException {
    return call(so -> streams0(so, true));
  }

  public int getNumInStreams() throws SocketException {
    return call(so -> streams0(so, false));
  }

  /** Releases a thread blocked in accept or receive, which then gets an IOException. */
  public void close() throws SocketException {
    // State changes before shutdown0, so a receive failing on the shutdown keeps CLOSED instead of
    // ERROR, and a polling accept throws on its next check.
    state = SocketState.CLOSED;
    call(so -> { shutdown0(so); return null; });
  }

  /** Closes, waits until no other thread is inside the socket, then releases it. */
  public void cleanup() throws SocketException {
    // close comes first so that blocked accept and receive calls leave and drop their read locks;
    // otherwise the write lock below would wait on them forever.
    close();
    teardownMeasurment();
    lock.writeLock().lock();
    try {
      // A handle of 0 means the socket was never opened or has already been freed, so a second
      // cleanup skips close0.
      if (so != 0)
        close0(so);
      so = 0;
    } finally {
      lock.writeLock().unlock();
    }
  }

  public String toString() {
    return getClass().getSimpleName() + "[" + state + " " + describe(false) + " -> " + describe(true) + "]";
  }

  private String describe(boolean peer) {
    try {
      // Address failures, for example on a socket that is not yet open, show as "[]" so that
      // toString does not throw an IOException.
      return Arrays.toString(addresses(peer));
    } catch (IOException e) {
      return "[]";
    }
  }

  public synchronized String setupMeasurment(String prefix) {
    // Each attribute is read live when queried: all but State go through call and take the read
    // lock. register first drops any earlier registration held in measurement.
    measurement = Measurable.register(measurement, prefix, Map.<String, Callable<?>>of(
        "State", () -> state.name(),
        "NumOutStreams", this::getNumOutStreams,
        "NumInStreams", this::getNumInStreams,
        "SctpNoDelay", this::getSctpNoDelay,
        "SendBufferSize", this::getSendBufferSize,
        "ReceiveBufferSize", this::getReceiveBufferSize));
    return prefix;
  }

  public synchronized void teardownMeasurment() {
    Measurable.unregister(measurement);
    measurement = null;
  }

  private static native void init0(int udpPort);

  private static native long open0(byte[] address, int port, int[] params) throws IOException;

  private static native void bindx0(long so, byte[] address, boolean add) throws BindException;

  private static native void listen0(long so, int backlog) throws SocketException;

  private static native long accept0(long so) throws SocketException;

  private static native void connect0(long so, byte[] address, int port) throws IOException;

  private static native int send0(long so, byte[] data, int ppid, int stream) throws IOException;

  private static native SCTPPayloadData receive0(long so) throws IOException;

  private static native byte[] addresses0(long so, boolean peer) throws SocketException;

  private static native int getOption0(long so, int option) throws SocketException;

  private static native void setOption0(long so, int option, int value) throws SocketException;

  private static native int streams0(long so, boolean out) throws SocketException;

  private static native void shutdown0(long so) throws SocketException;

  private static native void close0(long so);
}
