// Stand-in for the Sophix hot-fix manager (com.taobao.sophix.SophixManager): no patch server here, so no patch is ever found.
package com.taobao.sophix;

import android.os.Process;

import com.taobao.sophix.listener.PatchLoadStatusListener;

public class SophixManager {
    private static final SophixManager INSTANCE = new SophixManager();

    private PatchLoadStatusListener listener;

    public static SophixManager getInstance() {
        return INSTANCE;
    }

    public void setPatchLoadStatusListener(PatchLoadStatusListener listener) {
        this.listener = listener;
    }

    /** Answers the listener at once: there is no patch. */
    public void queryAndLoadNewPatch() {
        // Called on the caller's thread before returning, unlike Sophix, which answers after a
        // server query.
        if (listener != null) {
            listener.onLoad(0, PatchStatus.CODE_NO_PATCH, "no patch", 0);
        }
    }

    /** Ends this process so that a loaded patch takes effect on the next start. */
    public void killProcessSafely() {
        Process.killProcess(Process.myPid());
    }
}
