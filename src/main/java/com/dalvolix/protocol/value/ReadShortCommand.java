/*
 * Sends command 69 with a one-byte num. On response code 0 it reads two bytes and posts them as an
 * unsigned Integer; any other code posts -1.
 */
package com.dalvolix.protocol.value;

import com.dalvolix.service.StreamChannel;
import com.dalvolix.transport.protocol.core.Command;
import com.dalvolix.transport.session.CommandSink;

import java.io.IOException;
import java.io.InputStream;

public final class ReadShortCommand extends Command {

  public ReadShortCommand (byte num) {
    super((byte) 69);
    setFlag(false);
    
    beginPacket();
    write(num);
    endPacket();
  }

  @Override
  protected final boolean handleResponse(byte code, CommandSink sink, StreamChannel connection) throws IOException {
    boolean success = false;
    InputStream in = connection.getInputStream();
    
    if ( code == 0 ) {
    
      int high = in.read();
      
      if ( high != -1 ) {

        int low = in.read();

        if ( low != -1 ) {
          // The high byte comes first: 0x12 then 0x34 gives 4660. The mask keeps the value between
          // 0 and 65535. If either read hits end of stream, nothing is posted and the method
          // returns false.
          success =  sink.putResult(new Integer( ( (high << 8) | (low & 0xFF)) & 0xFFFF));
        }
      }
    } else {
      success = sink.putResult(new Integer(-1));
    }
    
    return success;
  }

}
