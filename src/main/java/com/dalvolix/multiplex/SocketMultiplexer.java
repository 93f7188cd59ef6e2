package com.dalvolix.multiplex;

import com.dalvolix.util.Log2;
import java.io.IOException;
import java.net.Socket;

/**
 * A <code>Multiplexer</code> implementation that exchanges packets over a connected socket,
 * using one thread for sending and one for receiving.
 */
public class SocketMultiplexer extends AbstractMultiplexer {

  /**
   * Used as the log tag by the send and receive threads.
   */
  final String name = getClass().getSimpleName();
  private final Socket socket;
  private final SendThread sendThread;
  private final ReceiveThread receiveThread;

  private boolean debug;

  /**
   * Creates a new socket multiplexer on a live socket.
   * @param socket A live, connected socket.
   * @throws IOException if the socket is null or unconnected, or its streams cannot be obtained.
   */
  public SocketMultiplexer(Socket socket) throws IOException {
    super();
    if (socket == null || !socket.isConnected()) {
      throw new IOException();
    }

    this.socket = socket;
    this.sendThread = new SendThread(this, socket.getOutputStream());
    this.receiveThread = new ReceiveThread(this, socket.getInputStream());
    // Threads start only after every field is set, because the receive thread may dispatch packets
    // or call close at once.
    this.sendThread.start();
    this.receiveThread.start();
  }

  void logPacket(boolean receipt, Packet p) {
    if (debug) {
      // R marks received packets and S sent ones; types without a case log an empty message.
      String pref = receipt ? "R" : "S";
      String msg = "";
      switch (p.type) {
        case Packet.TYPE_DATA:
          msg = pref + " DATA " + p.channelId + ", " + p.remoteId + " : " + p.length;
          break;
        case Packet.TYPE_OPEN:
          msg = pref + " OPEN " + p.channelId + ", " + p.remoteId;
          break;
        case Packet.TYPE_CLOSE:
          msg = pref + " CLOSE " + p.channelId + ", " + p.remoteId;
          break;
        case Packet.TYPE_CONNECTED:
          msg = pref + " CONN " + p.channelId + ", " + p.remoteId;
          break;
        case Packet.TYPE_TXCLOSE:
          msg = pref + " TXCLOSE " + p.channelId + ", " + p.remoteId;
          break;
        case Packet.TYPE_RXCLOSE:
          msg = pref + " RXCLOSE " + p.channelId + ", " + p.remoteId;
          break;
      }
      Log2.log("MON", msg);
    }
  }

  @Override
  protected synchronized void sendPacket(Packet packet, boolean block) throws IOException {
    this.sendThread.enqueue(packet, block);
  }

  @Override
  public void closeTransport() {
    // Closing the socket first makes blocked reads and writes fail, so both threads can leave
    // their loops; errors from close are ignored.
    try {
      this.socket.close();

    } catch (Exception e) {
    }

    this.sendThread.shutdown();
    this.receiveThread.requestStop();
  }

  @Override
  protected MessageQueue createQueue() {
    // Channel queues get capacity Integer.MAX_VALUE, so put on them does not wait for space.
    return new BoundedMessageQueue(this);
  }
}
