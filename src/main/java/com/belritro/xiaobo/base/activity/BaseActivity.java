/*
 * Base screen that places each subclass layout inside a shared frame holding a title bar, a
 * network reminder bar and a bottom player bar. onCreate sets up the frame, registers two
 * broadcast receivers, wires the bar listeners and subscribes to EventBus, and onDestroy undoes
 * these steps. TrackDetail events update the player bar and the title-bar Wi-Fi icon, and show
 * toasts based on the ack code. Taps on the player bar read saved preferences to open
 * PlayerActivity or to toggle playback. The play/pause tap and the event handler share
 * lastPlayState, which decides when the preparing icon is hidden. A single timed loading dialog is
 * also managed here.
 */
package com.belritro.xiaobo.base.activity;

import de.greenrobot.event.EventBus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.belritro.xiaobo.R;
import com.belritro.xiaobo.model.TrackDetail;
import com.belritro.xiaobo.app.MyApplication;
import com.belritro.xiaobo.util.Logger;
import com.belritro.xiaobo.util.NetworkUtils;
import com.belritro.xiaobo.util.PlaybackController;
import com.belritro.xiaobo.util.PreferenceStore;
import com.belritro.xiaobo.util.ToastUtils;
import com.belritro.xiaobo.ui.play.activity.PlayerActivity;
import com.belritro.xiaobo.widget.dialog.TimeoutProgressDialog;
import com.belritro.xiaobo.widget.bar.RemindBar;
import com.belritro.xiaobo.widget.playerbar.PlayerBar;
import com.belritro.xiaobo.widget.titlebar.TitleBar;

public class BaseActivity extends AppCompatActivity {

    protected TitleBar titleBar;
    protected RemindBar remindBar;
    protected PlayerBar playerBar;

    /**
     * Captures the activity for the anonymous click listeners and the dialog code, where this
     * would refer to the listener object instead.
     */
    private Context context = BaseActivity.this;
    /**
     * Non-null only while a loading dialog is showing; showLoadingDialog checks it to keep to one
     * dialog.
     */
    private TimeoutProgressDialog loadingDialog;

    /**
     * wifi连接广播
     */
    private GlobalWifiConnectedReceiver wifiConnectedReceiver = new GlobalWifiConnectedReceiver();
    private IntentFilter connectFilter = new IntentFilter();
    private SsidChangeReceiver ssidChangeReceiver = new SsidChangeReceiver();
    private IntentFilter ssidFilter = new IntentFilter();
    /**
     * Last play state seen from a tap or an event. It starts as "baseActivity", so the first event
     * whose play state differs from that text hides the preparing icon.
     */
    private String lastPlayState = "baseActivity";
    /**
     * Set by setContentView. Because inflate gets a non-null parent there, this holds the
     * baseContent container rather than the root of the inflated layout.
     */
    public View contentView;

    /**
     * 初始化配置
     */
    private void initAll() {
        // findViews must run first, because the next two steps call methods on the bars it looks
        // up.
        findViews();

        setupPlayerBar();
        setupListeners();
    }

    /**
     * 实例化
     */
    private void findViews() {
        titleBar = (TitleBar) findViewById(R.id.baseTitleBar);
        remindBar = (RemindBar) findViewById(R.id.remindBar);
        playerBar = (PlayerBar) findViewById(R.id.playerBar);
    }

    /**
     * 隐藏底部播放控制栏，设置标题栏右侧图标
     */
    private void setupPlayerBar() {
        // The player bar starts hidden. The title bar shows the connecting animation until
        // updateWifiSignal or the Wi-Fi receiver sets another icon.
        playerBar.setVisibility(View.GONE);
        titleBar.setRightImgResource(R.drawable.anim_wifi_connecting);
    }

