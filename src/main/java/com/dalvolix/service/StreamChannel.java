/*
 * Channel exposing paired input and output streams, with open state and close.
 */
package com.dalvolix.service;

import java.io.InputStream;
import java.io.OutputStream;

public interface StreamChannel {

	boolean isOpen();
	void close();

	InputStream getInputStream();

	OutputStream getOutputStream();

}
