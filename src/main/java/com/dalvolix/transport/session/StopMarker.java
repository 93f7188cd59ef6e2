/*
 * Placeholder that QueuedTask.putResult stores for a null result; await turns it back into null.
 */
package com.dalvolix.transport.session;

class StopMarker {
  
  StopMarker(AsyncStack owner){
      this.owner = owner;
  }
  final AsyncStack owner;
  
}
