/*
 * Sends UDP datagrams of a chosen length, filled with the character '1', to port 9 at one IPv4 or
 * IPv6 address, with a chosen IP traffic-class byte. Callers set the address and traffic class
 * with initWithAddress or initWithIPv6Address, set the length with setDataLength, then call send
 * or sendIPv6 as often as needed and call stop at the end. The first send creates the socket and
 * the packet, and every later send reuses both, so the address, the length and the interface
 * choice are fixed by that first call.
 */
package com.seltalin.omnicfgprivatelib.utils;

import com.seltalin.omnicfgprivatelib.system.DebugMessage;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Enumeration;

class DataPacketSender {
    public enum Result {
        Success,
        SocketCreateFailed,
        SendFailed
    }
    public static final int IPTOS_TID_0 = 0x00;
    public static final int MAC_ADDR_IPV4_SISO_START = 0xE0;

    private static final int DEST_PORT = 9;
    private int dataLength;
    private MulticastSocket socket;
    private int tos;
    private InetAddress inetAddress;
    private DatagramPacket packet;

    /**
     * The int holds the address with its first octet in the lowest byte, and int2Bytes reorders
     * it; a failed lookup is only printed and leaves inetAddress unchanged.
     */
    public void initWithAddress(int address, int tos) {
        this.tos = tos;
        try {
            inetAddress = Inet4Address.getByAddress(int2Bytes(address));
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inet6Address.getByName is the inherited InetAddress.getByName, so a host name or an IPv4
     * literal here yields an IPv4 address too.
     */
    public void initWithIPv6Address(String address, int tos) {
        this.tos = tos;
        try {
            inetAddress = Inet6Address.getByName(address);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only read when the packet is built on the first send; later changes don't resize that
     * packet.
     */
    public void setDataLength(int length) {
        dataLength = length;
    }

    /**
     * Writes the int big-endian, then swaps byte i with byte 3 - i to get little-endian order.
     * Example: 0x04030201 becomes {01, 02, 03, 04}, the address 1.2.3.4.
     */
    private byte[] int2Bytes(int value) {
        byte[] b = ByteBuffer.allocate(4).putInt(value).array();
        for (int i = 0; i < b.length / 2; i++) {
            byte temp = b[i];
            b[i] = b[b.length - i - 1];
            b[b.length - i - 1] = temp;
        }
        return b;
    }

    public Result send() {
        return sendSpecifiedDataLength();
    }

    public Result sendIPv6() {
        return sendSpecifiedDataLengthIPv6();
    }

    /**
     * Binds outgoing multicast to the interface whose display name is wlan0; if none matches, the
     * socket keeps the system default.
     */
    private boolean createIPv6Socket() {
        try {
            socket = new MulticastSocket();
            Enumeration<NetworkInterface> networkInterfaceEnumeration = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaceEnumeration.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaceEnumeration.nextElement();
                if (networkInterface.getDisplayName().equals("wlan0")) {
                    socket.setNetworkInterface(networkInterface);
                    break;
                }
            }
            // The payload is dataLength copies of the ASCII character '1'; a length of 0 gives an
            // empty datagram.
            StringBuilder stringBuilder = new StringBuilder(dataLength);
            for (int i = 0; i < dataLength; i++) {
                stringBuilder.append("1");
            }
            packet = new DatagramPacket(stringBuilder.toString().getBytes(), dataLength, inetAddress, DEST_PORT);
        } catch (IOException e) {
            DebugMessage.getInstance().debug("Exception: " + e.toString(), DebugMessage.DEBUG_NORMAL);
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Same as createIPv6Socket, but without choosing a network interface.
     */
    private boolean createSocket() {
        try {
            socket = new MulticastSocket();
            StringBuilder stringBuilder = new StringBuilder(dataLength);
            for (int i = 0; i < dataLength; i++) {
                stringBuilder.append("1");
            }
            packet = new DatagramPacket(stringBuilder.toString().getBytes(), dataLength, inetAddress, DEST_PORT);
        } catch (IOException e) {
            DebugMessage.getInstance().debug("Exception: " + e.toString(), DebugMessage.DEBUG_NORMAL);
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Only a socket creation failure is reported: send errors are logged and Result.Success is
     * still returned, and a null packet is skipped without notice.
     */
    private Result sendSpecifiedDataLength() {
        if (socket == null) {
            if (!createSocket()) {
                DebugMessage.getInstance().debug("Create IPv4 socket failed", DebugMessage.DEBUG_NORMAL);
                return Result.SocketCreateFailed;
            }
        }

        try {
            // Applied before every send, so the tos from the latest init call takes effect even on
            // a reused socket.
            socket.setTrafficClass(tos);
            if (packet != null) {
                socket.send(packet);
            }
        } catch (IOException e) {
            DebugMessage.getInstance().debug("Exception: " + e.toString(), DebugMessage.DEBUG_NORMAL);
            e.printStackTrace();
        }
        return Result.Success;
    }

    /**
     * send and sendIPv6 share one socket field, so whichever runs first decides whether the socket
     * was bound to wlan0.
     */
    private Result sendSpecifiedDataLengthIPv6() {
        if (socket == null) {
            if (!createIPv6Socket()) {
                DebugMessage.getInstance().debug("Create IPv6 socket failed", DebugMessage.DEBUG_NORMAL);
                return Result.SocketCreateFailed;
            }
        }
        try {
            socket.setTrafficClass(tos);
            if (packet != null) {
                socket.send(packet);
            }
        } catch (IOException e) {
            DebugMessage.getInstance().debug("Exception: " + e.toString(), DebugMessage.DEBUG_NORMAL);
            e.printStackTrace();
        }
        return Result.Success;
    }

    /**
     * Closes without clearing socket, so a later send reuses the closed socket and its error is
     * only logged.
     */
    public void stop() {
        if (socket != null && !socket.isClosed()) {
            socket.close();
        }
    }
}
