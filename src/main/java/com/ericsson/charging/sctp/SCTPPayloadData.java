package com.ericsson.charging.sctp;

/**
 * One received message: its user data and the stream and payload protocol identifier it came on.
 */
public class SCTPPayloadData {
  private final byte[] userData;
  private final int streamNumber;
  private final int ppid;

  public SCTPPayloadData(byte[] userData, int streamNumber, int ppid) {
    this.userData = userData;
    this.streamNumber = streamNumber;
    this.ppid = ppid;
  }

  public byte[] getUserData() {
    return userData;
  }

  public int getStreamNumber() {
    return streamNumber;
  }

  public int getPpid() {
    return ppid;
  }
}
