package com.dalvolix.multiplex;

/**
 * A queue for storing 
 * <code>Object</code>s. 
 * 
 * <code>Multiplexer</code>s
 * use 
 * <code>MessageQueue</code>s to hold packets until they are sent or read.
 */
public interface MessageQueue {

  /**
   * @return the number of messages currently waiting in the queue.
   */
  public int size();

  /**
   * Attempts to queue a message.
   * @param o the message to give the queue.
   * @return true if the message was added to the queue, false if the queue was full.
   */
  public boolean offer(Object o);

  /**
   * Takes a message from the queue, waiting until one is available.
   * @return the message on the front of the queue.
   * @throws InterruptedException if the waiting thread is interrupted.
   */
  public Object take() throws InterruptedException;

  /**
   * Queues a message, waiting while the queue is full.
   * @param o the message to give the queue.
   * @throws InterruptedException if the waiting thread is interrupted.
   */
  public void put(Object o) throws InterruptedException;
}
