/*
 * Posts an AbortException to one queued task from a separate thread and logs whether the put
 * succeeded. AsyncStack starts one when running a task throws.
 */
package com.dalvolix.transport.session;

import com.dalvolix.util.Log2;

class AbortThread extends Thread {
  
  final AsyncStack owner;
  AbortThread(AsyncStack owner, QueuedTask request){
      super();
      this.owner = owner;
      task = request;
  }
  private final QueuedTask task;

  @Override
  public void run() {
    boolean success = task.putResult(new AbortException());
    Log2.log(owner.tag, "NEXT STATE PUT ABORT " + success);
  }

}
