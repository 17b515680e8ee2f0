package com.seltalin.omnicfgprivatelib.utils;

import android.os.AsyncTask;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UdpClient {
    public String Message="TEST_BROADCAST";

    public void NachrichtSenden(){
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                DatagramSocket socket = null;
                try {

                    // The unbound socket gets an ephemeral local port, and setBroadcast is
                    // required to send to the broadcast address.
                    socket = new DatagramSocket();
                    socket.setBroadcast(true);
                    InetAddress Adresse = InetAddress.getByName("255.255.255.255");
                    // Message is read when the task runs, not when NachrichtSenden is called.
                    byte[] data = Message.getBytes();
                    DatagramPacket datagrammPacket = new DatagramPacket(data, data.length, Adresse, UdpServer.SERVER_PORT);

                    socket.send(datagrammPacket);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    // Closing in finally releases the socket even when sending throws; errors are
                    // only printed.
                    if(socket!=null) {
                        socket.close();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }





}
