/*
 * Singleton registry holding one service per ServiceType. Constructing any subclass makes it the
 * instance, first shutting down and clearing the previous instance's services. Map access
 * synchronizes on the map, and clearServices calls shutdown on each service before emptying it.
 */
package com.dalvolix.service;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class ServiceRegistry {

    private static ServiceRegistry instance;

    private Map services = new HashMap();

    protected ServiceRegistry() {
        synchronized (ServiceRegistry.class) {
            if (instance != null) {
                instance.clearServices();
                instance = null;
            }
            instance = this;
        }
    }

    public static ServiceRegistry getInstance() {
        return instance;
    }

    public final Service2 register(Service2 service) {
        synchronized (services) {
            // The key comes from getType; put returns the replaced service, or null for a new
            // type.
            return (Service2) services.put(service.getType(), service);
        }
    }

    public final Service2 getService(ServiceType type) {
        synchronized (services) {
            return (Service2) services.get(type);
        }
    }

    public final void clearServices() {
        synchronized (services) {
            Iterator it = services.values().iterator();
            while (it.hasNext()) {
                Service2 service = (Service2) it.next();
                service.shutdown();
            }
            services.clear();
        }
    }

}
