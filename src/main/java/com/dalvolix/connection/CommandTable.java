/*
 * Keeps its own copy of the ids it is given and hands out a new copy on each call, so callers
 * cannot change the table.
 */
package com.dalvolix.connection;

/**
 * The command ids a handler serves.
 */
public class CommandTable {

	private final int[] ids;

	public CommandTable(int... ids) {
		this.ids = ids.clone();
	}

	public int[] getIds() {
		return ids.clone();
	}

}
