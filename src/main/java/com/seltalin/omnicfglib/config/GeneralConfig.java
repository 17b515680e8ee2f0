package com.seltalin.omnicfglib.config;

import com.seltalin.omnicfgprivatelib.contants.OmniSetting;

/**
 * Only setPassword writes from outside; every other value keeps its default unless a subclass
 * assigns the protected fields.
 */
public abstract class GeneralConfig {

  /**
   * getPassword returns null until setPassword is called.
   */
  protected String password;
  /**
   * Nothing here increments this, so it stays 0 unless a subclass changes it.
   */
  protected int loginAttempts = 0;
  protected String defaultPassword = "admin";
  protected boolean enableLog = false;
  protected boolean probeEnabled = true;
  protected boolean searchEnabled = true;
  protected boolean bonjourEnabled = true;
  protected boolean keepScreenOn = false;
  protected boolean permitChangeSetting = false;
  protected boolean wispCanApply = true;
  protected boolean deviceNeedAuth = false;
  protected int deviceMode = OmniSetting.PURE_STA_MODE;
  protected int vendorId = 0;
  protected boolean autoLogin = true;

  public GeneralConfig() {
  }

  public int getLoginAttempts() {
    return loginAttempts;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public boolean isEnableLog() {
    return enableLog;
  }

  public boolean isProbeEnabled() {
    return probeEnabled;
  }

  public boolean isSearchEnabled() {
    return searchEnabled;
  }

  public boolean isBonjourEnabled() {
    return bonjourEnabled;
  }

  public boolean isKeepScreenOn() {
    return keepScreenOn;
  }

  public boolean isPermitChangeSetting() {
    return permitChangeSetting;
  }

  public boolean isDeviceNeedAuth() {
    return deviceNeedAuth;
  }

  public int getDeviceMode() {
    return deviceMode;
  }

  public String getDefaultPassword() {
    return defaultPassword;
  }

  public String getPassword() {
    return password;
  }

  public boolean isWispCanApply() {
    return wispCanApply;
  }

  public int getVendorId() {
    return vendorId;
  }

  public boolean isAutoLogin() {
    return autoLogin;
  }
}
