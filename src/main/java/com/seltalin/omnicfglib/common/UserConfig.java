/*
 * Supplies the user and device defaults of a GeneralConfig. Each getter returns the matching field
 * below, and loginName is the only value with a setter. The other values change only through a
 * subclass or code in the same package.
 */
package com.seltalin.omnicfglib.common;

import com.seltalin.omnicfglib.config.GeneralConfig;
import com.seltalin.omnicfgprivatelib.contants.OmniSetting;

/**
 * Each field hides the one of the same name in GeneralConfig, so the getters are overridden to
 * read these.
 */
public class UserConfig extends GeneralConfig {

    /**
     * Both the solution and the device mode start from OmniSetting constants rather than literals,
     * so their values follow that class.
     */
    protected int selectedSolution = OmniSetting.STANDARD_SOLUTION;
    /**
     * Returned unchanged by getDefaultPassword.
     */
    protected String defaultPassword = "admin";
    /**
     * Starts null, so getLoginName returns null until setLoginName is called.
     */
    protected String loginName;
    /**
     * enableLog, keepScreenOn, permitChangeSetting and deviceNeedAuth start false; the other flags
     * start true.
     */
    protected boolean enableLog = false;
    protected boolean dataEncrypt = true;
    protected boolean supportPassChange = true;
    protected boolean bonjourEnabled = true;
    protected boolean keepScreenOn = false;
    protected boolean permitChangeSetting = false;
    protected boolean wispCanApply = true;
    protected boolean deviceNeedAuth = false;
    protected int deviceMode = OmniSetting.PURE_STA_MODE;
    protected int vendorId = 0;
    protected boolean autoLogin = true;

    @Override
    public int getSelectedSolution() {
        return selectedSolution;
    }

    @Override
    public void setLoginName(String name) {
        // Stores the name as given, with no check, so passing null makes getLoginName return null
        // again.
        loginName = name;
    }

    @Override
    public boolean isEnableLog() {
        return enableLog;
    }

    @Override
    public boolean isDataEncrypt() {
        return dataEncrypt;
    }

    @Override
    public boolean isSupportPassChange() {
        return supportPassChange;
    }

    @Override
    public boolean isBonjourEnabled() {
        return bonjourEnabled;
    }

    @Override
    public boolean isKeepScreenOn() {
        return keepScreenOn;
    }

    @Override
    public boolean isPermitChangeSetting() {
        return permitChangeSetting;
    }

    @Override
    public boolean isDeviceNeedAuth() {
        return deviceNeedAuth;
    }

    @Override
    public int getDeviceMode() {
        return deviceMode;
    }

    @Override
    public String getDefaultPassword() {
        return defaultPassword;
    }

    @Override
    public String getLoginName() {
        return loginName;
    }

    @Override
    public boolean isWispCanApply() {
        return wispCanApply;
    }

    @Override
    public int getVendorId() {
        return vendorId;
    }

    @Override
    public boolean isAutoLogin() {
        return autoLogin;
    }

}
