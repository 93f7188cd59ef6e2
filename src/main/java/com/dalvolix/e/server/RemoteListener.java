/*
 * Carries the provider's pairing callbacks to a client over a pair of data streams. setReady and
 * isPresent write to out, and isPresent then blocks on in for the client's reply, so calls must
 * come one at a time, in the order the client expects.
 */
package com.dalvolix.e.server;

import com.dalvolix.service.ContentInfo;
import com.dalvolix.service.ContentStatus;
import com.dalvolix.util.Log2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Carries a pairing between the provider and the client's PAIR channel: the outcome is written as
 * a boolean; a found toy is shown to the client, whose boolean answer tells whether it is meant.
 */
class RemoteListener implements ContentStatus {

  final CommandHandler handler;
  private final DataOutputStream out;
  private final DataInputStream in;

  RemoteListener(CommandHandler handler, DataOutputStream out, DataInputStream in) {
    this.handler = handler;
    this.out = out;
    this.in = in;
  }

  @Override
  public String getTag() {
    return handler.getName();
  }

  @Override
  public void setReady(boolean ready) {
    try {
      out.writeBoolean(ready);
      // Flushed at once because the client is waiting for the value.
      out.flush();
    } catch (IOException x) {
      Log2.logError(ManagerServer.TAG, x);
    }
  }

  @Override
  public boolean isPresent(ContentInfo info) {
    try {
      out.writeUTF(info.id);
      out.writeUTF(info.name);
      out.flush();
      return in.readBoolean();
    } catch (IOException x) {
      Log2.logError(ManagerServer.TAG, x);
      // A broken stream counts as a no, so a failed link answers that the toy is not meant.
      return false;
    }
  }
}
