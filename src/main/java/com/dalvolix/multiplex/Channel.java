package com.dalvolix.multiplex;

/**
 * Common base of channel requests and duplex channels: each has an integer id assigned through its
 * Multiplexer and can be closed on its own, before the multiplexer is.
 */
public interface Channel {

  /**
   * Returns a boolean indicating whether this channel is registered with a 
   * <code>Multiplexer</code>. If the <code>Multiplexer</code> is null, false will result.
   * @param multiplexer the <code>Multiplexer</code> in question.
   * @return <code>true</code> if the given <code>Multiplexer</code> knows about this channel,
   *     <code>false</code> otherwise.
   */
  public boolean isOwnedBy(Multiplexer multiplexer);

  /**
   * @return the channel's identifier, as assigned by this protocol's <code>Multiplexer</code>.
   */
  public int getId();

  /**
   * Returns a boolean indicating whether this channel has been closed.
   *
   * @return <code>true</code> if the channel is closed, <code>false</code> otherwise.
   */
  public boolean isClosed();

  /**
   * Closes the connection.
   */
  public void close();
}
