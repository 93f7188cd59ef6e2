package com.dalvolix.multiplex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A duplex communication channel with a peer, carried by a <code>Multiplexer</code>.
 */
public interface DuplexChannel extends Channel {

  /**
   * If this channel is connected, returns an InputStream of octets from this side of the channel.
   */
  public InputStream getInputStream() throws IOException;

  /**
   * Sets the blocking flag that is passed along with this channel's packets to the multiplexer.
   */
  public void setBlocking(boolean isBlocked);

  /**
   * If this channel is connected, returns an OutputStream of octets sent to the remote side of the
   * channel.
   */
  public OutputStream getOutputStream() throws IOException;
}
