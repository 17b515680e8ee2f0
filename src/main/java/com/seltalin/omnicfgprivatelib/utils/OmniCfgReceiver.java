/*
 * Holds what is known about one discovered device. The data comes from one of three sources: a
 * scan result, an mDNS ServiceInfo, or a UDP JSON broadcast. In a scan result the SSID carries the
 * MAC and the colon-separated BSSID octets carry packed status bits. The BSSID accessors decode
 * hex digits of arrayBssid on every call, so they work only for instances built from a scan
 * result. The other flags record the apply and config workflow for callers. Two CountDownTimers
 * change bPermitApply and configTimeout later, from their own callbacks.
 */
package com.seltalin.omnicfgprivatelib.utils;

import android.os.CountDownTimer;

import com.seltalin.omnicfgprivatelib.contants.Constants;
import com.seltalin.omnicfgprivatelib.contants.OmniSetting;
import com.seltalin.omnicfgprivatelib.library.jmdns.ServiceInfo;

import java.net.InetAddress;

import org.json.JSONException;
import org.json.JSONObject;

public class OmniCfgReceiver {
  
  /**
   * Values stored in deviceApType by setDeviceApInfo. NONE equals the field's initial -1 and is
   * kept when the capability string names neither WEP nor WPA.
   */
  public static final int WIFI_SECURITY_NONE = -1;
  public static final int WIFI_SECURITY_WEP = 0;
  public static final int WIFI_SECURITY_WPA_TKIP = 1;
  public static final int WIFI_SECURITY_WPA_AES = 2;
  public static final int WIFI_SECURITY_WPA_TKIP_AES = 3;

  private String wifiName;
  private String wifiData;
  private String ssidMac;
  private String deviceMac;
  private String sIp;
  private String sPort;
  private String sVid = "";
  private String sPid = "";
  private String version = "";
  private int vendorId = -1;
  private int productId = -1;
  private int deviceApType = -1;
  /**
   * Starts at 1, and plusSeqNum keeps it in 1..Constants.MAX_SEQ_NUM. A scan-built instance
   * overwrites it with the sequence number decoded from the BSSID.
   */
  private int seqNum = 1;
  private long timeStamp = 0;
  /**
   * -1 means no status request is being timed; setStatusAfterApplySuccess puts it back to -1.
   */
  private long startGetStatusTime = -1;
  private int scanNonce = 0;
  private ServiceInfo serviceInfo;
  /**
   * Once true it stays true across repeated parseBroadcastInfo calls, because "new_conf" is read
   * only while it is false.
   */
  private boolean bCurrentConfig;

  private String deviceApSsid;
  private String[] arrayBssid;

  private InetAddress udpAddress;
  private JSONObject jUdpData;

  private boolean bFindByProbe = false;
  private boolean bFindByService = false;
  private boolean bNeedAuthPass = false;
  private boolean bHavePassAuth = false;
  private boolean bPureStaMode = false;
  private boolean bCmdSuccess = true;
  private boolean bConfig = false;
  private boolean bConnect = false;
  private boolean bPermitApply = true;
  private boolean bNoResponse = false;
  private boolean bHaveApply = false;
  private boolean bControlValid = true;
  private boolean bNeedScanAgain = false;
  private boolean bHaveGetStatus = false;
  private boolean bConnectBeforeApply = false;
  private boolean bValidBroadcast;
  private boolean bPreNotApMode = false;
  private boolean bSupportTimeout = false;
  /**
   * Seconds left, taken from the BSSID and counted down once per tick by omniTimer. It is 0 when
   * the timeout is unsupported or has expired.
   */
  private int configTimeout = 0;
  private CountDownTimer omniTimer;

  public OmniCfgReceiver() {

  }

  public OmniCfgReceiver(ServiceInfo serviceInfo) {
    this.serviceInfo = serviceInfo;
    parseServiceInfo(serviceInfo);
  }

