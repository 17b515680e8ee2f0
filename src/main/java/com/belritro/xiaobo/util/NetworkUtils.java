/*
 * Static helpers for the stored device MAC, MAC text formatting, Wi-Fi connection state and
 * address, and opening the system Wi-Fi settings. Each call reads the current state and nothing is
 * cached.
 */
package com.belritro.xiaobo.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.belritro.xiaobo.app.MyApplication;

/**
 * Wi-Fi state and the device's MAC address.
 */
public class NetworkUtils {

    /**
     * The MAC of the chosen device, in the form its replies carry (see formatMacAddress); every
     * command sends it as "mac".
     */
    public static String getDeviceMac() {
        return (String) PreferenceStore.getPreference("device_mac2", "");
    }

    /**
     * Mode 1 gives the twelve hex digits without separators, "AA:BB:CC:DD:EE:FF" giving
     * "AABBCCDDEEFF"; any other mode returns the address as given.
     */
    public static String formatMacAddress(String mac, int mode) {
        if (mode == 1) {
            // Only ':' and '-' are removed and case is kept, so lower-case input stays lower-case.
            return mac.replace(":", "").replace("-", "");
        }
        return mac;
    }

    /**
     * The last six hex digits (the part of the address that names the device) of
     * formatMacAddress(mac, mode).
     */
    public static String getMacSuffix(String mac, int mode) {
        String formatted = formatMacAddress(mac, mode);
        // "AA:BB:CC:DD:EE:FF" gives "DDEEFF" in mode 1, but ":EE:FF" in any other mode because the
        // colons remain. Strings of six characters or fewer come back whole.
        return formatted.length() > 6 ? formatted.substring(formatted.length() - 6) : formatted;
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getNetworkInfo(TYPE_WIFI) can return null, and both that and a missing manager count as
        // not connected.
        NetworkInfo info = manager == null ? null : manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    public static void openWifiSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        // Starting an activity from a context that is not an Activity, such as the application,
        // needs FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * The phone's IPv4 address on Wi-Fi, dotted; "0.0.0.0" when it has none.
     */
    public static String getWifiIpAddress() {
        WifiManager manager = (WifiManager) MyApplication.getAppContext().getSystemService(Context.WIFI_SERVICE);
        int ip = manager.getConnectionInfo().getIpAddress();
        // getIpAddress keeps the first octet in the low byte, so the bytes are read from low to
        // high: 0x0501A8C0 gives 192.168.1.5. The mask also removes the sign extension of >> 24.
        return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
    }
}
