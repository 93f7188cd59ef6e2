package com.dalvolix.transport.session;

/**
 * Holds the firing Connection as source, together with its param.
 */
public final class ConnectionEvent {

  private Object parm;

  private Object source;
  
  public ConnectionEvent (Object source, Object parm) {
    this.parm = parm;
    this.source = source;
  }
  
}
