/*
 * The three areas that a ContentStore partitions its entries into.
 */
package com.dalvolix.service;

public enum StorageArea {
	ROM, LOCAL, SYS
}
