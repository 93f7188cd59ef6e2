/*
 * Collects a command's data in memory through the data stream, then writes it framed with its
 * status and byte length, so the reader knows how many bytes follow.
 */
package com.dalvolix.connection;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The answer to a CommandRequest: a status and the command's data. Written as int status, int
 * data length, the data.
 */
public class CommandResponse {

	public static final int OK = 0;
	public static final int TIMEOUT = 1;
	public static final int ABORTED = 2;
	public static final int FAILED = 3;
	/** No such command, or the handler is not open. */
	public static final int UNKNOWN = -1;

	/**
	 * Not final, because MetaCommand sets it to FAILED or UNKNOWN after the response has been
	 * created.
	 */
	int status;
	final DataOutputStream data;
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	public CommandResponse(int status) {
		this.status = status;
		data = new DataOutputStream(bytes);
	}

	public void writeTo(OutputStream out) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		d.writeInt(status);
		// The length is taken when writeTo is called. For example, after one writeInt the frame is
		// 12 bytes: status, 4, then the value.
		d.writeInt(bytes.size());
		bytes.writeTo(d);
		d.flush();
	}

}
