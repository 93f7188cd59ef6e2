/*
 * Lists the states of a toy session; AuthSession.state holds one of them and starts at
 * DISCONNECTED.
 */
package com.dalvolix.connection;

/**
 * States of a toy session: CONNECTING until ConnectTask runs, CONNECTED during its attempt, ONLINE
 * after it; OFFLINE (the device is known: its rom 1 is cached) or UNREACHABLE after a failure or
 * a disconnect; DISCONNECTED before the first connect.
 */
public enum ConnectionState {
	CONNECTING, CONNECTED, ONLINE, OFFLINE, UNREACHABLE, DISCONNECTED
}
