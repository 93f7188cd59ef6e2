/*
 * Asks the device for file id, using opcode 44 and a four-byte id payload, then streams the answer
 * into a new temp file that is handed to the sink. Command.execute reads the response code first
 * and passes it to handleResponse.
 */
package com.dalvolix.protocol.session;

import com.dalvolix.service.StreamChannel;
import com.dalvolix.transport.protocol.core.Command;
import com.dalvolix.transport.session.CommandSink;
import com.dalvolix.util.TempFiles;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Fetches the device's file by id: a zero code is followed by an int length and the file's bytes,
 * which become a new temp file (the result); any other code (no such file) is the result as an
 * Integer.
 */
class FetchFileCommand extends Command {

	FetchFileCommand(int id) {
		super((byte) 44);
		beginPacket();
		write(id);
		endPacket();
	}

	@Override
	protected boolean handleResponse(byte code, CommandSink sink, StreamChannel connection) throws IOException {
		if (code != 0) {
			return sink.putResult(Integer.valueOf(code));
		}
		DataInputStream in = new DataInputStream(connection.getInputStream());
		int left = in.readInt();
		File file = TempFiles.newTempFile();
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buf = new byte[0x1000];
			// Each read asks for at most 4096 bytes or what is left. A length of 5000 therefore
			// takes reads of up to 4096 and 904 bytes, and the stream is never read past the file.
			while (left > 0) {
				int r = in.read(buf, 0, Math.min(buf.length, left));
				if (r < 0) {
					throw new IOException("short read");
				}
				out.write(buf, 0, r);
				left -= r;
			}
		} catch (IOException ex) {
			// When a read fails, the partial file is closed and deleted before the error fails the
			// task.
			out.close();
			file.delete();
			throw ex;
		}
		out.close();
		return sink.putResult(file);
	}

}
