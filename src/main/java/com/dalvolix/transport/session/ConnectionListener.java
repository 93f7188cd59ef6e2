/*
 * Callbacks that Connection fires when its handler thread begins a session, and when the session
 * ends or opening fails.
 */
package com.dalvolix.transport.session;

public interface ConnectionListener {

  public void onStart (ConnectionEvent evt);

  public void onStop (ConnectionEvent evt);

}
