/*
 * IOException with the message TIMEOUT, so it can be caught together with other stream errors.
 */
package com.dalvolix.transport.session;

import java.io.IOException;

public class TimeoutException extends IOException {

  public TimeoutException() {
    super("TIMEOUT");
  }

}
