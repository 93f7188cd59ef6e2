/*
 * An exception with one fixed message, for a missing playback config.
 */
package com.dalvolix.transport.protocol;

/**
 * Thrown by PlaybackCommand when it is given no ProtocolConfig to play.
 */
public class PlaybackBuffer extends Exception {

  public PlaybackBuffer () {
    super("no playback config");
  }

}