  /**
   * Builds an instance from a scan result, where wifiData is the colon-separated BSSID. A name not
   * starting with "OMNI" leaves every field at its default. A second octet of "00" returns with
   * only arrayBssid set, so deviceMac stays null.
   */
  public OmniCfgReceiver(String wifiName, String wifiData) {
    String sName = wifiName;
    if (sName.startsWith("OMNI")) {
      arrayBssid = wifiData.split(":");
      if (arrayBssid[1].equals("00")) {
        return;
      }
      this.wifiName = wifiName;
      this.wifiData = wifiData;
      // The rest of the SSID is a hex MAC, joined in pairs with colons, e.g. "a1b2c3d4e5f6" ->
      // "a1:b2:c3:d4:e5:f6". The colon is skipped at i == 10, the last pair of 12 digits; an
      // odd-length tail makes substring throw.
      ssidMac = sName.substring("OMNI".length());
      deviceMac = "";
      for (int i = 0; i < ssidMac.length(); i += 2) {
        deviceMac += ssidMac.substring(i, i + 2);
        if (i != 10) {
          deviceMac += ":";
        }
      }
      // The second octet packs the sequence number in its top six bits and the response command in
      // its low two. For "2d": 2*4 + 13/4 = 11, the same as 0x2d >> 2, and getResponseCmd gives
      // 0x2d & 3 = 1.
      String sHighSeq = arrayBssid[1].substring(0, 1);
      String sLowSeq = arrayBssid[1].substring(1, 2);
      seqNum = Byte.parseByte("0" + sHighSeq, 16) * 4
              + Byte.parseByte("0" + sLowSeq, 16) / 4;
      // The command failed when bit 2 of the first octet's low digit is set, e.g. "04" ->
      // bCmdSuccess false.
      bCmdSuccess = ((Byte.parseByte("0" + arrayBssid[0].substring(1, 2), 16) >> 2) & 0x01) == 1 ? false
              : true;
      // Bit 0 of the first octet's high digit; getDetailWifiStatus reads the bits above it.
      bNeedAuthPass = (Byte.parseByte("0" + arrayBssid[0].substring(0, 1), 16) & 0x01) == 1;
      bFindByProbe = true;
      bPureStaMode = false;
    }

  }

  public OmniCfgReceiver(JSONObject jUdpData, InetAddress udpAddress)
          throws JSONException {
    this.jUdpData = jUdpData;
    this.udpAddress = udpAddress;
    parseBroadcastInfo(jUdpData, udpAddress);
  }

  /**
   * Blocks applying until APPLY_MIN_INTERVAL_TIME ms have passed. The interval equals the
   * duration, so the timer matters only through onFinish, which sets bPermitApply back to true.
   */
  public void applyPermitCountDown() {
    bPermitApply = false;

    CountDownTimer timer = new CountDownTimer(
            Constants.Threshold.APPLY_MIN_INTERVAL_TIME,
            Constants.Threshold.APPLY_MIN_INTERVAL_TIME) {

      @Override
      public void onTick(long millisUntilFinished) {

      }

      @Override
      public void onFinish() {
        bPermitApply = true;
      }

    };
    timer.start();
  }

  /**
   * Bit 3 of the first octet's low digit; it can set bConfig but never clears it. Works only for
   * scan-built instances.
   */
  public void checkIsConfiged() {
    if (((Byte.parseByte("0" + arrayBssid[0].substring(1, 2), 16) >> 3) & 0x01) == 1) {
      bConfig = true;
    }
  }
  
  /**
   * Bit 3 of the first octet's low digit sets bPreNotApMode. Bit 3 of the third octet's high digit
   * enables the timeout, and the remaining three hex digits give its seconds, e.g. "81","2c" ->
   * 0x12c = 300. Both flags are only ever set here, never cleared.
   */
  protected void checkIsSupportConfigTimeout(String bssidPart[]){
    if (((Byte.parseByte("0" + bssidPart[0].substring(1, 2), 16) >> 3) & 0x01) == 1) {
      bPreNotApMode = true;
    }
    if (((Byte.parseByte("0" + bssidPart[2].substring(0, 1), 16) >> 3) & 0x01) == 1) {
      bSupportTimeout = true;
    }
    // Cancels any earlier countdown so that two timers never decrement configTimeout at once.
    if (omniTimer != null) {
      omniTimer.cancel();
    }
    if (bSupportTimeout) {
      configTimeout = Integer.parseInt(bssidPart[2].substring(1, 2) + bssidPart[3], 16);
      // A timeout of 2 seconds or less marks control as invalid; nothing here sets it back to
      // true.
      if(configTimeout <= 2){
        bControlValid = false;
      }
      // Runs one second longer than configTimeout, and each tick subtracts a second and cancels at
      // 0. onFinish forces 0 in case ticks were skipped.
      omniTimer = new CountDownTimer ((configTimeout + 1)*1000, 1000){		
        @Override
        public void onTick(long millisUntilFinished) {
          if(configTimeout > 0){
            configTimeout -= 1;
          }
          if (configTimeout == 0) {
            this.cancel();
          }
        }
        @Override
        public void onFinish() {
          configTimeout = 0;
        }
      };
      omniTimer.start();
    }
  }

