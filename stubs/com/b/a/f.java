// Stand-in for the app's shrunk logger (com.b.a.f): a = error, b = debug, d = info, over android.util.Log.
package com.b.a;

import android.util.Log;

public final class f {
    private static final String TAG = "Logger";

    private f() {
    }

    public static void a(String message, Object... args) {
        Log.e(TAG, format(message, args));
    }

    public static void b(String message, Object... args) {
        Log.d(TAG, format(message, args));
    }

    public static void d(String message, Object... args) {
        Log.i(TAG, format(message, args));
    }

    /** The message is a format only when arguments are given. */
    private static String format(String message, Object... args) {
        return args == null || args.length == 0 ? message : String.format(message, args);
    }
}
