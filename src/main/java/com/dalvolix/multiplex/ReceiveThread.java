/*
 * Reads framed packets from the socket on its own thread and hands each to the owner for logging
 * and dispatch. Each frame is five big-endian ints (type, length, channel id, remote id, window)
 * followed by length payload bytes, which is the layout SendThread writes. However the loop ends,
 * by EOF, read error or stop request, the owner is closed.
 */
package com.dalvolix.multiplex;

import com.dalvolix.util.Log2;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

class ReceiveThread extends Thread {

  final SocketMultiplexer owner;
  private DataInputStream input;
  private volatile boolean stopped;

  ReceiveThread(SocketMultiplexer owner, InputStream input) {
    super();
    this.owner = owner;
    this.input = new DataInputStream(new BufferedInputStream(input));
  }

  void requestStop() {
    stopped = true;
    interrupt(); // In case we are blocked for reads.
  }

  @Override
  public void run() {
    try {
      while (!isInterrupted() && !stopped) {
        try {
          int type = this.input.readInt();
          int length = this.input.readInt();
          int channelId = this.input.readInt();
          int remoteId = this.input.readInt();
          int window = this.input.readInt();
          // Lengths outside 0 to 8192 end the connection before any buffer is sized from them.
          if (length < 0 || length > Packet.DEFAULT_WINDOW) {
            throw new IOException("Invalid packet length: " + length);
          }
          byte[] payload = new byte[length];
          this.input.readFully(payload);

          Packet p = new Packet(type, channelId, remoteId, window, payload, 0, length);
          owner.logPacket(true, p);
          // Channel handlers run on this thread, so later frames are not read until they return.
          owner.dispatchPacket(p);

        } catch (EOFException e) {
          break; // The remote side closed the connection.
        }
      }

    } catch (IOException e) {

    }

    Log2.log(owner.name, "************** NSOCK CLOSED REMOTE ****************");
    owner.close();
  }
}
