/*
 * Service that checks, deletes and lists content, and returns the ContentStore for a cookie.
 */
package com.dalvolix.service;

import java.util.List;

public interface ContentService extends Service2 {
	
	boolean isDownloaded(Object cookie);
	boolean contains(Object cookie);
	void delete(Object cookie);
	
	ContentStore getStore(Object cookie);
	List listContent(String query);

}
