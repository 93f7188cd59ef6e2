/*
 * Exercises LocalContentProvider as AudioSdk sets it up over the PAIRCONTENT_SERVICE store. An
 * installed toy's name, category and uri come from a key=value SYS entry 0, and its icon goes
 * through save and getCache. Unknown ids answer false or null, or throw on open. The second test
 * finds a DeviceStandIn through a DeviceResponder, pairs it with attach and opens an AuthSession.
 * It then checks that pairing survives an SDK release and recreate, and that a device that can't
 * be reached is not kept.
 */
package com.dalvolix.core;

import static org.junit.Assert.*;

import com.dalvolix.connection.AuthSession;
import com.dalvolix.connection.ConnectionState;
import com.dalvolix.discovery.DesStreamCipher;
import com.dalvolix.protocol.session.CommandChannelTest;
import com.dalvolix.service.ContentInfo;
import com.dalvolix.libandroid.AudioSdk;
import com.dalvolix.service.ContentListener;
import com.dalvolix.service.ContentService;
import com.dalvolix.service.ContentStatus;
import com.dalvolix.service.ContentStore;
import com.dalvolix.service.CorruptContentException;
import com.dalvolix.service.MissingContentException;
import com.dalvolix.service.ProviderManager;
import com.dalvolix.service.ServiceRegistry;
import com.dalvolix.service.ServiceType;
import com.dalvolix.service.StorageArea;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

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

