package com.seltalin.omnicfglib.common;

import com.seltalin.omnicfglib.config.BaseTimeoutConfig;

/**
 * Time values are written as seconds times 1000. For example, sessionTimeout is 2*60*1000 =
 * 120000, returned by getTotalApplyTime. Getters read fields with different names.
 */
public class TimeoutConfig extends BaseTimeoutConfig {

    protected int connectTimeout = 20*1000;
    protected int readTimeout = 30*1000;
    protected int sessionTimeout = 2*60*1000;
    protected int idleTimeout = 3*60*1000;
    /**
     * Not scaled by 1000. getCmdDataLength returns it as a plain number.
     */
    protected int maxRetries = 18;
    protected int retryCount = 2;
    protected int pollInterval = 1*1000;
    protected int scanTimeout = 10*1000;
    protected int heartbeatInterval = 2*1000;
    protected int reconnectDelay = 1*1000;
    protected int commandDelay = 1*1000;
    protected int uploadTimeout = 2*60*1000;
    protected int downloadTimeout = 40*1000;
    protected int handshakeTimeout = 12*1000;

    @Override
    public int getSearchDeviceTime() {
        return connectTimeout;
    }

    @Override
    public int getDeviceIpTime() {
        return readTimeout;
    }

    @Override
    public int getTotalApplyTime() {
        return sessionTimeout;
    }

    @Override
    public int getScreenOffTimeout() {
        return idleTimeout;
    }

    @Override
    public int getCmdDataLength() {
        return maxRetries;
    }

    @Override
    public int getApplyRetryCount() {
        return retryCount;
    }

    @Override
    public int getProbeMinIntervalTime() {
        return pollInterval;
    }

    /**
     * Returns scanTimeout, 10*1000 = 10000.
     */
    @Override
    public int getApplyMinIntervalTime() {
        return scanTimeout;
    }

    @Override
    public int getProbeDevicePeriod() {
        return heartbeatInterval;
    }

    @Override
    public int getServiceDiscoverPeriod() {
        return reconnectDelay;
    }

    @Override
    public int getUpdateTimeoutPeriod() {
        return commandDelay;
    }

    @Override
    public int getWaitDeviceResponse() {
        return uploadTimeout;
    }

    @Override
    public int getConnectOnlyApModeTime() {
        return downloadTimeout;
    }

    @Override
    public int getObtainIpWaitTime() {
        return handshakeTimeout;
    }

}
