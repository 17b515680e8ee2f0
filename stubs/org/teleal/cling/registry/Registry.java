// Stand-in for the Cling UPnP library: in memory, no network.
package org.teleal.cling.registry;

import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.LocalDevice;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.types.UDN;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds devices by their UDN, in the order they were first added, and tells the listeners of each
 * device added. Adding a device whose UDN is already held replaces it. Listeners are called on
 * the thread that changes the registry, and only for changes after they were added.
 */
public class Registry {

    private final Map<UDN, Device> devices = new LinkedHashMap<>();
    private final List<RegistryListener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(RegistryListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(RegistryListener listener) {
        listeners.remove(listener);
    }

    public synchronized Collection<Device> getDevices() {
        return new ArrayList<>(devices.values());
    }

    /**
     * Cling's Registry is an interface; its RegistryImpl hands these listener calls to a listener
     * executor instead of running them here on the caller's thread.
     */
    public void addDevice(LocalDevice device) {
        put(device);
        for (RegistryListener listener : listeners) {
            listener.localDeviceAdded(this, device);
        }
    }

    public void addDevice(RemoteDevice device) {
        put(device);
        for (RegistryListener listener : listeners) {
            listener.remoteDeviceAdded(this, device);
        }
    }

    private synchronized void put(Device device) {
        devices.put(device.getIdentity().getUdn(), device);
    }
}
