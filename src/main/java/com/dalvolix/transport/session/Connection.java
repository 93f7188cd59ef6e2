package com.dalvolix.transport.session;

import com.dalvolix.service.FileTransferService;
import com.dalvolix.service.StreamChannel;
import com.dalvolix.util.Log2;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Connection runs the protocol stack in a handler thread and notifies
 * listeners by start and stop events.
 */
public abstract class Connection {

  final String tag = getClass().getSimpleName();
  private long lastConnectTime = 0;
  final AtomicBoolean stopped = new AtomicBoolean(false);
  private StreamChannel connection = null;
  private HandlerThread2 worker;
  ProtocolStack stack;
  private FileTransferService factory;
  private Object param;

  public Connection() {
    lastConnectTime = System.currentTimeMillis();
  }

  /**
   * Closes the stream and resets the stack.
   * 
   * @return true if it was connected
   */
  synchronized boolean disconnect() {
    boolean wasConnected = false;
    // Clearing stopped here lets a later connect go ahead.
    stopped.set(false);
    worker = null;
    // onReset runs only after the stream is closed; AsyncStack then aborts every queued task.
    if (isConnected()) {
      connection.close();
      connection = null;
      if (stack != null) {
        stack.onReset();
      }
      wasConnected = true;
    }
    return (wasConnected);
  }

  /**
   * Fire disconnection event
   * 
   * @param listener
   *          Stop listener
   */
  final synchronized void fireStop(ConnectionListener listener) {
    if (listener != null) {
      ConnectionEvent event = new ConnectionEvent(this, param);
      Log2.log(tag, ">>>>>>>> fire Stop Event:" + param);
      listener.onStop(event);
    }
  }

  /**
   * Fire connection event
   * 
   * @param listener
   *          Start listener
   */
  final synchronized void fireStart(ConnectionListener listener) {
    if (listener != null) {
      ConnectionEvent event = new ConnectionEvent(this, param);
      Log2.log(tag, ">>>>>>>> fire Start Event:" + param);
      listener.onStart(event);
    }

  }

  public synchronized void setFactory(FileTransferService factory) {
    this.factory = factory;
  }

  protected synchronized void setStack(ProtocolStack stack) {
    // The stack and param change only while disconnected.
    if (!isConnected()) {
      this.stack = stack;
    }
  }

  public synchronized void setParam(Object p) {
    if (!isConnected()) {
      param = p;
    }
  }

  /**
   * Starting connection.
   * 
   * 1) Check if not already connected or stopped
   * 2) If no stream is given, create new stream by factory from param.
   * @param channel stream to use, or null
   * @param listener start/stop listener
   * @return false if nothing was attempted, else true
   */
  public synchronized boolean connect(StreamChannel channel, ConnectionListener listener) {
    boolean attempted = false;
    if (!isConnected() && (channel != null || (param != null && factory != null)) && !stopped.get()) {
      try {
        // lastConnectTime is set only in the constructor, so this is the time since construction.
        long lastInterval = System.currentTimeMillis() - lastConnectTime;
        
        Log2.log(tag, "Reconn Interval = " + lastInterval + " msec.");
        if (stack != null) {
          if (channel == null) {
            connection = factory.openStream(param, lastInterval);
          } else {
            connection = channel;
          }
          if (connection != null) {
            stack.setConnection(connection);

            stack.start();
            
            worker = new HandlerThread2(this, connection, listener);
	        worker.start();
            return true;
            
          } else {
            Log2.log(tag, "connection is null");
          }
        } else {
          Log2.log(tag, "No protocal stack");
        }

      } catch (Exception ex) {
        Log2.log(tag, ex);
        // closes a stream already opened, so a later connect can go ahead
        disconnect();
      }
      /**
       * Opening failed: the stop event is fired from a separate thread.
       */
      new StopEventThread(this, listener).start();
      // true means an attempt was made even though it failed; the listener gets onStop about 300
      // ms later.
      attempted = true;
    }
    return (attempted);
  }

  /**
   * Same connect (null, listener)
   */
  public synchronized boolean connect(ConnectionListener listener) {
    return connect(null, listener);
  }

  protected abstract void beginConfig();

  protected abstract void endConfig();

  /**
   * Only sets the flag; the handler loop exits after its current processNext, which can wait 2 s
   * on AsyncStack.
   */
  public synchronized boolean requestStop() {
    boolean wasConnected = true;
    if (isConnected()) {
      stopped.set(true);
    } else {
      wasConnected = false;
    }

    return (wasConnected);
  }

  public synchronized boolean abort() {
    boolean wasConnected = true;
    if (isConnected()) {
      stopped.set(true);
      // Unlike requestStop, this also wakes the worker from blocking waits.
      worker.interrupt();
    } else {
      wasConnected = false;
    }

    return (wasConnected);
  }

  protected void onTick() {
  }

  public synchronized boolean isConnected() {
    return (connection != null);
  }

}
