/*
 * Runs one connection session on its own thread. It fires the start event, calls beginConfig, then
 * alternates processNext and onTick. The loop ends when a stop is requested, the channel closes,
 * processNext returns false, or processNext throws. In every case it then disconnects the
 * Connection and fires the stop event, and after that calls endConfig.
 */
package com.dalvolix.transport.session;

import com.dalvolix.service.StreamChannel;
import com.dalvolix.util.Log2;

class HandlerThread2 extends Thread {
  
  final Connection connection;
  HandlerThread2(Connection connection, StreamChannel channel, ConnectionListener listener){
      super();
      this.connection = connection;
      this.channel = channel;
      this.listener = listener;
  }
  private StreamChannel channel;
  private ConnectionListener listener;
  
  @Override
  public void run() {

    try {
      if (connection.stack != null && channel != null && channel.isOpen()) {
        connection.fireStart(listener);
        //user extras
        connection.beginConfig();
        while (!connection.stopped.get() && channel.isOpen() && connection.stack.processNext()) {
          connection.onTick();
        } 
      } else {
        Log2.log(connection.tag, "Stack/Connection not ready");
      }
    } catch (Exception ex) {
      Log2.log(connection.tag, ex);
    } finally {
      connection.disconnect();
      connection.fireStop(listener);
      Log2.log(connection.tag, "End of Handler " + channel.isOpen());
      channel = null;
    }
    // endConfig runs after the stop event has fired and outside the finally block.
    connection.endConfig();
  }
  
}
