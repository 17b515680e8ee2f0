package com.belritro.xiaobo.ui.music.activity;

import org.teleal.cling.android.AndroidUpnpServiceImpl;

/**
 * The app's UPnP service, bound by PrimaryActivity for the local media server and the list of
 * media servers.
 */
public class WireUpnpService extends AndroidUpnpServiceImpl {
}