@RunWith(RobolectricTestRunner.class)
public class LocalContentProviderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Both fields are looked up fresh in setUp, after AudioSdk.getOrCreate has registered the
	 * services and the provider.
	 */
	private ContentService installed;
	private LocalContentProvider provider;

	/** The provider as the station gets it, over the SDK's installed store. */
	@Before
	public void setUp() throws Exception {
		// This must run first: without a live AudioSdk the registry and ProviderManager give null,
		// as AudioSdkTest shows after release.
		AudioSdk.getOrCreate(RuntimeEnvironment.getApplication(), tmp.getRoot().getPath(), new DesStreamCipher(), false);
		installed = (ContentService) ServiceRegistry.getInstance().getService(ServiceType.PAIRCONTENT_SERVICE);
		provider = (LocalContentProvider) ProviderManager.getProvider();
	}

	@After
	public void tearDown() {
		AudioSdk.release();
	}

	private File file(String text) throws Exception {
		File f = tmp.newFile();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	private static String text(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test(timeout = 20000)
	public void answersForInstalledAndUnknownToys() throws Exception {
		ContentStore store = installed.getStore("toy1");
		// Entry 0 in SYS carries the lines that getInfo parses. toy2 is created with no entries at
		// all.
		store.storeEntry(0, file("name=Lupi\ncategory=stories\nuri=lupi://1\n"), StorageArea.SYS);
		installed.getStore("toy2");
		assertTrue(provider.exists("toy1"));
		// Installed but not attached, so the toy exists without being available.
		assertFalse(provider.isAvailable("toy1"));
		ContentInfo info = provider.getInfo("toy1");
		assertEquals(Arrays.asList("toy1", "Lupi", "stories", "lupi://1"),
				Arrays.asList(info.id, info.name, info.category, info.uri));
		// Adding a renamed copy replaces the stored name and keeps the category, as the next two
		// asserts check.
		provider.addItem(info.withName("Renamed"));
		assertEquals("Renamed", provider.getInfo("toy1").name);
		assertEquals("stories", provider.getInfo("toy1").category);
		assertEquals(Collections.singletonList("toy1"), provider.findAll("stories"));
		assertEquals(2, provider.findAll("").size());
		assertTrue(provider.findAll("songs").isEmpty());

		// isValid stays false until an icon is saved for the id, and getCache then returns that
		// icon's bytes.
		assertFalse(provider.isValid("toy1"));
		provider.save("toy1", file("my icon"));
		assertTrue(provider.isValid("toy1"));
		assertEquals("my icon", text(provider.getCache("toy1")));

		assertFalse(provider.exists("nope") || provider.isAvailable("nope") || provider.isValid("nope"));
		assertNull(provider.getInfo("nope"));
		assertNull(provider.getFile("nope"));
		assertNull(provider.getCache("nope"));
		// save and release on an unknown id do nothing, and in particular create no store.
		provider.save("nope", file("x"));
		provider.release("nope");
		assertFalse(installed.contains("nope"));
		// open tells an unknown id (MissingContentException) apart from an installed toy whose
		// store has no entries (CorruptContentException).
		try {
			provider.open("nope");
			fail();
		} catch (MissingContentException expected) {
		}
		try {
			provider.open("toy2");
			fail();
		} catch (CorruptContentException expected) {
		}

		provider.remove("toy1");
		assertFalse(provider.exists("toy1"));
		assertEquals(Collections.singletonList("toy2"), provider.findAll(""));
	}

	@Test(timeout = 60000)
	public void pairsFromTheDeviceStandIn() throws Exception {
		DeviceStandIn device = CommandChannelTest.startDevice(new File(tmp.getRoot(), "dev"));
		int port = device.getPort();
		DeviceResponder responder = new DeviceResponder("dev1", "mac1", LocalContentProvider.DEVICE_TYPE, port);
		new Thread(responder).start();
		// Holds Strings from onEvent and Integers from onProgress. The loop collects Strings,
		// calls prepare once dev1 is reported, and stops at the first non-String. That value must
		// equal the number of Strings collected.
		final BlockingQueue events = new LinkedBlockingQueue();
		try {
			provider.addContentListener(new ContentListener() {
				public void onProgress(int found) { events.add(found); }
				public void onEvent(Object id, Object[] patterns) { events.add(id + " " + Arrays.asList(patterns)); }
			});
			List found = new ArrayList();
			Object e;
			while ((e = events.take()) instanceof String) {
				if (found.add(e) && e.toString().startsWith("dev1 ")) {
					provider.prepare();
				}
			}
			// Each event reads as the id followed by [mac, ip, port].
			assertTrue(found.contains("dev1 [mac1, 127.0.0.1, " + port + "]"));
			assertEquals(found.size(), e);

			// setReady feeds the same queue, so the Boolean taken after attach tells whether
			// pairing worked.
			ContentStatus status = new ContentStatus() {
				public String getTag() { return null; }
				public void setReady(boolean ready) { events.add(ready); }
				public boolean isPresent(ContentInfo info) { return false; }
			};
			provider.attach("dev1", status);
			assertEquals(true, events.take());
			assertTrue(provider.exists("dev1") && provider.isAvailable("dev1"));
			assertEquals(Arrays.asList("Lupi Sample", "toy"),
					Arrays.asList(provider.getInfo("dev1").name, provider.getInfo("dev1").category));
			// getFile returns the device's icon, which here is SVG text.
			assertTrue(text(provider.getFile("dev1")).startsWith("<svg"));
			AuthSession session = (AuthSession) provider.open("dev1");
			assertEquals(ConnectionState.ONLINE, session.getState());
			session.close();

			// release keeps the toy installed but makes it unavailable.
			provider.release("dev1");
			assertTrue(provider.exists("dev1") && !provider.isAvailable("dev1"));
			// Rebuilds the SDK and the provider over the same root. open still succeeds
			// afterwards, so the pairing was persisted in the installed store.
			tearDown();
			setUp();
			session = (AuthSession) provider.open("dev1");
			assertEquals(ConnectionState.ONLINE, session.getState());
			session.close();

			// Opening and closing a ServerSocket yields a port with no listener. attach to dev2
			// therefore reports false, and dev2 is not kept.
			ServerSocket gone = new ServerSocket(0);
			gone.close();
			provider.onFound("dev2", "127.0.0.1", gone.getLocalPort());
			provider.attach("dev2", status);
			assertEquals(false, events.take());
			assertFalse(provider.exists("dev2"));
		} finally {
			// Stops both background threads even when an assert fails, so their ports are freed
			// for later tests.
			responder.stop();
			device.stop();
		}
	}
}
