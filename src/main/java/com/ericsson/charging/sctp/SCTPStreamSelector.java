package com.ericsson.charging.sctp;

/**
 * Picks the outbound stream for each send; sockets size it after connecting.
 */
public interface SCTPStreamSelector {
  void setNumStreams(int numStreams);

  int getNextStream();

  SCTPStreamSelector newInstance();
}
