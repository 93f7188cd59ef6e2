/*
 * Connects two SocketMultiplexers over a loopback socket and opens channels both ways. Each side
 * registers a ChannelRequest, the other side creates a channel to that number, and open returns
 * the accepted end. Tens of kilobytes then flow concurrently on three channels. The test checks
 * that closing a channel ends the peer's stream and fails its writes. It also checks that closing
 * a multiplexer reaches the peer's close listener and closes its channels.
 */
package com.dalvolix.multiplex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SocketMultiplexerTest {

  /**
   * The seed is the length, so equal lengths give equal bytes; down is sent twice with the same
   * content.
   */
  private static byte[] random(int n) {
    byte[] b = new byte[n];
    new Random(n).nextBytes(b);
    return b;
  }

  /**
   * readFully blocks until exactly n bytes arrive, or throws at end of stream.
   */
  private static byte[] readAll(InputStream in, int n) throws Exception {
    byte[] b = new byte[n];
    new DataInputStream(in).readFully(b);
    return b;
  }

  @Test(timeout = 60000)
  public void channelsBothWaysCarryDataBeyondTheWindowAndCloseReachesThePeer() throws Exception {
    ServerSocket server = new ServerSocket(0);
    Socket clientSocket = new Socket("127.0.0.1", server.getLocalPort());
    Multiplexer a = new SocketMultiplexer(clientSocket);
    Multiplexer b = new SocketMultiplexer(server.accept());
    server.close();
    ExecutorService pool = Executors.newCachedThreadPool();

    // a opens a channel on b's request 100, b opens one on a's request 7
    ChannelRequest onB = b.requestChannel(100);
    ChannelRequest onA = a.requestChannel(7);
    // open waits for the peer to create the channel, so it runs on the pool before createChannel
    // is called.
    Future<DuplexChannel> acceptedOnB = pool.submit(onB::open);
    Future<DuplexChannel> acceptedOnA = pool.submit(onA::open);
    DuplexChannel fromA = a.createChannel(100);
    DuplexChannel fromB = b.createChannel(7);
    DuplexChannel atB = acceptedOnB.get(10, TimeUnit.SECONDS);
    DuplexChannel atA = acceptedOnA.get(10, TimeUnit.SECONDS);
    assertTrue(fromA.isOwnedBy(a) && atB.isOwnedBy(b));

    byte[] up = random(40000);
    byte[] down = random(30000);
    // Writes run on pool threads while the test thread reads, so a write that waits on its reader
    // can't stall the test. get afterwards rethrows any write failure.
    Future<?> w1 = pool.submit(() -> { fromA.getOutputStream().write(up); return null; });
    Future<?> w2 = pool.submit(() -> { atB.getOutputStream().write(down); return null; });
    Future<?> w3 = pool.submit(() -> { fromB.getOutputStream().write(down); return null; });
    assertArrayEquals(up, readAll(atB.getInputStream(), up.length));
    assertArrayEquals(down, readAll(fromA.getInputStream(), down.length));
    assertArrayEquals(down, readAll(atA.getInputStream(), down.length));
    w1.get(); w2.get(); w3.get();

    // closing one side ends the peer's stream, and its writes then fail
    fromA.close();
    assertEquals(-1, atB.getInputStream().read());
    OutputStream closedOut = atB.getOutputStream();
    // The pause gives fromA's close time to reach atB's output before the write that must fail.
    Thread.sleep(200);
    try {
      closedOut.write(1);
      throw new AssertionError("write after close");
    } catch (java.io.IOException expected) {
    }

    // closing the multiplexer reaches the peer's close listener and channels
    CountDownLatch closed = new CountDownLatch(1);
    // The listener is registered before a.close, and true confirms the registration. Its countdown
    // proves the peer saw the close.
    assertTrue(b.addCloseListener(dead -> closed.countDown()));
    a.close();
    assertTrue(closed.await(10, TimeUnit.SECONDS));
    assertTrue(atA.isClosed() && fromB.isClosed());
    pool.shutdownNow();
  }
}
