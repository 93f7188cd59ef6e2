/*
 * Adapts a client-role session to a transport Connection, installing the session as parameter and
 * stack and exposing its command channel.
 */
package com.dalvolix.connection;

import com.dalvolix.transport.session.Connection;
import com.dalvolix.protocol.session.CommandChannel;

class ConnectionHolder extends Connection {
	
	final AuthSession owner;
	
	private ClientSession session = new ClientSession(this);
	
	ConnectionHolder(AuthSession owner) {
		this.owner = owner;
		setParam(session);
		setStack(session.getStack());
	}
	
	CommandChannel getChannel() {
		return session.getChannel();
	}
	
	@Override
	protected void beginConfig() {
	}
	
	@Override
	protected void endConfig() {
	}
	
	@Override
	public boolean requestStop() {
		boolean stopping = super.requestStop();
		// Flush errors are swallowed so the superclass stop result is always returned.
		try {
			getChannel().flush();
		} catch (Exception e) {
		}
        return stopping;
    }

}
