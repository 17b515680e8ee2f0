/*
 * Drives the main screen once a device is connected. It starts CoreService, then sends a system
 * check every two seconds behind a wait dialog until the device answers through EventBus, whose
 * CardInfo, PlayCounter, GroupInfo and TrackDetail events update the screen. The brightness and
 * volume bars send throttled DeviceCommands, and the device's own reports move them back into
 * line. PreferenceStore carries shared values such as play source, luminance, device version and
 * the DLNA-prepared flag between this screen and others. Once storage permission is granted,
 * binding the UPnP service builds a LocalDlnaServer, fills its content tree and
 * MyApplication.localTracks from the phone's MediaStore audio, and mirrors discovered media
 * servers into a list.
 */
package com.belritro.xiaobo.ui.main.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.orhanobut.logger.Logger;
import com.belritro.xiaobo.R;
import com.belritro.xiaobo.model.ContentInfo;
import com.belritro.xiaobo.model.CardInfo;
import com.belritro.xiaobo.model.GroupInfo;
import com.belritro.xiaobo.model.PlayCounter;
import com.belritro.xiaobo.model.TimedTask;
import com.belritro.xiaobo.model.TrackDetail;
import com.belritro.xiaobo.app.MyApplication;
import com.belritro.xiaobo.util.PlaybackController;
import com.belritro.xiaobo.util.PreferenceStore;
import com.belritro.xiaobo.util.DeviceCommands;
import com.belritro.xiaobo.util.ToastUtils;
import com.belritro.xiaobo.util.ActivityLauncher;
import com.belritro.xiaobo.util.CommonUtils;
import com.belritro.xiaobo.util.NetworkUtils;
import com.belritro.xiaobo.util.RequestManager;
import com.belritro.xiaobo.net.api.FeedbackApi;
import com.belritro.xiaobo.net.error.ToastErrorListener;
import com.belritro.xiaobo.service.CoreService;
import com.belritro.xiaobo.service.MusicServices;
import com.belritro.xiaobo.ui.alarm.activity.AlarmActivity;
import com.belritro.xiaobo.ui.buddhismMusic.activity.BuddhismActivity;
import com.belritro.xiaobo.ui.memo.activity.MemoActivity;
import com.belritro.xiaobo.ui.music.activity.DlnaDeviceItem;
import com.belritro.xiaobo.ui.music.activity.LocalMusicActivity;
import com.belritro.xiaobo.ui.music.activity.WireUpnpService;
import com.belritro.xiaobo.ui.music.dlna.ContentRegistry;
import com.belritro.xiaobo.ui.music.dlna.DlnaContentItem;
import com.belritro.xiaobo.ui.music.dlna.LocalDlnaServer;
import com.belritro.xiaobo.ui.play.activity.PlayerActivity;
import com.belritro.xiaobo.ui.setting.activity.AboutVersionActivity;
import com.belritro.xiaobo.ui.setting.activity.DNDActivity;
import com.belritro.xiaobo.ui.setting.activity.FaqActivity;
import com.belritro.xiaobo.ui.setting.activity.FeedBackActivity;
import com.belritro.xiaobo.ui.setting.activity.SettingsActivity;
import com.belritro.xiaobo.ui.setting.activity.SleepMusicActivity;
import com.belritro.xiaobo.ui.ximalaya.activity.XimalayaMainActivity;
import com.belritro.xiaobo.widget.dialog.ConnectStateDialog;
import com.belritro.xiaobo.widget.dialog.ItemListDialog;
import com.belritro.xiaobo.widget.dialog.TimeoutProgressDialog;
import com.belritro.xiaobo.widget.listener.ItemClickListener;
import com.belritro.xiaobo.widget.playerbar.PlayerBar;

import de.greenrobot.event.EventBus;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.LocalDevice;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.types.UDAServiceType;
import org.teleal.cling.registry.DefaultRegistryListener;
import org.teleal.cling.registry.Registry;
import org.teleal.cling.support.model.DIDLObject;
import org.teleal.cling.support.model.PersonWithRole;
import org.teleal.cling.support.model.Res;
import org.teleal.cling.support.model.WriteStatus;
import org.teleal.cling.support.model.container.Container;
import org.teleal.cling.support.model.item.MusicTrack;
import org.teleal.common.util.MimeType;

public class PrimaryActivity extends AppCompatActivity {
    /**
     * Message codes for messageHandler, which turns them into the text of the new-version label in
     * the drawer header.
     */
    private final int MSG_LATEST = 1000, MSG_UPDATE = 1001;
    /**
     * Static, so it outlives a single instance of this activity within the process. Once
     * prepareDlnaServer has built the content tree it becomes true and the tree is not rebuilt.
     * openLocalMusic and openDlnaMusic copy it into the dlna_server_prepared preference that the
     * player bar listeners read.
     */
    private static boolean serverPrepared = false;
    /**
     * Activity reference used for intents, toasts and dialogs from inside anonymous listeners,
     * where this would name the listener instead.
     */
    private Context context = this;
    private TextView updateLogView;
    private TextView haveNewVersionText;
    private PlayerBar playerBar;
    private ListView deviceListView;
    private View onlineMusicButton, localMusicButton, alarmButton, memoButton, sleepMusicButton, dndButton;
    private SeekBar lightSeekBar;
    private TextView lightPercentText;
    private ImageView lightIcon;
    private SeekBar volumeSeekBar;
    private TextView volumePercentText;
    private ImageView volumeIcon;
    private View faqView, navDeviceListView, feedbackView, aboutView, checkUpdateView, advancedSetupView;
    private ArrayAdapter<DlnaDeviceItem> deviceAdapter;
    private DlnaDeviceListener deviceListener;
    private AndroidUpnpService upnpService;
    private LocalDlnaServer localDlnaServer;
    private List<TimedTask> mediaList;
    private Intent musicServiceIntent,coreServiceIntent;
    private ExpandableListView expandableListView;
    private ItemListDialog listDialog;
    /**
     * Shared by both seek bar listeners, so a brightness send and a volume send within 100 ms of
     * each other also throttle one another.
     */
    private long lastSeekSendTime = 0;
    private WifiSsidReceiver wifiSsidReceiver = new WifiSsidReceiver();
    private IntentFilter ssidFilter = new IntentFilter();
    private ConnectStateReceiver connectStateReceiver = new ConnectStateReceiver();
    private IntentFilter connectStateFilter = new IntentFilter();
    /**
     * Software version from the latest CardInfo. Starting MusicServices and stopping services on
     * exit depend on it being 30 or lower. It starts at 0, so it counts as 30 or lower until a
     * report arrives.
     */
    private int deviceVersion;
    /**
     * Four characters cut from a 16-character IMEI in the check reply. It stays null until then,
     * and while it is null the online music button opens XimalayaMainActivity.
     */
    private String deviceType;
    /**
     * Null until the first connect_failure broadcast and never cleared afterwards. As a result the
     * failure dialog is built at most once per activity, and connect_succeed only dismisses
     * dialogs once it exists.
     */
    private ConnectStateDialog.ConnectStateBuilder connectDialog;


