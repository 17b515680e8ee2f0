// Stand-in for the Cling UPnP library: in memory, no network.
package org.teleal.cling.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.registry.Registry;

/**
 * A bound service holding one registry and one control point for as long as it lives. Its binder
 * is the AndroidUpnpService that bindService hands to the client.
 */
public class AndroidUpnpServiceImpl extends Service {

    protected Registry registry;
    protected ControlPoint controlPoint;
    protected Binder binder = new Binder();

    /**
     * Starts no network here; Cling's service starts its UPnP stack at this point and shuts it
     * down in onDestroy.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        registry = new Registry();
        controlPoint = new ControlPoint();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    protected class Binder extends android.os.Binder implements AndroidUpnpService {

        public Registry getRegistry() {
            return registry;
        }

        public ControlPoint getControlPoint() {
            return controlPoint;
        }
    }
}
