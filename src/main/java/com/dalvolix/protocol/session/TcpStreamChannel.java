/*
 * Opens the socket with a connect timeout and keeps its two streams for the session's tasks. A
 * failed connect closes the socket before rethrowing, so no half-open socket is left behind.
 */
package com.dalvolix.protocol.session;

import com.dalvolix.service.StreamChannel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The device link: a TCP stream to the ip:port the device gives in its discovery reply. The
 * streams are the socket's own, unbuffered, so every frame written goes out at once.
 */
public class TcpStreamChannel implements StreamChannel {

	private final Socket socket;
	private final InputStream in;
	private final OutputStream out;

	public TcpStreamChannel(String ip, int port, int timeoutMillis) throws IOException {
		socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(ip, port), timeoutMillis);
			// Disables Nagle's algorithm so a short command packet is sent without waiting to be
			// coalesced.
			socket.setTcpNoDelay(true);
			in = socket.getInputStream();
			out = socket.getOutputStream();
		} catch (IOException ex) {
			socket.close();
			throw ex;
		}
	}

	public boolean isOpen() {
		// Socket.isClosed turns true only after close is called, so this does not report a peer
		// that hung up.
		return !socket.isClosed();
	}

	public void close() {
		try {
			socket.close();
		} catch (IOException ex) {
		}
	}

	public InputStream getInputStream() {
		return in;
	}

	public OutputStream getOutputStream() {
		return out;
	}

}
