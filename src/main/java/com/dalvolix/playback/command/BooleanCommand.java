package com.dalvolix.playback.command;

import com.dalvolix.service.StreamChannel;
import com.dalvolix.transport.protocol.core.Command;
import com.dalvolix.transport.session.CommandSink;

public final class BooleanCommand extends Command {

  /**
   * Sends one byte. A zero response code puts true into the sink and any other code puts false.
   */
  public BooleanCommand (byte success) {
    super((byte) 41);
    beginPacket();
    write(success);
    endPacket();
  }

  @Override
  protected final boolean handleResponse(byte cmd, CommandSink sink, StreamChannel connection) {
    boolean strAda = false;
    
    if ( cmd == 0 ) {
      strAda = sink.putResult(new Boolean(true));
    } else {
      strAda = sink.putResult(new Boolean(false));
    }
    
    return strAda;
  }

}
