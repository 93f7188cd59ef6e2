/*
 * Keeps numbered entries as files under root/<area name in lower case>/<id>; for example, entry 7
 * in area LOCAL is root/local/7. storeEntry writes through the filter's output wrapper and
 * getEntryFile reads back through its input wrapper into a temp copy, so the stored bytes are read
 * only by way of the same filter. Every file method is synchronized, as setRoot is, so a root
 * change never falls in the middle of an operation.
 */
package com.dalvolix.core;

import com.dalvolix.service.ContentStore;
import com.dalvolix.service.StorageArea;
import com.dalvolix.service.StreamFilter;
import com.dalvolix.util.Log2;
import com.dalvolix.util.StreamUtil;
import com.dalvolix.util.TempFiles;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * One toy's store: a folder with the areas rom, local and sys, one file per entry named by its id.
 * Entries are written through the filter and handed out as plain copies in temp files, which the
 * caller may delete.
 */
final class ToyStore implements ContentStore {

	private static final String TAG = ToyStore.class.getSimpleName();

	private final String name;
	private final StreamFilter filter;
	/**
	 * Not final so that setRoot can move the store; entries under the old folder stay where they
	 * are.
	 */
	private File root;

	ToyStore(String name, File root, StreamFilter filter) {
		this.name = name;
		this.root = root;
		this.filter = filter;
	}

	private File areaFolder(StorageArea area) {
		return new File(root, area.name().toLowerCase());
	}

	private File entry(int id, StorageArea area) {
		return new File(areaFolder(area), Integer.toString(id));
	}

	public synchronized void setRoot(File folder) {
		root = folder;
	}

	public synchronized void clearArea(StorageArea area) {
		File[] files = areaFolder(area).listFiles();
		if (files != null) {
			for (File f : files) {
				// Delete results are ignored; a file that cannot be removed stays and still shows
				// in listEntries.
				f.delete();
			}
		}
	}

	public synchronized boolean storeEntry(int id, File source, StorageArea area) {
		File target = entry(id, area);
		try {
			// Creates the area folder on the first store into it.
			target.getParentFile().mkdirs();
			InputStream in = new FileInputStream(source);
			try {
				OutputStream out = filter.wrapOutput(new FileOutputStream(target));
				try {
					StreamUtil.copy(in, out);
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			return true;
		} catch (IOException e) {
			Log2.logError(TAG, e);
			// Removes a partly written target so that hasEntry does not report a broken entry.
			target.delete();
			return false;
		}
	}

	public synchronized boolean hasEntry(int id, StorageArea area) {
		return entry(id, area).isFile();
	}

	public synchronized Set listEntries(StorageArea area) {
		Set ids = new HashSet();
		String[] names = areaFolder(area).list();
		if (names != null) {
			for (String n : names) {
				try {
					// Names that are not numbers are skipped instead of failing the whole listing.
					ids.add(Integer.valueOf(n));
				} catch (NumberFormatException skip) {
				}
			}
		}
		return ids;
	}

	/**
	 * A plain copy of the entry in a new temp file; null when there is no entry or it cannot be
	 * read back through the filter.
	 */
	public synchronized File getEntryFile(int id, StorageArea area) {
		File source = entry(id, area);
		if (!source.isFile()) {
			return null;
		}
		File copy = null;
		try {
			copy = TempFiles.newTempFile();
			InputStream in = filter.wrapInput(new FileInputStream(source));
			try {
				OutputStream out = new FileOutputStream(copy);
				try {
					StreamUtil.copy(in, out);
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			return copy;
		} catch (IOException e) {
			Log2.logError(TAG, e);
			if (copy != null) {
				// Drops the half-written temp copy; the stored entry itself is left as it is.
				copy.delete();
			}
			return null;
		}
	}

	public synchronized boolean removeEntry(int id, StorageArea area) {
		// False both when the entry is missing and when the delete fails.
		return entry(id, area).delete();
	}

	public String getName() {
		return name;
	}
}
