/*
 * Drives ManagerServer through a SocketMultiplexer client. Each command opens a channel on request
 * 100, writes an int command and UTF arguments, and reads the answer on the same channel. setUp
 * builds the SDK, a DeviceStandIn announced as toy1 by a DeviceResponder, and a server on a free
 * port, and tearDown stops them in reverse. The tests cover search and cancel, pairing and
 * unpairing, info, rename and icons, and a toy session opened on the channel number that command 3
 * returns.
 */
package com.dalvolix.e.server;

import static org.junit.Assert.*;

import com.dalvolix.discovery.DesStreamCipher;
import com.dalvolix.libandroid.AudioSdk;
import com.dalvolix.multiplex.DuplexChannel;
import com.dalvolix.multiplex.Multiplexer;
import com.dalvolix.multiplex.SocketMultiplexer;
import com.dalvolix.protocol.session.CommandChannelTest;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.DeviceResponder;
import standin.DeviceStandIn;

/** The sixteen commands through a client of the project's own multiplexer. */
@RunWith(RobolectricTestRunner.class)
public class ManagerServerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	DeviceStandIn device;
	DeviceResponder responder;
	ManagerServer server;
	Multiplexer client;

	@Before
	public void setUp() throws Exception {
		AudioSdk.getOrCreate(RuntimeEnvironment.getApplication(), tmp.newFolder("sdk").getPath(), new DesStreamCipher(), false);
		device = CommandChannelTest.startDevice(new File(tmp.getRoot(), "dev"));
		responder = new DeviceResponder("toy1", "m1", "ntoy", device.getPort());
		new Thread(responder).start();
		// Port 0 lets the system pick a port. getPort stays negative until the server has bound,
		// which connect waits for.
		server = new ManagerServer(0);
		new Thread(server).start();
		client = connect();
	}

	@After
	public void tearDown() {
		client.close();
		server.stop();
		responder.stop();
		device.stop();
		AudioSdk.release();
	}

	Multiplexer connect() throws Exception {
		while (server.getPort() < 0) Thread.sleep(10);
		Multiplexer m = new SocketMultiplexer(new Socket("127.0.0.1", server.getPort()));
		Thread.sleep(500); // the server's handler registers request 100 only after the accept
		return m;
	}

	/** Opens a command channel on request 100 and sends the command and its UTF arguments. */
	static DataInputStream cmd(Multiplexer m, int cmd, String... args) throws IOException {
		DuplexChannel ch = m.createChannel(100);
		DataOutputStream out = new DataOutputStream(ch.getOutputStream());
		out.writeInt(cmd);
		for (String a : args) out.writeUTF(a);
		out.flush();
		return new DataInputStream(ch.getInputStream());
	}

	/**
	 * Shorthand for a command on the main client.
	 */
	DataInputStream cmd(int c, String... args) throws IOException {
		return cmd(client, c, args);
	}

	/**
	 * Command 4 pairs the id and answers true on success.
	 */
	boolean pair() throws IOException {
		return cmd(4, "toy1").readBoolean();
	}

	@Test(timeout = 60000)
	public void searchFindsTheDeviceAndCancelEndsIt() throws Exception {
		// A search answers an onNToyDiscovered event: the id, an int, then the mac, ip and port as
		// text. onNToySearchCompleted follows with the count found, here 1.
		DataInputStream in = cmd(1);
		assertEquals("onNToyDiscovered", in.readUTF());
		assertEquals("toy1", in.readUTF());
		assertEquals(3, in.readInt());
		assertEquals("m1", in.readUTF());
		assertEquals("127.0.0.1", in.readUTF());
		assertEquals(Integer.toString(device.getPort()), in.readUTF());
		assertEquals("onNToySearchCompleted", in.readUTF());
		assertEquals(1, in.readInt());

		// With the responder stopped, the second search finds nothing. The 300 ms sleep lets it
		// start before command 2 cancels it. It must then complete with 0 well within 5 s.
		responder.stop();
		long start = System.currentTimeMillis();
		in = cmd(1);
		Thread.sleep(300);
		cmd(2).read();
		assertEquals("onNToySearchCompleted", in.readUTF());
		assertEquals(0, in.readInt());
		assertTrue(System.currentTimeMillis() - start < 5000);
	}

	@Test(timeout = 60000)
	public void pairInstallsAndUnpairUninstall() throws Exception {
		// Traced states: 8 is true only while paired and not released by 6. 7 stays true after 6
		// and turns false after 5. 9 lists the ids while 7 holds. Commands 5 and 6 answer nothing,
		// so their channel reads -1.
		assertFalse(cmd(8, "toy1").readBoolean());
		assertTrue(pair());
		assertTrue(cmd(8, "toy1").readBoolean());
		assertTrue(cmd(7, "toy1").readBoolean());
		DataInputStream list = cmd(9, "");
		assertEquals("toy1", list.readUTF());
		assertEquals(-1, list.read());
		assertEquals(-1, cmd(6, "toy1").read());
		assertFalse(cmd(8, "toy1").readBoolean());
		assertTrue(cmd(7, "toy1").readBoolean());
		assertEquals(-1, cmd(5, "toy1").read());
		assertFalse(cmd(7, "toy1").readBoolean());
		assertEquals(-1, cmd(9, "").read());
	}

	@Test(timeout = 60000)
	public void infoRenameAndIcons() throws Exception {
		assertTrue(pair());
		DataInputStream info = cmd(10, "toy1");
		assertEquals("toy1", info.readUTF());
		assertEquals("Lupi Sample", info.readUTF());
		assertEquals("toy", info.readUTF());
		assertEquals("standin://sample", info.readUTF());
		// Command 11 renames the toy and answers nothing. Info then shows the new name with the
		// category unchanged.
		assertEquals(-1, cmd(11, "toy1", "Rex", "x").read());
		info = cmd(10, "toy1");
		info.readUTF();
		assertEquals("Rex", info.readUTF());
		assertEquals("toy", info.readUTF());

		// Command 12 streams the icon, which must equal the device's file dev/files/3, until the
		// channel ends.
		byte[] icon = Files.readAllBytes(new File(tmp.getRoot(), "dev/files/3").toPath());
		assertArrayEquals(icon, readAll(cmd(12, "toy1")));
		assertFalse(cmd(16, "toy1").readBoolean());
		// Command 15 takes raw icon bytes after its argument until the output is closed. close is
		// what marks the end of the data. Afterwards 16 reports a custom icon, and 14 returns
		// those bytes.
		DuplexChannel set = client.createChannel(100);
		DataOutputStream out = new DataOutputStream(set.getOutputStream());
		out.writeInt(15);
		out.writeUTF("toy1");
		out.write(new byte[] { 1, 2, 3 });
		out.close();
		assertEquals(-1, set.getInputStream().read());
		assertTrue(cmd(16, "toy1").readBoolean());
		assertArrayEquals(new byte[] { 1, 2, 3 }, readAll(cmd(14, "toy1")));
	}

	static byte[] readAll(DataInputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != -1;) b.write(c);
		return b.toByteArray();
	}

	@Test(timeout = 60000)
	public void toySessionStatusesCommandsAndDispose() throws Exception {
		// Command 3 answers -3 for an unknown id and a positive channel number for a paired toy. A
		// second client gets -4 while the first still holds the session.
		assertEquals(-3, cmd(3, "nobody").readInt());
		assertTrue(pair());
		int status = cmd(3, "toy1").readInt();
		assertTrue(status > 0);
		Multiplexer other = connect();
		assertEquals(-4, cmd(other, 3, "toy1").readInt());

		// command 2 of the toy's dispatcher reads the device's buttons, once the session is online
		DataInputStream answer;
		// Polls command 2 on the toy's status channel until it answers 0, meaning the session is
		// online. The next two ints come from the device's buttons.
		do {
			Thread.sleep(200);
			DuplexChannel ch = client.createChannel(status);
			new DataOutputStream(ch.getOutputStream()).writeInt(2);
			answer = new DataInputStream(ch.getInputStream());
		} while (answer.readInt() != 0);
		assertEquals(4, answer.readInt());
		assertEquals(0, answer.readInt());

		// An unknown command closes its channel without an answer.
		assertEquals(-1, cmd(99).read());
		// Command 13 disposes the session, and its channel may be torn down mid-read, so an
		// IOException is accepted. After a pause, the other client can get the toy's session.
		try {
			cmd(13).read();
		} catch (IOException closed) {
		}
		Thread.sleep(500);
		assertTrue(cmd(other, 3, "toy1").readInt() > 0);
		other.close();
	}
}
