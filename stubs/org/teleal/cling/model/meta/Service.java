// Stand-in for the Cling UPnP library: in memory, no network.
package org.teleal.cling.model.meta;

import org.teleal.cling.model.types.ServiceType;

/**
 * A service a device offers, known by its type. It holds no actions: nothing calls one.
 */
public class Service {

    private final ServiceType serviceType;

    public Service(ServiceType serviceType) {
        this.serviceType = serviceType;
    }

    public ServiceType getServiceType() {
        return serviceType;
    }
}
