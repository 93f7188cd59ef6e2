/*
 * Holds the firing Connection and its param for listener callbacks; the class exposes neither
 * field.
 */
package com.dalvolix.transport.session;

public final class ConnectionEvent {

  private Object param;

  private Object source;
  
  public ConnectionEvent (Object source, Object param) {
    this.param = param;
    this.source = source;
  }
  
}
