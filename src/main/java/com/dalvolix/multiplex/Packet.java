/*
 * Carries one protocol message: its type, destination channel id, sender channel id, advertised
 * window, and a slice of payload. The shorter constructors give an empty payload. The
 * three-argument constructor also sets the window to UNKNOWN_ID, which StreamChannel's window
 * handling ignores.
 */
package com.dalvolix.multiplex;

class Packet {

  static final int TYPE_DATA = 0;
  static final int TYPE_OPEN = 1;
  static final int TYPE_CLOSE = 2;
  static final int TYPE_CONNECTED = 3;
  static final int TYPE_TXCLOSE = 4;
  static final int TYPE_RXCLOSE = 5;
  static final int TYPE_TXLOCK = 6;
  static final int TYPE_TXUNLOCK = 7;
  static final int TYPE_WINDOW = 8;
  /**
   * Sets both the largest payload ReceiveThread accepts and the starting send and receive window
   * of every channel.
   */
  static final int DEFAULT_WINDOW = 8192;
  /**
   * Means "no sender id" or "no window". dispatchPacket sends no CLOSE reply for an
   * unknown-channel packet carrying it.
   */
  static final int UNKNOWN_ID = -1;
  final int type;
  final int channelId;
  final int remoteId;
  final int window;
  final byte[] payload;
  final int offset;
  final int length;

  Packet(int type, int channelId, int remoteId) {
    this(type, channelId, remoteId, UNKNOWN_ID, new byte[0], 0, 0);
  }

  Packet(int type, int channelId, int remoteId, int window) {
    this(type, channelId, remoteId, window, new byte[0], 0, 0);
  }

  Packet(int type, int channelId, int remoteId, int window, byte[] payload, int offset, int length) {
    this.type = type;
    this.channelId = channelId;
    this.remoteId = remoteId;
    this.window = window;
    this.payload = payload;
    this.offset = offset;
    this.length = length;
  }
}
