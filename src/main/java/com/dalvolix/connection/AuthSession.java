/*
 * Holds one toy session's state and drives its lifecycle. connect opens a TCP channel and hands it
 * to a ConnectionHolder; the holder's start and stop events each spawn a thread that runs
 * ConnectTask or DisconnectTask on this session. Those tasks work through the package-visible
 * fields (state, flags, handler, fileStore, deviceInfo, cache) and call back onOnline, onOffline
 * and downloadFile. Clients reach the device through transfer, which parses a command id,
 * dispatches it to the handler and always tries to write a response. connect and disconnect are
 * synchronized on the session, so the link field is replaced and closed under one lock.
 */
package com.dalvolix.connection;

import com.dalvolix.discovery.transfer.ChunkSender;
import com.dalvolix.protocol.session.CommandChannel;
import com.dalvolix.protocol.session.TcpStreamChannel;
import com.dalvolix.service.Connection;
import com.dalvolix.service.ConnectionListener;
import com.dalvolix.service.ContentListener;
import com.dalvolix.transport.session.AbortException;
import com.dalvolix.transport.session.ConnectionEvent;
import com.dalvolix.util.Log2;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The session with one toy device at ip:port. connect opens the device link, on which
 * ConnectTask runs (to ONLINE, or OFFLINE / UNREACHABLE); when the link ends DisconnectTask runs.
 * The toy's files are cached in its installed store (the PairedContentProxy). Client commands
 * reach the device through transfer and the handler named at construction.
 */
public class AuthSession implements Connection {

	/** The device's file, kept with its id. */
	static class DeviceInfo {
		String id;
		File iconFile;
	}

	final String tag = getClass().getSimpleName();
	/**
	 * Volatile because the connect, restart and disconnect threads write it while callers poll it
	 * through getState.
	 */
	volatile ConnectionState state = ConnectionState.DISCONNECTED;
	final AtomicBoolean skipHandshake = new AtomicBoolean(false);
	final AtomicBoolean verifyIdentity = new AtomicBoolean(false);
	final AtomicBoolean restartRequested = new AtomicBoolean(false);
	ConfigBlock config;
	String expectedName;
	final String handlerClassName;
	final PairedContentProxy cache;
	/**
	 * Volatile because a task thread sets it while transfer reads it on the caller's thread;
	 * transfer copies it once, so the null check and the dispatch see the same handler.
	 */
	volatile CommandHandlerBase handler;
	/**
	 * When set, downloadFile fetches through this store instead of directly from the channel.
	 */
	volatile FileStore fileStore;
	final DeviceInfo deviceInfo = new DeviceInfo();
	final StatusPoller statusPoller;
	ChunkSender transfer;

	private final String ip;
	private final int port;
	private final ConnectionHolder holder = new ConnectionHolder(this);
	private TcpStreamChannel link;
	private ConnectionListener listener;
	private ContentListener contentListener;

	private final com.dalvolix.transport.session.ConnectionListener linkEvents =
			new com.dalvolix.transport.session.ConnectionListener() {
		public void onStart(ConnectionEvent evt) {
			// ConnectTask runs on a new thread, not on the thread that delivers the link event.
			new Thread(new ConnectTask(AuthSession.this, "connect"), "connect").start();
		}

		public void onStop(ConnectionEvent evt) {
			new Thread(new DisconnectTask(AuthSession.this, "disconnect"), "disconnect").start();
		}
	};

	public AuthSession(String id, String ip, int port, String handlerClassName) {
		this.ip = ip;
		this.port = port;
		this.handlerClassName = handlerClassName;
		deviceInfo.id = id;
		cache = new PairedContentProxy(id);
		statusPoller = new StatusPoller(this);
	}

	/**
	 * Opens the device link; ConnectTask then runs on it. False when the socket cannot be opened
	 * or the link is still up.
	 */
	public synchronized boolean connect() {
		// While the link is still up, connect returns false and opens no second socket.
		if (holder.isConnected()) {
			return false;
		}
		try {
			link = new TcpStreamChannel(ip, port, 5000);
		} catch (IOException e) {
			Log2.log(tag, e);
			return false;
		}
		// The state is set to CONNECTING before the holder starts, so anyone polling sees
		// CONNECTING rather than the previous state, even if onStart fires at once.
		state = ConnectionState.CONNECTING;
		if (!holder.connect(link, linkEvents)) {
			// When the holder refuses the channel it is closed here, so a failed connect leaves no
			// socket open.
			link.close();
			return false;
		}
		return true;
	}

