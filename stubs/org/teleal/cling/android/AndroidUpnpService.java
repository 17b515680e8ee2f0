// Stand-in for the Cling UPnP library: in memory, no network.
package org.teleal.cling.android;

import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.registry.Registry;

/**
 * What a client gets from binding AndroidUpnpServiceImpl: the registry and the control point.
 */
public interface AndroidUpnpService {

    Registry getRegistry();

    ControlPoint getControlPoint();
}
