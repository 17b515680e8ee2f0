// Stand-in for the Cling UPnP library: in memory, no network.
package org.teleal.cling.model.types;

/**
 * A service type of the UPnP forum's own namespace, "schemas-upnp-org".
 */
public class UDAServiceType extends ServiceType {

    public UDAServiceType(String type) {
        super("schemas-upnp-org", type, 1);
    }
}
