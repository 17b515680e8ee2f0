/*
 * Turns an encrypted config payload into a list of SSIDs and transmits them through Wi-Fi scans.
 * Each send() registers the next SSID as a hidden open network and starts a scan. The constructor
 * builds every SSID and removes old OMNI entries. Because each send() moves to the next SSID in
 * turn, a caller must keep calling send() to cover all blocks.
 */
package com.seltalin.omnicfgprivatelib.utils;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Base64;

import com.seltalin.omnicfgprivatelib.system.DebugMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Smart config(Probe request method) probing class 
 *
 */
class SmrtCfgProber {
  
  
  // Data blocks beyond this count (8 x 15 = 120 bytes) trigger a warning.
  // Each block becomes one SSID, ex. OMNI0052...
  private static final int MAX_BLOCK_NUM = 8;
  /**
   * CMD52 packet, 15 bytes per packet
   */
  private static final int OMNICFG_CMD52_BLOCK_SIZE = 15;
  /**
   * Core of WiFi management
   */
  private WifiManager wifiManager;
  /**
   * Prepared SSIDs for CMD52 probing, one per data block.
   */
  private ArrayList<String> listCfgData;

  /**
   * Set probingIndex to 0 by default. Use to obtain SSID from listCfgData in send()
   */
  private int probingIndex;

  
  public SmrtCfgProber(WifiManager wifiManager, byte[] enData, int crc8) {
    this.wifiManager = wifiManager;
    probingIndex = 0;
    initPackets(enData, crc8);
    clearNetworkId();
  }

  /**
   * Appends CRC8 to the data, splits it into blocks and builds one SSID per block
   * from the prefix, the block index, the command and the Base64 encoded block.
   * @param data    Byte array that contains necessary information for connecting AP
   * @param crc8    CRC8 value of data
   */
  private void initPackets(byte[] data, int crc8) {
    listCfgData = new ArrayList<String>();
    
    byte comData[] = mergeDataWithCrc(data, crc8);
    // Ceiling division, e.g. 30 data bytes + 1 CRC = 31 -> 3 blocks. The data always has at least
    // one byte, so the list is never empty. A count of 8 or more only logs a warning; every block
    // is still built.
    int blockNum = (comData.length + OMNICFG_CMD52_BLOCK_SIZE - 1) / OMNICFG_CMD52_BLOCK_SIZE;
    if (blockNum >= MAX_BLOCK_NUM) {
      DebugMessage.getInstance().debug("Data over " + (MAX_BLOCK_NUM * OMNICFG_CMD52_BLOCK_SIZE) + " bytes...",
              DebugMessage.DEBUG_NORMAL);
    }
    
    for (int i = 0; i < blockNum; i++) {
      StringBuilder sb = new StringBuilder("OMNI");
      // Each SSID is "OMNI", the block index in two hex digits, "52" (82 in hex), then 20 Base64
      // characters for the 15 bytes. That makes 28 characters, within the 32-byte SSID limit.
      sb.append(String.format("%02x", i));
      sb.append(String.format("%02x", 82));
      byte block[] = new byte[OMNICFG_CMD52_BLOCK_SIZE];
      for (int j = 0; j < block.length; j++) {
        if ((i * block.length + j) < comData.length) {
          block[j] = comData[i * OMNICFG_CMD52_BLOCK_SIZE + j];
        } else {
          // Padding is the ASCII character '0', not a zero byte.
          block[j] = '0';
        }
      }
      String sBase64 = android.util.Base64.encodeToString(block,
              android.util.Base64.NO_WRAP);
      byte sBase64Bytes[] = sBase64.getBytes();
      for (byte b : sBase64Bytes) {
        sb.append((char) b);
      }
      listCfgData.add(sb.toString());
    }
  }
  
  /**
   * Check whether the target SSID has been stored in the Wi-Fi Management.
   * @param SSID
   * @return the existing configuration, or null
   */
  private WifiConfiguration findConfiguredNetwork(String SSID) {
    
    List<WifiConfiguration> existingConfigs = wifiManager.getConfiguredNetworks();
    if (existingConfigs == null) {
      return null;
    }
    for (WifiConfiguration existingConfig : existingConfigs) {
      // Stored SSIDs carry surrounding quotes, so the match is made against the quoted form.
      if (existingConfig.SSID.equals("\"" + SSID + "\"")) {
        return existingConfig;
      }
    }
    return null;
  }

  /**
   * Append crc8 to after the given byte array
   * @param data
   * @param crc
   * @return Complex byte array
   */
  private byte[] mergeDataWithCrc(byte[] data, int crc) {
    byte dataWithCrc[] = new byte[data.length + 1];
    System.arraycopy(data, 0, dataWithCrc, 0, data.length);
    // Only the low 8 bits of crc are kept.
    dataWithCrc[dataWithCrc.length-1] = (byte)(crc & 0xFF);   
    return dataWithCrc;
  }
  
  /**
   * Remove configured networks whose SSID starts with OMNI
   */
  public void clearNetworkId() {
    DebugMessage.getInstance().debug("clearNetworkId()", DebugMessage.DEBUG_NORMAL);
    List<WifiConfiguration> config = wifiManager.getConfiguredNetworks();
    if (config != null) {
      for (WifiConfiguration omniAP : config) {
        // Quotes are stripped before the prefix test, since stored SSIDs are quoted.
        if (omniAP.SSID.replace("\"", "")
                .startsWith("OMNI")) {
          wifiManager.removeNetwork(omniAP.networkId);
        }
      }
    }
    DebugMessage.getInstance().debug("clearNetworkId() finished", DebugMessage.DEBUG_NORMAL);
  }

  /**
   * Send CMD52 with Smart config method
   */
  public void send() {
    if (wifiManager == null) {
      DebugMessage.getInstance().debug("WifiManager is null in smartconfig method",
              DebugMessage.DEBUG_NORMAL);
      return;
    }
    // Takes the next SSID in turn, wrapping at the end of the list.
    String SSID = listCfgData.get((probingIndex++) % listCfgData.size());
    DebugMessage.getInstance().debug("Probe SSID = " + SSID,
            DebugMessage.DEBUG_NORMAL);
    try {
      final WifiConfiguration wifiConfig = new WifiConfiguration();
      wifiConfig.allowedAuthAlgorithms.clear();
      wifiConfig.allowedGroupCiphers.clear();
      wifiConfig.allowedKeyManagement.clear();
      wifiConfig.allowedPairwiseCiphers.clear();
      wifiConfig.allowedProtocols.clear();
      wifiConfig.SSID = "\"" + SSID + "\"";
      // A hidden open entry makes the next scan probe for this exact name.
      wifiConfig.hiddenSSID = true;
      wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
      WifiConfiguration existingConfig = findConfiguredNetwork(SSID);
      if (existingConfig != null) {
        // Removes an earlier entry with the same name so that repeated sends don't pile up copies.
        wifiManager.removeNetwork(existingConfig.networkId);
      }
      final int netId = wifiManager.addNetwork(wifiConfig);
      // addNetwork returns -1 on failure, and in that case no scan is started. Passing false to
      // enableNetwork leaves other networks enabled.
      if (netId != -1) {
        wifiManager.enableNetwork(netId, false);
        wifiManager.startScan();
      }
    } catch(Exception e){
      e.printStackTrace();
    }
  }
}
