/*
 * Connection contract: a callback listener, plain and named transfers taking output and argument
 * streams, and streaming toggles.
 */
package com.dalvolix.service;

import java.io.InputStream;
import java.io.OutputStream;

public interface Connection {
	void setListener(ConnectionListener listener);
	void close();
	void transfer(OutputStream out, InputStream args);
	void transferNamed(String command, OutputStream out, InputStream args);
	
	boolean enableStreaming(boolean highSpeedMode);
	boolean disableStreaming(boolean highSpeedMode);
}
