/*
 * Sends command 41 with a one-byte code and reports the reply as a Boolean: response code 0
 * becomes true and any other code becomes false.
 */
package com.dalvolix.playback.command;

import com.dalvolix.service.StreamChannel;
import com.dalvolix.transport.protocol.core.Command;
import com.dalvolix.transport.session.CommandSink;

public final class BooleanCommand extends Command {

  public BooleanCommand (byte code) {
    super((byte) 41);
    beginPacket();
    write(code);
    endPacket();
  }

  @Override
  protected final boolean handleResponse(byte code, CommandSink sink, StreamChannel connection) {
    boolean success = false;
    
    // The method returns whether the sink accepted the result, not the Boolean value itself.
    if ( code == 0 ) {
      success = sink.putResult(new Boolean(true));
    } else {
      success = sink.putResult(new Boolean(false));
    }
    
    return success;
  }

}
