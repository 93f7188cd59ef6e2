/*
 * Runs one JUnit test under Robolectric from a command-line main and uses the SDK end to end
 * against a device on the LAN. The test starts the SDK, keeps the first device found, opens an
 * AuthSession, presses and watches a button over a second command link, sends a dispatcher
 * request, converts and plays an MP3, then shuts everything down. The MP3 path goes from main to
 * the test through the system property example.mp3, because JUnitCore passes no arguments to a
 * test. The steps must run in this order: the poller and transfer need the session, and commands
 * need the stack to be linked first.
 */
package com.dalvolix.example;

import com.dalvolix.connection.AuthSession;
import com.dalvolix.connection.CommandDispatcher;
import com.dalvolix.connection.ConnectionState;
import com.dalvolix.connection.StatusEvent;
import com.dalvolix.connection.StatusListener;
import com.dalvolix.connection.StatusPoller;
import com.dalvolix.discovery.AbstractDeviceFinder;
import com.dalvolix.discovery.DesStreamCipher;
import com.dalvolix.libandroid.AudioSdk;
import com.dalvolix.libandroid.audio.AudioConverter;
import com.dalvolix.libandroid.audio.ConverterCallback;
import com.dalvolix.playback.command.PlaybackCommand;
import com.dalvolix.protocol.session.ProtocolSession;
import com.dalvolix.protocol.session.SessionRole;
import com.dalvolix.protocol.session.TcpStreamChannel;
import com.dalvolix.protocol.value.ConstantBoolCommand;
import com.dalvolix.service.ContentInfo;
import com.dalvolix.service.ContentService;
import com.dalvolix.service.ProviderManager;
import com.dalvolix.service.ServiceRegistry;
import com.dalvolix.service.ServiceType;
import com.dalvolix.transport.session.AsyncStack;
import com.dalvolix.transport.session.Connection;
import com.dalvolix.util.TempFiles;
import com.dalvolix.util.audio.ProtocolConfig;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK as a caller uses it, against a running device stand-in: starts the SDK, finds the device,
 * connects a toy session, watches a button, runs a dispatcher request, plays a converted MP3 and
 * disconnects. Argument: an MP3 file (default: the test tone).
 */
public class ToyExample {

