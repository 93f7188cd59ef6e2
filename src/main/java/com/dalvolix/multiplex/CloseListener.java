package com.dalvolix.multiplex;

/**
 * Receives notification when a <code>Multiplexer</code> has been closed.
 */
public interface CloseListener {

  /**
   * Called when a <code>Multiplexer</code> has been closed.
   *
   * @param deadMultiplexer the closed multiplexer.
   */
  public void onClosed(Multiplexer deadMultiplexer);
}
