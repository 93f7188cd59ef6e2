/*
 * Wraps one Task so that it can be queued, run and awaited. execute runs the inner task with this
 * object as its sink, so the results the task posts go into a private blocking queue that await
 * reads. A null result is stored as a StopMarker and read back as null. An Exception result is
 * rethrown from await without being declared. During execute, submit calls are forwarded to the
 * stack's sink; at any other time they return null.
 */
package com.dalvolix.transport.session;

import com.dalvolix.service.StreamChannel;
import com.dalvolix.util.Log2;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

class QueuedTask implements CommandSink, Task, Awaitable {

  CommandSink sink;
  final AsyncStack owner;
  private BlockingQueue queue;
  Task task;

  QueuedTask(AsyncStack owner, Task task) {
    super();
    this.owner = owner;
    this.queue = new LinkedBlockingQueue();
    this.task = task;
  }

  //(Awaitable)
  
  @Override
  public Object await (long timeoutInSeconds) {
    Object result;
    try {
      // A timeout of 0 checks the queue without waiting. When the timeout expires, await returns
      // null, just as it does for a null result.
      if (timeoutInSeconds >= 0){
        result = queue.poll(timeoutInSeconds, TimeUnit.SECONDS);
      } else {
        result = queue.take();
      }
    }
    //return null pointer on exception
    catch (InterruptedException e) {
      Log2.log(owner.tag, e);
      result = null;       
    }
    
    if ( result != null && result instanceof StopMarker ) {
    	//processed as fail
    	result = null;
    } else if ( result != null && result instanceof Exception ) {
      //processed as exception, thrown unchecked
      Exception e = (Exception) result;
      // The generic cast lets a checked exception such as AbortException reach callers of await
      // even though await does not declare it.
      throw sneakyThrow(e);
    }
    return result;
    
    
  }

  //(Task)
  
  @Override
  public boolean execute (CommandSink sink, StreamChannel connection)
      throws IOException {
    boolean r;
    // The sink is set only while the inner task runs, which is what enables the forwarding submit
    // methods.
    this.sink = sink;
    r = task.execute(this, connection);
    this.sink = null;

    return r;
  }

  //(CommandSink)
  
  @Override
  public boolean putResult (Object result) {
    boolean success = true;
    try {
      if ( result == null ) {
        // A null result is replaced with a marker because a blocking queue cannot hold null.
        result = new StopMarker(owner);
      }
      queue.put(result);
    } catch (InterruptedException ex) {
      Log2.log(owner.tag, ex);
      success = false;
    }
    return (success);
  }

  // (CommandSink)
  
  @Override
  public Awaitable submit(Task task) {
	return sink != null?	sink.submit(task) : null;
  }

  @Override
  public Awaitable submitPriority(Task task){
	  return sink != null ? sink.submitPriority(task) : null;
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
