/*
 * Serves one client connection: the run loop opens a channel for each request, reads an int
 * command code from it, and dispatches to the matching handler on this same thread, so commands
 * are handled one at a time in arrival order. Each handler reads its arguments as UTF strings,
 * calls the shared ContentProvider in server.manager, and writes any reply back on the same
 * channel. Most handlers close their channel when done, so the client learns a reply is over when
 * the channel closes. Two do not: the search handler leaves its channel open for a SearchNotifier,
 * and the create handler shares server.toys with ManagerServer under the map's lock.
 */
package com.dalvolix.e.server;

import com.dalvolix.util.Log2;
import com.dalvolix.util.StreamUtil;
import com.dalvolix.util.TempFiles;
import com.dalvolix.multiplex.ChannelRequest;
import com.dalvolix.multiplex.DuplexChannel;
import com.dalvolix.multiplex.Multiplexer;
import com.dalvolix.service.ContentInfo;
import com.dalvolix.service.CorruptContentException;
import com.dalvolix.service.MissingContentException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;

class CommandHandler extends Thread {
  
  /**
   * Owning server, used for its ContentProvider and its toys map.
   */
  final ManagerServer server;

  /**
   * Multiplexed link to one client; request channels open on it, and it is closed when the loop
   * ends, on dispose or on server stop.
   */
  private Multiplexer connection;

  CommandHandler(ManagerServer server, Multiplexer connection) {
    this.server = server;
    this.connection = connection;
  }


  /**
   * Maps a command code to a label for logging only; the codes match the dispatch switch in run.
   */
  private String commandName(int cmd) {
  switch(cmd) {
    case 1:    return "SEARCHNTOY";
    case 2:    return "CANCELSEARCH";
    case 3:    return "CREATENTOY";
    case 4:    return "PAIR";
    case 5:    return "UNINSTALL";
    case 6:    return "UNPAIR";
    case 7:    return "ISINSTALLED";
    case 8:    return "ISPAIRED";
    case 9:    return "INSTALLLIST";
    case 10:   return "GETNTOYINFO";
    case 11:   return "SETNTOYINFO";
    case 12:   return "GETICON";
    case 13:   return "DISPOSE";
    case 14:   return "GETUSRICON";
    case 15:   return "SETUSRICON";
    case 16:   return "HASUSRICON";
    default:   return "KNOWN";
  }
  }


  /**
   * Protocol: the request holds one UTF key and the reply is one boolean from manager.isValid. On
   * any failure nothing is written and the channel is just closed.
   */
  private void hasUsrIconCmd(DuplexChannel message) {
    Log2.log(ManagerServer.TAG, "call in hasUsrIconFileCmd");
    try {
      DataInputStream in = new DataInputStream(message.getInputStream());
      DataOutputStream out = new DataOutputStream(message.getOutputStream());
      String key = in.readUTF();
      boolean status = server.manager.isValid(key);
      out.writeBoolean(status);
    } catch (Exception x) {
      Log2.logError(ManagerServer.TAG, x);
    } finally {
      Log2.log(ManagerServer.TAG, "hasUsrIconFileCmd return");
      try { message.close(); } catch (Exception skip) { }
    }
  }


  /**
   * Protocol: one UTF key, then raw icon bytes until the client closes its side. The bytes are
   * buffered to a temp file before manager.save, so a partial upload never reaches save when the
   * copy throws.
   */
  private void setUsrIconCmd(DuplexChannel message) {
    Log2.log(ManagerServer.TAG, "call in setUsrIconFileCmd");
    try {
      DataInputStream in = new DataInputStream(message.getInputStream());
      String key = in.readUTF();

      File tmp = TempFiles.newTempFile();
      FileOutputStream out = new FileOutputStream(tmp);
      // The copy runs until end of stream, so this call blocks until the client finishes sending.
      try { StreamUtil.copy(in, out); } finally { out.close(); }

      server.manager.save(key, tmp);
    } catch (Exception x) {
      Log2.logError(ManagerServer.TAG, x);
    } finally {
      Log2.log(ManagerServer.TAG, "setUsrIconFileCmd return");
      try { message.close(); } catch (Exception skip) { }
    }        
  }


