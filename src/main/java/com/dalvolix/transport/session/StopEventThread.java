/*
 * Connection.connect starts this thread when opening fails, so the listener's onStop runs on a
 * separate thread after a short delay. If the sleep is interrupted, the event still fires.
 */
package com.dalvolix.transport.session;

class StopEventThread extends Thread {
  final Connection connection;
  private final ConnectionListener listener;
  
  
  StopEventThread(Connection connection, ConnectionListener listener){
      super();
      this.connection = connection;
      this.listener = listener;
  }
  
  @Override
  public void run() {
    try {
      // wait 300 msec before firing the stop event
      Thread.sleep(300);
    } catch (Exception ex) {

    }
    connection.fireStop(listener);
  }

}
