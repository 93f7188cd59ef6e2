/*
 * Callbacks a Connection reports to: lifecycle events (connected, disconnected, closed, ready, and
 * reconnect with a success flag), timeouts, errors with code, type and level, status, messages,
 * and idle-state changes. Each call passes the originating connection, so one listener can serve
 * several connections.
 */
package com.dalvolix.service;

public interface ConnectionListener {
	
	public abstract void onConnected(Connection connectionPath);
	
	public abstract void onDisconnected(Connection connectionPath);
	
	public abstract void onTimeout(Connection connectionPath);
	
	public abstract void onError(Connection connectionPath, int errCode, int errType, int errLevel, String errMessage);
	
	public abstract void onStatus(Connection connectionPath, int seq, int boot, int status, int speed, int requested);
	
	public abstract void onMessage(Connection connectionPath, String content, int size);
	
	public abstract void onStateChanged(Connection connectionPath, boolean isIdle);
	
	public abstract void onClosed(Connection connectionPath);
	
	public abstract void onReady(Connection connectionPath);
	
	public abstract void onReconnect(Connection connectionPath, boolean success);
	
}
