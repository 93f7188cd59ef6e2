/*
 * A mutable holder of the values ProtocolConfig derives from the WAV header, plus fixed defaults
 * for the rest.
 */
package com.dalvolix.util.audio;

/**
 * Stream parameters sent with a playback request.
 */
public class StackParams {

  public byte liteMode = 0;
  public byte forceAbort = 1;
  /** The WAV format code (1: PCM). */
  public byte fileType;
  public byte amplitude = 100;
  /** Bytes per sample frame (the WAV block align). */
  public short blockSize;
  public int sampleRate;

}
