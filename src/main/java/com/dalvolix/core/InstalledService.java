/*
 * Keeps installed toys as folders under one root. Each toy id names a subfolder holding one folder
 * per StorageArea, and getStore builds a ToyStore over it on first use and caches it. contains and
 * listContent check the disk, not the cache, so toys installed earlier still show up after a new
 * instance starts. The cache map is guarded by this object's lock.
 */
package com.dalvolix.core;

import com.dalvolix.service.ContentService;
import com.dalvolix.service.ContentStore;
import com.dalvolix.service.ServiceType;
import com.dalvolix.service.StorageArea;
import com.dalvolix.service.StreamFilter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The installed content: one ToyStore per toy in the folder dir/&lt;toy id&gt;/, its entries written
 * through the given filter (encrypted at rest).
 */
public class InstalledService implements ContentService {

	private final File folder;
	private final StreamFilter filter;
	private final Map stores = new HashMap();

	public InstalledService(String dir, StreamFilter filter) throws IOException {
		folder = new File(dir);
		// The constructor throws when the root folder neither exists nor can be created.
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new IOException("Can't create " + folder);
		}
		this.filter = filter;
	}

	public ServiceType getType() {
		return ServiceType.PAIRCONTENT_SERVICE;
	}

	public synchronized void shutdown() {
		// Only the cached stores are dropped; the folders on disk stay.
		stores.clear();
	}

	/**
	 * Installed and holding the device's rom content.
	 */
	public boolean isDownloaded(Object cookie) {
		// Goes through getStore, which may create missing area folders for a toy that is already
		// installed.
		return contains(cookie) && !getStore(cookie).listEntries(StorageArea.ROM).isEmpty();
	}

	public boolean contains(Object cookie) {
		return new File(folder, cookie.toString()).isDirectory();
	}

	public synchronized void delete(Object cookie) {
		// The store is dropped from the cache first, so a later getStore builds a new store
		// instead of returning one whose folders were deleted.
		stores.remove(cookie.toString());
		deleteTree(new File(folder, cookie.toString()));
	}

	/**
	 * Deletes depth first, children before their folder, because deleting a non-empty directory
	 * fails.
	 */
	private static void deleteTree(File f) {
		File[] files = f.listFiles();
		if (files != null) {
			for (File c : files) {
				deleteTree(c);
			}
		}
		f.delete();
	}

	/**
	 * The toy's store, created (with its area folders) on the first call; null when its folder
	 * cannot be made.
	 */
	public synchronized ContentStore getStore(Object cookie) {
		String id = cookie.toString();
		ContentStore store = (ContentStore) stores.get(id);
		if (store == null) {
			File root = new File(folder, id);
			for (StorageArea area : StorageArea.values()) {
				// Area folders take the lower-case enum name; for example ROM becomes rom and SYS
				// becomes sys.
				File f = new File(root, area.name().toLowerCase());
				if (!f.isDirectory() && !f.mkdirs()) {
					return null;
				}
			}
			store = new ToyStore(id, root, filter);
			stores.put(id, store);
		}
		return store;
	}

	/**
	 * The ids of the installed toys whose id contains query; all of them for a null or empty query.
	 */
	public List listContent(String query) {
		List ids = new ArrayList();
		File[] files = folder.listFiles();
		if (files != null) {
			for (File f : files) {
				// An empty query also lists every folder, since every name contains the empty
				// string.
				if (f.isDirectory() && (query == null || f.getName().contains(query))) {
					ids.add(f.getName());
				}
			}
		}
		return ids;
	}
}
