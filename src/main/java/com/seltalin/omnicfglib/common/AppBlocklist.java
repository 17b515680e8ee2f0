/*
 * Keeps a static list of blocked package names; each populate call appends the entry again.
 */
package com.seltalin.omnicfglib.common;

import java.util.ArrayList;

public class AppBlocklist {

    private static ArrayList<String> blockedApps = new ArrayList<>();

    public static void populate() {
        blockedApps.add("org.videolan.vlc"); // VLC
    }

}
