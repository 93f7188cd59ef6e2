/*
 * Carries bytes both ways between a local channel id and a peer channel id through its two
 * streams. The two-argument constructor opens outward: it registers, sends OPEN to the peer's
 * request id and polls until CONNECTED arrives. The four-argument form with isOpen true builds the
 * accepting side for OutgoingChannel.open. handlePacket runs on the receive thread. It queues DATA
 * for InboundStream, lets WINDOW reset the send window that sendData waits on, and ends the
 * streams on CLOSE, TXCLOSE or RXCLOSE. streamsOpen is 1 while the streams exist, and whichever of
 * close or a peer CLOSE resets it first does the teardown.
 */
package com.dalvolix.multiplex;

import com.dalvolix.util.Log2;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

class StreamChannel extends AbstractChannel implements DuplexChannel {

  private volatile boolean blocking;
  /**
   * Bytes this side may still send, reduced by each DATA packet sent and replaced by each WINDOW
   * value from the peer.
   */
  private AtomicInteger sendWindow;
  private AtomicInteger streamsOpen;
  final MessageQueue incoming;
  /**
   * Received bytes queued but not yet taken by the reader, added in handlePacket and subtracted in
   * InboundStream.
   */
  AtomicInteger unackedBytes;
  /**
   * The peer's channel id. On the opening side it holds the peer's request id until CONNECTED
   * replaces it.
   */
  int remoteId;
  private InputStream input;
  private OutputStream output;

  /**
   * Here remoteId is the peer's request id. If no CONNECTED arrives within about 15 seconds, the
   * channel closes itself and throws IOException.
   */
  StreamChannel(AbstractMultiplexer multiplexer, int remoteId) throws IOException {
    this(multiplexer, 0, remoteId, false);
    if (!awaitOpen()) {
      this.close();
      throw new IOException();
    }
  }

  StreamChannel(AbstractMultiplexer multiplexer, int channelId, int remoteId, boolean isOpen) throws IOException {
    super(multiplexer, channelId);
    this.sendWindow = new AtomicInteger(Packet.DEFAULT_WINDOW);
    this.streamsOpen = new AtomicInteger(0);
    this.unackedBytes = new AtomicInteger(0);
    this.incoming = multiplexer.createQueue();
    this.remoteId = remoteId;
    this.streamsOpen.set(isOpen ? 1 : 0);

    // The accepting side gets its streams at once, without waiting for CONNECTED.
    if (this.streamsOpen.get() == 1) {
      this.input = new InboundStream(this);
      this.output = new OutboundStream(this);
    }
  }

  public InputStream getInputStream() throws IOException {
    if (this.input != null) {
      return this.input;
    }
    throw new IOException();
  }

  protected void sendControl(Packet packet) throws IOException {
    this.multiplexer.sendPacket(packet, this.blocking);
  }

  public void setBlocking(boolean isBlocked) {
    this.blocking = isBlocked;
  }

  public OutputStream getOutputStream() throws IOException {
    if (this.output != null) {
      return this.output;
    }
    throw new IOException();
  }

  /**
   * Polls every 100 ms until the window can hold the packet, then subtracts its length. With a
   * window of 1000, a 1024-byte packet waits for a WINDOW update. The zero-length OPEN from
   * awaitOpen never waits here.
   */
  protected void sendData(Packet packet) throws IOException {
    try {
      while (sendWindow.get() < packet.length) {
        Thread.sleep(100L);
      }
      synchronized (sendWindow) {
        sendWindow.addAndGet(-packet.length);
      }
      this.multiplexer.sendPacket(packet, this.blocking);

    } catch (InterruptedException e) {
      throw new IOException();
    }
  }

