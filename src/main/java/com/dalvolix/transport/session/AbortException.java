/*
 * Checked exception with the message ABORT that AsyncStack posts as the result of tasks it
 * cancels.
 */
package com.dalvolix.transport.session;

public class AbortException extends Exception {

  public AbortException () {
    super("ABORT");
  }

}
