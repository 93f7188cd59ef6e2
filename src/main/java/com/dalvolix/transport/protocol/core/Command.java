/*
 * Serializes a command into one packet and runs it as a Task. Subclasses fill the payload through
 * beginPacket, write and endPacket, usually in their constructor. execute then sends the header,
 * payload and optional checksum, reads one response code and leaves the rest of the reply to
 * handleResponse. The payload must be finished before execute runs; a command that never builds a
 * packet sends an empty payload.
 */
package com.dalvolix.transport.protocol.core;

import com.dalvolix.service.StreamChannel;
import com.dalvolix.transport.session.CommandSink;
import com.dalvolix.transport.session.Task;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One command to the device. On the wire: opcode, flag byte, big-endian short payload length, the
 * payload, and, when the flag is set, a checksum byte (the sum of all bytes before it). The device
 * answers with one response code byte, followed by what the command reads in handleResponse.
 */
public abstract class Command implements Task {

  private final byte opcode;
  private boolean flag = true;
  private ByteArrayOutputStream packet = null;
  private DataOutputStream data = null;
  private byte[] payload = new byte[0];

  protected Command (byte opcode) {
    this.opcode = opcode;
  }

  protected final void setFlag (boolean flag) {
    this.flag = flag;
  }

  /**
   * Must come before any write, which otherwise finds data null; endPacket then freezes the bytes
   * into payload.
   */
  protected final void beginPacket () {
    packet = new ByteArrayOutputStream();
    data = new DataOutputStream(packet);
  }

  /**
   * Writes to a DataOutputStream over a ByteArrayOutputStream do not fail in practice, so the
   * exception is dropped.
   */
  protected final void write (byte b) {
    try {
      data.writeByte(b);
    } catch (IOException ex) {
    }
  }

  protected final void write (short s) {
    try {
      data.writeShort(s);
    } catch (IOException ex) {
    }
  }

  protected final void write (int i) {
    try {
      data.writeInt(i);
    } catch (IOException ex) {
    }
  }

  protected final void endPacket () {
    payload = packet.toByteArray();
    packet = null;
    data = null;
  }

  /**
   * Reads until len bytes are in buf or the stream ends. Returns the count read, or -1 when the
   * stream ended before any byte.
   */
  protected final int readFully (InputStream in, byte[] buf, int len) throws IOException {
    int total = 0;
    while (total < len) {
      int r = in.read(buf, total, len - total);
      if (r < 0) {
        return total > 0 ? total : -1;
      }
      total += r;
    }
    return total;
  }

  protected abstract boolean handleResponse (byte code, CommandSink sink, StreamChannel connection)
      throws IOException;

  /**
   * Writes the packet, reads the response code and hands on to handleResponse. A closed stream
   * throws, which fails the task.
   */
  @Override
  public boolean execute (CommandSink sink, StreamChannel connection) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    bytes.write(opcode);
    bytes.write(flag ? 1 : 0);
    // Two length bytes, high then low: a 260-byte payload is written as 1, 4.
    bytes.write(payload.length >> 8);
    bytes.write(payload.length);
    bytes.write(payload);
    if (flag) {
      int sum = 0;
      // Sums the header and payload as unsigned bytes, and write keeps only the low eight bits.
      // For opcode 44, flag 1, length 4 and payload 0, 0, 0, 2 the sum is 51, and that byte is
      // sent.
      for (byte b : bytes.toByteArray()) {
        sum += b & 0xFF;
      }
      bytes.write(sum);
    }
    OutputStream out = connection.getOutputStream();
    out.write(bytes.toByteArray());
    out.flush();
    // A single read blocks until the device answers or the stream ends; -1 means the link closed.
    int code = connection.getInputStream().read();
    if (code < 0) {
      throw new IOException("link closed");
    }
    return handleResponse((byte) code, sink, connection);
  }

}