  /**
   * Equality rests on deviceMac alone, so instances of the same device from probe, service or
   * broadcast match.
   */
  @Override
  public boolean equals(Object o) {
    if (o instanceof OmniCfgReceiver) {
      OmniCfgReceiver receiver = (OmniCfgReceiver) o;
      return deviceMac.equals(receiver.getDeviceMac());
    }
    return super.equals(o);
  }

  public String getAddress() {
    if (!bFindByService) {
      String sAddrA = arrayBssid[2];
      String sAddrB = arrayBssid[3];
      String sAddrC = arrayBssid[4];
      String sAddrD = arrayBssid[5];
      String sIpHex = sAddrA + sAddrB + sAddrC + sAddrD;
      sIp = "";
      for (int i = 0; i < sIpHex.length(); i += 2) {
        int part = Integer.parseInt(sIpHex.substring(i, i + 2), 16);
        sIp += part;
        if (i != 6) {
          sIp += ".";
        }
      }
    }
    return sIp;

  }

  protected String[] getArrayBssid() {
    return arrayBssid;
  }

  protected int getDetailWifiStatus() {
    // Drops bit 0, the auth flag, so the result ranges 0..7.
    return Byte.parseByte("0" + arrayBssid[0].substring(0, 1), 16) >> 1;
  }

  public String getDeviceApInfo() {
    return deviceApSsid;
  }
  
  /**
   * 0: WEP<br>
   * 1: WPA-TKIP<br>
   * 2: WPA-AES<br>
   * 3: WPA-TKIP-AES<br>
   * @return
   */
  public int getDeviceApType(){
    return deviceApType;
  }

  public String getDeviceMac() {
    return deviceMac;
  }

  protected int getDeviceNonce() {
    // Octets 2..5 read as one hex number; values above 7fffffff make Integer.parseInt throw.
    return Integer.parseInt(arrayBssid[2] + arrayBssid[3] + arrayBssid[4]
            + arrayBssid[5], 16);
  }

  public JSONObject getJsonUdpData() {
    return jUdpData;
  }

  /**
   * Get Product id of this omnicfg.
   * @return
   */
  public int getProductId() {
    return productId;
  }

  protected int getResponseCmd() {
    // The low two bits of the second octet, 0..3; the bits above them are the sequence number.
    return Byte.parseByte("0" + arrayBssid[1].substring(1, 2), 16) % 4;
  }

  protected int getScanNonce() {
    return scanNonce;
  }

  protected int getSeqNum() {
    return seqNum;
  }

  public String getServiceAddress() {
    return sIp;
  }

  protected ServiceInfo getServiceInfo() {
    return serviceInfo;
  }

  public String getSsidMac() {
    return ssidMac;
  }

  protected long getStartGetStatusTime() {
    return startGetStatusTime;
  }

  protected String getStrPid() {
    return sPid;
  }

  protected String getStrVid() {
    return sVid;
  }

  protected long getTimeStamp() {
    return timeStamp;
  }

  protected InetAddress getUdpAddress() {
    return udpAddress;
  }

  /**
   * Get Vendor id of this omnicfg.
   * @return
   */
  public int getVendorId() {
    return vendorId;
  }

  protected String getVersion() {
    return version;
  }

  protected String getWifiData() {
    return wifiData;
  }
  
  protected String getWifiName() {
    return wifiName;
  }
  
  public int getConfigTimeout(){
    return configTimeout;
  }

  
  protected int getWifiStatus() {
    // The low hex digit of the last octet, 0..15.
    return Byte.parseByte("0" + arrayBssid[5].substring(1, 2), 16);
  }

  /**
   * Reads octets 2..3 and 4..5 as 16-bit hex ids. The same octets feed getAddress and
   * getDeviceNonce, so the caller's choice of decoder decides what they mean.
   */
  protected void initVendorAndProduct() {
    sVid = arrayBssid[2] + arrayBssid[3];
    sPid = arrayBssid[4] + arrayBssid[5];
    vendorId = Integer.parseInt(sVid, 16);
    productId = Integer.parseInt(sPid, 16);
  }

