/*
 * Sends command 42 with no payload. On response code 0 it reads one byte and posts it as an
 * Integer from 0 to 255; any other code posts -1.
 */
package com.dalvolix.playback.command;

import com.dalvolix.service.StreamChannel;
import com.dalvolix.transport.protocol.core.Command;
import com.dalvolix.transport.session.CommandSink;

import java.io.IOException;
import java.io.InputStream;

public final class ReadByteCommand extends Command {

  public ReadByteCommand () {
    super((byte) 42);
  }

  @Override
  protected final boolean handleResponse(byte code, CommandSink sink, StreamChannel connection) throws IOException {
    boolean success = false;
    InputStream in = connection.getInputStream();
    
    if ( code == 0 ) {
      int data = in.read();
      
      // If the stream ends, nothing is posted and the method returns false.
      if ( data != -1 ) {

        success = sink.putResult(new Integer(data & 0xFF));
      } 
    } else {
      success = sink.putResult(new Integer(-1));
    }
    
    return success;
  }

}