  /**
   * Reply is the raw bytes of the cached file, with no length prefix; the client reads until the
   * channel closes. A missing file throws in FileInputStream and is only logged, leaving an empty
   * reply.
   */
  private void getUsrIconCmd(DuplexChannel message) {
    Log2.log(ManagerServer.TAG, "call in getUsrIconFileCmd");
    try {
      DataInputStream in = new DataInputStream(message.getInputStream());
      DataOutputStream out = new DataOutputStream(message.getOutputStream());
      String key = in.readUTF();
      File iconFile = server.manager.getCache(key);
      FileInputStream fins = new FileInputStream(iconFile);
      try { StreamUtil.copy(fins, out); } finally { fins.close(); }
      out.flush();
    } catch (Exception x) {
      Log2.logError(ManagerServer.TAG, x);
    } finally {
      Log2.log(ManagerServer.TAG, "getUsrIconFileCmd return");
      try { message.close(); } catch (Exception skip) { }
    }
  }



  /**
   * Closes the whole multiplexed connection; ManagerServer.stop calls this for every handler.
   */
  void close() {
    connection.close();
  }


  /**
   * Unlike the other handlers, this one leaves the channel open on success: the SearchNotifier now
   * owns it and closes it in onProgress. It is closed here only when registering fails.
   */
  void searchNToyCmd(DuplexChannel message) {
    Log2.log(ManagerServer.TAG, "call into searchNToyCmd");
    try {
      DataOutputStream out = new DataOutputStream(message.getOutputStream());
      SearchNotifier notifier = new SearchNotifier(this,out,message);
      server.manager.addContentListener(notifier);
    } catch (Exception x) {
      Log2.logError(ManagerServer.TAG,x);
      try { message.close(); } catch (Exception skip) { }
    } finally {
      Log2.log(ManagerServer.TAG, "searchNToyCmd return");
    }
  }


  /**
   * Calls manager.prepare and sends no reply; the channel close ends the exchange.
   */
  void cancelSearchCmd(DuplexChannel message) {
    Log2.log(ManagerServer.TAG, "call in cancelSearchCmd");
    try {
      server.manager.prepare();
    } catch (Exception x) {
      Log2.logError(ManagerServer.TAG, x);
    } finally {
      Log2.log(ManagerServer.TAG, "cancelSearchCmd return");
      try { message.close(); } catch (Exception skip) { }
    }
  }

  
  /**
   * Protocol: one UTF id in, one int status out. The status is -1 on IOException, -2 on corrupt
   * content, -3 on missing content, -4 when an existing toy does not match this connection, and
   * otherwise the toy's own status.
   */
  void createNToyCmd(DuplexChannel message) {
    Log2.log(ManagerServer.TAG, "call into createNToyCmd");
    NToyCloudServer ntoy = null;
    try {
      DataInputStream  in  = new DataInputStream(message.getInputStream());
      DataOutputStream out = new DataOutputStream(message.getOutputStream());
      // Holding the toys lock makes the lookup and insert atomic with ManagerServer.stop and
      // removeToy, which lock the same map, so two clients asking for one id get the same toy
      // object.
      synchronized(server.toys) {
        int status;
        // This read sits outside the inner try, so a failed read goes to the outer catch and no
        // status is written.
        String id = in.readUTF();
        try { 
          if (server.toys.containsKey(id)) {
            ntoy = (NToyCloudServer) server.toys.get(id);
          } else {
            // New toys are bound to this handler's connection, so a later request for the same id
            // from another connection fails matches and gets -4.
            ntoy = new NToyCloudServer(id, 
                                       connection, 
                                       0, 
                                       server);
            server.toys.put(id, ntoy);
          }
          // -4 when the toy belongs to another connection
          status = ntoy.matches(connection) ?
                   ntoy.getStatus() :
                   -4;
        } catch (IOException x) {
          // The IOException here can only come from the toy's constructor, matches or getStatus,
          // since the id was already read.
          status = -1;
        } catch (CorruptContentException x) {
          x.printStackTrace();
          status = -2;
        } catch (MissingContentException x) {
          x.printStackTrace();
          status = -3;
        }
        out.writeInt(status);
      }
    } catch (Exception x) {
      Log2.logError(ManagerServer.TAG, x);
      // Reached mainly when writing the status fails; the toy got or made for this request is
      // closed, although it stays in the map.
      if (ntoy != null) ntoy.close();
    } finally {
      Log2.log(ManagerServer.TAG, "createNToyCmd return");
      try { message.close(); } catch (Exception skip) { }
    }
  }