	public static void main(String[] args) {
		// JUnitCore.runClasses takes only classes, so the path is set as a system property here
		// and read back in step 6.
		System.setProperty("example.mp3", args.length > 0 ? args[0] : "src/test/resources/tone.mp3");
		Result result = JUnitCore.runClasses(Run.class);
		result.getFailures().forEach(f -> System.out.println("FAILED: " + f.getTrace()));
		// The exit code is 0 only when every test passed, so a calling script can check the run.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Run {

		/**
		 * Set only by the first onDevicefound call, as id, ip and port strings; it stays null when
		 * no device answers before the timeout.
		 */
		String[] device;

		@Test
		public void example() throws Exception {
			File storage = Files.createTempDirectory("example").toFile();
			// The SDK must exist before the registry and provider lookups below, and
			// AudioSdk.release at the end undoes this call.
			AudioSdk.getOrCreate(RuntimeEnvironment.getApplication(), storage.getPath(), new DesStreamCipher(), false);

			// 1. find a device on the LAN
			AbstractDeviceFinder finder = new AbstractDeviceFinder() {
				protected void onDevicefound(String id, String mac, String ip, int port) {
					// Devices reported later are ignored, so the example always talks to the first
					// one found.
					if (device == null) device = new String[] { id, ip, Integer.toString(port) };
				}
				protected void onDiscoveryFinished(boolean isTimeOut) {
				}
			};
			finder.setTimeout(2000);
			// run is called directly on the test thread, and device is checked only after it
			// returns.
			finder.run();
			finder.stop();
			if (device == null) {
				System.out.println("no device found");
				return;
			}
			String id = device[0];
			int port = Integer.parseInt(device[2]);
			System.out.println("found " + id + " at " + device[1] + ":" + port);

			// 2. a toy session, its files cached in the toy's installed store
			((ContentService) ServiceRegistry.getInstance().getService(ServiceType.PAIRCONTENT_SERVICE)).getStore(id);
			AuthSession session = new AuthSession(id, device[1], port, CommandDispatcher.class.getName());
			session.connect();
			// Polls every 100 ms for at most 100 rounds, about 10 seconds, while the state is
			// CONNECTING or CONNECTED. The loop ends early on ONLINE, OFFLINE, UNREACHABLE or
			// DISCONNECTED.
			for (int i = 0; i < 100 && (session.getState() == ConnectionState.CONNECTING
					|| session.getState() == ConnectionState.CONNECTED); i++) {
				Thread.sleep(100);
			}
			System.out.println("session " + session.getState());
			ContentInfo info = ProviderManager.getProvider().getInfo(id);
			System.out.println("content info: " + info.name + ", " + info.category + ", " + info.uri);

			// 3. the command stack on a second link: press button 1 (device value 1)
			ProtocolSession commands = new ProtocolSession(SessionRole.CLIENT);
			final AsyncStack stack = commands.getStack();
			// The instance initializer binds the session's stack before connect is called, so
			// commands submitted to the stack travel over this link.
			Connection link = new Connection() {
				{ setStack(stack); }
				protected void beginConfig() {}
				protected void endConfig() {}
			};
			// This is a second TCP link to the same ip and port, separate from the link the
			// AuthSession holds.
			link.connect(new TcpStreamChannel(device[1], port, 1000), null);
			// Writing value 1 with command byte 1 presses button 1, as the step heading says;
			// await(5) bounds the wait for the result.
			System.out.println("button pressed: " + stack.submit(new ConstantBoolCommand((byte) 1, 1)).await(5));

			// 4. watch the button
			final CountDownLatch pressed = new CountDownLatch(1);
			StatusListener listener = new StatusListener() {
				public void onStatus(StatusEvent event) {
					System.out.println("status event: type " + event.type + ", toy " + event.id + ", value " + event.value);
					pressed.countDown();
				}
				public void onDetached(StatusEvent event) {
					System.out.println("listener detached");
				}
			};
			StatusPoller poller = new StatusPoller(session);
			poller.addListener(listener);
			poller.setButtonWatch("1", true);
			// Waits at most 5 seconds and ignores whether an event came, so the example goes on
			// either way.
			pressed.await(5, TimeUnit.SECONDS);
			poller.removeListener(listener);
			// Releases the button by writing 0 with the same command byte.
			stack.submit(new ConstantBoolCommand((byte) 1, 0)).await(5);

			// 5. a dispatcher request: command 2 reads the buttons
			ByteArrayOutputStream request = new ByteArrayOutputStream();
			// The request body is only the command id as a big-endian int, because command 2 takes
			// no arguments.
			new DataOutputStream(request).writeInt(2);
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			session.transfer(response, new ByteArrayInputStream(request.toByteArray()));
			DataInputStream answer = new DataInputStream(new ByteArrayInputStream(response.toByteArray()));
			// The response is laid out as status, data length, then data. Reading the buttons puts
			// one int in the data, so a successful answer reads 0, 4 and then the button bits.
			System.out.println("dispatcher request 2: status " + answer.readInt() + ", " + answer.readInt() + " bytes, buttons " + answer.readInt());

			// 6. convert an MP3 and play it
			File wav = TempFiles.newTempFile();
			// Converts to 11025 Hz with one channel; the callbacks return true so the conversion
			// goes on.
			boolean converted = new AudioConverter(11025, 1, new ConverterCallback() {
				public boolean onStart(int dstFS, int srcFS, int start, int total) { return true; }
				public boolean onProgress(long current, long total, int start, int end) { return true; }
				public void onCompleted(boolean completed) {}
			}).convert(System.getProperty("example.mp3"), wav.getPath(), 0);
			System.out.println("converted " + converted + ": " + wav.length() + " bytes");
			// Plays the WAV file through the command stack and waits up to 60 for the result.
			System.out.println("played: " + stack.submit(new PlaybackCommand(new ProtocolConfig(wav))).await(60));

			// 7. disconnect
			link.requestStop();
			session.disconnect();
			// DisconnectTask runs on its own thread, so the pause gives it time to set the final
			// state before it is printed.
			Thread.sleep(1000);
			System.out.println("session " + session.getState());
			AudioSdk.release();
		}
	}
}
