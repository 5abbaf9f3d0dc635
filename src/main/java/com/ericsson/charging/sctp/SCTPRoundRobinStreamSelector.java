package com.ericsson.charging.sctp;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The default selector: streams 0 to numStreams-1 in turn, safe for sends from several threads.
 */
public class SCTPRoundRobinStreamSelector implements SCTPStreamSelector {
  private final AtomicInteger sends = new AtomicInteger();
  private volatile int numStreams;

  public SCTPRoundRobinStreamSelector(int numStreams) {
    this.numStreams = numStreams;
  }

  public void setNumStreams(int numStreams) {
    this.numStreams = numStreams;
  }

  public int getNextStream() {
    return Math.floorMod(sends.getAndIncrement(), numStreams);
  }

  public SCTPStreamSelector newInstance() {
    return new SCTPRoundRobinStreamSelector(numStreams);
  }
}
