/*
 * Builds a smart-config payload from an SSID and password, computes its 8-bit checksum, and sends
 * it repeatedly from one background thread. init encodes the data and passes the bytes and
 * checksum to a prober and a SISO packet sender. startSender then starts a thread whose run loop
 * waits the hybrid delay and calls both senders in turn until stopSender clears the flag.
 * stopSender also discards both senders and the static instance, so getInstance and init must run
 * again before the next send.
 */
package com.seltalin.omnicfgprivatelib.utils;

import android.net.wifi.WifiManager;

import com.seltalin.omnicfgprivatelib.contants.Constants;
import com.seltalin.omnicfgprivatelib.contants.OmniSetting;
import com.seltalin.omnicfgprivatelib.system.DebugMessage;

class SmrtCfgSender implements Runnable {
    private Thread sendThread;
    private volatile boolean bThreadSending;
    private SmrtCfgProber prober;
    private SmrtCfgSisoSender sisoSender;
    public static SmrtCfgSender smrtCfgSender = null;
    private boolean bSenderExecuting = false;
    private static final int CRC_POLY = 0x1070;

    private SmrtCfgSender() {
    }

    /**
     * Layout is total length, device mode, SSID length, SSID bytes, password length, password
     * bytes, with both strings encoded in the platform default charset and each length held in one
     * byte. For SSID "ab" and password "cde" the array is 9 bytes: 9, mode, 2, a, b, 3, c, d, e.
     */
    private byte[] createConfigData(String ssid, String password) {
        byte[] bySsid = ssid.getBytes();
        byte[] byPassword = password.getBytes();
        int iSsidLength = bySsid.length;
        int iPasswordLength = byPassword.length;
        int iConfigLength = iSsidLength + iPasswordLength + 4;
        byte[] byConfigData = new byte[iConfigLength];

        int iIndex = 0;
        byConfigData[iIndex++] = (byte) iConfigLength;
        byConfigData[iIndex++] = (byte) OmniSetting.getDeviceMode();
        byConfigData[iIndex++] = (byte) iSsidLength;
        for (byte b : bySsid){
            byConfigData[iIndex++] = b;
        }
        byConfigData[iIndex++] = (byte) iPasswordLength;
        for (byte b : byPassword){
            byConfigData[iIndex++] = b;
        }
        return byConfigData;
    }

    /**
     * Each byte is fed into the top half of a 16-bit register and shifted out bit by bit. CRC_POLY
     * << 3 (0x8380) is xored in whenever bit 15 is set, and the result is bits 8 to 15. Bits
     * pushed above bit 15 never reach those bits, so the register needs no mask.
     */
    private int getCrc8(byte[] byConfigData, int iConfigLength) {
        int iCrc = 0;
        for (int i = 0; i < iConfigLength; i++) {
            byte b = byConfigData[i];
            iCrc ^= (b << 8) & 0xFFFF;
            for (int bit = 0; bit < 8; bit++) {
                if ((iCrc & 0x8000) != 0) {
                    // polynomial aligned to the top bits of the 16-bit register
                    iCrc ^= (CRC_POLY << 3);
                }
                iCrc <<= 1;
            }
        }
        iCrc = (iCrc >> 8) & 0xFF;
        DebugMessage.getInstance().debug("Crc = " + iCrc, DebugMessage.DEBUG_NORMAL);
        return iCrc;
    }

    public static SmrtCfgSender getInstance() {
        if (smrtCfgSender == null) {
            smrtCfgSender = new SmrtCfgSender();
        }
        return smrtCfgSender;
    }

    private void sendNotifyProbe() {
        if (prober != null) {
            prober.send();
        }
    }

    private void sendSmartConfigPacket() {
        if (sisoSender != null) {
            sisoSender.send();
        }
    }

    private void startThread() {
        bThreadSending = true;
        sendThread = new Thread(this);
        sendThread.start();
    }

    /**
     * The flag is cleared first so the run loop can exit. The join is then retried until the
     * thread has finished, so this returns only after any sleep and sends in progress are done.
     */
    private void stopThread() {
        bThreadSending = false;
        if (sendThread != null) {
            boolean retry = true;
            while (retry) {
                try {
                    sendThread.join();
                    retry = false;
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /******************************************************/
    /*********         Functions                    *******/
    /******************************************************/
    public void init(WifiManager wifiManager, String ssid, String password) {
        // Must run before startSender; otherwise both senders are null and each loop pass only
        // waits the delay.
        byte[] byConfigData = createConfigData(ssid, password);
        int iConfigLength = byConfigData.length;
        int iCrc = getCrc8(byConfigData, iConfigLength);

        prober = new SmrtCfgProber(wifiManager, byConfigData, iCrc);
        sisoSender = new SmrtCfgSisoSender(byConfigData, iCrc);
    }


    @Override
    public void run() {
        // The delay is read once per thread start; zero makes the loop send back to back.
        int iTime = Constants.Threshold.getHybridDelayTime();

        while (bThreadSending) {
            try {
                if (iTime != 0) {
                    Thread.sleep(iTime);
                }
                sendNotifyProbe();
                sendSmartConfigPacket();
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void startSender() {
        if (!bSenderExecuting) {
            startThread();
            bSenderExecuting = true;
        }
    }

    /**
     * The thread is joined before the senders are dropped, so no sender is stopped while the run
     * loop is still using it.
     */
    public void stopSender() {
        if (bSenderExecuting) {
            stopThread();
            if (prober != null){
                prober = null;
            }
            if (sisoSender != null) {
                sisoSender.stop();
                sisoSender = null;
            }
            if (smrtCfgSender != null) {
                smrtCfgSender = null;
            }
            bSenderExecuting = false;
        }
    }
}
