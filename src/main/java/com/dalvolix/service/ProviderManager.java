/*
 * Static holder for the shared ContentProvider, opened from the native service for LOCAL storage.
 * initialize does nothing once a provider exists, and shutdown closes the provider and clears both
 * references so initialize can run again.
 */
package com.dalvolix.service;

public class ProviderManager {

    private static ContentProvider localProvider = null;

    private static ContentProvider provider = null;

    public synchronized static void initialize() throws NoServiceException {
        if (localProvider != null || provider != null) {
            return;
        }
        if (ServiceRegistry.getInstance() != null) {
            NativeService nservice = (NativeService) ServiceRegistry.getInstance().getService(ServiceType.NATIVE_SERVICE);
            if (nservice != null) {
                localProvider = provider = nservice.openProvider(StorageLocation.LOCAL);
                return;
            }
        }
        throw new NoServiceException();
    }

    public synchronized static ContentProvider getProvider() {
        return provider;
    }

    public synchronized static void shutdown() {
        if (provider != null) {
            provider.close();
        }
        // localProvider is closed separately only when it is a different object that is not yet
        // shut down, which avoids closing the shared instance twice.
        if (localProvider != provider && localProvider != null) {
            if (!localProvider.isShutdown()) {
                localProvider.close();
            }
        }
        localProvider = null;
        provider = null;
    }
    
}
