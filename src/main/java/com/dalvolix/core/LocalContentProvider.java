/*
 * Implements the station's content provider over the installed store, keyed by toy id. ToyFinder
 * threads report found addresses into a shared map through onFound and remove themselves through
 * onFinished; locate reads that map, or starts an ASKDEV search and waits for it. attach pairs a
 * toy: it locates the device, creates the store, brings an AuthSession to ONLINE and writes the
 * address. open later reconnects using the stored pairing. Small entries are Properties files kept
 * in the toy's SYS area, passed through temporary files that are always deleted afterwards. Open
 * sessions and running finders are tracked, each set under its own monitor, so onClose can stop
 * them all.
 */
package com.dalvolix.core;

import com.dalvolix.connection.AuthSession;
import com.dalvolix.connection.CommandDispatcher;
import com.dalvolix.connection.CommandHandlerBase;
import com.dalvolix.connection.ConnectionState;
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
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * The station's provider, keyed by toy id. A toy is installed while the installed store holds its
 * store; it is paired while that store holds the device address the pairing found (sys slot 2).
 * The store's sys slot 0 holds the toy's content info as the device gives it (properties name,
 * category, uri), sys slot 1 the user's icon for the toy, sys slot 2 the pairing (properties ip,
 * port).
 */
public class LocalContentProvider extends ContentProvider {

	private static final String TAG = LocalContentProvider.class.getSimpleName();

	static final int INFO_SLOT = 0;
	static final int USER_ICON_SLOT = 1;
	static final int PAIRING_SLOT = 2;

	/**
	 * Read from a new Layout because its ids are instance fields.
	 */
	static final int ICON_ID = new CommandHandlerBase.Layout().iconId;
	static final String HANDLER = CommandDispatcher.class.getName();
	/** How long a session may take to get ONLINE. */
	static final long CONNECT_MILLIS = 90000;

	/** The device type an ASKDEV search asks for. */
	static final String DEVICE_TYPE = "ntoy";

