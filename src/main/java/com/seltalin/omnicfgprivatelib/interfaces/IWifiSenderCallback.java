/*
 * A callback set for a Wi-Fi configuration sender. Most steps report through a pair of success and
 * failure methods. Each call carries only the data named in its parameters, such as the list of
 * OmniCfgReceiver found by a probe or the single device just configured.
 */
package com.seltalin.omnicfgprivatelib.interfaces;

import com.seltalin.omnicfgprivatelib.utils.OmniCfgReceiver;

import java.util.ArrayList;

/**
 * What OmniCfgSender reports back to the screen that drives it.
 */
public interface IWifiSenderCallback {

    void onUpdateProbeInfo(ArrayList<OmniCfgReceiver> listReceiver);

    void onGetProbeInfoSuccess(ArrayList<OmniCfgReceiver> listReceiver);

    void onGetProbeInfoFailed();

    void onSetNonceSuccess(int operation, boolean needAuthPass);

    void onSetWifiInfoSuccess();

    void onApplyWifiConfigSuccess();

    void onApplyWifiConfigFailed();

    void onGetDeviceStatusSuccess(String wifiStatus);

    void onGetDeviceStatusFailed();

    void onGetDeviceAddressSuccess(String deviceAddress);

    void onGetDeviceAddressFailed();

    void onSetDevicePassSuccess();

    void onAuthDevicePassSuccess();

    void onAuthDevicePassFailed(boolean isResponseOfBusyNow);

    void onSetChangePassSuccess();

    void onChangeDevicePassSuccess();

    void onChangeDevicePassFailed();

    /**
     * Takes an int error code and the device's MAC string instead of a message.
     */
    void onShowApplyFailMessage(int errorCode, String deviceMac);

    void onConfigDeviceSuccess(OmniCfgReceiver device);

    void onConfigAllDevicesSuccess();

    void onConfigAllDevicesFailed(String errorMessage);

    void onConfigInDirectModeSuccess();

    void onConfigInDirectModeFailed(String message);
}
