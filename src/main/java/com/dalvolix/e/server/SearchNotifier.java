package com.dalvolix.e.server;

import com.dalvolix.util.Log2;
import com.dalvolix.multiplex.DuplexChannel;
import com.dalvolix.service.ContentListener;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Receives search events from the ContentProvider and streams them to the client on the channel
 * searchNToyCmd left open. Each discovery is written as a tag, the key, a pattern count and the
 * patterns. onProgress writes a final tag and number, then closes the stream and channel, ending
 * the search reply.
 */
class SearchNotifier implements ContentListener {
  
  final CommandHandler handler;
  private final DataOutputStream out;
  private final DuplexChannel message;

  SearchNotifier(CommandHandler handler, DataOutputStream out, DuplexChannel message) {
    this.handler = handler;
    this.out = out;
    this.message = message;
  }

  /**
   * Ends the search: after this write the stream and channel are closed, whether or not the write
   * succeeded.
   */
  @Override
  public void onProgress(int progress) {
    try { 
      out.writeUTF("onNToySearchCompleted");
      out.writeInt(progress);
      out.close();
    } catch (IOException x) {
      Log2.logError(ManagerServer.TAG, x);
    } finally {
      try { message.close(); } catch (Exception skip) { }
    }      
  }

  @Override
  public void onEvent(Object key, Object[] patterns) {
    try {
      Log2.log(ManagerServer.TAG, "onNToyDiscovered:"+key);
      out.writeUTF("onNToyDiscovered");
      out.writeUTF(key.toString());
      // A null pattern array is written as count 0, so the client can always read a count. For key
      // t1 with patterns a and b, the output is the tag, t1, 2, a, b.
      if (patterns != null) {
        int plen = patterns.length;
        out.writeInt(plen);
        for (int i = 0; i < plen; i++) { 
          out.writeUTF(patterns[i].toString());
        }
      } else {
        out.writeInt(0);
      }
    } catch (IOException x) {
      Log2.logError(ManagerServer.TAG, x);
      // Any failure closes the channel, so the client's search stream ends early.
      try { message.close(); } catch (Exception skip) { }
    } catch (Exception x) {
      Log2.logError(ManagerServer.TAG, x);      
      try { message.close(); } catch (Exception skip) { }
    }
  }
}
