// Stand-in for the Wi-Fi set-up library's own copy of JmDNS: an event of the served javax.jmdns.
package com.seltalin.omnicfgprivatelib.library.jmdns;

public class ServiceEvent {

    private final javax.jmdns.ServiceEvent event;

    ServiceEvent(javax.jmdns.ServiceEvent event) {
        this.event = event;
    }

    public String getType() {
        return event.getType();
    }

    public String getName() {
        return event.getName();
    }

    public ServiceInfo getInfo() {
        return event.getInfo() == null ? null : new ServiceInfo(event.getInfo());
    }
}
