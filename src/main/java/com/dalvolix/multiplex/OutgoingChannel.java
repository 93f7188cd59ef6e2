/*
 * Implements a channel request: a registered id where OPEN packets from the peer wait in a queue.
 * open takes one OPEN, creates a StreamChannel that is already connected to the sender's id, and
 * replies CONNECTED carrying the new channel's id. The pending counter tracks callers blocked in
 * open so that close can wake them with a CLOSE packet.
 */
package com.dalvolix.multiplex;

import com.dalvolix.util.Log2;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

class OutgoingChannel extends AbstractChannel implements ChannelRequest {

  private final AtomicInteger pending;
  private final MessageQueue incoming;

  OutgoingChannel(AbstractMultiplexer multiplexer, int channelId) throws IOException {
    super(multiplexer, channelId);
    this.pending = new AtomicInteger(0);
    this.incoming = multiplexer.createQueue();
  }

  /**
   * Every failure is logged and turned into an IOException by the final throw. This covers
   * interruption, a CLOSE, or an error creating or confirming the channel. pending is decremented
   * on every path.
   */
  public DuplexChannel open() throws IOException {
    Packet packet;
    if (this.state.get() == 0) {
      DuplexChannel channel;
      this.pending.getAndIncrement();
      try {
        // Checked again once counted as pending: a close that ran before it offered no CLOSE.
        if (this.state.get() != 0) {
          throw new IOException();
        }
        packet = (Packet) incoming.take();
        if ((packet != null) && (packet.type == Packet.TYPE_CLOSE)) {
          // close queues a single CLOSE, and each woken caller passes it on while others still
          // wait. With three waiters the first sees pending 3, the second sees 2, and both
          // re-offer it; the third sees 1 and does not.
          if (this.pending.get() > 1) {
            this.incoming.offer(packet); // pass the close on to the other waiting callers
          }
          throw new IOException();
        }
        channel = new StreamChannel(this.multiplexer, 0, packet.remoteId, true);
        this.sendData(new Packet(Packet.TYPE_CONNECTED, packet.remoteId, channel.getId()));
        return channel;
      } catch (Exception e) {
        Log2.logException(AbstractMultiplexer.TAG, e);
      } finally {
        this.pending.getAndDecrement();
      }
    }
    throw new IOException();
  }

  protected void sendData(Packet packet) throws IOException {
    this.multiplexer.send(packet);
  }

  /**
   * Only OPEN packets addressed to this id are queued; every other packet is ignored.
   */
  protected void handlePacket(Packet packet) {
    if (packet.type == Packet.TYPE_OPEN && packet.channelId == this.id) {
      this.incoming.offer(packet);
    }
  }

  public void close() {
    super.close();
    if (this.pending.get() > 0) {
      this.incoming.offer(new Packet(Packet.TYPE_CLOSE, this.id, Packet.UNKNOWN_ID));
    }
  }
}
