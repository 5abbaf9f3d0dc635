/*
 * Client-side SCTP endpoint around a native socket: it is opened with association parameters,
 * connected, and then sends and receives whole messages. A send without an explicit stream number
 * takes its stream from a selector. The selector is sized from the native socket's out-stream
 * count once connect completes. Sockets that a server's accept returns use the protected
 * constructor, which supplies the native socket and a selector already sized for that association.
 */
package com.ericsson.charging.sctp;

import com.ericsson.pps.diameter.rfcapi.util.measuring.Measurable;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;

public class SCTPSocket implements Measurable {
  private final NativeSCTPSocket impl;
  private SCTPStreamSelector streamSelector;

  public SCTPSocket() throws SocketException {
    this.impl = new NativeSCTPSocket();
    this.streamSelector = null;
    // Only the public constructor registers measurement; the protected one leaves that to the
    // caller.
    setupMeasurment("type=SCTPClientSockets");
  }

  /**
   * Used for accepted associations, where the server supplies both the native socket and a sized
   * selector.
   */
  protected SCTPSocket(SCTPStreamSelector streamSelector, NativeSCTPSocket impl) {
    this.impl = impl;
    this.streamSelector = streamSelector;
  }

  public void cleanup() throws SocketException {
    impl.cleanup();
  }

  public void open(InetAddress primLocalAddr, int localPort, int numOutStreams, int maxInStreams, int maxAttempts, int maxInitTimeout, int rtoInit, int rtoMax, int rtoMin, int asocMaxRxt, int cookieLife, int hbInterval,
      int pathMaxRxt, int sendBufferSize, int receiveBufferSize, SCTPStreamSelector streamSelector) throws IOException {
    impl.open(primLocalAddr, localPort, numOutStreams, maxInStreams, maxAttempts, maxInitTimeout, rtoInit, rtoMax, rtoMin, asocMaxRxt, cookieLife, hbInterval, pathMaxRxt, sendBufferSize, receiveBufferSize);
    // A null selector argument installs round-robin over numOutStreams; any other argument
    // replaces the current selector.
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

  public void connect(InetAddress primRemoteAddr, int port) throws IOException {
    impl.connect(primRemoteAddr, port);
    // Requires open to have run first, since the no-argument constructor leaves the selector null;
    // the selector is then sized to the stream count the connected native socket reports.
    streamSelector.setNumStreams(impl.getNumOutStreams());
  }

  public SCTPPayloadData receive() throws IOException {
    return impl.receive();
  }

  public byte[] receiveData() throws IOException {
    SCTPPayloadData pd = impl.receive();
    // A null payload from the native receive yields null rather than an empty array.
    if (pd != null)
      return pd.getUserData();
    return null;
  }

  public int send(byte[] userData, int ppid, int streamNumber) throws IOException {
    return impl.send(userData, ppid, streamNumber);
  }

  public int send(byte[] userData, int ppid) throws IOException {
    // The stream is chosen by the selector rather than by the caller.
    return impl.send(userData, ppid, streamSelector.getNextStream());
  }

  public int send(byte[] userData) throws IOException {
    // Same as the two-argument form with payload protocol identifier 0.
    return impl.send(userData, 0, streamSelector.getNextStream());
  }

  public InetSocketAddress[] getRemoteSocketAdresses() throws IOException {
    return impl.getRemoteSocketAdresses();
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

  public int getNumOutStreams() throws SocketException {
    return impl.getNumOutStreams();
  }

  public int getNumInStreams() throws SocketException {
    return impl.getNumInStreams();
  }

  public String toString() {
    return impl.toString();
  }

  public String setupMeasurment(String prefix) {
    // Appends ",<hash>=SCTPSocket-<hash>" to the prefix and hands the result to the native socket.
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
