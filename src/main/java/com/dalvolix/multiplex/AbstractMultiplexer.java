/*
 * Keeps the channel table keyed by channel id, routes each received packet to its registered
 * channel, and tears everything down once on close. Subclasses provide the transport through
 * sendPacket, closeTransport and createQueue. requestChannel and createChannel refuse to run once
 * the multiplexer is closed. Close closes every registered channel, clears the table, closes the
 * transport, and then notifies and discards the listeners. The table's monitor is the lock for all
 * table access, including the access from AbstractChannel.
 */
package com.dalvolix.multiplex;

import com.dalvolix.util.Log2;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An abstract implementation of the <code>Multiplexer</code> interface. This class keeps the
 * channel table, dispatches received packets and notifies close listeners.
 */
public abstract class AbstractMultiplexer implements Multiplexer {

  static final String TAG = AbstractMultiplexer.class.getSimpleName();
  /**
   * Allocated ids start at 2000 and count upward, and allocateId skips any id already present in
   * the table.
   */
  private final AtomicInteger nextId = new AtomicInteger(2000);
  /**
   * 1 means closed and 0 means open. The field is 1 at declaration and 0 after the constructor,
   * and the getAndSet in close lets only the first caller run the teardown.
   */
  private final AtomicInteger closed = new AtomicInteger(1);
  Map channels = new HashMap();
  private Set closeListeners = new HashSet();

  /**
   * Creates a new, open, <code>AbstractMultiplexer</code>.
   */
  protected AbstractMultiplexer() {
    super();
    this.closed.set(0);
  }

  public final ChannelRequest requestChannel(int channelId) throws IOException {
    if (closed.get() != 0) {
      throw new IOException();
    }
    return new OutgoingChannel(this, channelId);
  }

  public final void close() {
    if (closed.getAndSet(1) == 0) {
      Log2.log(TAG, "NSOCKET CLOSED");
      synchronized (channels) {
        // Copying the keys first lets each channel's close remove its own entry from the same map
        // during the loop. The monitor is reentrant, so the nested synchronized block in
        // AbstractChannel.close does not wait here.
        Integer[] ids = (Integer[]) channels.keySet().toArray(new Integer[1]);
        if (ids != null && ids.length > 0) {
          for (Integer id : ids) {
            if (id != null) {
              Channel channel = (Channel) channels.get(id);
              if (channel != null) {
                channel.close();
              }
            }
          }
        }
        channels.clear();
      }
      closeTransport();

      synchronized (this.closeListeners) {
        Iterator it = this.closeListeners.iterator();
        while (it.hasNext()) {
          CloseListener l = (CloseListener) it.next();
          l.onClosed(this);
        }
        this.closeListeners.clear();
      }
    }
  }

  /**
   * A packet for a registered id goes to that channel's handlePacket while the table lock is held.
   * For an unknown id, a CLOSE is sent back to the packet's sender id, if it has one. That reply
   * carries UNKNOWN_ID as its own sender, so a reply that reaches an unknown channel on the other
   * side is never answered in turn.
   */
  protected final void dispatchPacket(Packet p) {
    synchronized (channels) {
      if (channels.containsKey(p.channelId)) {
        ((AbstractChannel) channels.get(p.channelId)).handlePacket(p);

      } else if (p.remoteId != Packet.UNKNOWN_ID) {
        try {
          send(new Packet(Packet.TYPE_CLOSE, p.remoteId, Packet.UNKNOWN_ID));

        } catch (IOException e) {
          Log2.logException(TAG, e);
        }
      }
    }
  }

  protected abstract void sendPacket(Packet packet, boolean block) throws IOException;

  public boolean hasChannel(Channel channel) {
    synchronized (channels) {
      if (channel != null) {
        return channels.containsValue(channel);
      }
    }
    return false;
  }

  public final boolean addCloseListener(CloseListener closeListener) {
    synchronized (closeListeners) {
      // Listeners are accepted only while the multiplexer is open, and the set makes a repeated
      // listener return false.
      return closed.get() == 0 ? closeListeners.add(closeListener) : false;
    }
  }

  public final DuplexChannel createChannel(int channelId) throws IOException {
    if (closed.get() != 0) {
      throw new IOException();
    }
    return new StreamChannel(this, channelId);
  }

  protected abstract void closeTransport();

  protected void send(Packet packet) throws IOException {
    sendPacket(packet, false);
  }

  protected abstract MessageQueue createQueue();

  /**
   * If 2000 and 2001 were taken by explicit ids, the first call returns 2002 and leaves nextId at
   * 2003.
   */
  protected final int allocateId() {
    synchronized (channels) {
      int id;
      do {
        id = nextId.getAndIncrement();
      } while (channels.containsKey(id));
      return id;
    }
  }
}
