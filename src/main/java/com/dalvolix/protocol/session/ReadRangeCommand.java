/*
 * Sends opcode 43 with offset and length as four-byte big-endian ints; the length is kept so
 * handleResponse knows how many bytes follow a zero code.
 */
package com.dalvolix.protocol.session;

import com.dalvolix.service.StreamChannel;
import com.dalvolix.transport.protocol.core.Command;
import com.dalvolix.transport.session.CommandSink;

import java.io.IOException;

/**
 * Reads length bytes of the device's memory at offset: a zero code is followed by the bytes (the
 * result, a byte[]); any other code is the result as an Integer.
 */
class ReadRangeCommand extends Command {

	private final int length;

	ReadRangeCommand(int offset, int length) {
		super((byte) 43);
		this.length = length;
		beginPacket();
		write(offset);
		write(length);
		endPacket();
	}

	@Override
	protected boolean handleResponse(byte code, CommandSink sink, StreamChannel connection) throws IOException {
		if (code != 0) {
			return sink.putResult(Integer.valueOf(code));
		}
		byte[] data = new byte[length];
		// readFully returns fewer than length bytes (or -1) only when the stream ended, and that
		// fails the task rather than yielding a partial buffer; a length of 0 reads nothing and
		// gives an empty array.
		if (readFully(connection.getInputStream(), data, length) != length) {
			throw new IOException("short read");
		}
		return sink.putResult(data);
	}

}
