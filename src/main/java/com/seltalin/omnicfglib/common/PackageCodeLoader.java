package com.seltalin.omnicfglib.common;

import java.util.ArrayList;

public class PackageCodeLoader {

    private static ArrayList<Integer> loadedCodes = new ArrayList<>();

    public static void loadCodes(String packageName) {
        // split takes a regex, so the dot is escaped. With "com.seltalin.omnicfg" the third segment
        // is "omnicfg". Fewer than three segments leave the list unchanged.
        String[] parts = packageName.split("\\.");

        if(parts.length > 2) {
            String appName = parts[2];
            switch(appName) {
                case "omnicfg":
                    // Only this case clears first. "vane" leaves the list as it is.
                    loadedCodes.clear();
                    loadedCodes.add(0);
                    loadedCodes.add(65535);
                    break;
                case "vane":
                    break;
                default:
                    // The default case appends to what is already loaded, so repeated calls add
                    // duplicates.
                    loadedCodes.add(0);
                    loadedCodes.add(65535);
                    break;
            }
        }
    }

    /**
     * The list stays empty until loadCodes adds codes, so every code returns false.
     */
    public static boolean isAllowed(int code) {
        return loadedCodes.contains(code);
    }

}
