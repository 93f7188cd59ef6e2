/*
 * Copies an input stream to an output stream in 4096-byte chunks.
 */
package com.dalvolix.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtil {

	private StreamUtil() {
	}

	/**
	 * Copies until the end of the input; returns the number of bytes copied.
	 */
	public static long copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[0x1000];
		long total = 0;
		int len;
		// read with a non-empty buffer blocks for at least one byte or returns -1 at the end, so
		// the loop ends only at end of stream.
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
			total += len;
		}
		return total;
	}
}
