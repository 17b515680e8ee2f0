/*
 * Base holder for per-app configuration defaults, read through getters that return the protected
 * fields unchanged. A subclass sets its own values by assigning those fields, typically in its
 * constructor. The integer defaults reuse OmniSetting's constants, but several boolean defaults
 * differ from OmniSetting's static defaults, so the two sources can disagree unless one is synced
 * to the other.
 */
package com.seltalin.omnicfglib.config;

import com.seltalin.omnicfgprivatelib.contants.OmniSetting;

/**
 * Only setLoginName writes from outside; every other value keeps its default unless a subclass
 * assigns the protected fields.
 */
public abstract class GeneralConfig {

  /**
   * getLoginName returns null until setLoginName is called.
   */
  protected String loginName;
  /**
   * Defaults to OmniSetting.STANDARD_SOLUTION (0); the other constant there is HYBRID_SOLUTION
   * (1).
   */
  protected int selectedSolution = OmniSetting.STANDARD_SOLUTION;
  /**
   * Same default as OmniSetting's defaultPass.
   */
  protected String defaultPassword = "admin";
  protected boolean enableLog = false;
  /**
   * Both this and OmniSetting's bDataEncrypt default to true.
   */
  protected boolean dataEncrypt = true;
  /**
   * Defaults to true here, while OmniSetting's bSupportPassChange defaults to false.
   */
  protected boolean supportPassChange = true;
  protected boolean bonjourEnabled = true;
  protected boolean keepScreenOn = false;
  /**
   * Defaults to false here, while OmniSetting's bPermitChangeSetting defaults to true.
   */
  protected boolean permitChangeSetting = false;
  protected boolean wispCanApply = true;
  protected boolean deviceNeedAuth = false;
  /**
   * Defaults to PURE_STA_MODE (9); OmniSetting also defines WISP_MODE (3) and BRIDGE_MODE (4).
   */
  protected int deviceMode = OmniSetting.PURE_STA_MODE;
  protected int vendorId = 0;
  protected boolean autoLogin = true;

  public GeneralConfig() {
  }

  public int getSelectedSolution() {
    return selectedSolution;
  }

  public void setLoginName(String loginName) {
    this.loginName = loginName;
  }

  public boolean isEnableLog() {
    return enableLog;
  }

  public boolean isDataEncrypt() {
    return dataEncrypt;
  }

  public boolean isSupportPassChange() {
    return supportPassChange;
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

  public String getLoginName() {
    return loginName;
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
