/*
 * Runs CommandChannel and the session's AsyncStack against a DeviceStandIn that serves a copied
 * sample folder on a loopback port. setUp copies the folder, starts the device and connects an
 * anonymous Connection that shares the session's stack. The tests then rewrite folder files
 * mid-test to steer the busy, value, config, file and playback answers, since the device rereads
 * them at each command.
 */
package com.dalvolix.protocol.session;

import static org.junit.Assert.*;

import com.dalvolix.playback.command.PlaybackCommand;
import com.dalvolix.transport.session.AbortException;
import com.dalvolix.transport.session.AsyncStack;
import com.dalvolix.transport.session.Awaitable;
import com.dalvolix.transport.session.Connection;
import com.dalvolix.transport.session.ConnectionEvent;
import com.dalvolix.transport.session.ConnectionListener;
import com.dalvolix.transport.session.Task;
import com.dalvolix.util.TempFiles;
import com.dalvolix.util.audio.ProtocolConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import standin.DeviceStandIn;

public class CommandChannelTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	Path dev;
	DeviceStandIn device;
	ProtocolSession session = new ProtocolSession(SessionRole.CLIENT);
	AsyncStack stack = session.getStack();
	CommandChannel channel = session.getChannel();
	CountDownLatch events = new CountDownLatch(2);
	Connection link = new Connection() {
		{ setStack(stack); }
		protected void beginConfig() {}
		protected void endConfig() {}
	};

	/** Copies the stand-in's sample folder, starts it and links to it. */
	public static DeviceStandIn startDevice(File dir) throws IOException {
		Path src = new File("stubs/standin/device").toPath();
		// Files.walk yields the source folder first and parents before children, so the first copy
		// creates dir and each subfolder exists before its files are copied.
		try (Stream<Path> all = Files.walk(src)) {
			for (Path p : (Iterable<Path>) all::iterator) {
				Files.copy(p, dir.toPath().resolve(src.relativize(p).toString()));
			}
		}
		DeviceStandIn d = new DeviceStandIn(dir, 0);
		new Thread(d).start();
		return d;
	}

	@Before
	public void setUp() throws Exception {
		TempFiles.init(tmp.newFolder("tmp"));
		File dir = new File(tmp.getRoot(), "dev");
		device = startDevice(dir);
		dev = dir.toPath();
		link.connect(new TcpStreamChannel("127.0.0.1", device.getPort(), 1000), new ConnectionListener() {
			public void onStart(ConnectionEvent e) { events.countDown(); }
			public void onStop(ConnectionEvent e) { events.countDown(); }
		});
	}

	@After
	public void tearDown() {
		device.stop();
	}

	void put(String name, String text) throws IOException {
		Files.write(dev.resolve(name), text.getBytes());
	}

	@Test(timeout = 20000)
	public void commandsGiveTheDevicesAnswersAndErrorCodes() throws Exception {
		assertTrue(channel.handshake(688134456));
		// EXEC is accepted while busy is 0 or absent, and writing busy=1 below makes the same
		// command refused.
		assertTrue(channel.sendCommand((byte) 3));
		assertFalse(channel.isBusy());
		put("device.properties", "busy=1");
		assertTrue(channel.isBusy());
		assertFalse(channel.sendCommand((byte) 3));
		put("values/1", "5");
		put("values/2", "7");
		assertEquals(5, channel.readButtonStatus());
		assertEquals(7, channel.readCounter((byte) 0, (byte) 1));
		// The folder can only yield 0 here if the first read SET values/2 to 0, so reading this
		// counter clears it.
		assertEquals(0, channel.readCounter((byte) 0, (byte) 1));
		assertEquals(-1, channel.readCounter((byte) 5, (byte) 1));
		Files.delete(dev.resolve("values/0"));
		assertFalse(channel.handshake(688134456));

		put("config.bin", "abc");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The device zero-pads config.bin to its 4096-byte block, so three stored bytes still give
		// a 4096-byte read.
		channel.readRange(4096, 4096, out);
		assertEquals(4096, out.size());
		assertEquals("abc", new String(out.toByteArray(), 0, 3));
		try {
			// Offsets below 4096 get error code 1, and readRange must turn that into an
			// IOException.
			channel.readRange(0, 4, out);
			fail();
		} catch (IOException expected) {
		}
		assertArrayEquals(Files.readAllBytes(dev.resolve("files/1")), Files.readAllBytes(channel.fetchFile(1).toPath()));
		assertNull(channel.fetchFile(99));
	}

	File wav(int rate, int bytes) throws IOException {
		ByteBuffer b = ByteBuffer.allocate(44 + bytes).order(ByteOrder.LITTLE_ENDIAN);
		// This is a 44-byte PCM header for mono 16-bit audio, so the byte rate is rate × 2 and the
		// block align is 2.
		b.put("RIFF".getBytes()).putInt(36 + bytes).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
				.putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
				.put("data".getBytes()).putInt(bytes);
		File f = tmp.newFile();
		Files.write(f.toPath(), b.array());
		return f;
	}

	Object play(File wav) throws Exception {
		return stack.submit(new PlaybackCommand(new ProtocolConfig(wav))).await(20);
	}

	@Test(timeout = 60000)
	public void playbackStreamsPastTheAckWindowAndFailsOnAParameterError() throws Exception {
		// 76,900 bytes far exceed bufNum × bufSize (4 × 300 = 1,200 under the second settings), so
		// sending must wait for acks to go on.
		File wav = wav(11025, 512 * 150 + 100);
		assertEquals(Boolean.TRUE, play(wav));
		// This replaces the whole file, and with ackType 0 the device acks only ack requests, not
		// data frames.
		put("device.properties", "play.bufSize=300\nplay.bufNum=4\nplay.ackType=0\nplay.rates=11025");
		assertEquals(Boolean.TRUE, play(wav));
		assertEquals(0, PlaybackCommand.totalErrors.get());
		// 44100 is not in play.rates, so the header answer carries an error code.
		assertEquals(Boolean.FALSE, play(wav(44100, 1000)));
	}

	static void assertAborted(Awaitable a) {
		try {
			a.await(5);
			fail();
		} catch (Exception e) {
			assertTrue(e instanceof AbortException);
		}
	}

	@Test(timeout = 20000)
	public void priorityTasksGoFirstAndStopOrDisconnectAbortWaiters() throws Exception {
		Semaphore gate = new Semaphore(0);
		Semaphore running = new Semaphore(0);
		// Holds its worker until one gate permit arrives, so each run needs its own release.
		Task block = (sink, c) -> {
			running.release();
			gate.acquireUninterruptibly();
			return true;
		};
		List order = new ArrayList();
		stack.submit(block);
		running.acquire();
		Awaitable a = stack.submit((sink, c) -> order.add("A") && sink.putResult("A"));
		Awaitable b = stack.submitPriority((sink, c) -> order.add("B") && sink.putResult("B"));
		gate.release();
		assertEquals("A", a.await(5));
		assertEquals("B", b.await(5));
		assertEquals(List.of("B", "A"), order);

		stack.submit(block);
		running.acquire();
		Awaitable c = stack.submit(block);
		// c is still queued behind the running block, so it is aborted, and submits are refused
		// with null until start.
		stack.stopAndDrain();
		assertNull(stack.submit(block));
		assertAborted(c);
		stack.start();
		gate.release();

		stack.submit(block);
		running.acquire();
		Awaitable d = stack.submit(block);
		// Stopping the link aborts the queued d, and events.await then needs both onStart and
		// onStop to have fired.
		link.requestStop();
		gate.release();
		assertAborted(d);
		events.await();
		assertFalse(link.isConnected());
	}

}
