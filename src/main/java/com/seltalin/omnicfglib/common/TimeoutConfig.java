/*
 * Supplies fixed timing, retry and length settings through getters that each return one of the
 * fields below.
 */
package com.seltalin.omnicfglib.common;

import com.seltalin.omnicfglib.config.BaseTimeoutConfig;

/**
 * Time values are written as seconds times 1000. For example, totalApplyTime is 2*60*1000 =
 * 120000, returned by getTotalApplyTime. Each field hides the one of the same name in
 * BaseTimeoutConfig, so the getters are overridden to read these.
 */
public class TimeoutConfig extends BaseTimeoutConfig {

    protected int searchDeviceTime = 20*1000;
    protected int deviceIpTime = 30*1000;
    protected int totalApplyTime = 2*60*1000;
    /**
     * 3*60*1000 = 180000 is the longest value here, above the 120000 of totalApplyTime and
     * waitDeviceResponse.
     */
    protected int screenOffTimeout = 3*60*1000;
    /**
     * Unlike the time fields, cmdDataLength and applyRetryCount are plain counts with no factor of
     * 1000.
     */
    protected int cmdDataLength = 18;
    protected int applyRetryCount = 2;
    /**
     * The fields are protected and not final, so a subclass can change what the getters report; as
     * written, the three one-second values (probeMinIntervalTime, serviceDiscoverPeriod,
     * updateTimeoutPeriod) all equal 1000.
     */
    protected int probeMinIntervalTime = 1*1000;
    protected int applyMinIntervalTime = 10*1000;
    /**
     * 2*1000 = 2000, twice probeMinIntervalTime.
     */
    protected int probeDevicePeriod = 2*1000;
    protected int serviceDiscoverPeriod = 1*1000;
    protected int updateTimeoutPeriod = 1*1000;
    /**
     * Same 120000 as totalApplyTime.
     */
    protected int waitDeviceResponse = 2*60*1000;
    /**
     * 40*1000 = 40000, and obtainIpWaitTime below is 12*1000 = 12000.
     */
    protected int connectOnlyApModeTime = 40*1000;
    protected int obtainIpWaitTime = 12*1000;

    @Override
    public int getSearchDeviceTime() {
        return searchDeviceTime;
    }

    @Override
    public int getDeviceIpTime() {
        return deviceIpTime;
    }

    @Override
    public int getTotalApplyTime() {
        return totalApplyTime;
    }

    @Override
    public int getScreenOffTimeout() {
        return screenOffTimeout;
    }

    @Override
    public int getCmdDataLength() {
        return cmdDataLength;
    }

    @Override
    public int getApplyRetryCount() {
        return applyRetryCount;
    }

    @Override
    public int getProbeMinIntervalTime() {
        return probeMinIntervalTime;
    }

    /**
     * Returns applyMinIntervalTime, 10*1000 = 10000.
     */
    @Override
    public int getApplyMinIntervalTime() {
        return applyMinIntervalTime;
    }

    @Override
    public int getProbeDevicePeriod() {
        return probeDevicePeriod;
    }

    @Override
    public int getServiceDiscoverPeriod() {
        return serviceDiscoverPeriod;
    }

    @Override
    public int getUpdateTimeoutPeriod() {
        return updateTimeoutPeriod;
    }

    @Override
    public int getWaitDeviceResponse() {
        return waitDeviceResponse;
    }

    @Override
    public int getConnectOnlyApModeTime() {
        return connectOnlyApModeTime;
    }

    @Override
    public int getObtainIpWaitTime() {
        return obtainIpWaitTime;
    }

}
