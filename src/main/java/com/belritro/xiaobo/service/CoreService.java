/*
 * Starts UDP listening, then every 20 seconds asks DeviceCommands.checkBeacon whether a beacon
 * check should begin. When it should, a daemon Timer ticks once a second and reads
 * MyApplication.lastPacket to tell whether the device answered. It then broadcasts a
 * "connect_state" intent carrying "connect_succeed" or "connect_failure". The main thread and the
 * timer thread share beaconTimer and beaconTask, and stopCheckBeacon clears both along with
 * lastPacket.
 */
package com.belritro.xiaobo.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.orhanobut.logger.Logger;
import com.belritro.xiaobo.app.MyApplication;
import com.belritro.xiaobo.util.DeviceCommands;
import com.belritro.xiaobo.util.UdpClient;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 核心服务
 */
public class CoreService extends Service {

    /**
     * Alternates between 0 and 1 across ticks. On 0 another beacon is sent if there is no reply
     * yet, and on 1 the tick may give the final verdict.
     */
    private int timeoutCount = 0;
    private static long beaconStartTime;
    private Timer beaconTimer;
    private TimerTask beaconTask;

    /**
     * Created when the service is constructed, so runnables posted to it run on the main thread
     * even when the worker thread in onStartCommand posts them.
     */
    private Handler handler = new Handler();
    private Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            // Reposting first keeps the 20-second cycle going whatever checkBeacon returns.
            handler.postDelayed(this, 1000 * 20);
            if (DeviceCommands.checkBeacon()) {
                // Only logs when a timer already exists, so a check in progress is not restarted.
                startCheckBeacon();
            }
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Logger.e("CoreService onDestroy");
        handler.removeCallbacks(checkRunnable);
        // The timer's own task may stop it at the same time, so the field is read once.
        Timer timer = beaconTimer;
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                UdpClient.startListening();
                handler.postDelayed(checkRunnable, 1000 * 20);
            }
        }).start();
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }


    /**
     * 开始检查信号
     */
    private void startCheckBeacon() {
        if (beaconTimer == null) {
            Logger.e("doCheckBeacon: 信号计时器(beaconTimer) == null");
            beaconStartTime = System.currentTimeMillis();
            beaconTimer = new Timer(true);
            beaconTask = new TimerTask() {
                @Override
                public void run() {
                    long currentTime = System.currentTimeMillis();
                    long intervalTime = currentTime - beaconStartTime;
                    long responseLength = MyApplication.lastPacket.length();
                    // Truncates to whole seconds, so an elapsed 4030 ms gives 4000.
                    long verifyTime = (intervalTime / 1000) * 1000;
                    Intent intent = new Intent("connect_state");
                    if (timeoutCount == 0) {
                        Logger.e("doCheckBeacon: TIMEOUT_SECONDS1 >>>" + verifyTime + " responseLength:" + responseLength + " count:" + timeoutCount);
                        if (responseLength != 0) {
                            intent.putExtra("connect_state", "connect_succeed");
                            sendBroadcast(intent);
                            Logger.e("doCheckBeacon: " + responseLength);
                            stopCheckBeacon();
                            timeoutCount = 0;
                        } else {
                            Logger.e("doCheckBeacon: " + responseLength);
                            //继续发信号
                            DeviceCommands.checkBeacon();
                            timeoutCount++;
                        }
                    }
                    //第2次检查
                    else {
                        // The first tick comes at about 1 s, then one each second. Ticks 1 and 3
                        // take the count-0 branch and ticks 2 and 4 take this one, so the verdict
                        // falls on the tick near 4 s. A tick whose elapsed time truncates to any
                        // other value only resets the count.
                        if (verifyTime == 1000 * 4) {
                            Logger.e("doCheckBeacon: TIMEOUT_SECONDS2 >>>" + verifyTime + " responseLength:" + responseLength + " count:" + timeoutCount);
                            if (responseLength > 0) {
                                intent.putExtra("connect_state", "connect_succeed");
                                sendBroadcast(intent);
                                Logger.e("doCheckBeacon: true");
                                stopCheckBeacon();
                            } else {
                                intent.putExtra("connect_state", "connect_failure");
                                sendBroadcast(intent);
                                Logger.e("doCheckBeacon: false");
                                stopCheckBeacon();
                            }
                        }
                        timeoutCount = 0;
                    }
                }
            };
            // First run after 1 s, then every second until stopCheckBeacon cancels it.
            beaconTimer.schedule(beaconTask, 1000, 1000);
        } else {
            Logger.e("doCheckBeacon: 信号计时器(beaconTimer) != null", new Object[0]);
        }
    }

    /**
     * 停止检查信号服务
     */
    public void stopCheckBeacon() {
        // Needs beaconTimer and beaconTask both set, as they are while a check is running.
        beaconTimer.cancel();
        beaconTask.cancel();
        beaconTimer = null;
        beaconTask = null;
        // Emptying the last reply makes the next check wait for a fresh packet.
        MyApplication.lastPacket = "";
    }
}
