/*
 * Runs submitted tasks on the connection's handler thread. submit and submitPriority wrap each
 * task in a QueuedTask, queue it, and hand it back as the Awaitable for its result. Each
 * processNext call runs a waiting priority task first, or otherwise waits up to two seconds for a
 * normal one. stopAndDrain refuses new submissions and answers each task still queued with an
 * AbortException, and start accepts submissions again.
 */
package com.dalvolix.transport.session;

import com.dalvolix.util.Log2;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Manage queued task on stack
 */
public class AsyncStack extends ProtocolStack implements CommandSink {

  final String tag = getClass().getSimpleName();

  /**
   * Both queues are unbounded, so put only fails when the calling thread is interrupted.
   */
  private BlockingQueue runQueue = new LinkedBlockingQueue();
  
  private BlockingQueue priorityQueue = new LinkedBlockingQueue();
  
  private AtomicBoolean running = new AtomicBoolean(true);

  @Override
  public boolean putResult (Object result) {
    return false;
  }

  @Override
  public synchronized Awaitable submit (Task task) {
    Awaitable request = null;
    // After stopAndDrain, submit returns null just as it does for a null task.
    if ( running.get()) {
        if ( task != null ) {
          try {
            request = new QueuedTask(this, task);
           
            runQueue.put(request);
          } catch (InterruptedException ex) {
        	  request = null;
        	  Log2.log(tag, ex);
          }
        }
      }
    
    return request;
  }

  @Override
  public synchronized Awaitable submitPriority(Task task) {
	  Awaitable request = null;
	    if ( running.get()) {
	        if ( task != null ) {
	          try {
	            request = new QueuedTask(this, task);
	            priorityQueue.put(request);
	          } catch (InterruptedException ex) {
	        	  request = null;
	        	  Log2.log(tag, ex);
	          }
	        }
	      }
	    
	    return request;
  }

  @Override
  public boolean processNext () throws IOException {
    boolean success = true;

    QueuedTask request = null;
    // successful priority tasks are followed directly by the next task
    while (true) {
      try {
    	
        if(priorityQueue.isEmpty()){
            // The wait is at most two seconds. If it times out while the connection is still open,
            // the method returns true, so the handler loop ticks and calls it again.
            request = (QueuedTask) runQueue.poll(2, TimeUnit.SECONDS);
            if ( request != null ) {
              // Because success starts as true, this is just the task's own result.
              success = success & (request).execute(this, getConnection());
            } else {
              if ( !getConnection().isOpen() ) {
            	  Log2.log(tag, "We're loss remote connection");
                return (false);
              }
            }
          } else {
            request = (QueuedTask) priorityQueue.take();
            if ( request.execute(this, getConnection()) ) {
              continue;
            }
            // A failed priority task makes the method return false, which ends the handler loop.
            success = false;
          }

      } catch (Exception ex) {
      
        Log2.log(tag, "NEXT STATE Exception");
        Log2.log(tag, ex);
        // The task being run gets its AbortException from an AbortThread, and the IOException then
        // ends the handler loop. The original exception is logged but not chained.
        if ( request != null ) {
          /* put the abort answer from another thread */
          (new AbortThread(this, request)).start();
        }

        throw new IOException();
      }
      return (success);
    }
  }

  @Override
  public boolean start() {
    // start only reopens submission; the queues are left as they are.
    running.set(true);
    return (true);
  }

  @Override
  public void onReset() {
    // Connection.disconnect calls onReset, so closing a connection cancels every queued task.
    stopAndDrain();
  }

  /**
   * Stop processing of current stack. Provides clearing stack, no waiting
   * 
   * 1)Disable new insertion 
   * 2)Clear queue (resume threads waiting for result) 
   */
  public synchronized void stopAndDrain() {
    running.set(false);

    Log2.log(tag, "ASYNC STOP");

      // Results are posted before the queues are cleared, so await on each cancelled task throws
      // the AbortException unchecked.
      if ( priorityQueue.size() > 0 ) {
    	  Log2.log(tag, "ASYNC STOP clear priority queue ("+ priorityQueue.size()+")");
        for (Iterator it = priorityQueue.iterator(); it.hasNext();) {
          Object o = it.next();
          ((QueuedTask)o).putResult(new AbortException());
        }
      }
      if ( runQueue.size() > 0 ) {
    	  Log2.log(tag, "ASYNC STOP clear run queue ("+ runQueue.size()+")");
        for (Iterator it = runQueue.iterator(); it.hasNext();) {
          Object o = it.next();
          ((QueuedTask)o).putResult(new AbortException());
        }
      }
      runQueue.clear();
      priorityQueue.clear();
  }

}
