// Stand-in for the Sophix hot-fix status codes (com.taobao.sophix.PatchStatus).
package com.taobao.sophix;

public final class PatchStatus {
    /** No patch was found for this build. */
    public static final int CODE_NO_PATCH = 0;
    /** A patch was loaded; it takes effect after the process restarts. */
    public static final int CODE_LOAD_RELAUNCH = 1;

    private PatchStatus() {
    }
}
