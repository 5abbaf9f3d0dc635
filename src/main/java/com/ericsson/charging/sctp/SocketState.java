package com.ericsson.charging.sctp;

/**
 * Five named states a socket can take, from ERROR to CONNECT.
 */
public enum SocketState {
  ERROR, 
  CLOSED, 
  OPEN, 
  LISTEN, 
  CONNECT
}
