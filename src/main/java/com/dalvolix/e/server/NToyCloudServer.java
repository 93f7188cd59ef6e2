/*
 * Ties one client's multiplexer to an opened toy connection. The constructor opens the toy,
 * requests the command channel, registers for the multiplexer's close and starts run on a new
 * thread. run serves commands one channel at a time until the request fails. close releases the
 * request and the toy and removes the session from the server.
 */
package com.dalvolix.e.server;

import com.dalvolix.multiplex.ChannelRequest;
import com.dalvolix.multiplex.CloseListener;
import com.dalvolix.multiplex.DuplexChannel;
import com.dalvolix.multiplex.Multiplexer;
import com.dalvolix.service.Connection;
import com.dalvolix.service.CorruptContentException;
import com.dalvolix.service.MissingContentException;
import com.dalvolix.util.Log2;

import java.io.IOException;

/**
 * One client's session on a toy. The client opens a channel on the request whose id getStatus
 * gives, once per command; each channel is handed to the toy's connection. Closing the client's
 * multiplexer closes the session.
 */
class NToyCloudServer implements Runnable, CloseListener {

  private final String id;
  private final Multiplexer connection;
  private final ManagerServer server;
  private final Connection toy;
  private final ChannelRequest request;

  NToyCloudServer(String id, Multiplexer connection, int channelId, ManagerServer server)
      throws IOException, CorruptContentException, MissingContentException {
    this.id = id;
    this.connection = connection;
    this.server = server;
    toy = server.manager.open(id);
    try {
      request = connection.requestChannel(channelId);
    } catch (IOException x) {
      // Without this the opened toy would stay open, since no session object is returned.
      toy.close();
      throw x;
    }
    // Registered only after both resources exist, so onClosed never sees a half-built session.
    connection.addCloseListener(this);
    new Thread(this).start();
  }

  boolean matches(Multiplexer other) {
    // Identity comparison: a session belongs only to the exact multiplexer it was built with.
    return connection == other;
  }

  /**
   * The id of the channel request that carries the session's commands.
   */
  int getStatus() {
    return request.getId();
  }

  void close() {
    request.close();
    toy.close();
    server.removeToy(this, id);
  }

  @Override
  public void onClosed(Multiplexer deadMultiplexer) {
    close();
  }

  @Override
  public void run() {
    try {
      while (true) {
        DuplexChannel channel = request.open();
        try {
          toy.transfer(channel.getOutputStream(), channel.getInputStream());
        } finally {
          // Closed after every command, failed ones included, so each command gets its own
          // channel.
          channel.close();
        }
      }
    } catch (IOException x) {
      // The loop leaves only through an IOException, so this is the normal end of a session.
      Log2.log(ManagerServer.TAG, "toy session " + id + " ended");
    }
  }
}
