/*
 * Wraps a native SCTP socket as a listening endpoint. Callers open it with association parameters,
 * can bind extra local addresses, call listen, and then accept associations. Each accepted
 * association comes back as an SCTPSocket with its own stream selector. Most methods pass straight
 * through to the native socket, and measurement registration is forwarded to it as well.
 */
package com.ericsson.charging.sctp;

import com.ericsson.pps.diameter.rfcapi.util.measuring.Measurable;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;

public class SCTPServerSocket implements Measurable {
  /**
   * Native socket that every operation delegates to; it is created once and never replaced.
   */
  private final NativeSCTPSocket impl;
  /**
   * Template selector that accept copies for each new association.
   */
  private SCTPStreamSelector streamSelector;

  public SCTPServerSocket() throws SocketException {
    this(null);
  }

  public SCTPServerSocket(SCTPStreamSelector streamSelector) throws SocketException {
    impl = new NativeSCTPSocket();
    this.streamSelector = streamSelector;
    setupMeasurment("type=SCTPServerSockets");
  }

  public void cleanup() throws SocketException {
    teardownMeasurment();
    impl.cleanup();
  }

  public void open(InetAddress primLocalAddr, int localPort, int numOutStreams, int maxInStreams, int maxAttempts, int maxInitTimeout, int rtoInit, int rtoMax, int rtoMin, int asocMaxRxt, int cookieLife, int hbInterval,
        int pathMaxRxt, int sendBufferSize, int receiveBufferSize, SCTPStreamSelector streamSelector) throws IOException {
    impl.open(primLocalAddr, localPort, numOutStreams, maxInStreams, maxAttempts, maxInitTimeout, rtoInit, rtoMax, rtoMin, asocMaxRxt, cookieLife, hbInterval, pathMaxRxt, sendBufferSize, receiveBufferSize);
    // A selector given to the constructor is replaced here; a null argument installs a round-robin
    // selector over numOutStreams streams.
    if (streamSelector == null)
      this.streamSelector = new SCTPRoundRobinStreamSelector(numOutStreams);
    else
      this.streamSelector = streamSelector;
  }

  public void close() throws SocketException {
    impl.close();
  }

  public void addLocalAddress(InetAddress address) throws BindException {
    impl.addLocalAddress(address);
  }

  public void removeLocalAddress(InetAddress address) throws BindException {
    impl.removeLocalAddress(address);
  }

  public void listen(int backlog) throws IOException {
    impl.listen(backlog);
  }

  public SCTPSocket accept() throws IOException {
    NativeSCTPSocket nssocket = impl.accept();
    // open must run first, because the selector it sets is copied here. The copy is resized to the
    // out-stream count that the accepted native socket reports, so each accepted socket picks its
    // streams independently.
    SCTPStreamSelector ss = streamSelector.newInstance();
    ss.setNumStreams(nssocket.getNumOutStreams());
    return new SCTPSocket(ss, nssocket);
  }

  public InetSocketAddress[] getLocalSocketAdresses() throws IOException {
    return impl.getLocalSocketAdresses();
  }

  public void setSctpNoDelay(boolean on) throws SocketException {
    impl.setSctpNoDelay(on);
  }

  public boolean getSctpNoDelay() throws SocketException {
    return impl.getSctpNoDelay();
  }
  
  public void setSendBufferSize(int size) throws SocketException {
    impl.setSendBufferSize(size);
  }

  public int getSendBufferSize() throws SocketException {
    return impl.getSendBufferSize();
  }

  public void setReceiveBufferSize(int size) throws SocketException {
    impl.setReceiveBufferSize(size);
  }

  public int getReceiveBufferSize() throws SocketException {
    return impl.getReceiveBufferSize();
  }

  public String toString() {
    return impl.toString();
  }

  public String setupMeasurment(String prefix) {
    // Example: prefix "type=SCTPServerSockets" with hash code 42 becomes
    // "type=SCTPServerSockets,42=SCTPServerSocket-42", which is passed to the native socket and
    // returned.
    prefix += "," + hashCode() + "=" + getClass().getSimpleName() + "-" + hashCode();
    if (impl != null)
      impl.setupMeasurment(prefix);
    return prefix;

  }

  public void teardownMeasurment() {
    if (impl != null)
      impl.teardownMeasurment();
  }
}