	private final ContentService installed;
	/**
	 * Maps id to {ip, port as a string}. Every finder fills it through onFound and this class
	 * never clears it, so an address found once is reused by locate.
	 */
	private final Map addresses = new HashMap();
	private final Set finders = new HashSet();
	private final Set sessions = new HashSet();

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
	 * The properties in the toy's sys slot; null when the toy is not installed or the entry is
	 * missing or unreadable.
	 */
	private static Properties read(ContentStore store, int slot) {
		// With no store or no entry there is nothing to read. The finally block deletes the entry
		// file after loading, whether or not it parsed.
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
		} catch (Exception e) {
			// Any failure, malformed contents included, gives null instead of an exception.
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
			// The temporary file is deleted on every path once storeEntry returns; an IOException
			// gives false.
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

	private static Properties pairing(String[] address) {
		Properties p = new Properties();
		p.setProperty("ip", address[0]);
		p.setProperty("port", address[1]);
		return p;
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
				// With all false, only finders whose isSearch is true are stopped; with all true,
				// every finder is stopped.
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
			// A known address is returned at once, with no search.
			if (addresses.containsKey(id)) {
				return (String[]) addresses.get(id);
			}
		}
		ToyFinder finder = new ToyFinder(this, DEVICE_TYPE, id);
		start(finder);
		try {
			// Blocks until the finder counts done down. An interrupt becomes
			// InterruptedIOException, so callers handle it like any other IO failure.
			finder.done.await();
		} catch (InterruptedException e) {
			throw new InterruptedIOException();
		}
		synchronized (addresses) {
			// Null when the search ended without finding this id.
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

	/**
	 * A session on the toy's device at address, ONLINE (its connect steps have filled the store);
	 * null when it does not get there.
	 */
	private AuthSession connect(String id, String[] address) throws InterruptedIOException {
		AuthSession session = new AuthSession(id, address[0], Integer.parseInt(address[1]), HANDLER);
		// When connect fails the session is never registered, so there is nothing to close.
		if (!session.connect()) {
			return null;
		}
		synchronized (sessions) {
			sessions.add(session);
		}
		// Polls every 50 ms for up to 90 s while the state is CONNECTING or CONNECTED. For
		// example, a session that goes OFFLINE after 2 s ends the wait at once.
		long end = System.currentTimeMillis() + CONNECT_MILLIS;
		ConnectionState state;
		while (((state = session.getState()) == ConnectionState.CONNECTING
				|| state == ConnectionState.CONNECTED) && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// On interrupt the session is deregistered and closed before the exception is
				// thrown.
				close(session);
				throw new InterruptedIOException();
			}
		}
		if (state == ConnectionState.ONLINE) {
			return session;
		}
		// Any other end state, including a timeout that is still CONNECTING, closes the session
		// and gives null.
		close(session);
		return null;
	}

	private void close(AuthSession session) {
		synchronized (sessions) {
			sessions.remove(session);
		}
		session.close();
	}

	/**
	 * Pairs the toy: a session on its device fills its store (made here, and removed again when the
	 * pairing fails), then the device address is kept. Returns when done, after status.setReady.
	 */
	@Override
	public void attach(Object cookie, ContentStatus status) {
		String id = cookie.toString();
		// Checked before getStore can create the folder, so a failure deletes only a store that
		// this call made.
		boolean existed = installed.contains(id);
		boolean ready = false;
		try {
			String[] address = locate(id);
			// The store is created only once a device address is known.
			ContentStore store = (address != null) ? installed.getStore(id) : null;
			AuthSession session = (store != null) ? connect(id, address) : null;
			if (session != null) {
				// The session is closed right away because reaching ONLINE already filled the
				// store. ready also needs readable content info and a successful pairing write.
				close(session);
				ready = getInfo(id) != null && write(store, PAIRING_SLOT, pairing(address));
			}
		} catch (IOException e) {
			Log2.logError(TAG, e);
		}
		if (!ready && !existed) {
			// For example, a new toy whose device never answers has its folder deleted and gets
			// setReady(false).
			installed.delete(id);
		}
		status.setReady(ready);
	}

	/**
	 * The content info in the toy's store, with the toy's id; null when the toy is not installed or
	 * its info is missing or unreadable.
	 */
	@Override
	public ContentInfo getInfo(Object cookie) {
		Properties p = read(storeOf(cookie), INFO_SLOT);
		// The name is required; uri and category default to empty strings.
		if (p == null || p.getProperty("name") == null) {
			return null;
		}
		return newInfo(cookie.toString(), p.getProperty("uri", ""), p.getProperty("category", ""),
				p.getProperty("name"));
	}

	/**
	 * A session on the installed toy's device (at its paired address, else where a search finds
	 * it), ONLINE.
	 */
	@Override
	public Connection open(Object cookie) throws MissingContentException, CorruptContentException, IOException {
		if (!installed.contains(cookie)) {
			throw new MissingContentException();
		}
		if (getInfo(cookie) == null) {
			throw new CorruptContentException();
		}
		String id = cookie.toString();
		Properties paired = read(installed.getStore(id), PAIRING_SLOT);
		// A stored pairing is preferred, and a search runs only when there is none. A stored entry
		// missing ip or port is used as it is.
		String[] address = (paired != null)
				? new String[] { paired.getProperty("ip"), paired.getProperty("port") }
				: locate(id);
		if (address == null) {
			throw new IOException("No device " + id);
		}
		AuthSession session = connect(id, address);
		if (session == null) {
			throw new IOException("Can't connect " + id);
		}
		return session;
	}

	/**
	 * Keeps the file as the toy's user icon.
	 */
	@Override
	public void save(Object cookie, File file) {
		ContentStore store = storeOf(cookie);
		if (store != null) {
			// Does nothing for a toy that is not installed, and the result of storeEntry is
			// ignored.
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
			// Removing the pairing makes isAvailable false, while getInfo and the stored icons
			// stay.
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
		// Available means the toy is installed and paired.
		return store != null && store.hasEntry(PAIRING_SLOT, StorageArea.SYS);
	}

	@Override
	public boolean isValid(Object cookie) {
		ContentStore store = storeOf(cookie);
		// Valid means the toy is installed and has a user icon.
		return store != null && store.hasEntry(USER_ICON_SLOT, StorageArea.SYS);
	}

	/**
	 * A copy of the toy's icon, as its session cached it in rom; null when there is none.
	 */
	@Override
	public File getFile(Object cookie) {
		ContentStore store = storeOf(cookie);
		return (store != null) ? store.getEntryFile(ICON_ID, StorageArea.ROM) : null;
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
			// A toy that is not installed gets nothing written, and a failed write is only logged.
			write(store, INFO_SLOT, p);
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
		Object[] open;
		synchronized (sessions) {
			// A snapshot is taken under the lock and the sessions are closed outside it. Iterating
			// the set directly while close removes from it would throw
			// ConcurrentModificationException.
			open = sessions.toArray();
		}
		for (Object session : open) {
			close((AuthSession) session);
		}
	}
}
