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
  protected final boolean handleResponse(byte cmd, CommandSink sink, StreamChannel connection) throws IOException {
    boolean strAda = false;
    InputStream in = connection.getInputStream();
    
    if ( cmd == 0 ) {
    
      int h = in.read();
      
      if ( h != -1 ) {

        int l = in.read();

        if ( l != -1 ) {
          // The two bytes arrive high byte first: 0x12, 0x34 gives 0x1234, always in 0..65535. End
          // of stream before either byte puts no result.
          strAda =  sink.putResult(new Integer( ( (h << 8) | (l & 0xFF)) & 0xFFFF));
        }
      }
    } else {
      strAda = sink.putResult(new Integer(-1));
    }
    
    return strAda;
  }

}
