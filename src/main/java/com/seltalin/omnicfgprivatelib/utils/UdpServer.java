/*
 * Listens for UDP datagrams on port 5354 on one background thread and passes each one's text and
 * sender address to a registered callback. getInstance returns the shared instance. reset stores
 * the callback and starts the thread, and stopUdpServer clears the running flag and callback and
 * interrupts the thread. The receive loop keeps one socket with a 200 ms timeout and rebuilds it
 * after 15 timeouts in a row or any socket error, pausing 100 ms between attempts.
 */
package com.seltalin.omnicfgprivatelib.utils;

import com.seltalin.omnicfgprivatelib.system.DebugMessage;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class UdpServer {
    public static final int SERVER_PORT = 5354;
    private static final int SOCKET_RETRY_COUNT = 15;
    private static UdpServer udpServer;
    private volatile IUdpServerCallback callback;
    private Thread thread;
    private DatagramSocket datagramSocket;
    private volatile boolean serverRunning;
    private long socketTimeoutCount;

    private UdpServer(){}

    /**
     * The callback argument is not stored here; reset registers it and starts listening.
     */
    public static synchronized UdpServer getInstance(IUdpServerCallback callback) {
        if (udpServer == null) {
            udpServer = new UdpServer();
        }
        return udpServer;
    }

    /** socket implementation */
    private void receiveUdpBroadcast() {
        // One buffer and packet are reused for every datagram, so only the first
        // packet.getLength() bytes belong to the current message.
        byte[] message = new byte[4096];
        DatagramPacket packet = new DatagramPacket(message, message.length);

        try {
            while (serverRunning) {
                try {
                    // Binding fails while the port is still held, which lands in the
                    // SocketException branch and retries after the pause.
                    datagramSocket = new DatagramSocket(SERVER_PORT);
                    datagramSocket.setSoTimeout(200);
                    resetSocketTimeoutCount();

                    // This loop ends after a stop at the next packet or timeout, or through the
                    // timeout limit or a socket error.
                    while (serverRunning) {
                        try {
                            datagramSocket.receive(packet);
                            resetSocketTimeoutCount();

                            String strData = new String(message, 0, packet.getLength());

                            // callback is read once for each packet because stopUdpServer may set
                            // it to null from another thread.
                            IUdpServerCallback cb = callback;
                            if (cb != null) {
                                DebugMessage.getInstance().debug("data = " + strData, DebugMessage.DEBUG_NORMAL);
                                DebugMessage.getInstance().debug("address = " + packet.getAddress(), DebugMessage.DEBUG_NORMAL);
                                cb.onReceiveBroadcastInfo(strData, packet.getAddress());
                            }
                        }
                        catch (SocketTimeoutException e) {
                            // Counts consecutive timeouts. At 15, about 3 seconds with no
                            // datagram, the thrown exception reaches the outer catch, so the
                            // socket is closed and rebuilt.
                            socketTimeoutCount++;
                            if (socketTimeoutCount == SOCKET_RETRY_COUNT) {
                                throw new RuntimeException();
                            }
                        }
                    }
                }
                catch (RuntimeException e) {
                    DebugMessage.getInstance().debug("outer error: " + e.toString(), DebugMessage.DEBUG_NORMAL);
                    DebugMessage.getInstance().debug("Recreate Socket !!", DebugMessage.DEBUG_NORMAL);
                }
                catch (SocketException e) {
                    DebugMessage.getInstance().debug("got socket exception", DebugMessage.DEBUG_NORMAL);
                    DebugMessage.getInstance().debug("Recreate Socket !!", DebugMessage.DEBUG_NORMAL);
                }
                catch (IOException e) {
                    DebugMessage.getInstance().debug("got IO exception", DebugMessage.DEBUG_NORMAL);
                    DebugMessage.getInstance().debug("Recreate Socket !!", DebugMessage.DEBUG_NORMAL);
                }

                // Closing here covers every exit from the inner loop, including a normal stop.
                if (datagramSocket != null) {
                    datagramSocket.close();
                    datagramSocket = null;
                }

                // An interrupt from stopUdpServer that is still pending here makes the sleep throw
                // and ends the thread; otherwise the outer loop ends on the cleared flag.
                Thread.sleep(100);
            }
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void resetSocketTimeoutCount() {
        socketTimeoutCount = 0;
    }

    private void runUdpServer(IUdpServerCallback cb) {
        serverRunning = true;
        callback = cb;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                receiveUdpBroadcast();
            }
        });
        thread.start();
    }

    public void reset(IUdpServerCallback cb) {
        callback = cb;
        udpServer.runUdpServer(callback);
    }

    /**
     * The callback is cleared before the interrupt, so datagrams read after this point are
     * dropped, though the thread may run up to one receive timeout longer.
     */
    public void stopUdpServer() {
        serverRunning = false;
        callback = null;
        if (thread != null) {
            thread.interrupt();
        }
    }

    public interface IUdpServerCallback {
        void onReceiveBroadcastInfo(String data, InetAddress udpAddress);
    }
}