	/**
	 * Ends the device link; DisconnectTask then runs.
	 */
	public synchronized void disconnect() {
		// link is null until the first connect, so a disconnect before that only asks the holder
		// to stop.
		if (link != null) {
			link.close();
		}
		holder.requestStop();
	}

	public ConnectionState getState() {
		return state;
	}

	/**
	 * True while the device link is up.
	 */
	public boolean isConnected() {
		return holder.isConnected();
	}

	public CommandChannel getChannel() {
		return holder.getChannel();
	}

	/**
	 * Runs the connect steps again on the link of an ONLINE session; false otherwise.
	 */
	boolean restart() {
		// Only an ONLINE session with its link up restarts; otherwise it returns false, which
		// command 9 reports to the client.
		if (state != ConnectionState.ONLINE || !isConnected()) {
			return false;
		}
		// The state goes back to CONNECTING so pollers see that the connect steps are running
		// again.
		state = ConnectionState.CONNECTING;
		new Thread(new ConnectTask(this, "restart"), "restart").start();
		return true;
	}

	void onOnline() {
		Log2.log(tag, "online " + deviceInfo.id);
		// The listener is copied to a local, so a concurrent setListener(null) between the check
		// and the call cannot cause a NullPointerException.
		ConnectionListener l = listener;
		if (l != null) {
			l.onReady(this);
		}
	}

	void onOffline() {
		Log2.log(tag, "offline " + deviceInfo.id);
		ConnectionListener l = listener;
		if (l != null) {
			l.onDisconnected(this);
		}
	}

	void onInstallationChanged() {
		Log2.log(tag, "installation changed " + deviceInfo.id);
	}

	/**
	 * Fetches the device's file (through the remap table when there is one) and caches it in rom.
	 */
	File downloadFile(int id) throws IOException, AbortException {
		FileStore files = fileStore;
		// Fetches through the file store when there is one, otherwise from the channel. A null
		// result caches nothing and is returned as null.
		File file = (files != null) ? files.fetchFile(id) : getChannel().fetchFile(id);
		if (file != null) {
			cache.putRom(id, file);
		}
		return file;
	}

	void postEvent(Object type, Object... properties) {
		ContentListener l = contentListener;
		if (l != null) {
			l.onEvent(type, properties);
		}
	}

	/**
	 * Gets the session's transfer events: PROGRESS with state, done, total and name.
	 */
	public void setContentListener(ContentListener l) {
		contentListener = l;
	}

	public void setListener(ConnectionListener l) {
		listener = l;
	}

	public void close() {
		disconnect();
	}

	/**
	 * Reads a command id (int) from args, runs the request through the handler and writes its
	 * response (UNKNOWN before the handler is open or for an unknown id).
	 */
	public void transfer(OutputStream out, InputStream args) {
		try {
			DataInputStream in = new DataInputStream(args);
			// The first int is the command id; the rest of the stream is left for the handler to
			// read as arguments.
			CommandRequest request = new CommandRequest(in.readInt(), in);
			CommandHandlerBase h = handler;
			// With no handler yet, or when dispatch returns null, the answer is UNKNOWN. For
			// example, a request for id 2 before the handler is open writes -1 and then length 0.
			CommandResponse response = (h != null) ? h.dispatch(request, this) : null;
			if (response == null) {
				response = new CommandResponse(CommandResponse.UNKNOWN);
			}
			response.writeTo(out);
		} catch (IOException e) {
			Log2.logError(tag, e);
		}
	}

	/**
	 * The device has no named commands: the answer is UNKNOWN.
	 */
	public void transferNamed(String command, OutputStream out, InputStream args) {
		try {
			new CommandResponse(CommandResponse.UNKNOWN).writeTo(out);
		} catch (IOException e) {
			Log2.logError(tag, e);
		}
	}

	/**
	 * The device link has no streaming mode.
	 */
	public boolean enableStreaming(boolean highSpeedMode) {
		return false;
	}

	public boolean disableStreaming(boolean highSpeedMode) {
		return false;
	}

}
