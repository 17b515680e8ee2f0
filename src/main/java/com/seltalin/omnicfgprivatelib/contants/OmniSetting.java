/*
 * Process-wide settings kept in static fields, read and written through static accessors by any
 * code in the process, with no synchronization. The final constants give the numeric solution and
 * device-mode codes that both these fields and GeneralConfig use as defaults. Several boolean
 * defaults here differ from GeneralConfig's, so callers must know which source they read.
 */
package com.seltalin.omnicfgprivatelib.contants;

public class OmniSetting {

  /**
   * Null until setLoginName is called; independent of GeneralConfig's loginName field.
   */
  private static String loginName;
  /**
   * Compile-time constants; unlike the static fields below they cannot be changed at run time.
   */
  public static final boolean IS_PROBE_NEW_VERSION = false;
  public static final int APP_VERSION = 2;
  public static final int STANDARD_SOLUTION = 0;
  public static final int HYBRID_SOLUTION = 1;
  public static final int WISP_MODE = 3;
  public static final int BRIDGE_MODE = 4;
  public static final int PURE_STA_MODE = 9;

  /**
   * Public and mutable with no accessor, so callers read and assign it directly.
   */
  public static boolean IS_NEED_LEAVE_SNIFFER = false;

  /**
   * Like IS_NEED_LEAVE_SNIFFER, this flag and TEST_DEVICE are changed by direct assignment.
   */
  public static boolean IS_TEST_DEVICE = false;
  public static String TEST_DEVICE = "aabbccdd";

  private static int deviceMode = PURE_STA_MODE;
  private static int selectedSolution = STANDARD_SOLUTION;
  private static boolean bBonjourSearch = true;
  private static int vendorId = 0;

  private static String defaultPass = "admin";
  private static boolean bKeepScreenOn = false;
  /**
   * Defaults to true here but to false in GeneralConfig.
   */
  private static boolean bPermitChangeSetting = true;
  private static boolean bDataEncrypt = true;
  private static boolean bInDirectMode = false;

  private static boolean bAutoLogin = true;
  private static boolean bDeviceNeedAuth = false;
  /**
   * Defaults to false here but to true in GeneralConfig.
   */
  private static boolean bSupportPassChange = false;
  private static boolean bWispCanApply = true;

  private static boolean bShowDebugInfo = false;

  /**
   * Returns the same field as isBonjourSearch; both read bBonjourSearch.
   */
  public static boolean getBonjourSearch() {
    return bBonjourSearch;
  }

  public static String getDefaultPass() {
    return defaultPass;
  }

  public static int getDeviceMode() {
    return deviceMode;
  }

  public static String getLoginName() {
    return loginName;
  }

  public static int getSelectedSolution() {
    return selectedSolution;
  }

  public static int getVendorId() {
    return vendorId;
  }

  public static boolean isAutoLogin() {
    return bAutoLogin;
  }

  public static boolean isBonjourSearch() {
    return bBonjourSearch;
  }

  public static boolean isDataEncrypt() {
    return bDataEncrypt;
  }

  public static boolean isDeviceNeedAuth() {
    return bDeviceNeedAuth;
  }

  /**
   * Reflects the last value passed to setDirectModeStatus, false by default.
   */
  public static boolean isInDirectMode() {
    return bInDirectMode;
  }

  public static boolean isKeepScreenOn() {
    return bKeepScreenOn;
  }

  public static boolean isPermitChangeSetting() {
    return bPermitChangeSetting;
  }

  public static boolean isShowDebugInfo() {
    return bShowDebugInfo;
  }

  public static boolean isSupportPassChange() {
    return bSupportPassChange;
  }

  public static boolean isWispCanApply() {
    return bWispCanApply;
  }

  public static void setBonjourSearch(boolean bonjourSearch) {
    bBonjourSearch = bonjourSearch;
  }

  public static void setDefaultPass(String defaultPass) {
    OmniSetting.defaultPass = defaultPass;
  }

  /**
   * Any int is accepted; only 3, 4 and 9 have named constants here.
   */
  public static void setDeviceMode(int deviceMode) {
    OmniSetting.deviceMode = deviceMode;
  }

  /**
   * The only writer of bInDirectMode.
   */
  public static void setDirectModeStatus(boolean enabled) {
    bInDirectMode = enabled;
  }

  public static void setIsAutoLogin(boolean enabled) {
    bAutoLogin = enabled;
  }

  public static void setIsDataEncrypt(boolean enabled) {
    bDataEncrypt = enabled;
  }

  public static void setLoginName(String user) {
    loginName = user;
  }

  /**
   * Stores the value unchecked; STANDARD_SOLUTION (0) and HYBRID_SOLUTION (1) are the named
   * values.
   */
  public static void setSelectedSolution(int selectedSolution) {
    OmniSetting.selectedSolution = selectedSolution;
  }

  public static void setVendorId(int vendorId) {
    OmniSetting.vendorId = vendorId;
  }

  public static void setbDeviceNeedAuth(boolean bDeviceNeedAuth) {
    OmniSetting.bDeviceNeedAuth = bDeviceNeedAuth;
  }

  public static void setbKeepScreenOn(boolean enabled) {
    bKeepScreenOn = enabled;
  }

  public static void setbPermitChangeSetting(boolean enabled) {
    bPermitChangeSetting = enabled;
  }

  /**
   * Controls what isShowDebugInfo returns, false until set.
   */
  public static void setbShowDebugInfo(boolean show) {
    bShowDebugInfo = show;
  }

  public static void setbSupportPassChange(boolean enabled) {
    bSupportPassChange = enabled;
  }

  /**
   * Overwrites the default of true that isWispCanApply otherwise returns.
   */
  public static void setbWispCanApply(boolean wispCanApply) {
    bWispCanApply = wispCanApply;
  }
}
