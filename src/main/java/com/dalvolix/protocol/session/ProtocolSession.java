/*
 * Builds one AsyncStack per session and a CommandChannel bound to that same stack, so commands
 * sent through the channel run on the stack the Connection drives; the role is kept for
 * subclasses.
 */
package com.dalvolix.protocol.session;

import com.dalvolix.transport.session.AsyncStack;

/**
 * The command stack of one device link and the channel that runs commands on it. A
 * transport.session.Connection runs the stack over the link's stream.
 */
public class ProtocolSession {

	protected final SessionRole role;
	private final AsyncStack stack = new AsyncStack();
	private final CommandChannel channel = new CommandChannel(stack);

	public ProtocolSession(SessionRole role) {
		this.role = role;
	}

	public AsyncStack getStack() {
		return stack;
	}

	public CommandChannel getChannel() {
		return channel;
	}

}
