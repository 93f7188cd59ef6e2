package com.dalvolix.multiplex;

import java.io.IOException;

/**
 * An interface that manages a collection of duplex communication channels. Channels allow for
 * duplex (read and write) communication with a peer. All channels are managed by a multiplexer,
 * and will be closed with it.
 */
public interface Multiplexer {

  /**
   * Registers a <code>ChannelRequest</code> on which the peer can open channels.
   * @param channelId The local channel id of the request, or 0 to allocate a free one.
   * @return A <code>ChannelRequest</code>, from which you can accept channels opened by your peer.
   * @throws IOException If the multiplexer is closed, the id is negative or already in use.
   */
  public ChannelRequest requestChannel(int channelId) throws IOException;

  /**
   * Causes the multiplexer to close. Closing a multiplexer will cause all requests and open
   * streams associated with this multiplexer to close. Requests for channels after the multiplexer
   * is closed will result in an IOException.
   */
  public void close();

  /**
   * @param channel A channel.
   * @return true if the channel is registered with this multiplexer, false otherwise.
   */
  public boolean hasChannel(Channel channel);

  /**
   * Add a listener to be notified when this multiplexer closes.
   * @param closeListener The listener to add.
   * @return True if the close listener was added, false if the multiplexer is already closed or
   *     the listener was added before.
   */
  public boolean addCloseListener(CloseListener closeListener);

  /**
   * Creates a channel and asks the peer to connect it to the peer's channel request with the
   * given id. Waits up to 15 seconds for the peer to confirm the connection.
   * @param channelId The id of the peer's channel request.
   * @return a connected duplex channel.
   * @throws IOException If the multiplexer is closed or the peer did not confirm the channel.
   */
  public DuplexChannel createChannel(int channelId) throws IOException;
}