    /**
     * Created during field initialisation on the main thread, so its messages run there and can
     * touch the drawer label directly; unknown codes are ignored.
     */
    private final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_LATEST:
                    haveNewVersionText.setVisibility(View.VISIBLE);
                    haveNewVersionText.setText("已是最新");
                    break;
                case MSG_UPDATE:
                    haveNewVersionText.setVisibility(View.VISIBLE);
                    haveNewVersionText.setText("有更新");
                    break;
            }
        }
    };

    /**
     * 播放器监听
     */
    private View.OnClickListener playerBarListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // play_url, source and dlna_server_prepared are written elsewhere, and an empty URL
            // keeps the player screen closed. In dlna mode the screen also needs a prepared local
            // server and at least one entry in MyApplication.localTracks.
            String songUrl = (String) PreferenceStore.getPreference("play_url", "");
            String playMode = (String) PreferenceStore.getPreference("source", "");
            boolean isPrepared = (boolean) PreferenceStore.getPreference("dlna_server_prepared",false);
            if(TextUtils.equals(playMode,"dlna")){
                if (isPrepared) {
                    if (MyApplication.localTracks.size() > 0 && !TextUtils.isEmpty(songUrl) && songUrl.length() > 0) {
                        Intent intent = new Intent(context, PlayerActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.activity_open, 0);
                    }
                }
            }else {
                if (!TextUtils.isEmpty(songUrl) && songUrl.length() > 0) {
                    Intent intent = new Intent(context,PlayerActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.activity_open, 0);
                }
            }
        }
    };
    /**
     * Play state seen at the last play/pause tap. The TrackDetail handler hides the preparing
     * indicator only once a report carries a different state.
     */
    private String currentPlayState = "primaryActivity";

    /**
     * 播放/暂停按钮监听
     */
    private View.OnClickListener playOrPauseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String playState = (String) PreferenceStore.getPreference("play_state", "");
            String playMode = (String) PreferenceStore.getPreference("source", "");
            boolean isPrepared = (boolean) PreferenceStore.getPreference("dlna_server_prepared",false);
            // The preparing indicator is shown before any check runs, even when play_state is
            // empty and no command goes out.
            playerBar.setPrepareVisibility(View.VISIBLE);
            currentPlayState = playState;
            if (!TextUtils.isEmpty(playState) && playState.length() > 0) {
                if(TextUtils.equals(playMode,"dlna")){
                    // In dlna mode without a prepared server or any local tracks, the tap goes to
                    // the local music flow instead of toggling playback.
                    if (isPrepared && MyApplication.localTracks.size() > 0) {
                        PlaybackController.togglePlayState();
                    } else {
                        dispatchMusicAction(0);
                    }
                }else {
                   PlaybackController.togglePlayState();
                }
            }
        }
    };

    /**
     * 亮度条监听.
     */
    private SeekBar.OnSeekBarChangeListener lightSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Progress runs from 0 to 255 once initBrightnessAndVolume has set the max; for
            // example, 128 gives 50.19 and shows "50%". fromUser is not checked, so progress set
            // by a brightness report also arrives here.
            double percent = progress / (double) 255 * 100;
            lightPercentText.setText((int) percent + "%");
            long nowtime = System.currentTimeMillis();
            // A command goes out at most once per 100 ms, on the clock shared with the volume bar,
            // and only above 10. The value where the drag ends is sent by onStopTrackingTouch
            // whatever its size.
            if (nowtime - lastSeekSendTime > 100 && seekBar.getProgress() > 10) {
                lastSeekSendTime = nowtime;
                DeviceCommands.setLuminance(seekBar.getProgress());
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Sends the final position through the ack variant, so the last value reaches the
            // device even when the throttle dropped it during the drag.
            DeviceCommands.setLuminanceAck(seekBar.getProgress());
        }
    };

    /**
     * 音量条监听.
     */
    private SeekBar.OnSeekBarChangeListener volumeSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            long nowtime = System.currentTimeMillis();
            // Zero is shown and stored as 1%, although the command below still sends the raw 0.
            if (progress == 0)
                volumePercentText.setText("1%");
            else {
                volumePercentText.setText(progress + "%");
            }
            // Send at most one command per 100ms
            if (nowtime - lastSeekSendTime > 100) {
                lastSeekSendTime = nowtime;
                DeviceCommands.setVolume(progress);
            }
            // current_volume keeps the same floor of 1, while the device's volume report stores
            // volume_percent separately.
            if (progress == 0) {
                PreferenceStore.putPreference("current_volume", 1);
            } else {
                PreferenceStore.putPreference("current_volume", progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Sends the position where the drag ended, so the final level is delivered even when
            // the 100 ms throttle skipped it.
            DeviceCommands.setVolumeAck(seekBar.getProgress());
        }
    };
    /**
     * Bound from openLocalMusic and openDlnaMusic. On the first connection with no
     * LocalDlnaServer, it builds one on the Wi-Fi address, registers it and fills the content
     * tree. Any failure in that step shows a toast and returns before the device list is touched.
     */
    private ServiceConnection upnpServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            upnpService = (AndroidUpnpService) service;

            Logger.d("Connected to UPnP Service");

            // Create a demo device for local content directory
            if (localDlnaServer == null) {
                try {
                    MyApplication.upnpService = upnpService;
                    localDlnaServer = new LocalDlnaServer(getLocalIpAddress());
                    // Make Android Local Device Searchable
                    upnpService.getRegistry().addDevice(localDlnaServer.getDevice());
                    // Must run after the server exists, because each track's resource URL is built
                    // from localDlnaServer.getAddress().
                    prepareDlnaServer();
                } catch (Exception ex) {
                    Logger.e(
                            "Creating demo device failed\n" + ex);
                    Toast.makeText(context,
                            R.string.create_demo_failed, Toast.LENGTH_SHORT)
                            .show();
                    return;
                }
            }

            // Clear the list
            deviceAdapter.clear();

            // Get ready for future device advertisements
            // Add all currently know devices
            for (Device device : upnpService.getRegistry().getDevices()) {
                deviceListener.addDevice(
                        new DlnaDeviceItem(device));
            }

            // Registered after the list is seeded, so later additions and removals arrive through
            // DlnaDeviceListener. addDevice replaces an entry that compares equal instead of
            // adding a second one.
            upnpService.getRegistry().addListener(
                    deviceListener);

            // Now search for all device, this will take a while
            upnpService.getControlPoint().search();
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only the reference is dropped. onDestroy removes the registry listener and unbinds
            // only while this field is non-null.
            upnpService = null;
        }
    };
    private Handler handler = new Handler();
    /**
     * Reposts itself before sending, so it sends system check every 2 s until removeCallbacks
     * stops it. The device's reply arrives as a CardInfo event, and an online or offline state
     * there stops the loop.
     */
    private Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(this, 2000);
            DeviceCommands.sendCommand("system", "check");
        }
    };
    /**
     * Null when no wait dialog exists. showWaitDialog creates one only while this is null, and
     * dismissWaitDialog clears it again.
     */
    private TimeoutProgressDialog waitDialog;

    /**
     * 处理主页功能按钮.
     *
     * @param actionId 需执行操作代号, 0: 本地音乐, 2: DLNA启动服务, 其他: 不处理
     */
    private void dispatchMusicAction(int actionId) {
        // Code 1 falls into an empty case, so the call made on the first online report does
        // nothing here.
        switch (actionId) {
            case 0:
                checkLocalMusicPermission();
                break;
            case 1:
                break;
            case 2:
                checkDlnaMusicPermission();
                break;
            default:
                break;
        }
    }

    /**
     * 判断打开本地音乐之前, 需要的音乐权限是否授予.
     */
    private void handlePermissionResult(int requestCode, int[] grantResults) {
        // Request codes 1 and 2 are the ones the local and DLNA permission checks pass to
        // requestPermissions. Only the first result is read because each request asks for a single
        // permission.
        if (requestCode == 1) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openLocalMusic();
            } else {
                (new AlertDialog.Builder(context))
                        .setCancelable(false)
                        .setMessage("\t\t由于您拒绝应用使用存储权限，“本地音乐”功能将不能使用。如果您想继续使用“本地音乐”功能，请点击“允许”按钮也可以在手机“系统设置-应用”中找到“" + getResources().getString(R.string.app_name) + "”打开权限的“存储空间”开关。不想使用点击“拒绝”。")
                        .setPositiveButton("允许", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Allow re-enters the same check, which asks the system again.
                                // Refuse only closes the prompt and leaves local music unopened.
                                dispatchMusicAction(0);
                            }
                        })
                        .setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        } else if (requestCode == 2) {
            // Same flow for the DLNA request code; the message text is shared with the local music
            // case.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openDlnaMusic();
            } else {
                (new AlertDialog.Builder(context))
                        .setCancelable(false)
                        .setMessage("\t\t由于您拒绝应用使用存储权限，“本地音乐”功能将不能使用。如果您想继续使用“本地音乐”功能，请点击“允许”按钮也可以在手机“系统设置-应用”中找到“" + getResources().getString(R.string.app_name) + "”打开权限的“存储空间”开关。不想使用点击“拒绝”。")
                        .setPositiveButton("允许", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Allow re-runs the DLNA permission check and, if granted, binds
                                // the UPnP service through openDlnaMusic.
                                dispatchMusicAction(2);
                            }
                        })
                        .setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        }
    }

    public void dismissWaitDialog() {
        // Does nothing when no dialog exists. Clearing the field lets the next showWaitDialog
        // build a fresh dialog.
        if (waitDialog != null) {
            waitDialog.dismiss();
            waitDialog = null;
        }
    }

    public void showWaitDialog(String msg,
                               final long waitTime) {
        try{
            // Blocks the calling thread for half a second before scheduling the check loop;
            // onCreate calls this on the main thread.
            Thread.sleep(500);
        }catch (InterruptedException e){
            e.printStackTrace();
        }

        // Polling starts one second from now even when a wait dialog is already showing; only the
        // creation of the dialog is skipped in that case.
        handler.postDelayed(checkRunnable, 1000);
        if (waitDialog == null) {
            // waitTime goes straight to TimeoutProgressDialog. The timeout listener here only
            // shows a toast and does not stop the polling.
            waitDialog = TimeoutProgressDialog.create(context, waitTime,
                    new TimeoutProgressDialog.TimeoutListener() {
                        @Override
                        public void onTimeout(TimeoutProgressDialog timeoutDialog) {
                            ToastUtils.showShortToast(context, "消息超时");
                        }
                    });
            waitDialog.setTitle(msg);
            waitDialog.setCancelable(false);
            waitDialog.setButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling closes the dialog and pauses polling, then asks what to do.
                    // Confirm resumes polling without a dialog, and Continue reopens the wait
                    // dialog and polls again.
                    dismissWaitDialog();
                    handler.removeCallbacks(checkRunnable);
                    (new AlertDialog.Builder(context))
                            .setTitle("系统提示")
                            .setMessage("    您取消了与设备的确认连接的操作,<确定>可能导致手机与设备不能正常通信,<继续>将继续执行确认连接操作")
                            .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    handler.postDelayed(checkRunnable, 1000);
                                }
                            })
                            .setNegativeButton("继续", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    showWaitDialog("小播正在准备数据...", 0);
                                    handler.postDelayed(checkRunnable, 1000);
                                }
                            })
                            .show();
                }
            });
            waitDialog.show();
        }
    }

    public void stopCheckTimer() {
        // Stops only checkRunnable; the upload retry loop on updateHandler is stopped separately
        // in onPause, onStop and onDestroy.
        handler.removeCallbacks(checkRunnable);
    }

    @Override
    public void finish() {
        // Every finish path, including the drawer device list, disconnect and the Wi-Fi receiver,
        // also stops polling and CoreService here.
        super.finish();
        stopCheckTimer();
        stopCoreService();
    }

    @Override
    public void invalidateOptionsMenu() {
        super.invalidateOptionsMenu();
    }

    /**
     * WifiSsidReceiver广播接受
     */
    private class WifiSsidReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The ssid extra defaults to false, so a broadcast without it never closes the screen.
            // The activity finishes only when Wi-Fi is connected and the extra is true.
            boolean ssidState = intent.getBooleanExtra("ssid", false);
            if (NetworkUtils.isWifiConnected(context) && ssidState) {
                finish();       //WIFI改变关闭
            }
        }
    }

    /**
     * ConnectStateReceiver广播接受
     */
    private class ConnectStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without connect_state switches on a null String, which throws
            // NullPointerException. Values other than the two cases fall through without effect.
            String type = intent.getStringExtra("connect_state");
            switch (type) {
                case "connect_succeed":     //连接成功
                    // Success clears dialogs only after a failure dialog has been built. Otherwise
                    // the wait dialog stays up until the device's online or offline report.
                    if (connectDialog != null) {
                        dismissWaitDialog();
                        connectDialog.dismiss();
                        return;
                    }
                    break;
                case "connect_failure":     //连接失败
                    // Handled once, because the dialog field stays set afterwards. Polling and
                    // CoreService stop so that no further checks go out.
                    if (connectDialog == null) {
                        dismissWaitDialog();
                        connectDialog = new ConnectStateDialog.ConnectStateBuilder(PrimaryActivity.this);
                        connectDialog.create().show();
                        stopCheckTimer();
                        stopCoreService();
                    }
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Closes the navigation drawer first; only a back press with the drawer already closed
        // reaches the default handling.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.primary_main);
        // Views and listeners must exist before anything can report to them. CoreService then
        // starts, and the receivers and EventBus register before any device reply arrives.
        // dispatchMusicAction(2) asks for storage permission and binds UPnP, and the wait dialog
        // starts the check polling.
        initUi();
        startCoreService();
        registerReceivers();
        EventBus.getDefault().register(this);           //启动时开始register event Bus
        dispatchMusicAction(2);
        showWaitDialog("小播正在准备数据...", 0);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_ap_rssi, menu);
        // Kept for refreshRssiIcon, which skips signal updates until the menu has been created.
        rssiMenuItem = menu.findItem(R.id.menu_ap_rssi);
        return super.onCreateOptionsMenu(menu);
    }

    // 对rssi图标更新换图
    MenuItem rssiMenuItem = null;

    /**
     * Signal strength comes as a dBm string. An empty string hides the icon,
     * and text that is not a number makes parseInt throw.
     */
    private void refreshRssiIcon(final TrackDetail trackDetail) {
        String rssiText = trackDetail.getSignalStrength();
        if (rssiMenuItem != null) {
            if (rssiText.length() > 0) {
                rssiMenuItem.setVisible(true);
                int rssi = Integer.parseInt(rssiText);
                // For example, "-57" fails the -50 and -55 tests and matches the -60 branch,
                // giving device_connect_state2. Anything below -65 uses the connecting animation.
                if (rssi >= -50) {
                    rssiMenuItem.setIcon(R.drawable.device_connect); // 极强信号
                } else if (rssi >= -55 && rssi < -50) {
                    rssiMenuItem.setIcon(R.drawable.device_connect_state3); // 强信号
                } else if (rssi >= -60 && rssi < -55) {
                    rssiMenuItem.setIcon(R.drawable.device_connect_state2); // 中信号
                } else if (rssi >= -65 && rssi < -60) {
                    rssiMenuItem.setIcon(R.drawable.device_connect_state1); // 弱信号
                } else if (rssi >= -70 && rssi < -65) {
                    rssiMenuItem.setIcon(R.drawable.anim_wifi_connecting); // 非常弱信号
                } else {
                    rssiMenuItem.setIcon(R.drawable.anim_wifi_connecting); // 极弱信号
                }
            } else {
                rssiMenuItem.setVisible(false);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Teardown mirrors onCreate. The list dialog and both timers go first, then pending
        // requests tagged with this activity, the EventBus registration and the two receivers
        // added in registerReceivers.
        if (listDialog != null && listDialog.isShowing()) {
            listDialog.dismiss();
            listDialog = null;
        }
        handler.removeCallbacks(checkRunnable);
        updateHandler.removeCallbacks(updateRunnable);
        RequestManager.cancelAll(this);      //取消请求
        EventBus.getDefault().unregister(this);
        // Reset so that the welcome toast shows again on the next connection.
        PreferenceStore.putPreference("update_state",false);
        unregisterReceiver(connectStateReceiver);
        unregisterReceiver(wifiSsidReceiver);
        // Music and core services are stopped by intent only for version 30 or lower.
        // stopCoreService below still stops CoreService for any version once its intent exists.
        if (deviceVersion <= 30) {
            if (musicServiceIntent != null) {
                stopService(musicServiceIntent);
            }
            if (coreServiceIntent != null) {
                stopService(coreServiceIntent);
            }
        }
        stopCoreService();
        // Skipped while upnpService is null, so the listener removal and the unbind happen only
        // after a connection was made.
        if (upnpService != null) {
            upnpService.getRegistry().removeListener(deviceListener);
            getApplicationContext().unbindService(upnpServiceConnection);
        }
        DeviceCommands.sendExit();
        super.onDestroy();
    }

    /**
     * 接收到设备那边发过来的数据在这里处理
     */
    public void onEventMainThread(CardInfo info) {
        // The fields of the check reply are read only for that command. The version and net state
        // below are taken from every CardInfo.
        if (TextUtils.equals(info.getCommand(), "check")) {
            DeviceCommands.sendSyncTime();
            // Starts the phone-info upload one second later. uploadResultHandler keeps retrying
            // every 10 s until the server reports success.
            updateHandler.postDelayed(updateRunnable, 1000);
            DeviceCommands.sendCommand("light", "get");     //查询设备亮度
            DeviceCommands.sendCommand("volume", "get");    //查询设备音量
            PreferenceStore.putPreference("device_imei", info.getImei());              //设备IMEI
            PreferenceStore.putPreference("device_show_change_mac", info.getMac());
            PreferenceStore.putPreference("device_net_state", info.getNetState());
            PreferenceStore.putPreference("device_version",info.getSwVer());
            PreferenceStore.putPreference("device_version2",info.getSwVer2());
            String mac = info.getImei();
            // Only a 16-character IMEI yields a type code, made of characters 4 to 7; for example,
            // "ABCD0002EFGH1234" gives "0002".
            if(mac != null && mac.length() == 16) {
                deviceType = mac.substring(4,8);
                Logger.d("deviceType: "+deviceType);
                PreferenceStore.putPreference("device_type",deviceType);        //设备的类型码
            }
        }
        deviceVersion = info.getSwVer();
        // Either known state ends polling and closes the wait dialog. Any other value keeps the
        // check loop running.
        switch (info.getNetState()) {
            case "online":                          //设备联网
                handler.removeCallbacks(checkRunnable);
                dismissWaitDialog();
                // update_state limits the welcome toast to once per session; onDestroy sets it
                // back to false.
                if (!(boolean) PreferenceStore.getPreference("update_state", false)) {
                    ToastUtils.showShortToast(context, "已连接,欢迎使用小播");
                    dispatchMusicAction(1);
                    PreferenceStore.putPreference("update_state", true);
                }
                // Version 30 or lower starts MusicServices on each online report. Calling
                // startService on an already running service does not create a second instance.
                if (deviceVersion <= 30) {
                    musicServiceIntent = new Intent(MyApplication.getAppContext(), MusicServices.class);
                    startService(musicServiceIntent);
                }
                break;
            case "offline":                         //设备离线
                handler.removeCallbacks(checkRunnable);
                dismissWaitDialog();
                // online_state limits the offline alert to one showing, and nothing in this class
                // clears it. The offline toast below, by contrast, shows on every offline report.
                if (!(boolean) PreferenceStore.getPreference("online_state", false)) {
                    new AlertDialog.Builder(PrimaryActivity.this)
                            .setMessage("    当前设备未连接互联网,处于离线状态,无法使用互联网资源，请检查网络设置")
                            .setCancelable(false)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                    PreferenceStore.putPreference("online_state", true);
                }
                ToastUtils.showShortToast(context, "已连接,欢迎使用小播\n但处于离线状态,无法使用网络资源");
                break;
        }
    }

    /**
     * 处理亮度同步
     */
    public void onEventMainThread(PlayCounter playCounter) {
        // An ack of 1 marks a brightness report. Luminance is 0..255; for example, 64 shows as
        // "25%". Zero switches to the off icon.
        if (playCounter.getAck() == 1) {
            PreferenceStore.putPreference("luminance", playCounter.getLuminance());
            double percent = playCounter.getLuminance() / (double) 255 * 100;
            // setProgress runs lightSeekListener, which can send the reported value back to the
            // device if it is above 10 and outside the 100 ms window.
            lightSeekBar.setProgress(playCounter.getLuminance());
            lightPercentText.setText((int) percent + "%");
            if (playCounter.getLuminance() > 0) {
                lightIcon.setImageResource(R.drawable.ic_primary_light_on);
            } else {
                lightIcon.setImageResource(R.drawable.ic_primary_light_off);
            }
        }
    }

    /**
     * 处理音量同步
     */
    public void onEventMainThread(GroupInfo groupInfo) {
        // An ack of 1 marks a volume report. The volume is already a percentage from 0 to 100.
        switch (groupInfo.getAck()) {
            case 1:
                // setProgress runs volumeSeekListener, which stores current_volume and can send
                // the value back as a volume command.
                volumeSeekBar.setProgress(groupInfo.getVolume());
                volumePercentText.setText(groupInfo.getVolume() + "%");
                if (groupInfo.getVolume() > 0) {
                    volumeIcon.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_primary_not_mute));
                } else {
                    volumeIcon.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_primary_mute));
                }
                PreferenceStore.putPreference("volume_percent", groupInfo.getVolume());
        }
    }

    /**
     * 处理播放器刷新
     */
    public void onEventMainThread(TrackDetail trackDetail) {
        // Replies to pause, resume, next and previous are skipped entirely, including the ack
        // toast and the signal icon update.
        if (TextUtils.equals(trackDetail.getCommand(), "pause") || TextUtils.equals(trackDetail.getCommand(), "resume") || TextUtils.equals(trackDetail.getCommand(), "next") || TextUtils.equals(trackDetail.getCommand(), "previous")) {
            //暂停、继续、上一首、下一首的回执不刷新播放器
        } else {
            playerBar.updatePlayer(trackDetail);

            // Hides the preparing indicator from the play/pause tap once the reported state
            // differs from the state seen at that tap.
            if (!TextUtils.equals(currentPlayState, trackDetail.getPlayState())) {
                playerBar.setPrepareVisibility(View.GONE);
                currentPlayState = trackDetail.getPlayState();
            }
            //根据返回的type提示
            switch (trackDetail.getAck()) {
                // Ack 0 shows the offline notice, 1 is silent, and any other value shows a failure
                // toast.
                case 0:
                    ToastUtils.showLongToast(context, "当前设备未连接互联网\n处于离线状态\n无法使用互联网资源\n请检查网络设置");
                    break;
                case 1:
                    break;
                default:
                    ToastUtils.showShortToast(context, "操作失败");
                    break;
            }
            refreshRssiIcon(trackDetail);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed on key down and opens the disconnect choice instead of leaving the
        // screen directly.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
            showDisconnectDialog();
            return true;
        }
        return super.onKeyDown(keyCode,event);
    }

    @Override
    protected void onPause() {
        // Both loops stop whenever the screen leaves the foreground, and onResume restarts
        // neither. Polling comes back only through showWaitDialog, and uploads only through a
        // later check reply or a retry.
        handler.removeCallbacks(checkRunnable);
        updateHandler.removeCallbacks(updateRunnable);
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        handlePermissionResult(requestCode, grantResults);
    }

    @Override
    protected void onRestart() {
        // Returning to the screen asks the device for brightness and volume again. The stored
        // device_version defaults to 0, so without a stored version the ximalaya query is sent as
        // well.
        DeviceCommands.sendCommand("light", "get");
        DeviceCommands.sendCommand("volume", "get");
        int version = (int) PreferenceStore.getPreference("device_version", 0);
        if (version <= 30) {
            DeviceCommands.sendCommand("ximalaya", "get");
        }
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        handler.removeCallbacks(checkRunnable);
        updateHandler.removeCallbacks(updateRunnable);
        super.onStop();
    }

    /**
     * 初始化各个控件.
     */
    private void initUi() {
        // Views must be bound before saved values are applied. Listeners are attached last so that
        // applying saved progress sends nothing to the device.
        bindViews();
        initBrightnessAndVolume();
        bindListeners();
    }

    private void bindViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        assert drawer != null;
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        assert navigationView != null;
        View headerView = navigationView.getHeaderView(0);
        ImageView imgDevice = (ImageView) headerView.findViewById(R.id.device_image);

        // Drawer setup
        navDeviceListView = headerView.findViewById(R.id.nav_device_list);
        faqView = headerView.findViewById(R.id.nav_faq);
        feedbackView = headerView.findViewById(R.id.nav_feedback);
        checkUpdateView = headerView.findViewById(R.id.nav_check_update);
        aboutView = headerView.findViewById(R.id.nav_about_solike);
        advancedSetupView = headerView.findViewById(R.id.nav_advanced_setup);
        updateLogView = (TextView) headerView.findViewById(R.id.tv_update_log);
        haveNewVersionText = (TextView) headerView.findViewById(R.id.tv_have_new_version);
        playerBar = (PlayerBar) findViewById(R.id.playerBar);

        // dlna settings
        deviceListView = (ListView) findViewById(R.id.dlna_deviceList);
        // Starts empty and is filled only by DlnaDeviceListener on the UI thread.
        deviceAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        deviceListener = new DlnaDeviceListener();
        deviceListView.setAdapter(deviceAdapter);
        deviceListView.setOnItemClickListener(deviceItemClickListener);

        // main panel
        onlineMusicButton = findViewById(R.id.button_online_music);
        localMusicButton = findViewById(R.id.button_local_music);
        alarmButton = findViewById(R.id.button_lele_alarm);
        memoButton = findViewById(R.id.button_memo);
        sleepMusicButton = findViewById(R.id.button_sleep_music);
        dndButton = findViewById(R.id.button_dnd_mode);
        lightSeekBar = (SeekBar) findViewById(R.id.seekBar_light);
        lightIcon = (ImageView) findViewById(R.id.tv_light_luminance);
        lightPercentText = (TextView) findViewById(R.id.light_tv_light_luminance);
        volumeSeekBar = (SeekBar) findViewById(R.id.seekBar_volume);
        volumeIcon = (ImageView) findViewById(R.id.img_volume);
        volumePercentText = (TextView) findViewById(R.id.tv_volume);
    }

    private void initBrightnessAndVolume() {
        // player
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            assert playerBar != null;
            playerBar.setElevation(16.0f);
        }
        playerBar.setVisibility(View.GONE);

        // 亮度
        int spLight = (Integer) PreferenceStore.getPreference("luminance", 0);
        // For example, a stored 51 shows "20%". No listener is attached yet, so setting the saved
        // progress sends no command.
        double lightPercent = spLight / (double) 255 * 100;
        lightPercentText.setText((int) lightPercent + "%");
        lightSeekBar.setProgress(spLight);
        lightSeekBar.setMax(255);
        if (lightPercent > 0) {
            lightIcon.setImageResource(R.drawable.ic_primary_light_on);
        } else {
            lightIcon.setImageResource(R.drawable.ic_primary_light_off);
        }

        // 音量
        int spVolume = (Integer) PreferenceStore.getPreference("volume_percent", 0);
        volumePercentText.setText(spVolume + "%");
        volumeSeekBar.setMax(100);
        volumeSeekBar.setProgress(spVolume);
    }

    private void bindListeners() {
        playerBar.setPlayerBarListener(playerBarListener);
        playerBar.setPlayOrPauseListener(playOrPauseListener);
        updateLogView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityLauncher.openUpdateLog(context);
            }
        });
        navDeviceListView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving through the device list sends exit and returns RESULT_OK to the caller.
                // finish() then stops polling and CoreService.
                DeviceCommands.sendExit();
                Intent intent = new Intent(context, MainActivity.class);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        faqView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, FaqActivity.class);
                startActivity(intent);
            }
        });
        feedbackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, FeedBackActivity.class);
                startActivity(intent);
            }
        });
        checkUpdateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityLauncher.openUpdate(context, 2);
            }
        });
        advancedSetupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SettingsActivity.class);
                startActivity(intent);
            }
        });
        aboutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, AboutVersionActivity.class);
                startActivity(intent);
            }
        });
        volumeSeekBar.setOnSeekBarChangeListener(volumeSeekListener);

        lightIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between off and a fixed 25, about 9%, based on the last reported
                // luminance. The icon and bar change only when the device reports back.
                if ((int) PreferenceStore.getPreference("luminance", 0) <= 0) {
                    DeviceCommands.setLuminanceAck(25);
                } else {
                    DeviceCommands.setLuminanceAck(0);
                }
            }
        });
        lightSeekBar.setOnSeekBarChangeListener(lightSeekListener);
        dndButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, DNDActivity.class);
                startActivity(intent);
            }
        });
        alarmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, AlarmActivity.class);
                startActivity(intent);
            }
        });
        memoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, MemoActivity.class);
                startActivity(intent);
            }
        });
        onlineMusicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // deviceType "0002" opens BuddhismActivity. Any other code, or none received yet,
                // opens XimalayaMainActivity.
                if (!TextUtils.isEmpty(deviceType)) {
                    switch (deviceType) {
                        case "0002":
                            Intent intent = new Intent(context, BuddhismActivity.class);
                            startActivity(intent);
                            break;
                        default:
                            Intent intent1 = new Intent(context, XimalayaMainActivity.class);
                            startActivity(intent1);
                            break;
                    }
                } else {
                    Intent intent = new Intent(context, XimalayaMainActivity.class);
                    startActivity(intent);
                }

            }
        });
        localMusicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchMusicAction(0);
            }
        });
        sleepMusicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SleepMusicActivity.class);
                startActivity(intent);
            }
        });
    }

    private void registerReceivers() {
        // Actions must match the broadcasts WifiSsidReceiver and ConnectStateReceiver expect; both
        // receivers are unregistered in onDestroy.
        ssidFilter.addAction("SSID_MODIFY");
        registerReceiver(wifiSsidReceiver,ssidFilter);
        connectStateFilter.addAction("connect_state");
        registerReceiver(connectStateReceiver,connectStateFilter);
    }

    private void startCoreService() {
        // With the empty-string default the address is non-null, so the service starts unless the
        // stored value itself is null.
        String deviceAddress = (String) PreferenceStore.getPreference("device_address", "");
        if (deviceAddress != null) {
            coreServiceIntent = new Intent(MyApplication.getInstance(), CoreService.class);
            startService(coreServiceIntent);
        }
    }

    private void stopCoreService() {
        if (coreServiceIntent != null) {
            // Dropping the server makes the next UPnP connection build a new LocalDlnaServer.
            localDlnaServer = null;
            stopService(coreServiceIntent);
        }
    }

    AdapterView.OnItemClickListener deviceItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            DlnaDeviceItem deviceItem = deviceAdapter.getItem(position);
            deviceItem.getDevice().findService(
                    new UDAServiceType("ContentDirectory")
            );
        }
    };

    private void checkLocalMusicPermission() {
        // Up to API 22 the permission is granted at install, so music opens directly. Later
        // versions request it with code 1, which handlePermissionResult answers.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            openLocalMusic();
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        1);
            } else {
                openLocalMusic();
            }
        }
    }

    private void checkDlnaMusicPermission() {
        // Code 2 routes the answer to openDlnaMusic instead of the local music screen.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            openDlnaMusic();
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        2);
            } else {
                openDlnaMusic();
            }
        }
    }

    private void openLocalMusic() {
        // Copies the static flag into the preference read by the player bar listeners. It is still
        // false here on the first call, because the UPnP connection prepares the server only after
        // binding.
        if (serverPrepared) {
            PreferenceStore.putPreference("dlna_server_prepared", true);
        } else {
            PreferenceStore.putPreference("dlna_server_prepared", false);
        }
        // Bound through the application context so the binding is not tied to this activity. Every
        // call binds again with the same connection; onDestroy unbinds it.
        getApplicationContext().bindService(
                new Intent(this, WireUpnpService.class),
                upnpServiceConnection,
                Context.BIND_AUTO_CREATE
        );
        // The service is bound even without Wi-Fi; only the launch of the local music screen is
        // refused.
        if (NetworkUtils.isWifiConnected(context)) {
            startActivity(new Intent(context, LocalMusicActivity.class));
        } else {
            ToastUtils.showShortToast(context, "Wi-Fi未连接!");
        }
    }

    /**
     * Same binding as openLocalMusic without opening a screen; onCreate uses it to get the local
     * DLNA server ready.
     */
    private void openDlnaMusic() {
        if (serverPrepared) {
            PreferenceStore.putPreference("dlna_server_prepared", true);
        } else {
            PreferenceStore.putPreference("dlna_server_prepared", false);
        }
        getApplicationContext().bindService(
                new Intent(this, WireUpnpService.class),
                upnpServiceConnection,
                Context.BIND_AUTO_CREATE
        );
        if (!NetworkUtils.isWifiConnected(context)) {
            ToastUtils.showShortToast(context, "Wi-Fi未连接!");
        }
    }


    /**
     * Sends an automatic feedback record built from stored device values and build info. The
     * listeners turn the outcome into one of three codes for uploadResultHandler.
     */
    private void uploadPhoneInfo() {
        String accountPhone = (String) PreferenceStore.getPreference("device_mac", "");
        String deviceImei = (String) PreferenceStore.getPreference("device_imei", "");
        int deviceVer = (int) PreferenceStore.getPreference("device_version", 0);
        RequestManager.addRequest(FeedbackApi.createFeedback("自动上传", "", "", "",
                Build.MODEL, String.valueOf(Build.VERSION.SDK_INT), CommonUtils.getVersionName(), deviceVer, accountPhone, deviceImei,
                new Response.Listener<ContentInfo>() {
                    @Override
                    public void onResponse(ContentInfo result) {
                        if (result.getResult()) {
                            // A response with result false counts as an error, and a network or
                            // server error reaches showError as a failure. Both schedule a retry.
                            uploadResultHandler.sendMessage(uploadResultHandler.obtainMessage(FEEDBACK_SUCCEED));
                        } else {
                            uploadResultHandler.sendMessage(uploadResultHandler.obtainMessage(FEEDBACK_ERROR));
                        }
                    }
                }, new ToastErrorListener(PrimaryActivity.this) {
                    @Override
                    public void showError(int code, String msg) {
                        uploadResultHandler.sendMessage(uploadResultHandler.obtainMessage(FEEDBACK_FAILURE));
                        super.showError(code, msg);
                    }
                }));
    }

    private Handler updateHandler = new Handler();
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            // The removeCallbacks right after postDelayed cancels that repost. Each run therefore
            // uploads once, and the next run is scheduled only by uploadResultHandler.
            updateHandler.postDelayed(this, 10 * 1000);
            updateHandler.removeCallbacks(updateRunnable);
            uploadPhoneInfo();
        }
    };

    private static final int FEEDBACK_SUCCEED = 0x03E9;
    private static final int FEEDBACK_ERROR = 0x03E8;
    private static final int FEEDBACK_FAILURE = 0x03EA;
    /**
     * Success ends the loop, while error and failure post another upload 10 s later. Retries
     * continue until a success or until onPause, onStop or onDestroy removes the callback.
     */
    private Handler uploadResultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case FEEDBACK_ERROR:
                    Logger.e("doAutoUploadPhoneInfo:FEEDBACK_ERROR");
                    updateHandler.postDelayed(updateRunnable, 10 * 1000);
                    break;
                case FEEDBACK_SUCCEED:
                    updateHandler.removeCallbacks(updateRunnable);
                    Logger.e("doAutoUploadPhoneInfo:FEEDBACK_SUCCEED");
                    break;
                case FEEDBACK_FAILURE:
                    Logger.e("doAutoUploadPhoneInfo:FEEDBACK_FAILURE");
                    updateHandler.postDelayed(updateRunnable, 10 * 1000);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private void showDisconnectDialog() {
        final String[] items = {"断开连接"};
        // Kept in listDialog so that onDestroy can dismiss it if it is still showing.
        listDialog = new ItemListDialog(context, items, expandableListView);
        listDialog.setTitleVisible(false).show();
        listDialog.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listDialog.dismiss();
                // Exit goes to the device, and services are stopped by intent for version 30 or
                // lower. RESULT_OK then returns to the caller before finish().
                switch (items[position]) {
                    case "断开连接":
                        DeviceCommands.sendExit();
                        if (deviceVersion <= 30) {
                            if (musicServiceIntent != null) {
                                stopService(musicServiceIntent);
                            }
                            if (coreServiceIntent != null) {
                                stopService(coreServiceIntent);
                            }
                        }
                        Intent intent = new Intent(context, MainActivity.class);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * DLNA服务数据准备
     */
    private void prepareDlnaServer() {
        // With the tree already built in this process, only the preference is refreshed and the
        // media store is not scanned again.
        if (serverPrepared) {
            PreferenceStore.putPreference("dlna_server_prepared", serverPrepared);
        } else {
            DlnaContentItem rootContainer = ContentRegistry.getRootNode();
            ContentResolver contentResolver = getContentResolver();
            // Container "0" holds every published track and is registered under the same id for
            // lookups. Child counts on it and on the root are raised by hand as entries are added.
            Container audioContainer = new Container(
                    "0",
                    "0",
                    "Audios",
                    "GNaP MediaServer",
                    new DIDLObject.Class("object.container"),
                    0
            );
            audioContainer.setRestricted(true);
            audioContainer.setWriteStatus(WriteStatus.NOT_WRITABLE);
            rootContainer.getContainer().addContainer(audioContainer);
            rootContainer.getContainer().setChildCount(rootContainer.getContainer().getChildCount() + 1);
            ContentRegistry.addNode("0", new DlnaContentItem("0", audioContainer));
            String[] mediaProjection = {
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.MIME_TYPE,
                    MediaStore.Audio.Media.SIZE,
                    MediaStore.Audio.Media.DURATION,
                    MediaStore.Audio.Media.ALBUM
            };

            if (contentResolver != null) {
                Cursor audioCursor = contentResolver.query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        mediaProjection, null, null, null
                );
                // Covers all external audio. Each published track is added to ContentRegistry and
                // to MyApplication.localTracks.
                if (audioCursor != null && audioCursor.moveToFirst()) {
                    do {
                        // Item ids are "audio-item-" plus the MediaStore row id; for example, row
                        // 42 gives "audio-item-42", used both as the DIDL id and as the URL path.
                        String id = "audio-item-" + audioCursor.getInt(audioCursor.getColumnIndex(MediaStore.Audio.Media._ID));
                        String title = audioCursor.getString(audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                        String artist = audioCursor.getString(audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                        String path = audioCursor.getString(audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                        Res mp3;
                        String mime = audioCursor.getString(
                                audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE));
                        long size = audioCursor.getLong(
                                audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
                        long duration = audioCursor.getLong(
                                audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                        String album = audioCursor.getString(
                                audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
                        // Only tracks longer than 10 s (10000 ms) are published; shorter ones are
                        // skipped.
                        if (duration > 10000) {
                            Logger.d("title：" + title + "\n" + "duration：" + duration);
                            try {
                                // The MIME type is split at the slash, so "audio/mpeg" gives
                                // "audio" and "mpeg". A type without a slash or a missing server
                                // makes this throw and leaves mp3 null.
                                mp3 = new Res(new MimeType(mime.substring(0, mime.indexOf('/')),
                                        mime.substring(mime.indexOf('/') + 1)), size,
                                        "http://" + localDlnaServer.getAddress() + "/" + id);
                            } catch (Exception e) {
                                mp3 = null;
                                Logger.i("PrimaryActivityException1"+e);
                            }

                            // A null resource breaks out of the do-while, so no rows after it are
                            // published.
                            if (mp3 == null)
                                break;
                            // Formats h:m:s without padding; for example, 225000 ms gives
                            // "0:3:45".
                            mp3.setDuration(duration / 3600000 + ":" + duration % 3600000
                                    / 60000 + ":" + duration % 60000 / 1000);

                            MusicTrack musicTrack = new MusicTrack(id, "0", title, artist, album,
                                    new PersonWithRole(artist, "Performer"), mp3);
                            audioContainer.addItem(musicTrack);
                            audioContainer.setChildCount(audioContainer.getChildCount() + 1);
                            // Registered with its file path under the same id that forms the
                            // resource URL path.
                            ContentRegistry.addNode(id, new DlnaContentItem(id, musicTrack, path));
                            // This URL uses the Wi-Fi address from NetworkUtils with port 8192,
                            // not the server address used in the DIDL resource.
                            String imgUrl = "http://" + NetworkUtils.getWifiIpAddress() + ":8192/" + id;
                            TimedTask timedTask = new TimedTask();
                            timedTask.setTitle(title);
                            timedTask.setArtist(artist);
                            timedTask.setAlbum(album);
                            timedTask.setDuration(duration);
                            timedTask.setSize(size);
                            timedTask.setUrl(imgUrl);
                            // localTracks is only appended to here, and the player bar listeners
                            // test its size.
                            MyApplication.localTracks.add(timedTask);
                        }
                    } while (audioCursor.moveToNext());
                }
                if (audioCursor != null) {
                    audioCursor.close();
                }
                // The same list object as MyApplication.localTracks, not a copy.
                mediaList = MyApplication.localTracks;
            }
            // Set even when the resolver was null and nothing was scanned.
            serverPrepared = true;
            PreferenceStore.putPreference("dlna_server_prepared", serverPrepared);
        }
    }

    // *****************************************************************
    // ************************ DLNA 实现代码     ***********************
    // *****************************************************************
    public class DlnaDeviceListener extends DefaultRegistryListener {
        @Override
        public void remoteDeviceDiscoveryStarted(Registry registry,
                                                 RemoteDevice device) {
        }

        @Override
        public void remoteDeviceDiscoveryFailed(Registry registry,
                                                RemoteDevice device, Exception ex) {
        }

        @Override
        public void remoteDeviceAdded(Registry registry,
                                      RemoteDevice device) {
            // Remote devices are listed only when their type is MediaServer in the
            // schemas-upnp-org namespace; local devices below are added without that check.
            if (device.getType()
                    .getNamespace()
                    .equals("schemas-upnp-org")
                    && device.getType()
                    .getType()
                    .equals("MediaServer")) {
                DlnaDeviceItem display = null;
                display = new DlnaDeviceItem(
                        device,
                        device.getDetails().getFriendlyName(),
                        device.getDisplayString(),
                        "(REMOTE) "
                                + device.getType().getDisplayString()
                );
                addDevice(display);
            }
        }

        @Override
        public void remoteDeviceRemoved(final Registry registry,
                                        final RemoteDevice device) {
            // Removal builds a two-argument item, which must compare equal to the item that was
            // added for the adapter to find it.
            DlnaDeviceItem display = new DlnaDeviceItem(
                    device,
                    device.getDisplayString()
            );
            removeDevice(display);
        }

        @Override
        public void localDeviceAdded(final Registry registry,
                                     final LocalDevice device) {
            // Local devices, including the LocalDlnaServer registered on connection, get the same
            // "(REMOTE) " prefix as remote ones.
            DlnaDeviceItem display = new DlnaDeviceItem(device,
                    device.getDetails().getFriendlyName(),
                    device.getDisplayString(),
                    "(REMOTE) "
                            + device.getType().getDisplayString()
            );
            addDevice(display);
        }

        @Override
        public void localDeviceRemoved(final Registry registry,
                                       final LocalDevice device) {
            DlnaDeviceItem display = new DlnaDeviceItem(device,
                    device.getDisplayString()
            );
            removeDevice(display);
        }

        public void addDevice(final DlnaDeviceItem deviceDisplay) {
            // Registry callbacks can arrive off the main thread, and the adapter backs a ListView,
            // so every change is made on the UI thread. getPosition relies on DlnaDeviceItem
            // equality, and a match is replaced in place so the list order is kept.
            PrimaryActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int position = deviceAdapter.getPosition(deviceDisplay);
                    if (position >= 0) {
                        // Device already in the list, re-set new value at same position
                        deviceAdapter.remove(deviceDisplay);
                        deviceAdapter.insert(deviceDisplay, position);
                    } else {
                        deviceAdapter.add(deviceDisplay);
                    }
                }
            });
        }

        /**
         * Runs on the UI thread for the same reason as addDevice.
         */
        public void removeDevice(final DlnaDeviceItem deviceDisplay) {
            PrimaryActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    deviceAdapter.remove(deviceDisplay);
                }
            });
        }
    }

    private InetAddress getLocalIpAddress() throws UnknownHostException {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // getIpAddress packs the first octet in the lowest byte, so masking from low to high gives
        // dotted order; for example, 0x0A01A8C0 becomes 192.168.1.10. A value of 0 becomes
        // 0.0.0.0.
        int ipAddress = wifiInfo.getIpAddress();
        return InetAddress.getByName(String.format("%d.%d.%d.%d",
                (ipAddress & 0xff), (ipAddress >> 8 & 0xff), (ipAddress >> 16 & 0xff),
                (ipAddress >> 24 & 0xff)));
    }

    @Override
    public void overridePendingTransition(int enterAnim, int exitAnim) {
        super.overridePendingTransition(enterAnim, exitAnim);
    }

}