  protected void handlePacket(Packet packet) {
    int unacked;
    switch (packet.type) {
      case Packet.TYPE_DATA:
        if (packet.length > 0) {
          try {
            synchronized (unackedBytes) {
              unacked = unackedBytes.addAndGet(packet.length);
            }
            this.incoming.put(packet);
            int qs = this.incoming.size();
            // The window counts the packet just queued. If 2000 bytes were unacked and 1024
            // arrive, unacked becomes 3024 and 5168 is advertised.
            int iwnd = Math.max(0, Packet.DEFAULT_WINDOW - unacked);
            this.window.set(iwnd);

            this.sendControl(new Packet(Packet.TYPE_WINDOW, this.remoteId, this.id, iwnd));
            Log2.log("MON", "&&&&&&&&&&&&&&&&&&&&&&&&&&& " + this.state.get() + ", " + iwnd + ", " + packet.channelId + ", " + qs + ", " + unacked);
          } catch (Exception e) {
          }
        }
        break;
      case Packet.TYPE_OPEN:
        break;
      case Packet.TYPE_CLOSE:
        // Marks the channel closed and, if the streams were open, queues the end marker for the
        // reader. Closing output then sends TXCLOSE and makes further writes throw.
        state.set(1);
        if (this.streamsOpen.getAndSet(0) == 1) {
          try {
            this.incoming.put(new Packet(Packet.TYPE_DATA, this.id, Packet.UNKNOWN_ID));

          } catch (Exception e) {
          }
          try {
            if (this.output != null) {
              this.output.close();
            }
          } catch (Exception e) {
          }
        }
        break;
      case Packet.TYPE_CONNECTED:
        // Accepted once, and only while the channel is open; from then on remoteId is the peer's
        // channel id. streamsOpen is set last, so awaitOpen sees the streams and remoteId.
        if ((this.streamsOpen.get() == 0) && this.state.get() == 0) {
          this.input = new InboundStream(this);
          this.output = new OutboundStream(this);
          this.remoteId = packet.remoteId;
          this.streamsOpen.set(1);
        }
        break;
      case Packet.TYPE_TXCLOSE:
        try {
          // The peer will write no more. The queue is FIFO, so the reader gets all data already
          // queued before the end marker.
          this.incoming.offer(new Packet(Packet.TYPE_DATA, this.id, Packet.UNKNOWN_ID));

        } catch (Exception e) {
        }
        break;
      case Packet.TYPE_RXCLOSE:
        try {
          // The peer will read no more. Closing output sends TXCLOSE and makes later writes throw
          // IOException.
          if (this.output != null) {
            this.output.close();
          }
        } catch (Exception e) {
        }
        break;
      case Packet.TYPE_TXLOCK:
        Log2.log("MON", "*************** Recv TX RX LOCK **************** " + id);
        break;
      case Packet.TYPE_TXUNLOCK:
        Log2.log("MON", "*************** Recv TX RX UNLOCK **************** " + id);
        // falls through to the window update
      case Packet.TYPE_WINDOW:
        // The window is replaced, not added to, and negative values become 0. UNKNOWN_ID (-1) is
        // skipped, so a TXUNLOCK built with the three-argument constructor leaves the window
        // unchanged.
        if (packet.window != Packet.UNKNOWN_ID) {
          synchronized (sendWindow) {
            sendWindow.set(Math.max(0, packet.window));
          }
        }
        break;
      default:
        break;
    }
  }

  /**
   * Unregisters and marks the channel closed first. Then, if the streams were open, it sends CLOSE
   * to the peer and closes both streams, which send RXCLOSE and TXCLOSE. The getAndSet lets only
   * one of this method and a peer CLOSE do that work.
   */
  public void close() {
    super.close();
    if (this.streamsOpen.getAndSet(0) == 1) {
      try {
        this.sendControl(new Packet(Packet.TYPE_CLOSE, this.remoteId, this.id));

      } catch (Exception e) {
      }
      try {
        if (this.input != null) {
          this.input.close();
        }
      } catch (Exception e) {
      }
      try {
        if (this.output != null) {
          this.output.close();
        }
      } catch (Exception e) {
      }
    }
  }

  /**
   * 150 checks 100 ms apart give about 15 seconds. A failed send of OPEN or an interruption also
   * returns false.
   */
  protected boolean awaitOpen() {
    try {
      this.sendData(new Packet(Packet.TYPE_OPEN, this.remoteId, this.id));

      for (int i = 0; i < 150; i++) {
        if (this.streamsOpen.get() == 1) {
          return true; //acknowledged
        }
        Thread.sleep(100L);
      }
    } catch (Exception e) {
    }
    return false;
  }
}