    /**
     * 设置标题头点击监听事件
     */
    private void setupListeners() {
        titleBar.setLeftListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        remindBar.setViewListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                NetworkUtils.openWifiSettings(context);
            }
        });
        playerBar.setPlayerBarListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The player opens only when a play URL is saved. For the dlna source it also
                // needs the server-prepared flag and at least one entry in
                // MyApplication.localTracks.
                String source = (String) PreferenceStore.getPreference("source", "");
                String playUrl = (String) PreferenceStore.getPreference("play_url", "");
                boolean prepare = (boolean) PreferenceStore.getPreference("dlna_server_prepared", false);
                if (TextUtils.equals(source, "dlna")) {
                    if (prepare && MyApplication.localTracks.size() > 0) {
                        if (!TextUtils.isEmpty(playUrl) && playUrl.length() > 0) {
                            Intent intent = new Intent(context, PlayerActivity.class);
                            startActivity(intent);
                            overridePendingTransition(R.anim.activity_open, 0);
                        }
                    }
                } else {
                    if (!TextUtils.isEmpty(playUrl) && playUrl.length() > 0) {
                        Intent intent = new Intent(context, PlayerActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.activity_open, 0);
                    }
                }
            }
        });
        playerBar.setPlayOrPauseListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String playState = (String) PreferenceStore.getPreference("play_state", "");
                String source = (String) PreferenceStore.getPreference("source", "");
                boolean prepare = (boolean) PreferenceStore.getPreference("dlna_server_prepared", false);
                // Shows the preparing icon and remembers the stored state. onEventMainThread hides
                // the icon once an event reports a different state: for example, remembered "play"
                // followed by an event with "pause".
                playerBar.setPrepareVisibility(View.VISIBLE);
                lastPlayState = playState;
                // With no saved play state, nothing is toggled.
                if (TextUtils.isEmpty(playState) || playState.length() <= 0) {
                    return;
                }
                // dlna playback toggles only when the server is prepared and local tracks exist;
                // any other source toggles directly.
                if (TextUtils.equals(source, "dlna")) {
                    if (prepare && MyApplication.localTracks.size() > 0) {
                        PlaybackController.togglePlayState();
                    }
                } else {
                    PlaybackController.togglePlayState();
                }
            }
        });
    }

    /**
     * 注册广播
     */
    private void registerReceivers() {
        // Each receiver has its own filter. SsidChangeReceiver reads a boolean "ssid" extra from
        // the app-defined SSID_MODIFY broadcast.
        connectFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(wifiConnectedReceiver, connectFilter);
        ssidFilter.addAction("SSID_MODIFY");
        registerReceiver(ssidChangeReceiver, ssidFilter);
    }

    /**
     * 取消注册广播
     */
    private void unregisterReceivers() {
        // Both receivers are registered once in onCreate, so this pairs with that call in
        // onDestroy. Unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        unregisterReceiver(wifiConnectedReceiver);
        unregisterReceiver(ssidChangeReceiver);
    }

    protected void setTransparentStatusBar() {
        // API 19 is KitKat, the first level with FLAG_TRANSLUCENT_STATUS; on older versions this
        // does nothing.
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
            );
        }
    }

    /****
     * 修改标题栏Wi-Fi信号图标
     *
     * @param trackDetail
     */
    public void updateWifiSignal(TrackDetail trackDetail) {
        // An empty strength hides the icon. A non-empty one must be a decimal integer, or parseInt
        // throws NumberFormatException.
        String level = trackDetail.getSignalStrength();
        int temp;
        if (level.length() > 0) {
            titleBar.setRightImgVisibility(View.VISIBLE);
            temp = Integer.parseInt(level);
            // Higher, less negative values pick fuller icons. For example, -48 gives
            // device_connect, and -57 falls in [-60, -55) and gives device_connect_state2.
            // Anything below -65 shows the connecting animation through either of the last two
            // branches.
            if (temp >= -50) {
                titleBar.setRightImgResource(R.drawable.device_connect);
            } else if (temp >= -55 && temp < -50) {
                titleBar.setRightImgResource(R.drawable.device_connect_state3);
            } else if (temp >= -60 && temp < -55) {
                titleBar.setRightImgResource(R.drawable.device_connect_state2);
            } else if (temp >= -65 && temp < -60) {
                titleBar.setRightImgResource(R.drawable.device_connect_state1);
            } else if (temp >= -70 && temp < -65) {
                titleBar.setRightImgResource(R.drawable.anim_wifi_connecting);
            } else {
                titleBar.setRightImgResource(R.drawable.anim_wifi_connecting);
            }
        } else {
            titleBar.setRightImgVisibility(View.GONE);
        }
    }

    /**
     * 显示加载框
     */
    public void showLoadingDialog(String msg, long interval) {
        // Only one dialog at a time: while loadingDialog is set, later calls are ignored along
        // with their message and interval. The field is reset in dismissLoadingDialog and when
        // the dialog times out.
        if (loadingDialog == null) {
            loadingDialog = TimeoutProgressDialog.create(context,
                    interval,
                    new TimeoutProgressDialog.TimeoutListener() {
                        @Override
                        public void onTimeout(TimeoutProgressDialog dialog) {
                            loadingDialog = null;
                            ToastUtils.showShortToast(context, "消息超时,设置失败");
                        }
                    }
            );
            loadingDialog.setTitle(msg);
            // Not cancelable, so the back key cannot close it. It ends only through
            // dismissLoadingDialog, onRestart or the timeout listener.
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        }
    }

    /**
     * 显示提交中加载框
     */
    public void showSubmittingDialog() {
        // Goes through showLoadingDialog, so it does nothing while another loading dialog is
        // showing. The interval passed is 10 * 1000 = 10000.
        String msg = getResources().getString(R.string.dialog_submitting_date);
        long interval = 10 * 1000;
        showLoadingDialog(msg,interval);
    }

    public void dismissLoadingDialog() {
        if (loadingDialog != null) {
            // Does nothing when no dialog is showing. Clearing the field lets the next call create
            // a new dialog.
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The activity is recorded with the application's helper before super.onCreate, and
        // removed again in onDestroy.
        MyApplication.getInstance().getActivityHelper().addActivity(this);
        super.onCreate(savedInstanceState);
        // Calls the superclass version, because the override below inflates into baseContent,
        // which exists only once this base frame is set. Subclasses therefore call setContentView
        // after super.onCreate.
        super.setContentView(R.layout.base_activity);
        setTransparentStatusBar();
        Logger.logError("BaseActivity", "onCreate");
        registerReceivers();
        initAll();  //初始化配置
        // Subscribing last means onEventMainThread, which EventBus finds by its name, runs only
        // after the bars are looked up.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        Logger.logError("BaseActivity", "onDestroy");
        // Unsubscribing and unregistering before super.onDestroy stops events and broadcasts from
        // reaching this activity's views after it is torn down.
        EventBus.getDefault().unregister(this);
        unregisterReceivers();
        MyApplication.getInstance().getActivityHelper().removeActivity(this);
        super.onDestroy();
    }

    public void onEventMainThread(TrackDetail trackDetail) {
        // Events for these four commands are ignored entirely: the player bar, Wi-Fi icon and
        // toasts are not updated.
        if (TextUtils.equals(trackDetail.getCommand(), "pause") ||
                TextUtils.equals(trackDetail.getCommand(), "resume") ||
                TextUtils.equals(trackDetail.getCommand(), "next") ||
                TextUtils.equals(trackDetail.getCommand(), "previous") ) {
            return;
        }
        playerBar.updatePlayer(trackDetail);    //更新底部播放控制栏信息
        // Hides the preparing icon shown by a play/pause tap once the reported state differs from
        // the remembered one, then remembers the new state.
        if (!TextUtils.equals(lastPlayState, trackDetail.getPlayState())) {
            playerBar.setPrepareVisibility(View.GONE);  //隐藏准备中的图标
            lastPlayState = trackDetail.getPlayState();
        }
        updateWifiSignal(trackDetail);  //修改标题栏Wi-Fi信号图标
        // Ack 1 means connected and shows nothing. Ack 0 shows the offline warning, and any other
        // value shows a generic failure toast.
        switch (trackDetail.getAck()) {
            case 1:       //已连接
                break;
            case 0:     //未连接
                ToastUtils.showLongToast(context, "当前设备未连接互联网\n处于离线状态\n" +
                        "无法使用互联网资源\n请检查网络设置");
                break;
            default:
                ToastUtils.showShortToast(context, "操作失败");
                break;
        }
    }

    @Override
    protected void onPause() {
        Logger.logError("BaseActivity", "onPause");
        super.onPause();
    }

    @Override
    protected void onRestart() {
        Logger.logError("BaseActivity", "onRestart");
        // Returning to this activity closes any leftover loading dialog, so a new one can be
        // shown.
        dismissLoadingDialog();
        super.onRestart();
    }

    @Override
    protected void onResume() {
        Logger.logError("BaseActivity", "onResume");
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.logError("BaseActivity", "onStart");
    }

    @Override
    protected void onStop() {
        Logger.logError("BaseActivity", "onStop");
        super.onStop();
    }

    @Override
    public void overridePendingTransition(int enterAnim, int exitAnim) {
        super.overridePendingTransition(enterAnim, exitAnim);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Subclass layouts are added under baseContent instead of replacing the window content, so
        // the shared bars stay on screen.
        contentView = LayoutInflater.from(this).inflate(layoutResID,
                (ViewGroup) findViewById(R.id.baseContent));

    }

    /**
     * 接收监控网络状态广播
     */
    public class GlobalWifiConnectedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any CONNECTIVITY_CHANGE updates the remind bar. Losing Wi-Fi also shows the
            // unconnected icon and puts the player bar into the pause state.
            boolean isWifiConnected = NetworkUtils.isWifiConnected(context);
            if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action)) {
                if (isWifiConnected) {
                    remindBar.setViewResource(true);
                } else {
                    remindBar.setViewResource(false);
                    titleBar.setRightImgResource(R.drawable.wifi_icon_unconnected);
                    playerBar.updatePlayState("pause");
                }
            }
        }
    }

    /**
     * 接收监控ssid变化
     * 当SSID变化且wifi已连接时关闭页面
     */
    private class SsidChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Closes the screen only when the broadcast carries ssid=true and Wi-Fi is currently
            // connected; a missing extra counts as false.
            boolean ssid = intent.getBooleanExtra("ssid", false);
            if (NetworkUtils.isWifiConnected(context) && ssid) {
                finish();
            }
        }
    }
}