  /**
   * Reply is four UTF strings: id, name, category, uri. For an unknown name getInfo returns null
   * and nothing is written, so the client sees an empty reply.
   */
  void getNToyInfoCmd(DuplexChannel message) {
    Log2.log(ManagerServer.TAG, "call in getNToyInfoCmd");
    try {
      DataInputStream  in  = new DataInputStream(message.getInputStream());
      DataOutputStream out = new DataOutputStream(message.getOutputStream());
      String name = in.readUTF();
      ContentInfo info = server.manager.getInfo(name);
      if (info != null) {
        out.writeUTF(info.id);
        out.writeUTF(info.name);
        out.writeUTF(info.category);
        out.writeUTF(info.uri);
      }
    } catch (Exception x) {
      Log2.logError(ManagerServer.TAG, x);
    } finally {
      Log2.log(ManagerServer.TAG, "getNToyInfoCmd return");
      try { message.close(); } catch (Exception skip) { }
    }
  }

  /**
   * Protocol: three UTF strings, the id, the new name and one more field. Only the name is
   * applied: the stored info is re-added with its name replaced.
   */
  void setNToyInfoCmd(DuplexChannel message) {
    Log2.log(ManagerServer.TAG, "call in setNToyInfoCmd");
    try {
      DataInputStream  in  = new DataInputStream(message.getInputStream());
      String ntoyID   = in.readUTF();
      String ntoyname = in.readUTF();
      // third field is read and ignored
      in.readUTF();

      ContentInfo info = server.manager.getInfo(ntoyID);
      // An unknown id yields null info, so this throws a NullPointerException, which is only
      // logged; nothing is saved.
      server.manager.addItem(info.withName(ntoyname));
    } catch (Exception x) {
      Log2.logError(ManagerServer.TAG, x);
    } finally {
      Log2.log(ManagerServer.TAG, "setNToyInfoCmd return");
      try { message.close(); } catch (Exception skip) { }
    }        
  }

  /**
   * Writes one UTF string per id in the category, with no count first; the end of the list is the
   * channel closing. An empty result writes nothing.
   */
  void getInstalledListCmd(DuplexChannel message) {
    Log2.log(ManagerServer.TAG, "call in getInstalledListCmd");
    try {
      DataInputStream  in  = new DataInputStream(message.getInputStream());
      DataOutputStream out = new DataOutputStream(message.getOutputStream());
      String category = in.readUTF();

      for (Iterator it = server.manager.findAll(category).iterator(); it.hasNext();) {
        Object id = it.next();
        out.writeUTF(id.toString());
      }   
    } catch (Exception x) {
      Log2.logError(ManagerServer.TAG, x);
    } finally {
      Log2.log(ManagerServer.TAG, "getInstalledListCmd return");
      try { message.close(); } catch (Exception skip) { }
    }
  }


  /**
   * One UTF key in, one boolean from manager.exists out.
   */
  void isInstalledCmd(DuplexChannel message) {
    Log2.log(ManagerServer.TAG, "call in isInstalledCmd");
    try {
      DataInputStream  in  = new DataInputStream(message.getInputStream()); 
      DataOutputStream out = new DataOutputStream(message.getOutputStream());
      String key = in.readUTF();
      boolean status = server.manager.exists(key);
      out.writeBoolean(status);
    } catch (Exception x) {
      Log2.logError(ManagerServer.TAG, x);
    } finally {
      Log2.log(ManagerServer.TAG, "isInstalledCmd return");
      try { message.close(); } catch (Exception skip) { }
    }
  }


  /**
   * One UTF key in, one boolean from manager.isAvailable out.
   */
  void isPairedCmd(DuplexChannel message) {
    Log2.log(ManagerServer.TAG, "call in isPairedCmd");
    try {
      DataInputStream  in  = new DataInputStream(message.getInputStream()); 
      DataOutputStream out = new DataOutputStream(message.getOutputStream());
      String key = in.readUTF();
      boolean status = server.manager.isAvailable(key);
      out.writeBoolean(status);
    } catch (Exception x) {
      Log2.logError(ManagerServer.TAG, x);
    } finally {
      Log2.log(ManagerServer.TAG, "isPairedCmd return");
      try { message.close(); } catch (Exception skip) { }
    }
  }


  /**
   * One UTF id in, no reply; the id is passed to manager.remove.
   */
  void uninstallCmd(DuplexChannel message) {
    Log2.log(ManagerServer.TAG, "call in uninstallCmd");
    try {
      DataInputStream in = new DataInputStream(message.getInputStream());
      String ntoyID = in.readUTF();
      server.manager.remove(ntoyID);
    } catch (Exception x) {
      Log2.logError(ManagerServer.TAG, x);
    } finally {
      Log2.log(ManagerServer.TAG, "uninstallCmd return");
      try { message.close(); } catch (Exception skip) { }
    }
  }

