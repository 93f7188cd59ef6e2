/*
 * Checks that InstalledService keeps one ContentStore per toy id under its directory and stores
 * each entry by number and StorageArea. Entries are encrypted on disk with the given cipher, and
 * each read returns a fresh decrypted copy. The test also checks filtered listing, and that delete
 * removes the toy's folder.
 */
package com.dalvolix.core;

import static org.junit.Assert.*;

import com.dalvolix.discovery.DesStreamCipher;
import com.dalvolix.service.ContentStore;
import com.dalvolix.service.StorageArea;
import com.dalvolix.util.TempFiles;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InstalledServiceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void storesEncryptedEntriesPerAreaAndHandsOutCopies() throws Exception {
		// TempFiles gets its folder before the service is built or any store hands out entry
		// files.
		TempFiles.init(tmp.newFolder("tmp"));
		File dir = new File(tmp.getRoot(), "installed");
		InstalledService service = new InstalledService(dir.getPath(), new DesStreamCipher());
		assertFalse(service.contains("toy1"));
		ContentStore store = service.getStore("toy1");
		assertTrue(service.contains("toy1"));
		// getStore both creates the toy's store on first call and returns that same instance
		// afterwards.
		assertSame(store, service.getStore("toy1"));

		byte[] plain = "0123456789abcdef-the toy's rom entry".getBytes();
		File src = tmp.newFile();
		Files.write(src.toPath(), plain);
		assertTrue(store.storeEntry(7, src, StorageArea.ROM));
		Files.write(src.toPath(), "sys".getBytes());
		assertTrue(store.storeEntry(7, src, StorageArea.SYS));
		assertFalse(store.hasEntry(7, StorageArea.LOCAL));
		assertNull(store.getEntryFile(7, StorageArea.LOCAL));
		assertEquals(Collections.singleton(7), store.listEntries(StorageArea.ROM));
		assertTrue(service.isDownloaded("toy1"));

		// Entries sit at dir/id/area/number, here toy1/rom/7. Those bytes must differ from the
		// plain text, which shows the entry is encrypted at rest.
		byte[] atRest = Files.readAllBytes(new File(dir, "toy1/rom/7").toPath());
		assertFalse(Arrays.equals(plain, atRest));
		File copy = store.getEntryFile(7, StorageArea.ROM);
		assertArrayEquals(plain, Files.readAllBytes(copy.toPath()));
		assertEquals("sys", new String(Files.readAllBytes(store.getEntryFile(7, StorageArea.SYS).toPath())));
		// Each getEntryFile call decrypts into a new file, so deleting one copy leaves later reads
		// intact.
		copy.delete();
		File again = store.getEntryFile(7, StorageArea.ROM);
		assertNotEquals(copy, again);
		assertArrayEquals(plain, Files.readAllBytes(again.toPath()));

		service.getStore("toy2");
		// An empty filter matches both ids, while "2" selects only toy2.
		assertEquals(2, service.listContent("").size());
		assertEquals(Collections.singletonList("toy2"), service.listContent("2"));
		service.delete("toy1");
		assertFalse(service.contains("toy1"));
		assertFalse(new File(dir, "toy1").exists());
	}
}
