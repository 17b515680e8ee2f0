// Stand-in for the Cling UPnP library: in memory, no network.
package org.teleal.cling.model.types;

/**
 * Unlike Cling's DeviceType, which is equal to another with the same namespace, type and version,
 * this stub doesn't override equals, so two instances with the same values are not equal.
 */
public class DeviceType {

    private final String namespace;
    private final String type;
    private final int version;

    public DeviceType(String namespace, String type, int version) {
        this.namespace = namespace;
        this.type = type;
        this.version = version;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getType() {
        return type;
    }

    public String getDisplayString() {
        return type + " " + version;
    }
}
