/*
 * Gives one owner object access to its paired content store, which is looked up once from the
 * service registry at construction. Operations are grouped by storage area (ROM, LOCAL, SYS), plus
 * an installation tag kept in the SYS area. When no store was found, every method does nothing or
 * returns a neutral value: false, null, an empty set, "default" or "".
 */
package com.dalvolix.connection;

import com.dalvolix.service.ContentService;
import com.dalvolix.service.ContentStore;
import com.dalvolix.service.ServiceRegistry;
import com.dalvolix.service.ServiceType;
import com.dalvolix.service.StorageArea;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

public class PairedContentProxy {

    // sys slot of the installation tag (the device's tag file as last fetched)
    private static final int TAG_SLOT = -1;

    /**
     * Serves as the key for the service's isDownloaded, contains and getStore calls.
     */
    protected final Object owner;
    private ContentService contentService;

    private ContentStore contentHandle;

    public PairedContentProxy(Object owner) {
        this.owner = owner;
        ServiceRegistry registry = ServiceRegistry.getInstance();
        if (registry != null) {
            contentService = (ContentService)registry.getService(ServiceType.PAIRCONTENT_SERVICE);
            if (contentService != null) {
                // A store is taken only when the service reports the owner as downloaded or
                // contained; otherwise contentHandle stays null for the proxy's lifetime.
                if (contentService.isDownloaded(owner)) {
                    contentHandle = contentService.getStore(owner);
                } else if (contentService.contains(owner)) {
                    contentHandle = contentService.getStore(owner);
                }
            }
        }
    }

    public synchronized String getName() {
        return (contentHandle != null) ? contentHandle.getName() : "default";
    }

    /**
     * Sets the store's root directory; without a store the call does nothing.
     */
    public void storeFile(File root) {
        if (contentHandle != null) {
            contentHandle.setRoot(root);
        }
    }

    public synchronized boolean isInRom(int id) {
        return (contentHandle != null) ? contentHandle.hasEntry(id, StorageArea.ROM) : false;
    }

    public synchronized boolean putRom(int id, File file) {
        return (contentHandle != null) ? contentHandle.storeEntry(id, file, StorageArea.ROM) : false;
    }

    // file IDs stored in the local area
    public synchronized Set getLocalIds() {
        // Without a store, a new empty set is returned on each call.
        return (contentHandle != null) ? contentHandle.listEntries(StorageArea.LOCAL)
                                       : new HashSet();
    }

    public synchronized boolean isInSys(int id) {
        return (contentHandle != null) ? contentHandle.hasEntry(id, StorageArea.SYS) : false;
    }

    public synchronized boolean putLocal(int id, File tmp) {
        return (contentHandle != null) ? contentHandle.storeEntry(id, tmp, StorageArea.LOCAL) : false;
    }

    public synchronized File getRomFile(int id) {
        return (contentHandle != null) ? contentHandle.getEntryFile(id, StorageArea.ROM) : null;
    }

    public synchronized void clearLocal() {
        if (contentHandle != null) {
            contentHandle.clearArea(StorageArea.LOCAL);
        }
    }

    public synchronized boolean putSys(int id, File tmp) {
        return (contentHandle != null) ? contentHandle.storeEntry(id, tmp, StorageArea.SYS) : false;
    }

    public synchronized File getLocalFile(int fileId) {
        return (contentHandle != null) ? contentHandle.getEntryFile(fileId, StorageArea.LOCAL) : null;
    }

    public synchronized boolean removeLocal(int fileId) {
        return (contentHandle != null) ? contentHandle.removeEntry(fileId, StorageArea.LOCAL) : false;
    }

    // the cached installation tag; "" when there is none
    public synchronized String getInstallationTag() {
        // The tag is the SYS entry under the id TAG_SLOT.
        File f = (contentHandle != null) ? contentHandle.getEntryFile(TAG_SLOT, StorageArea.SYS) : null;
        if (f == null) {
            return "";
        }
        try {
            return new String(Files.readAllBytes(f.toPath()), "UTF-8");
        } catch (IOException ex) {
            return "";
        } finally {
            // The returned file is deleted after reading, whether or not the read succeeded.
            f.delete();
        }
    }

    // keeps the tag file's content; a null file keeps the old tag
    public synchronized boolean updateInstallationTag(File tag) {
        return (contentHandle != null && tag != null) ? contentHandle.storeEntry(TAG_SLOT, tag, StorageArea.SYS) : false;
    }

}
