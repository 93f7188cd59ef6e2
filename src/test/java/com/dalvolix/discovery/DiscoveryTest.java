/*
 * Tests discovery and its cipher. Finder collects devices answering from DeviceResponder threads,
 * both unfiltered and filtered by type and id. ServiceAnnouncer must answer an ASKC0 multicast
 * query with the station's name, address and port. DesStreamCipher must round-trip data and not
 * recover it under another key.
 */
package com.dalvolix.discovery;

import static org.junit.Assert.*;

import java.io.*;
import java.net.*;
import java.util.*;

import org.junit.Test;

import standin.DeviceResponder;

public class DiscoveryTest {

  /**
   * Collects each found device as "id mac ip:port" in a synchronized list, and records how
   * discovery ended. The 1500 ms timeout keeps each search short.
   */
  static class Finder extends AbstractDeviceFinder {
    final List<String> found = new Vector<>();
    Boolean timedOut;

    /**
     * The first value is the device type and the second the id handed to the superclass. With
     * "lupi", only the responder of that type is reported.
     */
    Finder(String... typeAndId) throws UnknownHostException {
      super(typeAndId[0], typeAndId[1]);
      setTimeout(1500);
    }

    Finder() throws UnknownHostException {
      setTimeout(1500);
    }

    protected void onDevicefound(String id, String mac, String ip, int port) {
      found.add(id + " " + mac + " " + ip + ":" + port);
    }

    protected void onDiscoveryFinished(boolean isTimeOut) {
      timedOut = isTimeOut;
    }
  }

  /**
   * run is called directly, so it returns only after discovery ends. The wait for the socket to
   * close makes the next search start with it released. Discovery must have ended by timeout.
   */
  private static List<String> search(Finder f) throws Exception {
    f.run();
    f.stop();
    while (!f.socket.isClosed()) Thread.sleep(10);
    assertEquals(Boolean.TRUE, f.timedOut);
    return f.found;
  }

  @Test(timeout = 20000)
  public void finderFindsStandInsInBothModes() throws Exception {
    DeviceResponder a = new DeviceResponder("d1", "m1", "lupi", 5001);
    DeviceResponder b = new DeviceResponder("d2", "m2", "other", 5002);
    try {
      new Thread(a).start();
      new Thread(b).start();
      String d1 = "d1 m1 127.0.0.1:5001", d2 = "d2 m2 127.0.0.1:5002";
      List<String> all = search(new Finder());
      // Replies can arrive in any order, so the list is sorted before comparing.
      Collections.sort(all);
      assertEquals(Arrays.asList(d1, d2), all);
      List<String> one = search(new Finder("lupi", "me"));
      assertEquals(Arrays.asList(d1), one);
    } finally {
      a.stop();
      b.stop();
    }
  }

  @Test(timeout = 10000)
  public void announcerAnswersAskC0() throws Exception {
    ServiceAnnouncer an = new ServiceAnnouncer("Test station", 4321);
    MulticastSocket s = new MulticastSocket(1938);
    try {
      // The test joins this group to hear the reply, then sends the query to a different group and
      // port.
      s.joinGroup(InetAddress.getByName("224.3.2.2"));
      new Thread(an).start();
      byte[] ask = "ASKC0".getBytes();
      s.send(new DatagramPacket(ask, ask.length, InetAddress.getByName("224.3.2.1"), 2904));
      DatagramPacket p = new DatagramPacket(new byte[256], 256);
      s.receive(p);
      // The reply holds the query echoed back, the name, the announcer's address as UTF strings,
      // then the port as an int, and nothing more.
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(p.getData(), 0, p.getLength()));
      assertEquals("ASKC0", in.readUTF());
      assertEquals("Test station", in.readUTF());
      assertEquals(an.getLocalAddress(), in.readUTF());
      assertEquals(4321, in.readInt());
      assertEquals(0, in.available());
    } finally {
      an.stop();
      s.close();
    }
  }

  /**
   * close must come before reading the buffer, so the final padded block is written. The first
   * data.length cipher bytes must differ from the input. Decryption uses a separate instance.
   */
  private static byte[] trip(DesStreamCipher enc, DesStreamCipher dec, byte[] data) throws IOException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    OutputStream out = enc.wrapOutput(bos);
    out.write(data);
    out.close();
    assertFalse(Arrays.equals(data, Arrays.copyOf(bos.toByteArray(), data.length)));
    return dec.wrapInput(new ByteArrayInputStream(bos.toByteArray())).readAllBytes();
  }

  @Test
  public void desRoundTripAndWrongKey() throws Exception {
    byte[] data = "more than one DES block of plain text".getBytes();
    assertArrayEquals(data, trip(new DesStreamCipher(), new DesStreamCipher(), data));
    // The key is different from the default one. The decrypted bytes must then differ, or
    // decryption throws on the padding, and both outcomes pass.
    DesStreamCipher other = new DesStreamCipher(new byte[] {9, 8, 7, 6, 5, 4, 3, 2}) {};
    try {
      assertFalse(Arrays.equals(data, trip(new DesStreamCipher(), other, data)));
    } catch (IOException wrongPadding) {
      // a wrong key may also fail on the padding
    }
  }
}
