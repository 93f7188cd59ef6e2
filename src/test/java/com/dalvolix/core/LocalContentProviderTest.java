package com.dalvolix.core;

import static org.junit.Assert.*;

import com.dalvolix.discovery.DesStreamCipher;
import com.dalvolix.service.ContentInfo;
import com.dalvolix.service.ContentStore;
import com.dalvolix.service.CorruptContentException;
import com.dalvolix.service.MissingContentException;
import com.dalvolix.service.ServiceRegistry;
import com.dalvolix.service.StorageArea;
import com.dalvolix.util.TempFiles;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LocalContentProviderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private InstalledService installed;
	private LocalContentProvider provider;

	@Before
	public void setUp() throws Exception {
		TempFiles.init(tmp.newFolder("tmp"));
		installed = new InstalledService(tmp.newFolder("installed").getPath(), new DesStreamCipher());
		new ServiceRegistry() {{ register(installed); }};
		provider = new LocalContentProvider(installed);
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
		store.storeEntry(0, file("Lupi\nstories\nlupi://1\n"), StorageArea.SYS);
		installed.getStore("toy2");
		assertTrue(provider.exists("toy1"));
		assertFalse(provider.isAvailable("toy1"));
		ContentInfo info = provider.getInfo("toy1");
		assertEquals(Arrays.asList("toy1", "Lupi", "stories", "lupi://1"),
				Arrays.asList(info.id, info.name, info.category, info.uri));
		provider.addItem(info.withName("Renamed"));
		assertEquals("Renamed", provider.getInfo("toy1").name);
		assertEquals("stories", provider.getInfo("toy1").category);
		assertEquals(Collections.singletonList("toy1"), provider.findAll("stories"));
		assertEquals(2, provider.findAll("").size());
		assertTrue(provider.findAll("songs").isEmpty());

		assertFalse(provider.isValid("toy1"));
		provider.save("toy1", file("my icon"));
		assertTrue(provider.isValid("toy1"));
		assertEquals("my icon", text(provider.getCache("toy1")));

		assertFalse(provider.exists("nope") || provider.isAvailable("nope") || provider.isValid("nope"));
		assertNull(provider.getInfo("nope"));
		assertNull(provider.getFile("nope"));
		assertNull(provider.getCache("nope"));
		provider.save("nope", file("x"));
		provider.release("nope");
		assertFalse(installed.contains("nope"));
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
}
