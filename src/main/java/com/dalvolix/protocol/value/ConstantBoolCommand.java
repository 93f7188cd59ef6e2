/*
 * Sends command 68 with an int value followed by the byte num. Response code 0 posts true and any
 * other code posts false, and the method returns whether the sink accepted the result.
 */
package com.dalvolix.protocol.value;

import com.dalvolix.service.StreamChannel;
import com.dalvolix.transport.protocol.core.Command;
import com.dalvolix.transport.session.CommandSink;

public final class ConstantBoolCommand extends Command {

  public ConstantBoolCommand (byte num, int value) {
    super((byte) 68);
    setFlag(false);
    beginPacket();
    write(value);
    write(num);
    endPacket();
  }

  @Override
  protected final boolean handleResponse(byte code, CommandSink sink, StreamChannel connection) {
    boolean success = false;
    if ( code == 0 ) {
      success = sink.putResult(Boolean.valueOf(true));
    } else {
      success = sink.putResult(Boolean.valueOf(false));
    }
    
    return success;
  }

}
