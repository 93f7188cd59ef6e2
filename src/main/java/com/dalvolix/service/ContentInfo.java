/*
 * Immutable content descriptor built only within this package; withName returns a renamed copy.
 */
package com.dalvolix.service;

public final class ContentInfo {

	public final String name;
    public final String category;
	public final String id;
	public final String uri;

	/**
	 * Takes id, name, category, uri, an order that differs from ContentProvider.newInfo.
	 */
	ContentInfo(String id, String name, String category, String uri) {
		this.name = name;
		this.category = category;
		this.id = id;
		this.uri = uri;
	}

    public ContentInfo withName(String name) {
        return new ContentInfo(id, name, category, uri);
    }

}
