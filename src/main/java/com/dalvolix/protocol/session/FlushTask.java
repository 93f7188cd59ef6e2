/*
 * A task that empties the input the device has already delivered and flushes pending output, then
 * reports Boolean.TRUE so that CommandChannel.run sees a result.
 */
package com.dalvolix.protocol.session;

import com.dalvolix.service.StreamChannel;
import com.dalvolix.transport.session.CommandSink;
import com.dalvolix.transport.session.Task;

import java.io.IOException;
import java.io.InputStream;

/**
 * Discards what the device sent unasked (late answers of timed-out commands, noise) and flushes
 * the output.
 */
class FlushTask implements Task {

	public boolean execute(CommandSink sink, StreamChannel connection) throws IOException {
		InputStream in = connection.getInputStream();
		// Loops because more bytes can arrive while skipping; it stops once nothing is available
		// right now, without blocking.
		while (in.available() > 0) {
			in.skip(in.available());
		}
		connection.getOutputStream().flush();
		return sink.putResult(Boolean.TRUE);
	}

}
