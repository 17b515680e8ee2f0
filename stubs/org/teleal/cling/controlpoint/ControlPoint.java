// Stand-in for the Cling UPnP library: in memory, no network.
package org.teleal.cling.controlpoint;

/**
 * Searches the network for devices. With no network there is no one to answer, so a search finds
 * nothing beyond the devices the registry already holds.
 */
public class ControlPoint {

    /**
     * Empty; Cling sends a multicast search.
     */
    public void search() {
    }
}
