/*
 * Callback interface notified with the affected session when an item is added, updated or removed.
 */
package com.dalvolix.connection;

public interface ItemObserver {

    void onAdded(AuthSession session);
    void onUpdated(AuthSession session);
    void onRemoved(AuthSession session);

}
