/*
 * Handle for a submitted task's result. In QueuedTask a negative timeout waits without limit.
 */
package com.dalvolix.transport.session;

public interface Awaitable {


  Object await(long timeoutInSeconds);

}
