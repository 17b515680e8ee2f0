// Stand-in for the Bugly app-upgrade service (com.tencent.bugly.beta.Beta): no upgrade is ever known.
package com.tencent.bugly.beta;

import android.content.Context;

public final class Beta {
    private Beta() {
    }

    /** There is no upgrade server to connect to, so there is nothing to start. */
    public static void init(Context context, boolean debug) {
    }

    /** There is no upgrade server here, so a check finds nothing to offer. */
    public static void checkUpgrade() {
    }

    /** The upgrade last found; null, since none is ever known. */
    public static UpgradeInfo getUpgradeInfo() {
        return null;
    }
}
