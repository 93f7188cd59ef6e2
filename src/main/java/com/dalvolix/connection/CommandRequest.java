/*
 * Pairs a command id with the stream its arguments come from. The handler reads the arguments
 * straight from that stream, in the order the client wrote them.
 */
package com.dalvolix.connection;

import java.io.DataInputStream;

/**
 * A client's command for the device: its id and the stream its arguments are read from.
 */
public class CommandRequest {

	private final int commandId;
	private final DataInputStream args;

	public CommandRequest(int commandId, DataInputStream args) {
		this.commandId = commandId;
		this.args = args;
	}

	public int getCommandId() {
		return commandId;
	}

	public DataInputStream getArgs() {
		return args;
	}

}
