/*
 * Splits the config bytes plus their checksum into two-byte pairs. For each pair it builds one
 * IPv4 and one IPv6 packet sender whose address carries the pair and its position. The constructor
 * builds all senders once. Each send call then emits three IPv4/IPv6 packets, moving through the
 * IPv4 senders forward and the IPv6 senders backward, and continues where the previous call
 * stopped.
 */
package com.seltalin.omnicfgprivatelib.utils;

import com.seltalin.omnicfgprivatelib.system.DebugMessage;

import java.util.ArrayList;

class SmrtCfgSisoSender {
    private static final int RATIO_TO_OMNICFG_CMD52 = 3;
    private static final int SHIFT_SISO2 = 10;
    private int totalSenderCount;
    private ArrayList<DataPacketSender> listIpv4Sender = new ArrayList<>();
    private ArrayList<DataPacketSender> listIpv6Sender = new ArrayList<>();
    private int sendIndex;

    public SmrtCfgSisoSender(byte[] byConfigData, int iCrc) {
        initSettings();
        initPackets(byConfigData, iCrc);
    }

    /**
     * Works as both lookup and builder. With both bytes zero and an existing index, it returns the
     * cached sender; otherwise it creates a new one and appends it. During initPackets the index
     * always equals the list size, so list position matches sender index.
     */
    private DataPacketSender getIPv4SenderFromIndex(int iIndex, byte byHigh, byte byLow) {
        DataPacketSender sender = new DataPacketSender();
        if (iIndex < listIpv4Sender.size() && byHigh == 0 && byLow == 0) {
            sender = listIpv4Sender.get(iIndex);
        }
        else {
            // Packs the low byte into bits 24-31, the high byte into 16-23, the index into 8-15
            // and 0xE0 into 0-7.
            int iAddress = ((byLow & 0xFF) << 24) + ((byHigh & 0xFF) << 16) + (iIndex << 8) + 0xE0;
            sender.initWithAddress(iAddress, 0);
            listIpv4Sender.add(sender);
        }
        return sender;
    }

    private DataPacketSender getIPv6SenderFromIndex(int iIndex, byte byHigh, byte byLow) {
        DataPacketSender sender = new DataPacketSender();
        if (iIndex < listIpv6Sender.size() && byHigh == 0 && byLow == 0) {
            sender = listIpv6Sender.get(iIndex);
        }
        else {
            // The index and both bytes become the last groups of an FF02 link-local multicast
            // address, each byte as two hex digits.
            String strIPv6 = String.format("FF02::66%02x:%02x%02x", iIndex, byHigh, byLow);
            sender.initWithIPv6Address(strIPv6, 0);
            listIpv6Sender.add(sender);
        }
        return sender;
    }

    private void initPackets(byte[] byConfigData, int iCrc) {
        int iConfigLength = byConfigData.length;
        iConfigLength += 1; /* Add iCrc length */

        int iConfigDataIndex = 0;
        int iSenderIndex = 0;
        while (iConfigDataIndex < iConfigLength) {
            int iHigh;
            int iLow;

            // A full pair of data bytes is taken while more than one byte follows. The last pair
            // depends on the parity of data plus checksum. With 9 data bytes (10 in all) it is
            // data byte 8 and the checksum; with 8 data bytes (9 in all) it is the checksum and a
            // zero pad. Both cases give 5 senders.
            if (iConfigDataIndex + 2 < iConfigLength) {
                iHigh = byConfigData[iConfigDataIndex];
                iLow = byConfigData[iConfigDataIndex + 1];
            }
            else if (iConfigLength % 2 != 0) {
                iHigh = iCrc;
                iLow = 0;
            }
            else {
                iHigh = byConfigData[iConfigDataIndex];
                iLow = iCrc;
            }
            byte byIpHigh = (byte) (iHigh & 0xFF);
            byte byIpLow = (byte) (iLow & 0xFF);

            DataPacketSender senderIPv4 = getIPv4SenderFromIndex(iSenderIndex, byIpHigh, byIpLow);
            // The packet length marks the pair's position: index 0 sends 10 bytes and index 1
            // sends 11.
            senderIPv4.setDataLength(iSenderIndex + SHIFT_SISO2);

            DataPacketSender senderIPv6 = getIPv6SenderFromIndex(iSenderIndex, byIpHigh, byIpLow);
            senderIPv6.setDataLength(iSenderIndex + SHIFT_SISO2);

            iConfigDataIndex += 2;
            iSenderIndex++;
        }
        // At least 3, since the config data is never shorter than 4 bytes, so the modulo in send
        // never divides by zero.
        totalSenderCount = iSenderIndex;
    }

    private void initSettings() {
        sendIndex = 0;
        listIpv4Sender.clear();
        listIpv6Sender.clear();
    }

    public void send() {
        for (int i = 0; i < RATIO_TO_OMNICFG_CMD52; i++) {
            DataPacketSender senderIPv4 = getIPv4SenderFromIndex(sendIndex % totalSenderCount, (byte) 0, (byte) 0);
            DataPacketSender.Result r = senderIPv4.send();
            if (r == DataPacketSender.Result.SendFailed) {
                DebugMessage.getInstance().debug("Send IPv4 packet failed", DebugMessage.DEBUG_NORMAL);
            }
            // With 5 senders and sendIndex 0, one call sends IPv4 0, 1, 2 and IPv6 4, 3, 2. The
            // next call continues with IPv4 3 and IPv6 1.
            DataPacketSender senderIPv6 = getIPv6SenderFromIndex(totalSenderCount - 1 - (sendIndex % totalSenderCount), (byte) 0, (byte) 0);
            r = senderIPv6.sendIPv6();
            if (r == DataPacketSender.Result.SendFailed) {
                DebugMessage.getInstance().debug("Send IPv6 packet failed", DebugMessage.DEBUG_NORMAL);
            }
            sendIndex++;
        }
    }

    public void stop() {
        for (DataPacketSender sender : listIpv4Sender) {
            sender.stop();
        }
        for (DataPacketSender sender : listIpv6Sender) {
            sender.stop();
        }
    }
}
