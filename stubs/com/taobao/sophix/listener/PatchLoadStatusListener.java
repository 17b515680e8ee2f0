// Stand-in for the Sophix hot-fix patch listener (com.taobao.sophix.listener): told how a patch query ended.
package com.taobao.sophix.listener;

public interface PatchLoadStatusListener {
    /** code is one of the PatchStatus codes. */
    void onLoad(int mode, int code, String info, int handlePatchVersion);
}
