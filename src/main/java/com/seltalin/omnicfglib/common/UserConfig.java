package com.seltalin.omnicfglib.common;

import com.seltalin.omnicfglib.config.GeneralConfig;

/**
 * Each getter returns a field with a different name. For example, getLoginAttempts returns
 * accessLevel (0) and getDefaultPassword returns username, so change the field the getter reads.
 */
public class UserConfig extends GeneralConfig {

    protected int accessLevel = 0;
    protected String username = "admin";
    /**
     * Starts null, so getPassword returns null until setPassword is called.
     */
    protected String token;
    protected boolean debugMode = false;
    protected boolean autoReconnect = true;
    protected boolean showTips = true;
    protected boolean soundEnabled = true;
    protected boolean forceUpdate = false;
    protected boolean hidden = false;
    protected boolean enabled = true;
    protected boolean locked = false;
    /**
     * Returned by getDeviceMode.
     */
    protected int maxRetries = 9;
    protected int offset = 0;
    protected boolean visible = true;

    @Override
    public int getLoginAttempts() {
        return accessLevel;
    }

    @Override
    public void setPassword(String pwd) {
        token = pwd;
    }

    @Override
    public boolean isEnableLog() {
        return debugMode;
    }

    @Override
    public boolean isProbeEnabled() {
        return autoReconnect;
    }

    @Override
    public boolean isSearchEnabled() {
        return showTips;
    }

    @Override
    public boolean isBonjourEnabled() {
        return soundEnabled;
    }

    @Override
    public boolean isKeepScreenOn() {
        return forceUpdate;
    }

    @Override
    public boolean isPermitChangeSetting() {
        return hidden;
    }

    @Override
    public boolean isDeviceNeedAuth() {
        return locked;
    }

    @Override
    public int getDeviceMode() {
        return maxRetries;
    }

    @Override
    public String getDefaultPassword() {
        return username;
    }

    @Override
    public String getPassword() {
        return token;
    }

    @Override
    public boolean isWispCanApply() {
        return enabled;
    }

    @Override
    public int getVendorId() {
        return offset;
    }

    @Override
    public boolean isAutoLogin() {
        return visible;
    }

}
