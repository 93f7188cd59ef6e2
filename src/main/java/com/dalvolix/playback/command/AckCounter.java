/*
 * Counts the acknowledgements a playback stream should expect. Each frame callback adds one when
 * flag bit value 2 is set. It adds one more for bit value 1, but only when the owner's header has
 * ackType 1. PlaybackCommand reads the shared counter down as acks arrive.
 */
package com.dalvolix.playback.command;

import com.dalvolix.util.audio.AckListener;

import java.util.concurrent.atomic.AtomicInteger;

class AckCounter implements AckListener {
  
  AckCounter(PlaybackCommand owner, AtomicInteger counter){
      this.owner = owner;
      this.counter = counter;
  }
  final PlaybackCommand owner;
  private final AtomicInteger counter;
  
  @Override
  public void onFrame (int flags) {
    // owner.header is never null here, because handleResponse assigns it before it registers this
    // listener.
    if ( owner.header.ackType == 1 && (flags & 1) != 0 ) {
      counter.incrementAndGet();
    }

    if ( (flags & 2) != 0 ) {
      counter.incrementAndGet();
    }
  }

}
