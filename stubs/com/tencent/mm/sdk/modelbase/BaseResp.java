// Billing stand-in for the WeChat SDK's answer base class (com.tencent.mm.sdk.modelbase.BaseResp).
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
    /** 0 paid, -2 cancelled by the user; other negatives are failures. */
    public int errCode;
    public String transaction;

    public abstract int getType();
}
