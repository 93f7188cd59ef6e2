/*
 * Client-role protocol session that keeps a reference to the connection holder that created it.
 */
package com.dalvolix.connection;

import com.dalvolix.protocol.session.ProtocolSession;
import com.dalvolix.protocol.session.SessionRole;

class ClientSession extends ProtocolSession {

	final ConnectionHolder owner;
	
	ClientSession(ConnectionHolder owner) {
		super(SessionRole.CLIENT);
		this.owner = owner;
	}
	
	
}
