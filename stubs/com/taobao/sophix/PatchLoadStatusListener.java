// Stand-in for the Sophix hot-fix patch listener (com.taobao.sophix): told how a patch query ended.
package com.taobao.sophix;

public interface PatchLoadStatusListener {
    /** No patch was found for this build. */
    int CODE_NO_PATCH = 0;
    /** A patch was loaded; it takes effect after the process restarts. */
    int CODE_PATCH_LOADED = 1;

    void onLoad(int mode, int code, String info, int handlePatchVersion);
}
