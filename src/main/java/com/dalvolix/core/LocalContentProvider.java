package com.dalvolix.core;

import com.dalvolix.service.Connection;
import com.dalvolix.service.ContentInfo;
import com.dalvolix.service.ContentListener;
import com.dalvolix.service.ContentProvider;
import com.dalvolix.service.ContentService;
import com.dalvolix.service.ContentStatus;
import com.dalvolix.service.ContentStore;
import com.dalvolix.service.CorruptContentException;
import com.dalvolix.service.MissingContentException;
import com.dalvolix.service.StorageArea;
import com.dalvolix.util.Log2;
import com.dalvolix.util.TempFiles;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * The station's provider, keyed by toy id. A toy is installed while the installed store holds its
 * store; it is paired while that store holds the device address the pairing found (sys slot 2).
 * The store's sys slot 0 holds the toy's content info (name, category and uri, as properties), sys
 * slot 1 the user's icon for the toy.
 */
public class LocalContentProvider extends ContentProvider {

	private static final String TAG = LocalContentProvider.class.getSimpleName();

	static final int INFO_SLOT = 0;
	static final int USER_ICON_SLOT = 1;
	static final int PAIRING_SLOT = 2;

	private final ContentService installed;

	LocalContentProvider(ContentService installed) {
		this.installed = installed;
	}

	/**
	 * The toy's store; null when it is not installed.
	 */
	private ContentStore storeOf(Object cookie) {
		return installed.contains(cookie) ? installed.getStore(cookie) : null;
	}

	private static Properties read(ContentStore store, int slot) {
		File f = (store != null) ? store.getEntryFile(slot, StorageArea.SYS) : null;
		if (f == null) {
			return null;
		}
		try {
			InputStream in = new FileInputStream(f);
			try {
				Properties p = new Properties();
				p.load(in);
				return p;
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log2.logError(TAG, e);
			return null;
		} finally {
			f.delete();
		}
	}

	private static boolean write(ContentStore store, int slot, Properties p) {
		File f = null;
		try {
			f = TempFiles.newTempFile();
			OutputStream out = new FileOutputStream(f);
			try {
				p.store(out, null);
			} finally {
				out.close();
			}
			return store.storeEntry(slot, f, StorageArea.SYS);
		} catch (IOException e) {
			Log2.logError(TAG, e);
			return false;
		} finally {
			if (f != null) {
				f.delete();
			}
		}
	}

	@Override
	public void prepare() {
	}

	/**
	 * The ids of the installed toys whose content info has the category; all of them for an empty
	 * category.
	 */
	@Override
	public List findAll(String category) {
		List ids = new ArrayList();
		for (Iterator it = installed.listContent(null).iterator(); it.hasNext();) {
			Object id = it.next();
			ContentInfo info;
			if (category == null || category.length() == 0
					|| ((info = getInfo(id)) != null && category.equals(info.category))) {
				ids.add(id);
			}
		}
		return ids;
	}

	@Override
	public void attach(Object cookie, ContentStatus status) {
		status.setReady(false);
	}

	/**
	 * The content info in the toy's store, with the toy's id; null when the toy is not installed or
	 * its info is missing or unreadable.
	 */
	@Override
	public ContentInfo getInfo(Object cookie) {
		Properties p = read(storeOf(cookie), INFO_SLOT);
		if (p == null || p.getProperty("name") == null || p.getProperty("category") == null
				|| p.getProperty("uri") == null) {
			return null;
		}
		return newInfo(cookie.toString(), p.getProperty("name"), p.getProperty("category"),
				p.getProperty("uri"));
	}

	@Override
	public Connection open(Object cookie) throws MissingContentException, CorruptContentException, IOException {
		throw new IOException();
	}

	/**
	 * Keeps the file as the toy's user icon.
	 */
	@Override
	public void save(Object cookie, File file) {
		ContentStore store = storeOf(cookie);
		if (store != null) {
			store.storeEntry(USER_ICON_SLOT, file, StorageArea.SYS);
		}
	}

	/**
	 * Uninstalls the toy: its whole store goes.
	 */
	@Override
	public void remove(Object cookie) {
		installed.delete(cookie);
	}

	/**
	 * Unpairs the toy: its device address goes, its installed content stays.
	 */
	@Override
	public void release(Object cookie) {
		ContentStore store = storeOf(cookie);
		if (store != null) {
			store.removeEntry(PAIRING_SLOT, StorageArea.SYS);
		}
	}

	@Override
	public boolean exists(Object cookie) {
		return installed.contains(cookie);
	}

	@Override
	public boolean isAvailable(Object cookie) {
		ContentStore store = storeOf(cookie);
		return store != null && store.hasEntry(PAIRING_SLOT, StorageArea.SYS);
	}

	@Override
	public boolean isValid(Object cookie) {
		ContentStore store = storeOf(cookie);
		return store != null && store.hasEntry(USER_ICON_SLOT, StorageArea.SYS);
	}

	@Override
	public File getFile(Object cookie) {
		return null;
	}

	/**
	 * A copy of the toy's user icon; null when it has none.
	 */
	@Override
	public File getCache(Object cookie) {
		ContentStore store = storeOf(cookie);
		return (store != null) ? store.getEntryFile(USER_ICON_SLOT, StorageArea.SYS) : null;
	}

	/**
	 * Writes the info back as the content info of the installed toy info.id.
	 */
	@Override
	public void addItem(ContentInfo info) {
		ContentStore store = storeOf(info.id);
		if (store != null) {
			Properties p = new Properties();
			p.setProperty("name", info.name);
			p.setProperty("category", info.category);
			p.setProperty("uri", info.uri);
			write(store, INFO_SLOT, p);
		}
	}

	@Override
	public void addContentListener(ContentListener listener) {
		listener.onProgress(0);
	}

	@Override
	protected void onClose() {
	}
}