  protected boolean isCmdSuccess() {
    return bCmdSuccess;
  }

  public boolean isConfig() {
    return bConfig;
  }

  public boolean isConnect() {
    return bConnect;
  }

  protected boolean isConnectBeforeApply() {
    return bConnectBeforeApply;
  }

  public boolean isControlValid() {
    return bControlValid;
  }

  protected boolean isCurrentConfig() {
    return bCurrentConfig;
  }

  protected boolean isFindByProbe() {
    return bFindByProbe;
  }

  public boolean isFindByService() {
    return bFindByService;
  }

  public boolean isHaveApply() {
    return bHaveApply;
  }

  public boolean isHavePassAuth() {
    return bHavePassAuth;
  }

  public boolean isHaveWifiStatus() {
    return bHaveGetStatus;
  }

  protected boolean isNeedAuthPass() {
    return bNeedAuthPass;
  }

  public boolean isNeedScanAgain() {
    return bNeedScanAgain;
  }

  public boolean isNoResponse() {
    return bNoResponse;
  }

  public boolean isPermitApply() {
    return bPermitApply;
  }
  
  public boolean isPreNotApMode(){
    return bPreNotApMode;
  }

  public boolean isPureStaMode() {
    return bPureStaMode;
  }
  
  public boolean isSupportConfigTimeout(){
    return bSupportTimeout;
  }

  /**
   * @return true if device supports spotify
   */
  public boolean isSupportSpotify() {
    // Looks at the first two characters of whichever pid string was stored last, from
    // initVendorAndProduct or a parse method.
    return (sPid.startsWith("01"));
  }

  protected boolean isValidBroadcast() {
    return bValidBroadcast;
  }

  /**
   * Skips the first 8 characters of "name" and formats the rest as the MAC. Each getString throws
   * JSONException when its key is absent. An empty "sw_vid" or "sw_pid" leaves that id at -1.
   * Setting bFindByService makes getAddress return the sender's address rather than decode the
   * BSSID.
   */
  protected void parseBroadcastInfo(JSONObject jobj, InetAddress address)
          throws JSONException {
    wifiName = jobj.getString("name");
    ssidMac = wifiName.substring(8);
    deviceMac = "";
    for (int i = 0; i < ssidMac.length(); i += 2) {
      deviceMac += ssidMac.substring(i, i + 2);
      if (i != 10) {
        deviceMac += ":";
      }
    }
    sIp = address.getHostAddress();
    version = jobj.getString("version");
    sVid = jobj.getString("sw_vid");
    if ((sVid != null) && !sVid.isEmpty()) {
      vendorId = Integer.parseInt(sVid, 16);
    }
    sPid = jobj.getString("sw_pid");
    if ((sPid != null) && !sPid.isEmpty()) {
      productId = Integer.parseInt(sPid, 16);
    }
    bConfig = true;
    bConnect = true;
    bHaveGetStatus = true;
    bPureStaMode = true;
    bFindByService = true;
    if (!bCurrentConfig) {
      bCurrentConfig = jobj.getString("new_conf").equals("1");
    }
    bValidBroadcast = jobj.getString("ver").equals("1");
  }

  /**
   * Copies only identity and the auth flag from a scan-built instance; ids, status flags and
   * seqNum are left as they are.
   */
  protected void parseProbeInfo(OmniCfgReceiver receiver) {
    wifiName = receiver.getWifiName();
    wifiData = receiver.getWifiData();
    ssidMac = receiver.getSsidMac();
    deviceMac = receiver.getDeviceMac();
    bNeedAuthPass = receiver.isNeedAuthPass();
    bFindByProbe = true;
    bPureStaMode = false;
  }

  /**
   * Works like parseBroadcastInfo but reads mDNS TXT properties and the first resolved host
   * address. The status flags are set only when the advertised lan_ip differs from that address or
   * direct mode is on.
   */
  protected void parseServiceInfo(ServiceInfo info) {
    wifiName = info.getName();
    ssidMac = wifiName.substring(8);
    deviceMac = "";
    for (int i = 0; i < ssidMac.length(); i += 2) {
      deviceMac += ssidMac.substring(i, i + 2);
      if (i != 10) {
        deviceMac += ":";
      }
    }
    sIp = info.getHostAddresses()[0];
    sPort = String.valueOf(info.getPort());
    String sLanIP = info.getPropertyString("lan_ip");
    version = info.getPropertyString("ver");
    sVid = info.getPropertyString("sw_vid");
    if ((sVid != null) && !sVid.isEmpty()) {
      vendorId = Integer.parseInt(sVid, 16);
    }
    sPid = info.getPropertyString("sw_pid");
    if ((sPid != null) && !sPid.isEmpty()) {
      productId = Integer.parseInt(sPid, 16);
    }
    if (!sLanIP.equals(sIp) || OmniSetting.isInDirectMode()) {
      bConfig = true;
      bHaveGetStatus = true;
      bConnect = true;
      bPureStaMode = true;
      bFindByService = true;
    }

  }

