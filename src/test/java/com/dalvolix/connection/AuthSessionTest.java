/*
 * Runs AuthSession against the DeviceStandIn that CommandChannelTest.startDevice serves from the
 * dev folder; the tests rewrite its files, values and config.bin to shape the device's answers.
 * The first test follows one session through connect, caching into the installed service's store,
 * transfer dispatch, status polling and file assembly, then reconnects after most device files are
 * gone. The second test checks which failed connects end UNREACHABLE and which end OFFLINE, and
 * the third checks ConfigBlock and DeviceConfig parsing. States are awaited by polling through
 * settle, bounded by each test's timeout.
 */
package com.dalvolix.connection;

import static com.dalvolix.connection.ConnectionState.*;
import static org.junit.Assert.*;

import com.dalvolix.core.InstalledService;
import com.dalvolix.discovery.DesStreamCipher;
import com.dalvolix.protocol.session.CommandChannelTest;
import com.dalvolix.service.ContentListener;
import com.dalvolix.service.ContentStore;
import com.dalvolix.service.ServiceRegistry;
import com.dalvolix.service.StorageArea;
import com.dalvolix.util.TempFiles;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import standin.DeviceStandIn;

public class AuthSessionTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	InstalledService installed;
	DeviceStandIn device;
	Path dev;

	@Before
	public void setUp() throws Exception {
		// TempFiles must be initialized before the session fetches files into temp files.
		TempFiles.init(tmp.newFolder("tmp"));
		installed = new InstalledService(tmp.newFolder("store").getPath(), new DesStreamCipher());
		new ServiceRegistry() {}.register(installed);
		dev = tmp.getRoot().toPath().resolve("dev");
		device = CommandChannelTest.startDevice(dev.toFile());
	}

	@After
	public void tearDown() {
		device.stop();
	}

	AuthSession session(String id, int port) {
		installed.getStore(id);
		AuthSession s = new AuthSession(id, "127.0.0.1", port, "com.dalvolix.connection.CommandDispatcher");
		// A one-second command timeout makes an unanswered command fail after one second, or ten
		// for a file fetch.
		s.getChannel().setTimeout(1);
		return s;
	}

	/** Waits while the state is one of passing. */
	static ConnectionState settle(AuthSession s, ConnectionState... passing) throws InterruptedException {
		// Polls every 50 ms and returns the first state outside passing; the test timeout ends a
		// state that never changes.
		while (Arrays.asList(passing).contains(s.getState())) {
			Thread.sleep(50);
		}
		return s.getState();
	}

	static byte[] read(Object f) throws IOException {
		return Files.readAllBytes(f instanceof File ? ((File) f).toPath() : (Path) f);
	}

	static byte[] transfer(AuthSession s, int id) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The request body is the id as a four-byte big-endian int.
		s.transfer(out, new ByteArrayInputStream(ByteBuffer.allocate(4).putInt(id).array()));
		return out.toByteArray();
	}

	void put(String name, byte[] data) throws IOException {
		Files.write(dev.resolve(name), data);
	}

	@Test(timeout = 40000)
	public void connectCachesPollsDispatchesAndAReconnectTakesTheCache() throws Exception {
		// the icon (file 3) remapped into chunks 5 and 6
		byte[] icon = read(dev.resolve("files/3"));
		put("files/2", ByteBuffer.allocate(20).putInt(1).putInt(3).putInt(5).putInt(6).putInt(-1).array());
		put("files/5", Arrays.copyOf(icon, 10));
		put("files/6", Arrays.copyOfRange(icon, 10, icon.length));
		// Deleting files/3 leaves chunks 5 and 6 as the only source of the icon, so a matching
		// icon proves reassembly.
		Files.delete(dev.resolve("files/3"));
		AuthSession s = session("toy1", device.getPort());
		// Before connect, the dispatcher gives no answer for request 2.
		assertNull(new CommandDispatcher().dispatch(new CommandRequest(2, null), s));
		assertTrue(s.connect());
		// CONNECTING and CONNECTED are passing states; the session must end ONLINE.
		assertEquals(ONLINE, settle(s, CONNECTING, CONNECTED));
		assertArrayEquals(icon, read(s.deviceInfo.iconFile));
		ContentStore store = installed.getStore("toy1");
		for (int id = 1; id <= 4; id++) {
			assertTrue(store.hasEntry(id, StorageArea.ROM));
		}
		// SYS entry 0 is expected to hold the contents of files/4.
		assertArrayEquals(read(dev.resolve("files/4")), read(store.getEntryFile(0, StorageArea.SYS)));

		put("values/1", "4".getBytes());
		// values/1 holds the button bits, since BUTTONS is value 1 in CommandChannel, and the 4
		// written there shows up in the reply.
		assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 0, 4, 0, 0, 0, 4}, transfer(s, 2));
		// The unknown id 42 answers -1 followed by a zero int.
		assertArrayEquals(new byte[] {-1, -1, -1, -1, 0, 0, 0, 0}, transfer(s, 42));

		BlockingQueue<StatusEvent> events = new LinkedBlockingQueue<>();
		StatusListener l = new StatusListener() {
			public void onStatus(StatusEvent e) { events.add(e); }
			public void onDetached(StatusEvent e) { events.add(e); }
		};
		s.statusPoller.addListener(l);
		// Watching button 1 yields a type 2 event whose value is the bits, 4.
		s.statusPoller.setButtonWatch("1", true);
		StatusEvent e = events.take();
		assertEquals(Arrays.asList(2, "toy1", 4), Arrays.asList(e.type, e.id, e.value));
		put("values/1", "0".getBytes());
		// values/2 is counter 0, because counter n is value 2 + n, so the counter watch reports 3
		// in a type 3 event; events of other types before it are skipped.
		put("values/2", "3".getBytes());
		s.statusPoller.setCounterWatch("0", true);
		while ((e = events.take()).type != 3) {
		}
		assertEquals(3, e.value);
		s.statusPoller.removeListener(l);
		// After the listener is removed, events are taken until one of type 0 arrives.
		while ((e = events.take()).type != 0) {
		}

		List<Object[]> progress = new ArrayList<>();
		s.setContentListener(new ContentListener() {
			public void onProgress(int state) {}
			public void onEvent(Object event, Object[] p) { progress.add(p); }
		});
		assertArrayEquals(icon, read(s.fileStore.assemble(3)));
		// The second progress event reports two of two chunks for the getfile step.
		assertEquals(Arrays.asList(TransferState.ONGOING, 2, 2, "getfile"), Arrays.asList(progress.get(1)));
		// assemble gives null for file 4, while fetchFile returns the device's file 4 whole.
		assertNull(s.fileStore.assemble(4));
		assertArrayEquals(read(dev.resolve("files/4")), read(s.fileStore.fetchFile(4)));

		s.disconnect();
		assertEquals(OFFLINE, settle(s, ONLINE, DISCONNECTED));
		assertFalse(s.isConnected());
		// With these device files gone, the icon after reconnecting must come from what the first
		// connect cached.
		for (int id : new int[] {1, 2, 4, 5, 6}) {
			Files.delete(dev.resolve("files/" + id));
		}
		assertTrue(s.connect());
		assertEquals(ONLINE, settle(s, CONNECTING, CONNECTED));
		assertArrayEquals(icon, read(s.deviceInfo.iconFile));
	}

	@Test(timeout = 30000)
	public void aWrongNameOrASilentDeviceFailsTheAttempt() throws Exception {
		ConfigBlock c = ConfigBlock.parse(new byte[4096]);
		c.text = "Toy A";
		c.version = 1;
		// The device reports the name Toy A while the session expects Toy B.
		put("config.bin", c.toBytes());
		AuthSession s = session("toy1", device.getPort());
		s.verifyIdentity.set(true);
		s.expectedName = "Toy B";
		s.connect();
		// Port 0 picks a free port. This socket queues connections in its backlog but never
		// answers, so every command times out.
		ServerSocket silent = new ServerSocket(0);
		AuthSession never = session("toy2", silent.getLocalPort());
		AuthSession known = session("toy3", silent.getLocalPort());
		// toy3 has a ROM entry stored and toy2 has none; that is the only difference between the
		// two silent-device sessions.
		installed.getStore("toy3").storeEntry(1, tmp.newFile(), StorageArea.ROM);
		never.connect();
		known.connect();
		assertEquals(UNREACHABLE, settle(s, CONNECTING, CONNECTED));
		// The name check fails after the config was read, so the config's text is kept.
		assertEquals("Toy A", s.config.text);
		assertEquals(UNREACHABLE, settle(never, CONNECTING, CONNECTED));
		// With cached content, the failed attempt ends OFFLINE instead of UNREACHABLE.
		assertEquals(OFFLINE, settle(known, CONNECTING, CONNECTED));
		silent.close();
	}

	@Test
	public void configBlockAndDeviceConfigRoundTripsAndFallbacks() throws Exception {
		ConfigBlock c = ConfigBlock.parse(new byte[4096]);
		// A block of zero bytes parses as empty, with version 0.
		assertTrue(c.isEmpty() && c.version == 0);
		c.text = "Toy";
		c.version = 3;
		byte[] b = c.toBytes();
		ConfigBlock back = ConfigBlock.parse(b);
		assertEquals(Arrays.asList("Toy", 3), Arrays.asList(back.text, back.version));
		b[8] = (byte) 0xFF; // a text longer than the block
		assertTrue(ConfigBlock.parse(b).isEmpty());
		try {
			// A 10-byte block is too short and must throw IOException.
			ConfigBlock.parse(new byte[10]);
			fail();
		} catch (IOException expected) {
		}

		File f = tmp.newFile();
		// The lines are name, mode and package; the mode is lower-cased, and a blank package falls
		// back to the default.
		Files.write(f.toPath(), "App\n@HTML\n \n".getBytes());
		DeviceConfig d = new DeviceConfig(f);
		assertEquals(Arrays.asList("App", "@html", "com.dalvolix.lupigaga"), Arrays.asList(d.getAppName(), d.getMode(), d.getPackageName()));
		d.setPackageName("p.q");
		DeviceConfig e = new DeviceConfig(d.saveToTempFile());
		assertEquals(Arrays.asList("App", "@html", "p.q"), Arrays.asList(e.getAppName(), e.getMode(), e.getPackageName()));
		// An unrecognized mode reads back as @none.
		d.setMode("other");
		assertEquals("@none", d.getMode());
		// Without a file, the default app name is used.
		assertEquals("LupiDevice", new DeviceConfig(null).getAppName());
	}

}
