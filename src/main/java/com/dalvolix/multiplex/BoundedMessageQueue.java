/*
 * Implements a blocking FIFO of packets with an optional capacity, which defaults to
 * Integer.MAX_VALUE. The deque is guarded by its own monitor, producers wait on putLock and
 * consumers wait on takeLock. Each successful add notifies takeLock, and each successful take
 * notifies putLock. offer and put cast their argument to Packet and delegate to tryOffer and
 * putPacket.
 */
package com.dalvolix.multiplex;

import java.util.ArrayDeque;
import java.util.Deque;

class BoundedMessageQueue implements MessageQueue {

  final SocketMultiplexer owner;
  private Object putLock;
  private Object takeLock;
  private Deque items;
  private final int capacity;

  public BoundedMessageQueue(SocketMultiplexer owner) {
    this(owner, Integer.MAX_VALUE);
  }

  public BoundedMessageQueue(SocketMultiplexer owner, int capacity) {
    this.owner = owner;
    this.putLock = new Object();
    this.takeLock = new Object();
    this.items = new ArrayDeque();
    this.capacity = capacity;
  }

  @Override
  public int size() {
    synchronized (items) {
      return items.size();
    }
  }

  /**
   * Never waits; when the queue is at capacity it adds nothing and returns false.
   */
  public boolean tryOffer(Packet packet) {
    boolean success = false;
    try {
      synchronized (putLock) {
        synchronized (items) {
          if (items.size() < capacity) {
            items.add(packet);
            success = true;
          }
        }
      }

    } finally {
      if (success) {
        synchronized (takeLock) {
          takeLock.notifyAll();
        }
      }
    }
    return success;
  }

  public boolean offer(Object o) {
    return tryOffer((Packet) o);
  }

  @Override
  public Object take() throws InterruptedException {
    return takePacket();
  }

  /**
   * The size check and the wait both happen while putLock is held. A taker must acquire putLock to
   * notify, so a removal between the check and the wait cannot be missed.
   */
  public void putPacket(Packet packet) throws InterruptedException {
    // Blocks while the queue is full.
    boolean success = false;
    try {
      while (true) {
        synchronized (putLock) {
          synchronized (items) {
            if (items.size() < capacity) {
              items.add(packet);
              success = true;
              break;
            }
          }
          putLock.wait();
        }
      }

    } finally {
      if (success) {
        synchronized (takeLock) {
          takeLock.notifyAll();
        }
      }
    }
  }

  public void put(Object o) throws InterruptedException {
    putPacket((Packet) o);
  }

  /**
   * Mirrors putPacket. The empty check and the wait share takeLock, and every add notifies under
   * takeLock, so a packet added between them still wakes this thread.
   */
  public Packet takePacket() throws InterruptedException {
    // Blocks until a packet is available.
    Packet packet = null;
    boolean success = false;
    try {
      while (true) {
        synchronized (takeLock) {
          synchronized (items) {
            if (items.size() > 0) {
              packet = (Packet) items.poll();
              success = true;
              break;
            }
          }

          takeLock.wait();
        }
      }

    } finally {
      if (success) {
        synchronized (putLock) {
          putLock.notifyAll();
        }
      }
    }

    return packet;
  }
}
