/*
 * Checks AudioSdk's single-instance life cycle. getOrCreate builds one instance that registers a
 * service per ServiceType plus a provider. Later calls return that instance and ignore their
 * arguments. release clears the registry and the provider. A directory where the installed store
 * can't be created makes getOrCreate throw IOException and leave nothing registered.
 */
package com.dalvolix.libandroid;

import static org.junit.Assert.*;

import android.content.Context;

import com.dalvolix.discovery.DesStreamCipher;
import com.dalvolix.service.AudioService;
import com.dalvolix.service.ContentService;
import com.dalvolix.service.NativeService;
import com.dalvolix.service.ProviderManager;
import com.dalvolix.service.RecordService;
import com.dalvolix.service.ServiceRegistry;
import com.dalvolix.service.ServiceType;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioSdkTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * The SDK is a static instance, so it is released after every test, failing ones included, to
	 * keep it out of the next test.
	 */
	@After
	public void release() {
		AudioSdk.release();
	}

	@Test
	public void createsOnceAndReleases() throws Exception {
		String dir = tmp.getRoot().getPath();
		AudioSdk sdk = AudioSdk.getOrCreate(context, dir, new DesStreamCipher(), false);
		// While an instance exists, a call with other arguments, even a null cipher, returns that
		// instance.
		assertSame(sdk, AudioSdk.getOrCreate(context, "unused", null, false));
		assertTrue(new File(dir, "tmp").isDirectory());
		ServiceRegistry registry = ServiceRegistry.getInstance();
		// Every ServiceType resolves to a service that reports the same type.
		for (ServiceType type : ServiceType.values()) {
			assertEquals(type, registry.getService(type).getType());
		}
		assertTrue(registry.getService(ServiceType.NATIVE_SERVICE) instanceof NativeService);
		assertTrue(registry.getService(ServiceType.PAIRCONTENT_SERVICE) instanceof ContentService);
		assertTrue(registry.getService(ServiceType.LOCALAUDIO_SERVICE) instanceof AudioService);
		assertTrue(registry.getService(ServiceType.RECORD_SERVICE) instanceof RecordService);
		assertNotNull(ProviderManager.getProvider());

		AudioSdk.release();
		for (ServiceType type : ServiceType.values()) {
			assertNull(registry.getService(type));
		}
		assertNull(ProviderManager.getProvider());
		// After release, getOrCreate builds a new instance.
		assertNotSame(sdk, AudioSdk.getOrCreate(context, dir, new DesStreamCipher(), false));
	}

	@Test
	public void unusableStoreGivesIOException() throws Exception {
		File dir = tmp.newFolder();
		// A plain file named "installed" takes the place where the store's directory would go.
		new File(dir, "installed").createNewFile();
		try {
			AudioSdk.getOrCreate(context, dir.getPath(), new DesStreamCipher(), false);
			fail();
		} catch (IOException expected) {
		}
		// A failed create leaves no service or provider behind.
		assertNull(ServiceRegistry.getInstance().getService(ServiceType.NATIVE_SERVICE));
		assertNull(ProviderManager.getProvider());
	}
}
