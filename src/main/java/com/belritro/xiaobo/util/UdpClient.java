/*
 * Carries the UDP link with the device. sendBytes sends each payload from a fresh socket on its
 * own thread to port 7669 at the stored "device_address", while startListening runs a receive loop
 * on a background thread bound to port 7670. Received packets are kept as MyApplication.lastPacket
 * and passed to CommandParser.dispatchCommand only when they come from the stored address and
 * their JSON mac equals the stored "device_mac2". The receive socket is the only state the two
 * paths keep between calls.
 */
package com.belritro.xiaobo.util;

import android.text.TextUtils;

import com.orhanobut.logger.Logger;
import com.belritro.xiaobo.app.MyApplication;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * UDP连接工具类
 */

public class UdpClient {
    /**
     * Created by the first listener thread and then kept. It is not reset when the loop ends, so a
     * later startListening call reuses it.
     */
    private static DatagramSocket receiveSocket = null;

    /**
     * 启动监听服务。
     */
    public static void startListening() {
        // 创建一个线程，用于监听响应。
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 初始化socket对象（采用接收模式）。
                    if (receiveSocket == null) {
                        // 初始化socket对象。
                        receiveSocket = new DatagramSocket(null);
                        // 设置地址共享。
                        receiveSocket.setReuseAddress(true);
                        // 绑定接收端口。
                        receiveSocket.bind(new InetSocketAddress(7670));
                    }
                    // 循环监听。
                    while (true) {
                        // 初始化缓冲区对象。
                        byte[] buffer = new byte[700];
                        // 初始化包对象。
                        DatagramPacket datagramPacket = new DatagramPacket(buffer, buffer.length);
                        // 获取响应包。
                        receiveSocket.receive(datagramPacket);
                        // getData returns the whole 700-byte buffer, so the String includes zero
                        // padding after the payload, and trim removes those zero chars because
                        // they sort below space. Datagrams longer than 700 bytes arrive cut off.
                        String message = new String(datagramPacket.getData()).trim();
                        // Recorded before any filtering, so it also holds packets from other
                        // senders or with bad JSON.
                        MyApplication.lastPacket = message;
                        if (datagramPacket.getLength() != 0) {
                            String address = (String) PreferenceStore.getPreference("device_address", "");
                            // Packets from any host other than the stored device address are
                            // ignored without logging.
                            if (TextUtils.equals(datagramPacket.getAddress().getHostAddress(), address)) {
                                try {
                                    JSONObject responseJson = new JSONObject(message);
                                    String deviceMac = (String) PreferenceStore.getPreference("device_mac2", "");
                                    if (TextUtils.equals(responseJson.optString("mac"), deviceMac)) {
                                        Logger.e("响应结果:\n" + message);
                                        CommandParser.dispatchCommand(message);
                                    }
                                } catch (JSONException e) {
                                    Logger.d("Json解析错误！\n" + e);
                                    e.printStackTrace();
                                }
                            }
                        } else Logger.d("无数据返回！");
                    }
                } catch (IOException e) {
                    // An IOException from bind or receive ends the loop and the thread, and
                    // listening stops until startListening is called again.
                    Logger.d("" + e);
                }
            }
        });
        // 启动线程。
        thread.start();
    }

    /**
     * 发送字节。
     *
     * @param bytes 待发送的字节
     */
    public static void sendBytes(final byte[] bytes) {
        // Read on the caller's thread at call time, so a later change of address does not affect
        // this send. With no stored address, the packet is addressed to 0.0.0.0.
        final String address = (String) PreferenceStore.getPreference("device_address", "0.0.0.0");
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                DatagramSocket socket = null;
                try {
                    // 初始化发送对象。
                    socket = new DatagramSocket();
                    // 初始化包对象（服务器端口）。
                    DatagramPacket datagramPacket = new DatagramPacket(bytes, bytes.length,
                            InetAddress.getByName(address), 7669);
                    // 发送数据包。
                    socket.send(datagramPacket);
                    Logger.e("发送请求:\n" + new String(datagramPacket.getData()).trim());
                } catch (Exception e) {
                    // Any failure, including an unresolvable address, is only printed, and the
                    // caller gets no signal.
                    e.printStackTrace();
                } finally {
                    if (socket != null) {
                        socket.close();
                    }
                }
            }
        });
        thread.start();
    }
}
