/*
 * Reads a StreamChannel's incoming queue of DATA packets as an InputStream. It holds the packet
 * being read and a position in it, and takes the next packet once the current one is used up.
 * After each take it subtracts that packet's length from the channel's unacked count and sends the
 * peer a WINDOW packet with the window that frees. A DATA packet of length zero marks end of
 * stream.
 */
package com.dalvolix.multiplex;

import java.io.IOException;
import java.io.InputStream;

class InboundStream extends InputStream {

  final StreamChannel channel;
  protected boolean closed;
  protected Packet current;
  protected int position;

  InboundStream(StreamChannel channel) {
    super();
    this.channel = channel;
  }

  /**
   * Counts only the bytes left in the current packet, not bytes in packets still queued.
   */
  public int available() {
    return (this.current != null ? this.current.length - this.position : 0);
  }

  public void close() throws IOException {
    if (!this.closed) {
      this.closed = true;
      try {
        // The empty DATA packet wakes a reader blocked in take, which then returns -1. RXCLOSE
        // then tells the peer this side will read no more.
        channel.incoming.put(new Packet(Packet.TYPE_DATA, channel.id, Packet.UNKNOWN_ID));

      } catch (Exception e) {
        throw new IOException();
      }
      channel.sendControl(new Packet(Packet.TYPE_RXCLOSE, channel.remoteId, channel.id));
    }
  }

  public boolean markSupported() {
    return false;
  }

  public int read() throws IOException {
    if (this.closed) {
      throw new IOException();
    }

    // The zero-length end marker stays as current, so every later read returns -1 without taking
    // from the queue again.
    if (this.current == null
         || (this.current.length != 0 && this.position >= this.current.length)) {
      try {
        this.current = (Packet) channel.incoming.take();
        int unacked;
        synchronized (channel.unackedBytes) {
          unacked = channel.unackedBytes.addAndGet(-current.length);
        }
        // With DEFAULT_WINDOW 8192 and 3000 bytes still unacked after the subtraction, the window
        // sent is 5192; max keeps the value from going negative.
        int iwnd = Math.max(0, Packet.DEFAULT_WINDOW - unacked);
        channel.window.set(iwnd);
        channel.sendControl(new Packet(Packet.TYPE_WINDOW, channel.remoteId, channel.id, channel.window.get()));
        this.position = 0;

      } catch (InterruptedException e) {
        throw new IOException();
      }
    }
    return (this.current.length == 0 ? -1 : this.current.payload[this.current.offset + this.position++] & 0xFF);
  }

  public int read(byte[] b) throws IOException {
    return read(b, 0, b.length);
  }

  /**
   * Blocks only to obtain the first packet. Later packets are taken only while the request is
   * unfilled, the current packet is used up and the queue is non-empty, so the call returns what
   * is ready. For example, with len 100, 30 bytes left in current and one queued 50-byte packet,
   * it returns 80. Reaching the end marker returns the bytes copied so far, or -1 if none were
   * copied.
   */
  public int read(byte[] b, int off, int len) throws IOException {
    if (this.closed) {
      throw new IOException();
    }

    int read = 0;
    do {
      if (this.current == null
           || (this.current.length != 0 && this.position >= this.current.length)) 
      {
        try {
          this.current = (Packet) channel.incoming.take();
          int unacked;
          synchronized (channel.unackedBytes) {
            unacked = channel.unackedBytes.addAndGet(-current.length);
          }
          int iwnd = Math.max(0, Packet.DEFAULT_WINDOW - unacked);
          channel.window.set(iwnd);
          channel.sendControl(new Packet(Packet.TYPE_WINDOW, channel.remoteId, channel.id, channel.window.get()));
          this.position = 0;
        } catch (InterruptedException e) {
          throw new IOException();
        }
      }

      if (this.current.length == 0) {
        return read > 0 ? read : -1;
      }
      
      int remaining = Math.min(this.current.length - this.position, len);
      System.arraycopy(this.current.payload, this.current.offset + this.position, b, off, remaining);

      this.position += remaining;
      len -= remaining;
      off += remaining;
      read += remaining;
    } while (len > 0 && this.position >= this.current.length && channel.incoming.size() > 0);
    return read;
  }
}
