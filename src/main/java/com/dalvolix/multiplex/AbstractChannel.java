/*
 * Provides the base for channels that register in their multiplexer's shared channel table when
 * built and leave it when closed. The state field is 1 for closed and 0 for open. It starts at 1
 * and becomes 0 only after registration succeeds, so a constructor that throws leaves it closed.
 * Subclasses supply sendData and handlePacket, and the multiplexer routes each received packet to
 * handlePacket by channel id.
 */
package com.dalvolix.multiplex;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

abstract class AbstractChannel implements Channel {

  protected final AtomicInteger state = new AtomicInteger(1);
  protected final AtomicInteger window = new AtomicInteger(Packet.DEFAULT_WINDOW);
  protected final AbstractMultiplexer multiplexer;
  protected final int id;

  /**
   * An id of 0 asks the multiplexer for a free id. A negative id, a null multiplexer or an id
   * already in the table throws IOException. The check and the put both run under the table's
   * monitor, so two constructors cannot claim the same id.
   */
  protected AbstractChannel(AbstractMultiplexer multiplexer, int channelId) throws IOException {
    super();
    if (channelId < 0 || multiplexer == null) {
      throw new IOException();
    }

    this.multiplexer = multiplexer;
    if (channelId == 0) {
      channelId = multiplexer.allocateId();
    }

    this.id = channelId;
    synchronized (this.multiplexer.channels) {
      if (!multiplexer.channels.containsKey(id)) {
        multiplexer.channels.put(id, this);
        state.set(0);
      } else {
        throw new IOException();
      }
    }
  }

  public final boolean isOwnedBy(Multiplexer multiplexer) {
    return multiplexer == null ? false : multiplexer.hasChannel(this);
  }

  protected abstract void sendData(Packet packet) throws IOException;

  public final int getId() {
    return id;
  }

  protected abstract void handlePacket(Packet packet);

  public final boolean isClosed() {
    return this.state.get() == 1;
  }

  /**
   * The entry is removed before state becomes 1, so packets that arrive afterwards take
   * dispatchPacket's unknown-channel branch.
   */
  public void close() {
    synchronized (this.multiplexer.channels) {
      this.multiplexer.channels.remove(Integer.valueOf(this.id));
    }
    this.state.set(1);
  }
}
