package com.dalvolix.multiplex;

import java.io.IOException;

/**
 * A blocking interface to accept channels that a peer opens on this request's id.
 */
public interface ChannelRequest extends Channel {

  /**
   * Waits for the peer to open a channel on this request, then creates the local side of the
   * channel and confirms it to the peer.
   *
   * @return A <code>DuplexChannel</code>, if the request was successful.
   * @throws IOException If the request was closed or otherwise failed.
   */
  public DuplexChannel open() throws IOException;
}
