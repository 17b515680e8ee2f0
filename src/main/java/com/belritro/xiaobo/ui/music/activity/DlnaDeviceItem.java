/*
 * Wraps a UPnP device for display. The constructor picks the label once and toString returns it,
 * while equals and hashCode use only the device's UDN, so the label plays no part in identity.
 */
package com.belritro.xiaobo.ui.music.activity;

import android.text.TextUtils;

import org.teleal.cling.model.meta.Device;

/**
 * A row of the media server list. Items are equal when their devices have the same UDN, so an
 * item built again for a device finds the one already listed.
 */
public class DlnaDeviceItem {

    private final Device device;
    private final String label;

    /**
     * The label is the first non-empty one of labels; with none given, the device's friendly name
     * or else its display string.
     */
    public DlnaDeviceItem(Device device, String... labels) {
        this.device = device;
        // An empty varargs call falls back to the device's two names. If every candidate is empty
        // or null, the label stays null.
        if (labels.length == 0) {
            labels = new String[]{device.getDetails().getFriendlyName(), device.getDisplayString()};
        }
        String first = null;
        for (String label : labels) {
            if (!TextUtils.isEmpty(label)) {
                first = label;
                break;
            }
        }
        this.label = first;
    }

    public Device getDevice() {
        return device;
    }

    @Override
    public boolean equals(Object o) {
        // Two items with different labels for the same device are equal, so contains or indexOf on
        // a list matches by device alone.
        return o instanceof DlnaDeviceItem
                && device.getIdentity().getUdn().equals(((DlnaDeviceItem) o).device.getIdentity().getUdn());
    }

    @Override
    public int hashCode() {
        return device.getIdentity().getUdn().hashCode();
    }

    @Override
    public String toString() {
        return label;
    }
}
