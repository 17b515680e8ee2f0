// Stand-in for the Wi-Fi set-up library's own copy of JmDNS: a thin facade handing on to the served org.jmdns (javax.jmdns).
package com.seltalin.omnicfgprivatelib.library.jmdns;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

public class JmDNS implements Closeable {

    private final String name;
    private InetAddress address;
    private javax.jmdns.JmDNS dns;
    private final Map<ServiceListener, javax.jmdns.ServiceListener> listeners = new HashMap<>();
    private final Map<ServiceListener, String> types = new HashMap<>();

    private JmDNS(InetAddress address, String name) throws IOException {
        this.name = name;
        this.address = address;
        this.dns = javax.jmdns.JmDNS.create(address, name);
    }

    public static JmDNS create(InetAddress address, String name) throws IOException {
        return new JmDNS(address, name);
    }

    @Override
    public synchronized void close() throws IOException {
        dns.close();
    }

    public synchronized void addServiceListener(String type, final ServiceListener listener) {
        javax.jmdns.ServiceListener l = new javax.jmdns.ServiceListener() {
            @Override
            public void serviceAdded(javax.jmdns.ServiceEvent event) {
                listener.serviceAdded(new ServiceEvent(event));
            }

            @Override
            public void serviceRemoved(javax.jmdns.ServiceEvent event) {
                listener.serviceRemoved(new ServiceEvent(event));
            }

            @Override
            public void serviceResolved(javax.jmdns.ServiceEvent event) {
                listener.serviceResolved(new ServiceEvent(event));
            }
        };
        listeners.put(listener, l);
        types.put(listener, type);
        dns.addServiceListener(type, l);
    }

    public synchronized void removeServiceListener(String type, ServiceListener listener) {
        javax.jmdns.ServiceListener l = listeners.remove(listener);
        types.remove(listener);
        if (l != null) {
            dns.removeServiceListener(type, l);
        }
    }

    public synchronized void requestServiceInfo(String type, String name, long timeout) {
        dns.requestServiceInfo(type, name, timeout);
    }

    /** Moves the responder to another local address, keeping its listeners. */
    public synchronized void changeLocalHost(InetAddress address) {
        restart(address);
    }

    /** Forgets every service resolved so far, so that devices are resolved anew. */
    public synchronized void clearAllInfo() {
        restart(address);
    }

    private void restart(InetAddress address) {
        try {
            dns.close();
            this.address = address;
            dns = javax.jmdns.JmDNS.create(address, name);
            for (Map.Entry<ServiceListener, javax.jmdns.ServiceListener> e : listeners.entrySet()) {
                dns.addServiceListener(types.get(e.getKey()), e.getValue());
            }
        } catch (IOException ignored) {
        }
    }
}
