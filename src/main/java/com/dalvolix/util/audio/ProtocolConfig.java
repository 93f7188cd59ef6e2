/*
 * Reads the WAV header once in the constructor to fill StackParams. After setHeader and a
 * successful open, repeated nextFrame calls turn the audio data into frames while hasNext is true,
 * and close releases the stream. The device header fixes the frame size and the ack rhythm, and
 * the AckListener hears of every data frame and ack request.
 */
package com.dalvolix.util.audio;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Frames a WAV file (44-byte RIFF/WAVE header, PCM) for the device. After the device's header is
 * set, nextFrame hands out data frames (A5 5A, little-endian length, up to bufSize audio bytes),
 * an ack request after every bufNum data frames when the device does not ack each one, and a
 * terminator as the last frame.
 */
public class ProtocolConfig {

  public static final byte[] TERMINATOR = {(byte) 0xA5, 0x00};
  public static final byte[] ACK_REQUEST = {(byte) 0xA5, 0x01};
  private static final byte[] DATA = {(byte) 0xA5, 0x5A};

  private final File file;
  private final StackParams params = new StackParams();
  private PlaybackHeader header;
  private AckListener listener;
  private InputStream in;
  private boolean done;
  private int sinceAck;

  /**
   * Reads the stream parameters from the WAV header; a file that is no RIFF/WAVE throws.
   */
  public ProtocolConfig (File wav) throws IOException {
    file = wav;
    byte[] wavHeader = new byte[44];
    DataInputStream din = new DataInputStream(new FileInputStream(wav));
    try {
      // readFully throws EOFException for a file shorter than 44 bytes.
      din.readFully(wavHeader);
    } finally {
      din.close();
    }
    if (!new String(wavHeader, 0, 4, "US-ASCII").equals("RIFF") || !new String(wavHeader, 8, 4, "US-ASCII").equals("WAVE")) {
      throw new IOException("not a WAV file");
    }
    // Only the low byte of the two-byte format code is kept.
    params.fileType = wavHeader[20];
    // Little-endian, as in WAV: bytes 44 AC 00 00 give 44100.
    params.sampleRate = (wavHeader[24] & 0xFF) | (wavHeader[25] & 0xFF) << 8 | (wavHeader[26] & 0xFF) << 16 | (wavHeader[27] & 0xFF) << 24;
    params.blockSize = (short) ((wavHeader[32] & 0xFF) | (wavHeader[33] & 0xFF) << 8);
  }

  public StackParams getParams () {
    return params;
  }

  public void setHeader (PlaybackHeader header) {
    this.header = header;
  }

  public void setAckListener (AckListener listener) {
    this.listener = listener;
  }

  /**
   * Opens the audio data; false without a usable header or when the file cannot be read.
   */
  public boolean open () {
    // A frame's length field is two bytes, so bufSize must lie between 1 and 65535.
    if (header == null || header.bufSize <= 0 || header.bufSize > 0xFFFF) {
      return false;
    }
    try {
      in = new BufferedInputStream(new FileInputStream(file));
      // Skips the 44-byte header so that the first frame starts at the audio samples.
      in.skip(44);
    } catch (IOException ex) {
      return false;
    }
    done = false;
    sinceAck = 0;
    return true;
  }

  public boolean hasNext () {
    return in != null && !done;
  }

  public byte[] nextFrame () throws IOException {
    // Checked before reading. With ackType 0 and bufNum 4 the sequence is four data frames, an ack
    // request, four more, and so on; a bufNum of 0 sends no ack requests.
    if (header.ackType != 1 && header.bufNum > 0 && sinceAck == header.bufNum) {
      sinceAck = 0;
      notifyFrame(2);
      // Returning copies keeps callers from altering the shared constants.
      return ACK_REQUEST.clone();
    }
    byte[] frame = new byte[4 + header.bufSize];
    int n = 0;
    int r;
    // Keeps reading until the frame is full or the stream ends, since one read may return fewer
    // bytes.
    while (n < header.bufSize && (r = in.read(frame, 4 + n, header.bufSize - n)) > 0) {
      n += r;
    }
    if (n == 0) {
      done = true;
      return TERMINATOR.clone();
    }
    frame[0] = DATA[0];
    frame[1] = DATA[1];
    // The count is little-endian, so 300 bytes give 0x2C, 0x01; a short last frame is trimmed to 4
    // + n bytes.
    frame[2] = (byte) n;
    frame[3] = (byte) (n >> 8);
    sinceAck++;
    notifyFrame(1);
    return n < header.bufSize ? Arrays.copyOf(frame, 4 + n) : frame;
  }

  private void notifyFrame (int flags) {
    if (listener != null) {
      listener.onFrame(flags);
    }
  }

  public void close () {
    try {
      if (in != null) {
        in.close();
      }
    } catch (IOException ex) {
    }
    in = null;
  }

}
