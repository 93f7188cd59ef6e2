/*
 * Wraps input and output streams, possibly throwing IOException, and reports an integer mode.
 */
package com.dalvolix.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface StreamFilter {
	InputStream wrapInput(InputStream in) throws IOException;
	OutputStream wrapOutput(OutputStream out) throws IOException;
	int getMode();
}
