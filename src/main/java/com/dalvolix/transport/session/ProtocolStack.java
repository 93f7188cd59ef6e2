/*
 * Base class for stacks driven by a handler thread. setConnection stores a channel and its streams
 * and ignores null. Connection calls start before the handler's first processNext, and a
 * processNext that returns false ends the session.
 */
package com.dalvolix.transport.session;

import com.dalvolix.service.StreamChannel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class ProtocolStack {

	private InputStream input;
	private OutputStream output;
	private StreamChannel connection;

	public void onReset() {
	}

	public final void setConnection(StreamChannel channel) {
		if (channel != null) {
			connection = channel;
			input = channel.getInputStream();
			output = channel.getOutputStream();
		}
	}

	public abstract boolean processNext() throws IOException;

	public abstract boolean start();

	public final StreamChannel getConnection() {
		return connection;
	}

}
