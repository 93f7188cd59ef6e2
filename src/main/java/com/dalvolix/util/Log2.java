/*
 * Gates plain messages on a shared debug flag, while errors and stack traces are printed
 * unconditionally. All output goes through print, which sends it to the installed LogPrinter or to
 * standard error.
 */
package com.dalvolix.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Process-wide log. Plain messages are printed only in debug mode; errors and exceptions always.
 * Without a printer, lines go to standard error.
 */
public final class Log2 {

	private static volatile boolean debug = false;

	private static volatile LogPrinter printer = null;

	private Log2() {
	}

	public static void setDebug(boolean debug) {
		Log2.debug = debug;
	}

	public static void setPrinter(LogPrinter printer) {
		Log2.printer = printer;
	}

	public static void log(String tag, String msg) {
		if (debug) {
			print(tag, msg);
		}
	}

	public static void log(String tag, Throwable t) {
		if (debug) {
			print(tag, String.valueOf(t));
		}
	}

	public static void logError(String tag, Throwable t) {
		print(tag, "ERROR " + t);
	}

	public static void logException(String tag, Throwable t) {
		StringWriter trace = new StringWriter();
		t.printStackTrace(new PrintWriter(trace));
		print(tag, trace.toString());
	}

	private static void print(String tag, String msg) {
		// Read once into a local so that a concurrent setPrinter(null) cannot take the printer
		// away between the check and the call.
		LogPrinter p = printer;
		if (p != null) {
			p.print(tag, msg);
		} else {
			System.err.println(tag + ": " + msg);
		}
	}
}
