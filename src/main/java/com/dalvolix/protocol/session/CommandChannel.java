/*
 * Wraps each device operation as a task on one shared AsyncStack and blocks the caller in run
 * until the task's result arrives. Operations address a device value by number (KEY, BUTTONS, or
 * COUNTERS plus n) and unwrap the Boolean, Integer, byte[] or File the task leaves. The timeout is
 * read at each call, so setTimeout affects only commands started after it, and fetchFile waits ten
 * times as long as the rest.
 */
package com.dalvolix.protocol.session;

import com.dalvolix.playback.command.BooleanCommand;
import com.dalvolix.playback.command.ReadByteCommand;
import com.dalvolix.protocol.value.ConstantBoolCommand;
import com.dalvolix.protocol.value.ReadShortCommand;
import com.dalvolix.transport.session.AbortException;
import com.dalvolix.transport.session.AsyncStack;
import com.dalvolix.transport.session.Awaitable;
import com.dalvolix.transport.session.Task;
import com.dalvolix.transport.session.TimeoutException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The device's operations. Each runs as a task on the session's AsyncStack and waits for its
 * result: a wait that ends without one throws TimeoutException, a failed task (or a stopped stack)
 * AbortException. The device's values: 0 takes the link key, 1 holds the button bits, 2 + n is
 * counter n; its status byte is the busy flag.
 */
public class CommandChannel {

	static final byte KEY = 0;
	static final byte BUTTONS = 1;
	static final byte COUNTERS = 2;

	private final AsyncStack stack;
	/**
	 * Volatile because setTimeout may run on a different thread than the callers of run; the
	 * default is five seconds.
	 */
	private volatile int timeout = 5;

	public CommandChannel(AsyncStack stack) {
		this.stack = stack;
	}

	/**
	 * Seconds a command may take; fetching a file may take ten times as long.
	 */
	public void setTimeout(int seconds) {
		timeout = seconds;
	}

	/**
	 * A null from submit means the stack took no task, and a null from await means no result
	 * arrived within seconds. FlushTask puts Boolean.TRUE rather than nothing so that its success
	 * is not taken for a timeout.
	 */
	private Object run(Task task, int seconds) throws TimeoutException, AbortException {
		Awaitable request = stack.submit(task);
		if (request == null) {
			throw new AbortException();
		}
		Object result = request.await(seconds);
		if (result == null) {
			throw new TimeoutException();
		}
		return result;
	}

	/**
	 * Discards what the device sent unasked; it also wakes the stack's worker.
	 */
	public void flush() throws TimeoutException, AbortException {
		run(new FlushTask(), timeout);
	}

	public boolean handshake(int key) throws TimeoutException, AbortException {
		return ((Boolean) run(new ConstantBoolCommand(KEY, key), timeout)).booleanValue();
	}

	/**
	 * Drops the commands still queued (their waits throw AbortException) and takes new ones again.
	 */
	public void reset() {
		// Draining before start makes the queued tasks end with AbortException instead of running
		// after the reset.
		stack.stopAndDrain();
		stack.start();
	}

	/**
	 * True when the device accepts the command (it refuses while busy).
	 */
	public boolean sendCommand(byte code) throws TimeoutException, AbortException {
		return ((Boolean) run(new BooleanCommand(code), timeout)).booleanValue();
	}

	public boolean isBusy() throws TimeoutException, AbortException {
		return ((Integer) run(new ReadByteCommand(), timeout)).intValue() != 0;
	}

	/**
	 * Writes length bytes of the device's memory at offset to out; a device error throws.
	 */
	public void readRange(int offset, int length, OutputStream out) throws IOException, AbortException {
		Object result = run(new ReadRangeCommand(offset, length), timeout);
		if (!(result instanceof byte[])) {
			throw new IOException("device error " + result);
		}
		out.write((byte[]) result);
	}

	/**
	 * The device's file in a new temp file, or null when the device has no such file.
	 */
	public File fetchFile(int id) throws TimeoutException, AbortException {
		// With a timeout of 5 the wait is 50 seconds; any result that is not a File is the
		// device's error code and maps to null.
		Object result = run(new FetchFileCommand(id), timeout * 10);
		return result instanceof File ? (File) result : null;
	}

	/**
	 * The button bits, -1 when the device gives none.
	 */
	public int readButtonStatus() throws TimeoutException, AbortException {
		return ((Integer) run(new ReadShortCommand(BUTTONS), timeout)).intValue();
	}

	/**
	 * Counter num (-1 when the device has none); with clear nonzero a counted value is set back to
	 * 0, so the next read gives only new counts.
	 */
	public int readCounter(byte num, byte clear) throws TimeoutException, AbortException {
		// Counter n lives at value 2 + n, so counter 3 is read from value 5.
		byte value = (byte) (COUNTERS + num);
		int count = ((Integer) run(new ReadShortCommand(value), timeout)).intValue();
		// A count of 0 or -1 is left as it is. For example, count 7 with clear 1 writes 0 to value
		// 5 and still returns 7; the result of that clearing write is ignored.
		if (clear != 0 && count > 0) {
			run(new ConstantBoolCommand(value, 0), timeout);
		}
		return count;
	}

}
