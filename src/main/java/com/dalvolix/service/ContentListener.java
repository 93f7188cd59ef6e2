package com.dalvolix.service;

/**
 * Gets progress values and generic events with their properties.
 */
public interface ContentListener {

	void onProgress(int progress);

	void onEvent(Object event, Object[] eventProperties);

}
