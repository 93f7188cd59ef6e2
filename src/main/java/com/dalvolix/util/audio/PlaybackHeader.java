/*
 * A plain holder of the four values the device returns; ProtocolConfig reads bufSize, bufNum and
 * ackType.
 */
package com.dalvolix.util.audio;

/**
 * The device's answer to a playback request: its buffer size and count, its ack type (1: every
 * data frame is acked) and an error code (0: the stream parameters are accepted).
 */
public class PlaybackHeader {

  public int bufSize;
  public int bufNum;
  public int ackType;
  public int errCode;

}
