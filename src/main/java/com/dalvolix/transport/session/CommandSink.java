/*
 * Receives a command's result and lets a running task submit further tasks, either normally or
 * with priority.
 */
package com.dalvolix.transport.session;

public interface CommandSink {

  boolean putResult (Object result);

  Awaitable submit (Task task);

  Awaitable submitPriority (Task task);

}
