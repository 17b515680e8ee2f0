// Stand-in for the Wi-Fi set-up library's own copy of JmDNS: its service listener.
package com.seltalin.omnicfgprivatelib.library.jmdns;

public interface ServiceListener {

    void serviceAdded(ServiceEvent event);

    void serviceRemoved(ServiceEvent event);

    void serviceResolved(ServiceEvent event);
}
