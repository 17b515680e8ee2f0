// Stand-in for the Bugly upgrade record (com.tencent.bugly.beta.UpgradeInfo).
package com.tencent.bugly.beta;

public class UpgradeInfo {
    /** Version code of the offered build. */
    public int versionCode;
}