  protected void plusSeqNum() {
    // Wraps to 1 after MAX_SEQ_NUM, so 0 is never produced.
    seqNum = ((seqNum + 1) > Constants.MAX_SEQ_NUM) ? 1 : (seqNum + 1);
  }

  protected void resetCmdSuccess() {
    bCmdSuccess = true;
  }

  public void setConfig(boolean bConfig) {
    this.bConfig = bConfig;
  }

  public void setConnect(boolean bConnect) {
    this.bConnect = bConnect;
  }

  public void setControlValid(boolean bControlValid) {
    this.bControlValid = bControlValid;
  }

  /**
   * Replaces the MAC with the AP's BSSID and derives ssidMac by dropping the colons. WEP is
   * checked first; a WPA capability is then sorted into combined, TKIP, or otherwise AES.
   */
  protected void setDeviceApInfo(String sSsid, String sBssid,
          String sCapability) {
    deviceApSsid = sSsid;
    deviceMac = sBssid;
    ssidMac = deviceMac.replace(":", "");
    if(sCapability.contains("WEP")){
      deviceApType = WIFI_SECURITY_WEP;
    }else if(sCapability.contains("WPA")){
      if(sCapability.contains("CMMP+TKIP")){
        deviceApType = WIFI_SECURITY_WPA_TKIP_AES;
      }else if(sCapability.contains("TKIP")){
        deviceApType = WIFI_SECURITY_WPA_TKIP;
      }else{  // CMMP
        deviceApType = WIFI_SECURITY_WPA_AES;
      }      
    }
  }

  public void setFindByProbe(boolean bFindByProbe) {
    this.bFindByProbe = bFindByProbe;
  }

  public void setHaveApply(boolean bHaveApply) {
    this.bHaveApply = bHaveApply;
  }

  public void setHavePassAuth(boolean bHavePassAuth) {
    this.bHavePassAuth = bHavePassAuth;
  }

  public void setHaveWifiStatus(boolean bHaveStatus) {
    bHaveGetStatus = bHaveStatus;
  }

  public void setIsConnectBeforeApply() {
    bConnectBeforeApply = bConnect;
  }
  
  public void setNeedScanAgain(boolean bScanAgain) {
    this.bNeedScanAgain = bScanAgain;
  }

  public void setNoResponse(boolean bNoResponse) {
    // Only true has side effects; passing false restores neither bControlValid nor bNeedScanAgain.
    this.bNoResponse = bNoResponse;
    if (this.bNoResponse) {
      bControlValid = false;
      setNeedScanAgain(true);
    }
  }

  public void setPureStaMode(boolean bPureStaMode) {
    this.bPureStaMode = bPureStaMode;
  }

  protected void setScanNonce(int scanNonce) {
    this.scanNonce = scanNonce;
  }

  protected void setSeqNum(int seqNum) {
    this.seqNum = seqNum;
  }

  public void setStartGetStatusTime(long startTime) {
    startGetStatusTime = startTime;
  }

  /**
   * setIsConnectBeforeApply must run before setConnect(false), or it would record false instead of
   * the state before the apply. stopTimer leaves configTimeout at its last value. In pure STA mode
   * the instance stops counting as found by probe.
   */
  public void setStatusAfterApplySuccess() {
    setHaveApply(true);
    setIsConnectBeforeApply();
    setConfig(true);
    setConnect(false);
    setStartGetStatusTime(-1);
    stopTimer();
    if (OmniSetting.getDeviceMode() == OmniSetting.PURE_STA_MODE) {
      setFindByProbe(false);
      setPureStaMode(true);
    }
  }

  protected void setTimeStamp(long timeStamp) {
    this.timeStamp = timeStamp;
  }

  public void stopTimer() {
    if (omniTimer != null) {
      omniTimer.cancel();
    }
  }

}
