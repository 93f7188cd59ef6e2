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
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The station's provider, keyed by toy id. A toy is installed while the installed store holds its
 * store; it is paired while that store holds the device address the pairing found (sys slot 2).
 * The store's sys slot 0 holds the toy's content info as the device gives it (UTF-8 lines: name,
 * category, uri; missing lines are empty), sys slot 1 the user's icon for the toy, sys slot 2 the
 * pairing (lines: ip, port).
 */
public class LocalContentProvider extends ContentProvider {

	private static final String TAG = LocalContentProvider.class.getSimpleName();

	static final int INFO_SLOT = 0;
	static final int USER_ICON_SLOT = 1;
	static final int PAIRING_SLOT = 2;

	/** The device type an ASKDEV search asks for. */
	static final String DEVICE_TYPE = "ntoy";

	private final ContentService installed;
	private final Map addresses = new HashMap();
	private final Set finders = new HashSet();

	LocalContentProvider(ContentService installed) {
		this.installed = installed;
	}

	/**
	 * The toy's store; null when it is not installed.
	 */
	private ContentStore storeOf(Object cookie) {
		return installed.contains(cookie) ? installed.getStore(cookie) : null;
	}

	/**
	 * The lines of the entry in the toy's sys slot (UTF-8), at least n of them (missing ones
	 * empty); null when the toy is not installed or the entry is missing or unreadable.
	 */
	private static String[] read(ContentStore store, int slot, int n) {
		File f = (store != null) ? store.getEntryFile(slot, StorageArea.SYS) : null;
		if (f == null) {
			return null;
		}
		try {
			List lines = new ArrayList(Files.readAllLines(f.toPath(), StandardCharsets.UTF_8));
			while (lines.size() < n) {
				lines.add("");
			}
			return (String[]) lines.toArray(new String[lines.size()]);
		} catch (IOException e) {
			Log2.logError(TAG, e);
			return null;
		} finally {
			f.delete();
		}
	}

	private static boolean write(ContentStore store, int slot, String... lines) {
		File f = null;
		try {
			f = TempFiles.newTempFile();
			Files.write(f.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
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

	void onFound(String id, String ip, int port) {
		synchronized (addresses) {
			addresses.put(id, new String[] { ip, Integer.toString(port) });
		}
	}

	void onFinished(ToyFinder finder) {
		synchronized (finders) {
			finders.remove(finder);
		}
	}

	private void start(ToyFinder finder) {
		synchronized (finders) {
			finders.add(finder);
		}
		new Thread(finder, TAG).start();
	}

	private void stopFinders(boolean all) {
		synchronized (finders) {
			for (Iterator it = finders.iterator(); it.hasNext();) {
				ToyFinder finder = (ToyFinder) it.next();
				if (all || finder.isSearch()) {
					finder.stop();
				}
			}
		}
	}

	/**
	 * The toy's device address (ip, port) as the last search found it, else as an ASKDEV search
	 * for its id finds it; null when no device answers.
	 */
	private String[] locate(String id) throws IOException {
		synchronized (addresses) {
			if (addresses.containsKey(id)) {
				return (String[]) addresses.get(id);
			}
		}
		ToyFinder finder = new ToyFinder(this, DEVICE_TYPE, id);
		start(finder);
		try {
			finder.done.await();
		} catch (InterruptedException e) {
			throw new InterruptedIOException();
		}
		synchronized (addresses) {
			return (String[]) addresses.get(id);
		}
	}

	/**
	 * Stops the running searches.
	 */
	@Override
	public void prepare() {
		stopFinders(false);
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
		String[] info = read(storeOf(cookie), INFO_SLOT, 3);
		return (info != null) ? newInfo(cookie.toString(), info[0], info[1], info[2]) : null;
	}

	@Override
	public Connection open(Object cookie) throws MissingContentException, CorruptContentException, IOException {
		if (!installed.contains(cookie)) {
			throw new MissingContentException();
		}
		if (getInfo(cookie) == null) {
			throw new CorruptContentException();
		}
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
			write(store, INFO_SLOT, info.name, info.category, info.uri);
		}
	}

	/**
	 * Searches the LAN for devices: the listener gets onEvent(id, {mac, ip, port}) per device and
	 * onProgress(devices found) at the end.
	 */
	@Override
	public void addContentListener(ContentListener listener) {
		try {
			start(new ToyFinder(this, listener));
		} catch (UnknownHostException e) {
			Log2.logError(TAG, e);
			listener.onProgress(0);
		}
	}

	@Override
	protected void onClose() {
		stopFinders(true);
	}
}
