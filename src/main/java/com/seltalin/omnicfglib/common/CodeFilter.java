/*
 * Holds a fixed static list of eight allowed codes; applyMask normalises a code for its type, and
 * isAllowed tests list membership.
 */
package com.seltalin.omnicfglib.common;

import java.util.ArrayList;

public class CodeFilter {

    private static ArrayList<Integer> allowedCodes = new ArrayList<Integer>() {{
        add(0x0000);
        add(0x0100);
        add(0x1000);
        add(0x2000);
        add(0x3000);
        add(0x4000);
        add(0xFFFE);
        add(0xFFFF);
    }};

    // for type 0 the code is reduced to its lower 16 bits
    public static int applyMask(int type, int code) {
        switch(type) {
            case 0:
                // For example, 0x1FFFF becomes 0xFFFF; other types return the code unchanged.
                code = code & 0xFFFF;
                break;
        }
        return code;
    }

    public static boolean isAllowed(int code) {
        return allowedCodes.contains(code);
    }

}
