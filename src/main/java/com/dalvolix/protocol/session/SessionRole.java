/*
 * Names the side a session plays; CLIENT is the only role.
 */
package com.dalvolix.protocol.session;

/**
 * The side a ProtocolSession plays on the device link.
 */
public enum SessionRole {
	CLIENT
}
