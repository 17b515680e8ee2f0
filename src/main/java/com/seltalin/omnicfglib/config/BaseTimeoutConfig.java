/*
 * Fills every setting with a default in the constructor and exposes each one through a getter, and
 * does nothing else. A subclass constructor runs after this one, so whatever it assigns replaces
 * these defaults.
 */
package com.seltalin.omnicfglib.config;

/**
 * There are no setters, so subclasses change timings by assigning these protected fields. Defaults
 * mirror Constants.Threshold except waitDeviceResponse.
 */
public abstract class BaseTimeoutConfig {

  /**
   * Not final, so a subclass can assign them at any time, and the getters always return the latest
   * value.
   */
  protected int searchDeviceTime;
  protected int deviceIpTime;
  protected int totalApplyTime;
  protected int screenOffTimeout;
  protected int cmdDataLength;
  protected int applyRetryCount;
  protected int probeMinIntervalTime;
  protected int applyMinIntervalTime;
  protected int probeDevicePeriod;
  protected int serviceDiscoverPeriod;
  protected int updateTimeoutPeriod;
  protected int waitDeviceResponse;
  protected int connectOnlyApModeTime;
  protected int obtainIpWaitTime;

  public BaseTimeoutConfig() {
    // Time values are written as a number of seconds times 1000, so 20 * 1000 reaches callers as
    // the int 20000.
    searchDeviceTime = 20 * 1000;
    deviceIpTime = 30 * 1000;
    totalApplyTime = 120 * 1000;
    screenOffTimeout = 180 * 1000;
    // cmdDataLength and applyRetryCount are a length and a count, not times.
    cmdDataLength = 18;
    applyRetryCount = 2;
    probeMinIntervalTime = 1000;
    applyMinIntervalTime = 10 * 1000;
    probeDevicePeriod = 2 * 1000;
    serviceDiscoverPeriod = 1000;
    // updateTimeoutPeriod, serviceDiscoverPeriod and probeMinIntervalTime share the same 1000
    // default but are independent fields.
    updateTimeoutPeriod = 1000;
    // Constants.Threshold.WAIT_DEVICE_RESPONSE is 120 * 1000, not 10 * 1000. The two are separate,
    // so changing one leaves the other as is.
    waitDeviceResponse = 10 * 1000;
    connectOnlyApModeTime = 40 * 1000;
    obtainIpWaitTime = 12 * 1000;
  }

  /**
   * Getters return fields exactly as stored, with no checks, so a zero or negative value assigned
   * by a subclass passes through unchanged.
   */
  public int getSearchDeviceTime() {
    return searchDeviceTime;
  }

  public int getDeviceIpTime() {
    return deviceIpTime;
  }

  public int getTotalApplyTime() {
    return totalApplyTime;
  }

  public int getScreenOffTimeout() {
    return screenOffTimeout;
  }

  public int getCmdDataLength() {
    return cmdDataLength;
  }

  public int getApplyRetryCount() {
    return applyRetryCount;
  }

  public int getProbeMinIntervalTime() {
    return probeMinIntervalTime;
  }

  public int getApplyMinIntervalTime() {
    return applyMinIntervalTime;
  }

  public int getProbeDevicePeriod() {
    return probeDevicePeriod;
  }

  public int getServiceDiscoverPeriod() {
    return serviceDiscoverPeriod;
  }

  public int getUpdateTimeoutPeriod() {
    return updateTimeoutPeriod;
  }

  public int getWaitDeviceResponse() {
    return waitDeviceResponse;
  }

  public int getConnectOnlyApModeTime() {
    return connectOnlyApModeTime;
  }

  public int getObtainIpWaitTime() {
    return obtainIpWaitTime;
  }
}
