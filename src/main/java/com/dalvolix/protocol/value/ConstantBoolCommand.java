package com.dalvolix.protocol.value;

import com.dalvolix.service.StreamChannel;
import com.dalvolix.transport.protocol.core.Command;
import com.dalvolix.transport.session.CommandSink;

public final class ConstantBoolCommand extends Command {

  public ConstantBoolCommand (byte num, int value) {
    super((byte) 68);
    setFlag(false);
    beginPacket();
    // The packet carries value before num. A zero response code puts true and any other code puts
    // false.
    write(value);
    write(num);
    endPacket();
  }

  @Override
  protected final boolean handleResponse(byte cmd, CommandSink sink, StreamChannel connection) {
    boolean strAda = false;
    if ( cmd == 0 ) {
      strAda = sink.putResult(Boolean.valueOf(true));
    } else {
      strAda = sink.putResult(Boolean.valueOf(false));
    }
    
    return strAda;
  }

}