  /**
   * One UTF key in, no reply; the key is passed to manager.release.
   */
  void unpairCmd(DuplexChannel message) {
    Log2.log(ManagerServer.TAG, "call in unpairCmd");
    try {
      DataInputStream in = new DataInputStream(message.getInputStream());
      String key = in.readUTF();
      server.manager.release(key);
    } catch (Exception x) {
      Log2.logError(ManagerServer.TAG, x);
    } finally {
      Log2.log(ManagerServer.TAG, "unpairCmd return");
      try { message.close(); } catch (Exception skip) { }
    }    
  }


  /**
   * Same as getUsrIconCmd but reads manager.getFile instead of the cache: raw bytes with no length
   * prefix, ended by the channel close.
   */
  void getIconFileCmd( DuplexChannel message) {
    Log2.log(ManagerServer.TAG, "call in getIconFileCmd");
    try {
      DataInputStream in = new DataInputStream(message.getInputStream());
      DataOutputStream out = new DataOutputStream(message.getOutputStream());
      String key = in.readUTF();
      File iconFile = server.manager.getFile(key);
      FileInputStream fins = new FileInputStream(iconFile);
      try { StreamUtil.copy(fins, out); } finally { fins.close(); }
      out.flush();
    } catch (Exception x) {
      Log2.logError(ManagerServer.TAG, x);
    } finally {
      Log2.log(ManagerServer.TAG, "getIconFileCmd return");
      try { message.close(); } catch (Exception skip) { }
    }        
  }

  



  /**
   * Protocol: one UTF key; a RemoteListener wrapping this channel's streams is attached under that
   * key.
   */
  void pairCmd(DuplexChannel message) {
    Log2.log(ManagerServer.TAG, "call in pairCmd");
    try {
      DataInputStream in = new DataInputStream(message.getInputStream());
      DataOutputStream out = new DataOutputStream(message.getOutputStream());

      String key = in.readUTF();

      RemoteListener listener = new RemoteListener(this, out, in);
      server.manager.attach(key,listener);

    } catch (Exception x) {
      Log2.logError(ManagerServer.TAG, x);
    } finally {
      Log2.log(ManagerServer.TAG, "pairCmd return");
      try { message.close(); } catch (Exception skip) { }
    }
  }

  /**
   * Ends the whole client session, not just this channel; run's finally later closes the
   * connection again.
   */
  void disposeCmd(DuplexChannel message) {
    Log2.log(ManagerServer.TAG, "call in disposeCmd");
    try { message.close(); } catch (Exception skip) { } 
    close();
    Log2.log(ManagerServer.TAG, "disposeCmd return");
  }



  @Override
  public void run() {
    try {
      // every command arrives on channel 100
      ChannelRequest meta = connection.requestChannel(100);
      DuplexChannel message;
      int cmd;
      DataInputStream in;
      while(true) {
        // Each request arrives as a new channel opened through the single channel-100 request; any
        // failure here or in readInt ends the loop.
        message = meta.open();
        in = new DataInputStream(message.getInputStream());
        cmd = in.readInt();

        Log2.log(ManagerServer.TAG, "packet type = " +commandName(cmd));
        switch(cmd) {
          case 1:    searchNToyCmd(message); break;
          case 2:    cancelSearchCmd(message); break;
          case 3:    createNToyCmd(message); break;
          case 4:    pairCmd(message); break;
          case 5:    uninstallCmd(message); break;
          case 6:    unpairCmd(message); break;
          case 7:    isInstalledCmd(message); break;
          case 8:    isPairedCmd(message); break;
          case 9:    getInstalledListCmd(message); break;
          case 10:   getNToyInfoCmd(message); break;
          case 11:   setNToyInfoCmd(message); break;
          case 12:   getIconFileCmd(message); break;
          case 13:   disposeCmd(message); break;
          case 14:   getUsrIconCmd(message); break;
          case 15:   setUsrIconCmd(message); break;
          case 16:   hasUsrIconCmd(message); break;
          // Unknown codes get no reply: their channel is just closed and the loop goes on.
          default:   message.close();
        }
      }
    } catch(Exception x) {

    } finally {
      Log2.log(ManagerServer.TAG,"NSOCKET CLOSED BY CLIENT");
      connection.close();
    }
  }

}
