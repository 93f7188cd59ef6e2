/*
 * Holds ONGOING, the only transfer state value there is.
 */
package com.dalvolix.connection;

public enum TransferState {
	ONGOING
}
