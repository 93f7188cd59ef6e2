/*
 * Holds PROGRESS, the only event type a session posts to its content listener.
 */
package com.dalvolix.connection;

/**
 * Event types a session posts to its content listener.
 */
public enum TransferEventType {
	PROGRESS
}
