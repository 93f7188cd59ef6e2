/*
 * Per-tag status sink reporting readiness and whether an item is present.
 */
package com.dalvolix.service;

public interface ContentStatus {
	String getTag();
	void setReady(boolean ready);
	boolean isPresent(ContentInfo info);
}
