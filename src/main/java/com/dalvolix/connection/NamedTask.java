/*
 * Base for runnables carrying a fixed name set at construction.
 */
package com.dalvolix.connection;

public abstract class NamedTask implements Runnable {

	private final String name;

	public NamedTask(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
	
}
