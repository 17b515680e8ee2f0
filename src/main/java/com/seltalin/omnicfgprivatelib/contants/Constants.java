/*
 * Process-wide networking thresholds, mostly timeouts in milliseconds built as seconds × 1000.
 * Threshold's fields are public, static and non-final, so a setter call, or a direct assignment,
 * changes the value for every later reader in the process. Nothing synchronizes these writes.
 */
package com.seltalin.omnicfgprivatelib.contants;

public class Constants {

  /**
   * 0x3F is 63, the largest value that fits in six bits.
   */
  public static final int MAX_SEQ_NUM = 0x3F;

  public static class Threshold {
    public static int SEARCH_DEVICE_TIME = 20 * 1000;
    public static int GET_DEVICE_IP_TIME = 30 * 1000;
    public static int TOTAL_APPLY_TIME = 120 * 1000;
    public static int SCREEN_OFF_TIMEOUT = 180 * 1000;
    /**
     * A length rather than a time; it is not multiplied by 1000.
     */
    public static int CMD_DATA_LENGTH = 18;
    /**
     * A count of retries, not milliseconds.
     */
    public static int APPLY_RETRY_COUNT = 2;
    public static int PROBE_MIN_INTERVAL_TIME = 1000;
    public static int APPLY_MIN_INTERVAL_TIME = 10 * 1000;
    public static int PROBE_DEVICE_PERIOD = 2 * 1000;
    public static int SERVICE_DISCOVER_PERIOD = 1000;
    public static int UPDATE_TIMEOUT_PERIOD = 1000;
    /**
     * 120 * 1000 here but 10 * 1000 in BaseTimeoutConfig; the two are separate.
     */
    public static int WAIT_DEVICE_RESPONSE = 120 * 1000;
    public static int CONNECT_ONLY_AP_MODE_TIME = 40 * 1000;
    public static int OBTAIN_IP_WAIT_TIME = 12 * 1000;
    public static int SEARCH_LEAVE_SNIFFER_DEVICE_TIME = 1000 * 5;
    /**
     * Unlike the other thresholds this one is private, so it can only be read and changed through
     * its getter and setter.
     */
    private static int hybridDelayTime = 50;

    public static int getHybridDelayTime() {
      return hybridDelayTime;
    }

    /**
     * Returns the current field value, so it reflects any earlier setTotalApplyTime call.
     */
    public static int getTotalApplyTime() {
      return TOTAL_APPLY_TIME;
    }

    /**
     * The setters store any int unchecked; zero or negative values pass straight through to
     * whatever reads them.
     */
    public static void setApplyMinIntervalTime(int applyMinIntervalTime) {
      APPLY_MIN_INTERVAL_TIME = applyMinIntervalTime;
    }

    public static void setApplyRetryCount(int applyRetryCount) {
      APPLY_RETRY_COUNT = applyRetryCount;
    }

    public static void setCmdDataLength(int cmdDataLength) {
      CMD_DATA_LENGTH = cmdDataLength;
    }

    public static void setConnectOnlyApModeTime(int connectOnlyApModeTime) {
      CONNECT_ONLY_AP_MODE_TIME = connectOnlyApModeTime;
    }

    public static void setGetDeviceIpTime(int getDeviceIpTime) {
      GET_DEVICE_IP_TIME = getDeviceIpTime;
    }

    public static void setHybridDelayTime(int hybridDelayTime) {
      Threshold.hybridDelayTime = hybridDelayTime;
    }

    public static void setObtainIpWaitTime(int obtainIpWaitTime) {
      OBTAIN_IP_WAIT_TIME = obtainIpWaitTime;
    }

    public static void setProbeDevicePeriod(int probeDevicePeriod) {
      PROBE_DEVICE_PERIOD = probeDevicePeriod;
    }

    public static void setProbeMinIntervalTime(int probeMinIntervalTime) {
      PROBE_MIN_INTERVAL_TIME = probeMinIntervalTime;
    }

    public static void setScreenOffTimeout(int screenOffTimeout) {
      SCREEN_OFF_TIMEOUT = screenOffTimeout;
    }

    public static void setSearchDeviceTime(int searchDeviceTime) {
      SEARCH_DEVICE_TIME = searchDeviceTime;
    }

    public static void setServiceDiscoverPeriod(int serviceDiscoverPeriod) {
      SERVICE_DISCOVER_PERIOD = serviceDiscoverPeriod;
    }

    public static void setTotalApplyTime(int totalApplyTime) {
      TOTAL_APPLY_TIME = totalApplyTime;
    }

    public static void setUpdateTimeoutPeriod(int updateTimeoutPeriod) {
      UPDATE_TIMEOUT_PERIOD = updateTimeoutPeriod;
    }

    public static void setWaitDeviceResponse(int waitDeviceResponse) {
      WAIT_DEVICE_RESPONSE = waitDeviceResponse;
    }
  }
}
