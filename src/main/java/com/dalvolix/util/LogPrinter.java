/*
 * Receives each line Log2 prints, as a tag and a message.
 */
package com.dalvolix.util;

/**
 * Where Log2 sends its lines.
 */
public interface LogPrinter {
	void print(String tag, String msg);
}
