// Stand-in for the Wi-Fi set-up library's own copy of JmDNS: a service description of the served javax.jmdns.
package com.seltalin.omnicfgprivatelib.library.jmdns;

public class ServiceInfo {

    private final javax.jmdns.ServiceInfo info;

    ServiceInfo(javax.jmdns.ServiceInfo info) {
        this.info = info;
    }

    public String getName() {
        return info.getName();
    }

    public String getQualifiedName() {
        return info.getQualifiedName();
    }

    @SuppressWarnings("deprecation")
    public String[] getHostAddresses() {
        return info.getHostAddresses();
    }

    public int getPort() {
        return info.getPort();
    }

    public String getPropertyString(String name) {
        return info.getPropertyString(name);
    }
}
