// Stand-in for the Cling UPnP library: in memory, no network.
package org.teleal.cling.support.model;

public enum WriteStatus {
    /**
     * Cling's enum also has WRITABLE, PROTECTED, UNKNOWN and MIXED.
     */
    NOT_WRITABLE
}
