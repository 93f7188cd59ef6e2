/*
 * Turns writes into DATA packets sent to the channel's peer, and sends TXCLOSE once when closed.
 */
package com.dalvolix.multiplex;

import java.io.IOException;
import java.io.OutputStream;

class OutboundStream extends OutputStream {

  final StreamChannel channel;
  protected boolean closed;

  OutboundStream(StreamChannel channel) {
    super();
    this.channel = channel;
  }

  public void close() throws IOException {
    if (!this.closed) {
      this.closed = true;
      channel.sendControl(new Packet(Packet.TYPE_TXCLOSE, channel.remoteId, channel.id));
    }
  }

  public void write(int b) throws IOException {
    write(new byte[] {(byte) b}, 0, 1);
  }

  public void write(byte[] b) throws IOException {
    write(b, 0, b.length);
  }

  public void write(byte[] b, int off, int len) throws IOException {
    do {
      if (this.closed) {
        throw new IOException();
      }
      // Each chunk is at most 1024 bytes, copied into a fresh array, so a len of 2500 sends 1024,
      // 1024 and 452. A len of 0 still sends one empty DATA packet, which the receiving
      // StreamChannel ignores. Each chunk waits in channel.sendData for send window.
      int write = Math.min(len, 1024);
      byte[] data = new byte[write];
      System.arraycopy(b, off, data, 0, write);

      len -= write;
      off += write;

      channel.sendData(new Packet(Packet.TYPE_DATA, channel.remoteId, channel.id, Packet.UNKNOWN_ID, data, 0, write));
    } while (len > 0);
  }
}
