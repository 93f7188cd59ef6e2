/*
 * Writes queued packets to the socket from its own thread. The queue holds one packet, so enqueue
 * waits until the thread has taken the previous one, whatever its block argument. Each packet goes
 * out as five ints plus payload and is flushed. Once closing is set, enqueue throws IOException.
 */
package com.dalvolix.multiplex;

import com.dalvolix.util.Log2;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class SendThread extends Thread {

  final SocketMultiplexer owner;
  private BoundedMessageQueue queue;
  private DataOutputStream output;
  private volatile boolean stopped;
  private volatile boolean closing;

  SendThread(SocketMultiplexer owner, OutputStream output) {
    super();
    this.owner = owner;
    // A capacity of 1 makes senders on all channels wait in turn for the socket writer.
    this.queue = new BoundedMessageQueue(owner, 1);
    this.output = new DataOutputStream(new BufferedOutputStream(output));
  }

  void markClosing() {
    this.closing = true;
  }

  void enqueue(Packet packet, boolean block) throws IOException {
    if (closing) {
      throw new IOException();
    }
    try {
      this.queue.putPacket(packet);

    } catch (InterruptedException e) {
      throw new IOException();
    }
  }

  void shutdown() {
    markClosing();
    this.stopped = true;
    // The interrupt makes a takePacket wait throw InterruptedException, which ends the loop
    // through the catch below.
    interrupt(); // In case we are waiting for a packet.
  }

  @Override
  public void run() {
    try {
      while (!isInterrupted() && !stopped) {
        Packet p = queue.takePacket();
        if (p != null) {
          output.writeInt(p.type);
          output.writeInt(p.length);
          output.writeInt(p.channelId);
          output.writeInt(p.remoteId);
          output.writeInt(p.window);
          output.write(p.payload, p.offset, p.length);
          output.flush();
        }
      }

    } catch (Exception e) {
      Log2.logException(owner.name, e);

    } finally {
      Log2.log(owner.name, "$$$$$$$$$$$$$$$$$ SEND THREAD END $$$$$$$$$$$$$$$$$$");
      // Set however the loop ends, so later enqueue calls fail; a send already waiting for room
      // gets it, so it does not wait on a queue nothing drains.
      closing = true;
      try {
        // Capacity 1 means at most one packet can be queued, and taking it notifies putLock so
        // that one blocked put can finish.
        if (queue.size() > 0) {
          queue.takePacket();
        }
      } catch (InterruptedException e) {
      }
    }
  }
}
